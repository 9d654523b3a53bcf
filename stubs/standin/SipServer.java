/*
 * Runs an in-memory SIP-over-WebSocket peer on a loopback mockwebserver, where each text frame
 * goes through handle. handle parses the start line and headers and switches on the method, then
 * builds the reply by echoing Via, From, To, Call-ID and CSeq. A REGISTER must pass a digest check
 * against a nonce this server issued and a password added with user(). Its Contact-to-To mapping
 * is what later lets an INVITE from that To address through. An accepted INVITE opens a UDP socket
 * keyed by Call-ID, which BYE or close() shuts, while ACK moves the call to confirmed without a
 * reply. handle is synchronized, so messages from all sockets are processed one at a time.
 */
package standin;

/*
 * Stands in for the SIP service behind sipWebSocketUrl (SIP over WebSocket, RFC 7118): a
 * registrar that challenges REGISTER with an MD5 digest (qop=auth) and accepts only the right
 * password, and a media peer that answers an INVITE from a registered address with an SDP answer
 * (direction mirrored, opus only, one host candidate on its own loopback UDP socket), then takes
 * ACK and BYE. Registrations and calls are kept in memory. Loopback only, carried by OkHttp's
 * mockwebserver.
 */

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class SipServer extends Dispatcher {
    /** The address of record of each registered Contact (one address may have several). */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    /** Each call by Call-ID: "<request URI> answered|confirmed|ended". */
    public final Map<String, String> calls = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, DatagramSocket> media = new ConcurrentHashMap<>();
    private final String realm;

    public SipServer(String realm) {
        this.realm = realm;
        server.setDispatcher(this);
    }

    public synchronized SipServer user(String name, String password) {
        passwords.put(name, password);
        return this;
    }

    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return url();
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/sip";
    }

    public void close() throws IOException {
        server.shutdown();
        for (DatagramSocket socket : media.values()) socket.close();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().setResponseCode(426);
        }
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "sip").withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                String reply = handle(text);
                if (reply != null) socket.send(reply);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }
        });
    }

    /** Takes one SIP message; returns the response to send, or null (ACK and responses get none). */
    synchronized String handle(String text) {
        int split = text.indexOf("\r\n\r\n");
        String[] lines = (split < 0 ? text : text.substring(0, split)).split("\r\n");
        String body = split < 0 ? "" : text.substring(split + 4);
        Map<String, String> headers = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        String[] start = lines[0].split(" ");
        if (start[0].equals("SIP/2.0")) return null;
        String method = start[0];
        String uri = start[1];
        String callId = headers.getOrDefault("call-id", "");
        String status;
        String extra = "";
        String answer = "";
        switch (method) {
            case "REGISTER":
                if (!authorized(headers.get("authorization"), method)) {
                    String nonce = UUID.randomUUID().toString().replace("-", "");
                    nonces.add(nonce);
                    status = "401 Unauthorized";
                    extra = "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\", qop=\"auth\", algorithm=MD5\r\n";
                } else {
                    String expires = headers.getOrDefault("expires", "3600");
                    if (expires.equals("0")) registrations.remove(address(headers.get("contact")));
                    else registrations.put(address(headers.get("contact")), address(headers.get("to")));
                    status = "200 OK";
                    extra = "Contact: " + headers.get("contact") + ";expires=" + expires + "\r\n";
                }
                break;
            case "INVITE":
                if (!registrations.containsValue(address(headers.get("from")))) {
                    status = "403 Forbidden";
                } else if (!body.contains("m=audio ") || !body.contains("opus/48000") || !body.contains("a=candidate:")) {
                    status = "488 Not Acceptable Here";
                } else {
                    answer = answer(callId, body);
                    calls.put(callId, uri + " answered");
                    status = "200 OK";
                    extra = "Contact: <sip:peer@127.0.0.1;transport=ws>\r\nContent-Type: application/sdp\r\n";
                }
                break;
            case "ACK":
                calls.computeIfPresent(callId, (id, call) -> call.replace(" answered", " confirmed"));
                System.out.println("[sip-server] ACK " + uri + " Call-ID " + callId);
                return null;
            case "BYE":
                if (calls.containsKey(callId)) {
                    calls.put(callId, uri + " ended");
                    DatagramSocket socket = media.remove(callId);
                    if (socket != null) socket.close();
                    status = "200 OK";
                } else {
                    status = "481 Call/Transaction Does Not Exist";
                }
                break;
            case "OPTIONS":
                status = "200 OK";
                break;
            default:
                status = "405 Method Not Allowed";
        }
        System.out.println("[sip-server] " + method + " " + uri + " Call-ID " + callId + " -> " + status);
        String to = headers.get("to");
        return "SIP/2.0 " + status + "\r\n"
            + "Via: " + headers.get("via") + "\r\n"
            + "From: " + headers.get("from") + "\r\n"
            + "To: " + to + (to.contains(";tag=") ? "" : ";tag=" + Integer.toHexString(callId.hashCode())) + "\r\n"
            + "Call-ID: " + callId + "\r\n"
            + "CSeq: " + headers.get("cseq") + "\r\n"
            + extra
            + "Content-Length: " + answer.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n"
            + answer;
    }

    private boolean authorized(String header, String method) {
        if (header == null) return false;
        String user = param(header, "username");
        String password = passwords.get(user);
        String nonce = param(header, "nonce");
        if (password == null || nonce == null || !nonces.contains(nonce) || !realm.equals(param(header, "realm"))) return false;
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + param(header, "uri"));
        String qop = param(header, "qop");
        String expected = qop == null
            ? md5(ha1 + ":" + nonce + ":" + ha2)
            : md5(ha1 + ":" + nonce + ":" + param(header, "nc") + ":" + param(header, "cnonce") + ":" + qop + ":" + ha2);
        return expected.equals(param(header, "response"));
    }

    /** The answer to an offer: the offer's direction mirrored, and a host candidate of this call's own socket. */
    private String answer(String callId, String offer) {
        String direction = "sendrecv";
        for (String mirrored : new String[] {"sendrecv", "recvonly:sendonly", "sendonly:recvonly", "inactive"}) {
            String[] pair = mirrored.split(":");
            if (offer.contains("a=" + pair[0] + "\r\n")) direction = pair[pair.length - 1];
        }
        int port;
        try {
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            media.put(callId, socket);
            port = socket.getLocalPort();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        String ufrag = Integer.toHexString(callId.hashCode());
        return "v=0\r\no=- " + System.nanoTime() + " 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio " + port + " UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=mid:0\r\n"
            + "a=ice-ufrag:" + ufrag + "\r\na=ice-pwd:" + ufrag + ufrag + ufrag + "\r\na=" + direction + "\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host\r\na=end-of-candidates\r\n";
    }

    private static String address(String header) {
        int open = header.indexOf('<');
        return open < 0 ? header.split(";")[0] : header.substring(open + 1, header.indexOf('>'));
    }

    private static String param(String header, String name) {
        for (String part : header.replaceFirst("^Digest\\s+", "").split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equalsIgnoreCase(name)) return pair[1].replace("\"", "");
        }
        return null;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (Exception missing) {
            throw new IllegalStateException(missing);
        }
    }
}
