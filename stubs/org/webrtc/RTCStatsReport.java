package org.webrtc;

import java.util.Map;

/* Stands in for WebRTC's org.webrtc.RTCStatsReport: stats entries by id. */
public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
