/*
 * The signalling executor runs queued steps one at a time and in order. Unlike WebRTC, the ICE
 * outcome is decided once, when the remote description is set. It needs the loopback candidate
 * opened by setLocalDescription and an a=candidate line in the remote SDP. getLocalDescription
 * appends gathered candidates at the end of the whole SDP, not inside their media section as
 * WebRTC does. Playout starts and stops the audio module's single output track.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.webrtc.audio.JavaAudioDeviceModule;

/*
 * Stands in for WebRTC's org.webrtc.PeerConnection. The SDP offer is plain text built from the
 * transceivers it is given; gathering yields one host candidate on a UDP socket bound to loopback
 * (STUN/TURN servers are not contacted, so gathering stays open while any are configured); a pair
 * counts as connected once both sides carry a candidate. No ICE checks, DTLS or RTP are run.
 * Observer callbacks come on one signalling thread, as in WebRTC.
 */
public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);
    }

    private final ExecutorService signaling = Executors.newSingleThreadExecutor();
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<String> candidates = Collections.synchronizedList(new ArrayList<>());
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile IceGatheringState gatheringState = IceGatheringState.NEW;
    private volatile IceConnectionState connectionState = IceConnectionState.NEW;
    private volatile boolean playout = true;
    private DatagramSocket socket;

    PeerConnection(RTCConfiguration configuration, Observer observer, JavaAudioDeviceModule audioDeviceModule) {
        this.configuration = configuration;
        this.observer = observer;
        this.audioDeviceModule = audioDeviceModule;
    }

    /**
     * The track argument is ignored and each receiver gets a fresh AudioTrack, whereas WebRTC
     * attaches the given track to the transceiver's sender.
     */
    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(init.direction, new RtpReceiver(new AudioTrack()));
        transceivers.add(transceiver);
        return transceiver;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            for (int i = 0; i < transceivers.size(); i++) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(i)
                    .append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(ufrag).append(ufrag)
                    .append("\r\na=").append(transceivers.get(i).direction.name().replace("_", "").toLowerCase(Locale.ROOT))
                    .append("\r\na=rtpmap:111 opus/48000/2\r\n");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            setGatheringState(IceGatheringState.GATHERING);
            try {
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            } catch (IOException error) {
                setGatheringState(IceGatheringState.COMPLETE);
                return;
            }
            String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host";
            candidates.add(candidate);
            observer.onIceCandidate(new IceCandidate("0", 0, candidate));
            if (configuration.iceServers.isEmpty()) setGatheringState(IceGatheringState.COMPLETE);
        });
    }

    public SessionDescription getLocalDescription() {
        SessionDescription description = localDescription;
        if (description == null) return null;
        StringBuilder sdp = new StringBuilder(description.description);
        synchronized (candidates) {
            for (String candidate : candidates) sdp.append("a=").append(candidate).append("\r\n");
        }
        if (gatheringState == IceGatheringState.COMPLETE) sdp.append("a=end-of-candidates\r\n");
        return new SessionDescription(description.type, sdp.toString());
    }

    /**
     * WebRTC would keep waiting for trickled candidates and run checks. Here the result is fixed
     * at once: FAILED unless both sides hold a candidate, else CHECKING and CONNECTED back to
     * back.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            remoteDescription = description;
            sdpObserver.onSetSuccess();
            if (candidates.isEmpty() || remoteCandidate() == null) {
                setConnectionState(IceConnectionState.FAILED);
                return;
            }
            setConnectionState(IceConnectionState.CHECKING);
            setConnectionState(IceConnectionState.CONNECTED);
            if (playout) audioDeviceModule.audioOutput.initPlayout();
        });
    }

    /**
     * Only one candidate pair, its two candidates and one media source are reported, with a few
     * members each, where WebRTC reports many more entries and members.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> {
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            String remote = remoteCandidate();
            if (!candidates.isEmpty() && remote != null) {
                Map<String, Object> pair = new LinkedHashMap<>();
                pair.put("state", connectionState == IceConnectionState.CONNECTED ? "succeeded" : "failed");
                pair.put("localCandidateId", "L1");
                pair.put("remoteCandidateId", "R1");
                stats.put("CP1", new RTCStats("candidate-pair", "CP1", pair));
                stats.put("L1", candidateStats("local-candidate", "L1", candidates.get(0)));
                stats.put("R1", candidateStats("remote-candidate", "R1", remote));
            }
            Map<String, Object> source = new LinkedHashMap<>();
            source.put("kind", "audio");
            source.put("audioLevel", audioDeviceModule.audioInput.level());
            stats.put("S1", new RTCStats("media-source", "S1", source));
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void setAudioPlayout(boolean playout) {
        this.playout = playout;
        if (!playout) audioDeviceModule.audioOutput.stopPlayout();
        else if (connectionState == IceConnectionState.CONNECTED) audioDeviceModule.audioOutput.initPlayout();
    }

    public void close() {
        signaling.execute(() -> {
            audioDeviceModule.audioOutput.stopPlayout();
            if (socket != null) socket.close();
            connectionState = IceConnectionState.CLOSED;
        });
    }

    public void dispose() {
        close();
        signaling.shutdown();
        try {
            signaling.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private String remoteCandidate() {
        SessionDescription description = remoteDescription;
        if (description == null) return null;
        for (String line : description.description.split("\r\n")) {
            if (line.startsWith("a=candidate:")) return line.substring(2);
        }
        return null;
    }

    private static RTCStats candidateStats(String type, String id, String candidate) {
        String[] parts = candidate.split(" ");
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("address", parts[4]);
        members.put("port", Integer.parseInt(parts[5]));
        members.put("candidateType", parts[7]);
        return new RTCStats(type, id, members);
    }

    private void setGatheringState(IceGatheringState state) {
        gatheringState = state;
        observer.onIceGatheringChange(state);
    }

    private void setConnectionState(IceConnectionState state) {
        connectionState = state;
        observer.onIceConnectionChange(state);
    }
}
