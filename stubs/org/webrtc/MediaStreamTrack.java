package org.webrtc;

/* Stands in for WebRTC's org.webrtc.MediaStreamTrack: an enabled flag; no media flows through it. */
public class MediaStreamTrack {
    private volatile boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Frees nothing; WebRTC releases the native track.
     */
    public void dispose() {
    }
}
