package org.webrtc;

/* Stands in for WebRTC's org.webrtc.MediaConstraints; the stand-in applies no constraints. */
public class MediaConstraints {
}
