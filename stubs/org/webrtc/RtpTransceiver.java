/*
 * PeerConnection reads the package-private direction when it writes each offer's direction line.
 */
package org.webrtc;

/* Stands in for WebRTC's org.webrtc.RtpTransceiver: a direction and a receiver. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final RtpTransceiverDirection direction;
    private final RtpReceiver receiver;

    RtpTransceiver(RtpTransceiverDirection direction, RtpReceiver receiver) {
        this.direction = direction;
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
