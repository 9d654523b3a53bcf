package com.evsaria.telsiz;

/**
 * Channel audio as the web layer reports it: the radio is ducked while another participant
 * talks on the channel.
 */
final class ChannelAudio {
    private ChannelAudio() {
    }

    /**
     * True ducks the radio and false lifts it; nothing is stored here.
     */
    static void setRemoteTalking(boolean talking) {
        RadioMediaBrowserService.setDucked(talking);
    }
}
