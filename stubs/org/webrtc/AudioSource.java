package org.webrtc;

/* Stands in for WebRTC's org.webrtc.AudioSource: the capture side of a local audio track. */
public class AudioSource {
    /**
     * Frees nothing; WebRTC releases the native source.
     */
    public void dispose() {
    }
}
