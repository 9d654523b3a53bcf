package standin;

/*
 * Stands in for the app's media binding endpoint (the mediaBindingUrl given to
 * NativeChannelRuntime.configure, ending in /bindings) and its /health sibling: Bearer token
 * check, the binding of each media session to a channel, and the last health report of each bound
 * session. Loopback only, carried by OkHttp's mockwebserver.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class MediaBindingServer extends Dispatcher {
    /** The binding body of each media session, by mediaSessionId. */
    public final Map<String, JSONObject> bindings = new ConcurrentHashMap<>();
    /** The last health body of each media session, by mediaSessionId. */
    public final Map<String, JSONObject> health = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();
    private final String token;

    public MediaBindingServer(String token) {
        this.token = token;
        server.setDispatcher(this);
    }

    public String start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return url();
    }

    /** The base URL; the endpoints are url() + "/bindings" and url() + "/health". */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/media";
    }

    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String body = request.getBody().readUtf8();
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            List<String> path = request.getRequestUrl().pathSegments();
            String endpoint = path.get(path.size() - 1);
            JSONObject payload = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String session = payload.optString("mediaSessionId");
            if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
                status = 401;
                reply.put("error", "unauthorized");
            } else if (!"POST".equals(request.getMethod())) {
                status = 405;
                reply.put("error", "method-not-allowed");
            } else if (endpoint.equals("bindings")) {
                if (session.isEmpty() || payload.optString("channelId").isEmpty()) {
                    status = 400;
                    reply.put("error", "mediaSessionId-and-channelId-required");
                } else {
                    bindings.put(session, payload);
                    reply.put("bound", true).put("mediaSessionId", session).put("channelId", payload.getString("channelId"));
                }
            } else if (endpoint.equals("health")) {
                if (!bindings.containsKey(session)) {
                    status = 404;
                    reply.put("error", "media-session-not-bound");
                } else {
                    health.put(session, payload);
                    reply.put("stored", true).put("state", payload.optString("state"));
                }
            } else {
                status = 404;
                reply.put("error", "not-found");
            }
        } catch (Exception error) {
            status = 400;
            reply = new JSONObject();
        }
        String out = reply.toString();
        System.out.println("[binding-server] " + request.getMethod() + " " + request.getPath()
            + " " + body + " -> " + status + " " + out);
        return new MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json")
            .setBody(out);
    }
}
