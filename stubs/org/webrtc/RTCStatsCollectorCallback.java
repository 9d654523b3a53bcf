package org.webrtc;

/* Stands in for WebRTC's org.webrtc.RTCStatsCollectorCallback. */
public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
