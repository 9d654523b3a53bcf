/*
 * Each request runs through the synchronized dispatch, which checks the token and method and
 * routes by path segments, so all lease state changes under one lock. A lease lapses lazily: live
 * clears the holder the first time it is read at or after leaseEnds. A press by the current holder
 * extends the same lease. A press on a busy floor needs both takeOver and canTakeOver, and then
 * takes a new lease number. A renewal must match both holder and leaseId or gets 409. Handlers ask
 * for a non-200 status through a status key that dispatch strips from the reply, and a null reply
 * becomes 404. A repeated emergency requestId is answered with accepted false.
 */
package standin;

/*
 * Stands in for the app's radio server (the apiBaseUrl given by HardwareKeyEvents.setMediaContext
 * and NativeLocationSync.start): Bearer token check, the talk floor of each channel with leases
 * that lapse unless renewed, channel switch, emergency requests and location fixes. Loopback only,
 * carried by OkHttp's mockwebserver.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class RadioServer extends Dispatcher {

    private static final class Channel {
        final boolean talkAllowed;
        final boolean canTakeOver;
        String holder;
        String leaseId;
        long leaseEnds;

        Channel(boolean talkAllowed, boolean canTakeOver) {
            this.talkAllowed = talkAllowed;
            this.canTakeOver = canTakeOver;
        }
    }

    /** Every request taken, "METHOD path body". */
    public final List<String> taken = new CopyOnWriteArrayList<>();
    /** Every fix taken: the request body plus its "operationId" header. */
    public final List<JSONObject> fixes = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Set<String> emergencyRequests = new HashSet<>();
    private final String token;
    private final long leaseMillis;
    private int leaseCount;

    public RadioServer(String token, long leaseMillis) {
        this.token = token;
        this.leaseMillis = leaseMillis;
        server.setDispatcher(this);
    }

    public synchronized RadioServer channel(String id, boolean talkAllowed, boolean canTakeOver) {
        channels.put(id, new Channel(talkAllowed, canTakeOver));
        return this;
    }

    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void close() throws IOException {
        server.shutdown();
    }

    /** Presses as another user (holder), as the app's own press would; returns the reply. */
    public synchronized JSONObject pressAs(String holder, String channelId, boolean takeOver) throws Exception {
        return press(holder, new JSONObject().put("channelId", channelId).put("takeOver", takeOver));
    }

    /** The holder of a channel's floor, or null when free or lapsed. */
    public synchronized String holder(String channelId) {
        Channel channel = channels.get(channelId);
        return channel == null ? null : live(channel);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        taken.add(request.getMethod() + " " + request.getPath() + " " + body);
        int status = 200;
        JSONObject reply;
        try {
            JSONObject payload = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            List<String> path = request.getRequestUrl().pathSegments();
            String caller = request.getHeader("Authorization");
            if (!("Bearer " + token).equals(caller)) {
                status = 401;
                reply = new JSONObject().put("error", "unauthorized");
            } else if (!"POST".equals(request.getMethod())) {
                status = 405;
                reply = new JSONObject().put("error", "method-not-allowed");
            } else if (path.size() == 2 && path.get(0).equals("ptt") && path.get(1).equals("press")) {
                reply = press(token, payload);
            } else if (path.size() == 2 && path.get(0).equals("ptt") && path.get(1).equals("release")) {
                reply = release(token, payload);
            } else if (path.size() == 3 && path.get(0).equals("channels") && channels.containsKey(path.get(1))) {
                reply = channelAction(path.get(1), path.get(2), payload);
            } else if (path.size() == 2 && path.get(0).equals("location") && path.get(1).equals("update")) {
                fixes.add(payload.put("operationId", request.getHeader("X-ArtekTalk-Operation-Id")));
                reply = new JSONObject().put("stored", fixes.size());
            } else {
                reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = new JSONObject().put("error", "not-found");
            } else if (reply.has("status")) {
                status = (int) reply.remove("status");
            }
        } catch (Exception error) {
            status = 400;
            reply = new JSONObject();
        }
        String out = reply.toString();
        String operation = request.getHeader("X-ArtekTalk-Operation-Id");
        System.out.println("[radio-server] " + request.getMethod() + " " + request.getPath()
            + (operation == null ? "" : " [" + operation + "]") + " " + body + " -> " + status + " " + out);
        return new MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json")
            .setBody(out);
    }

    private String live(Channel channel) {
        if (channel.holder != null && System.currentTimeMillis() >= channel.leaseEnds) {
            System.out.println("[radio-server] lease " + channel.leaseId + " of " + channel.holder + " lapsed");
            channel.holder = null;
            channel.leaseId = null;
        }
        return channel.holder;
    }

    private JSONObject press(String caller, JSONObject payload) throws Exception {
        Channel channel = channels.get(payload.optString("channelId"));
        if (channel == null) {
            return null;
        }
        String holder = live(channel);
        JSONObject reply = new JSONObject().put("allowed", false);
        if (payload.optBoolean("renewalOnly", false)) {
            if (!caller.equals(holder) || !channel.leaseId.equals(payload.optString("leaseId"))) {
                return reply.put("status", 409).put("reason", "lease-not-held");
            }
        } else if (!channel.talkAllowed) {
            return reply.put("reason", "talk-not-allowed");
        } else if (holder != null && !holder.equals(caller)) {
            if (!payload.optBoolean("takeOver", false)) {
                return reply.put("reason", "floor-busy");
            }
            if (!channel.canTakeOver) {
                return reply.put("reason", "takeover-not-allowed");
            }
            holder = null;
        }
        if (holder == null) {
            channel.holder = caller;
            channel.leaseId = "lease-" + (++leaseCount);
        }
        channel.leaseEnds = System.currentTimeMillis() + leaseMillis;
        return reply.put("allowed", true).put("floor", new JSONObject()
            .put("leaseId", channel.leaseId)
            .put("expiresInMs", leaseMillis));
    }

    private JSONObject release(String caller, JSONObject payload) throws Exception {
        Channel channel = channels.get(payload.optString("channelId"));
        if (channel == null) {
            return null;
        }
        boolean held = caller.equals(live(channel))
            && (!payload.has("leaseId") || channel.leaseId.equals(payload.optString("leaseId")));
        if (held) {
            channel.holder = null;
            channel.leaseId = null;
        }
        return new JSONObject().put("released", held);
    }

    private JSONObject channelAction(String id, String action, JSONObject payload) throws Exception {
        Channel channel = channels.get(id);
        if (action.equals("switch")) {
            return new JSONObject().put("channelId", id).put("pttControl", new JSONObject()
                .put("talkAllowed", channel.talkAllowed)
                .put("canTakeOver", channel.canTakeOver));
        }
        if (action.equals("emergency")) {
            String requestId = payload.optString("requestId");
            if (requestId.isEmpty()) {
                return new JSONObject().put("status", 400).put("error", "requestId-missing");
            }
            return new JSONObject().put("accepted", emergencyRequests.add(requestId));
        }
        return null;
    }
}
