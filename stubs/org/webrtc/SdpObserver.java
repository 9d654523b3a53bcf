package org.webrtc;

/* Stands in for WebRTC's org.webrtc.SdpObserver: the outcome of creating or setting a session description. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
