package org.webrtc;

/* Stands in for WebRTC's org.webrtc.AudioTrack: a track with a playout volume (kept, not mixed). */
public class AudioTrack extends MediaStreamTrack {
    volatile double volume = 1d;

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
