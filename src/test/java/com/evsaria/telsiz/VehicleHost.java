/*
 * Stands in for the car and for the media plumbing around the app's radio media service in
 * Robolectric runs. The constructor builds a self-signed TLS context and starts a loopback HTTPS
 * server with it. It then installs a media-info provider that fetches each http data source
 * through an OkHttp client trusting the same certificate, so what the player makes of a stream
 * depends on what the server returns. auto, mediaButton and capture drive the app through system
 * paths, then drain the main looper before reporting. The service and the browser are created on
 * first use and kept; close tears down whichever exist and stops the server.
 */
package com.evsaria.telsiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The car and the media side of the system for the run command and the tests: a loopback HTTPS server serving
 * station streams (/stations/*: the app's join.wav) and channel avatars (/avatars/*), the media player's reading of
 * those streams (ShadowMediaPlayer needs a MediaInfo per data source), the audio effect engine's captures, the radio
 * service as Android starts and binds it, a MediaBrowserCompat connected to it as Android Auto connects, and the
 * system's hop from the car's controls to the session (MediaSession's callback binder).
 */
final class VehicleHost implements AutoCloseable {
    /**
     * Sent as the caller's package on every session callback that auto issues.
     */
    private static final String CAR = "com.google.android.projection.gearhead";
    /**
     * Fixed image bytes, served as the body of every /avatars/ request.
     */
    private static final byte[] AVATAR_PNG = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYPj/HwADAgH/eL9GtQAAAABJRU5ErkJggg==");

    private final Application app;
    private final MockWebServer server = new MockWebServer();
    /**
     * The join.wav asset, read once in the constructor. It is served as every station body, and
     * capture samples it after a 44-byte WAV header.
     */
    private final byte[] stream;
    /**
     * Built on first use by service() and then reused, so the browser binds the same instance that
     * was started.
     */
    private ServiceController<RadioMediaBrowserService> service;
    private MediaBrowserCompat browser;
    /**
     * Assigned inside selfSignedTls. The OkHttp client in the constructor reads it, so the TLS
     * context must be built before the client.
     */
    private X509TrustManager trust;
    /**
     * Kept in a field so readStreams can install the same provider again after something else
     * replaced it.
     */
    private final ShadowMediaPlayer.MediaInfoProvider streams;

    VehicleHost(Application app) throws Exception {
        this.app = app;
        try (InputStream in = app.getAssets().open("public/assets/sounds/join.wav")) {
            stream = in.readAllBytes();
        }
        SSLContext tls = selfSignedTls();
        // The artwork provider downloads with HttpURLConnection and trusts the server's certificate like any other.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Paths match by prefix only, so any name under /stations/ gets the same stream
                // and any unmatched path gets a 404.
                if (path.startsWith("/stations/")) {
                    return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(new Buffer().write(stream));
                }
                if (path.startsWith("/avatars/")) {
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(AVATAR_PNG));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system choose a free port, and baseUrl reads it back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(tls.getSocketFactory(), trust).build();
        // The player opens the stream: a readable audio response plays on (a radio stream has no end), anything
        // else is reported as an I/O error once playback starts.
        streams = source -> {
            String url = ReflectionHelpers.getField(source, "dataSource"); // DataSource has no getter
            // Sources that are not http, such as asset paths, never reach the server.
            if (!url.startsWith("http")) {
                return new ShadowMediaPlayer.MediaInfo(200, 10); // cue assets, as HostEvents.setUpDevice has them
            }
            // The duration is 86,400,000 ms, one day, so a stream does not complete during a run.
            // The info is built before the request so the error branch below can reuse it.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(86_400_000, 50);
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                String type = response.header("Content-Type", "");
                // A stream counts as readable only with a 2xx status, an audio/ Content-Type and
                // more than 44 body bytes, which is more than a bare WAV header. A 404 from this
                // server or an avatar URL served as image/png fails.
                if (response.isSuccessful() && type.startsWith("audio/") && response.body().bytes().length > 44) {
                    return info;
                }
            } catch (IOException | IllegalArgumentException unreadable) {
                // Reported below like an unreadable stream.
            }
            // The error is scheduled 1 ms into playback, so preparation still succeeds and the
            // failure shows only once the player runs.
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        };
        // Installed at once so any player created before the first readStreams call already uses
        // this provider.
        readStreams();
    }

    /** Puts this reading of streams (and cue assets) in force again, e.g. after HostEvents.setUpDevice replaced it. */
    void readStreams() {
        ShadowMediaPlayer.setMediaInfoProvider(streams);
    }

    /** https://127.0.0.1:port, for ${media} in a script. */
    String baseUrl() {
        // The port is only known once the constructor has started the server.
        return "https://127.0.0.1:" + server.getPort();
    }

    /** The service as Android runs it: created, started, and bound by the car. */
    RadioMediaBrowserService service() {
        if (service == null) {
            // startCommand(0, 1) delivers a single start with no flags and start id 1.
            service = Robolectric.buildService(RadioMediaBrowserService.class).create().startCommand(0, 1);
        }
        return service.get();
    }

    /** auto browse &lt;parentId&gt; | auto play &lt;mediaId&gt; | auto action &lt;name&gt; | auto state */
    List<String> auto(String verb, String argument) throws Exception {
        // Binds and connects the browser on the first call; later calls reuse it.
        connect();
        List<String> lines = new ArrayList<>();
        // mCbStub is the framework session's binder callback, so the calls below enter the session
        // as calls from another process would, not through the compat callback directly.
        ISessionCallback system = ReflectionHelpers.getField(
            (MediaSession) RadioMediaBrowserService.currentSession().getMediaSession(), "mCbStub");
        // Every call below passes this process's pid together with CAR as the caller.
        int pid = android.os.Process.myPid();
        switch (verb) {
            case "browse":
                browser.subscribe(argument, new MediaBrowserCompat.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                        for (MediaBrowserCompat.MediaItem item : children) {
                            lines.add("auto item " + parentId + " " + item.getMediaId() + " \""
                                + item.getDescription().getTitle() + "\" subtitle=" + item.getDescription().getSubtitle()
                                + " icon=" + item.getDescription().getIconUri()
                                + (item.isBrowsable() ? " browsable" : "") + (item.isPlayable() ? " playable" : ""));
                        }
                        lines.add("auto children " + parentId + " " + children.size());
                    }
                });
                // Idling lets onChildrenLoaded run, so lines is filled before it is returned.
                // browse returns no session line.
                idle();
                // Unsubscribing leaves no subscription behind, so browsing the same parent again
                // triggers a fresh load.
                browser.unsubscribe(argument);
                return lines;
            case "play":
                system.onPlayFromMediaId(CAR, pid, 10001, argument, null);
                break;
            case "action":
                switch (argument) {
                    case "play" -> system.onPlay(CAR, pid, 10001);
                    case "pause" -> system.onPause(CAR, pid, 10001);
                    case "stop" -> system.onStop(CAR, pid, 10001);
                    case "next" -> system.onNext(CAR, pid, 10001);
                    case "previous" -> system.onPrevious(CAR, pid, 10001);
                    // Any other name goes out as a custom action with no extras. For example,
                    // "auto action shuffle" reaches onCustomAction with "shuffle".
                    default -> system.onCustomAction(CAR, pid, 10001, argument, null);
                }
                break;
            default:
                // "state" and unknown verbs send nothing and only report the session.
                break;
        }
        // Runs the work the session posted to the main looper, so the state read next reflects the
        // call.
        idle();
        lines.add(sessionState());
        return lines;
    }

    /** What the car shows: the session's metadata and playback state with its custom actions. */
    String sessionState() {
        // Reads the compat session's own fields, so the line shows what the app last set, not what
        // a controller has cached.
        Object session = ReflectionHelpers.getField(RadioMediaBrowserService.currentSession(), "mImpl");
        MediaMetadataCompat metadata = ReflectionHelpers.getField(session, "mMetadata");
        PlaybackStateCompat state = ReflectionHelpers.getField(session, "mPlaybackState");
        StringBuilder line = new StringBuilder("auto session");
        if (metadata != null) {
            line.append(" title=\"").append(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                .append("\" subtitle=\"").append(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                .append("\" icon=").append(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI));
        }
        if (state != null) {
            // The state is the numeric PlaybackStateCompat constant, for example 3 for playing.
            line.append(" state=").append(state.getState()).append(" actions=[");
            for (PlaybackStateCompat.CustomAction action : state.getCustomActions()) {
                // Each action prints as id:"name" followed by a space, so a non-empty list ends
                // with a space before the closing bracket.
                line.append(action.getAction()).append(":\"").append(action.getName()).append("\" ");
            }
            line.append("]");
            if (state.getErrorMessage() != null) line.append(" message=\"").append(state.getErrorMessage()).append('"');
        }
        return line.toString();
    }

    /** mediabutton &lt;KEYCODE&gt;: a headset or car button, pressed and released, broadcast as Android does. */
    List<String> mediaButton(String name) throws Exception {
        // PLAY_PAUSE and KEYCODE_PLAY_PAUSE both resolve to the same code. A name with no matching
        // KeyEvent field throws NoSuchFieldException.
        int code = KeyEvent.class.getField(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name).getInt(null);
        // The down and up events share one timestamp as both down time and event time.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, code, 0));
            // Delivered to the receivers the manifest declares for it, as the system does.
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
            }
        }
        // Idles once, after both events, so the receivers' posted work runs before the status is
        // read.
        idle();
        // Reports the radio's native status as it stands after the press and release.
        return List.of("mediabutton " + name + " radio=" + RadioMediaBrowserService.nativeStateSnapshot().getString("status"));
    }

    /**
     * artwork &lt;channelId&gt;: the car reads the channel icon from the artwork provider. Robolectric's pipe does
     * not block its reader, so the provider's pipe writer runs to its end before the image is read.
     */
    List<String> artwork(String channelId) {
        Uri uri = Uri.parse("content://com.evsaria.telsiz.vehicleart/channel/" + channelId);
        // Async tasks run inline on the calling thread, so the provider's writer fills the pipe
        // before readAllBytes returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] image = in.readAllBytes();
            // Checks bytes 1 to 3 of the PNG signature, which follow its first byte. Images of 8
            // bytes or fewer, or of another format, get no png tag.
            boolean png = image.length > 8 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
            return List.of("artwork " + channelId + " " + image.length + " bytes" + (png ? " png" : ""));
        } catch (IOException | RuntimeException error) {
            // A failure becomes an output line instead of an exception, so a script keeps running.
            return List.of("artwork " + channelId + " failed " + error.getMessage());
        } finally {
            // Restores the default executor even after a failure, so later async tasks are not run
            // inline.
            ShadowPausedAsyncTask.reset();
        }
    }

    /**
     * capture: the audio effect engine hands the radio's visualizer one FFT of the playing stream (a DFT of the
     * served audio's first samples, in the Visualizer's byte layout).
     */
    List<String> capture() {
        // Reads the service's static visualizer field. Null means no visualizer exists yet, so
        // nothing is captured.
        Visualizer visualizer = ReflectionHelpers.getStaticField(RadioMediaBrowserService.class, "visualizer");
        if (visualizer == null) return List.of("capture none");
        ShadowVisualizer shadow = shadowOf(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // n is the capture size. Bins 0 to n/2 - 1 are computed, each from the first n
                // samples of the stream, so the stream must hold at least 44 + 2n bytes.
                int n = fft.length;
                for (int k = 0; k < n / 2; k++) {
                    double re = 0;
                    double im = 0;
                    for (int i = 0; i < n; i++) {
                        // Each sample is signed 16-bit little-endian scaled to [-1, 1). For
                        // example, bytes 0x00 then 0x80 give -32768 and so -1.0.
                        double sample = (short) ((stream[44 + 2 * i] & 0xff) | (stream[45 + 2 * i] << 8)) / 32768.0;
                        re += sample * Math.cos(2 * Math.PI * k * i / n);
                        im -= sample * Math.sin(2 * Math.PI * k * i / n);
                    }
                    // Bins are scaled by 128 × 8 / n and clamped to a byte. With n = 1024, a
                    // constant full-scale signal gives re = 1024 at k = 0, which scales to 1024
                    // and is clamped to 127.
                    byte reByte = (byte) Math.max(-128, Math.min(127, Math.round(re * 128 / n * 8)));
                    byte imByte = (byte) Math.max(-128, Math.min(127, Math.round(im * 128 / n * 8)));
                    // Bin 0 has no imaginary part, so only its real byte is written, at fft[0].
                    if (k == 0) {
                        fft[0] = reByte;
                    } else {
                        fft[2 * k] = reByte;
                        fft[2 * k + 1] = imByte;
                    }
                }
                return Visualizer.SUCCESS;
            }
        });
        // Runs one capture through the shadow, which calls getFft above. The idle then runs
        // whatever the app's capture listener posted.
        shadow.triggerDataCapture();
        idle();
        // Nothing is returned here; the app's reaction shows in the caller's next web.take.
        return List.of();
    }

    private void connect() {
        if (browser != null) return;
        ComponentName component = new ComponentName(app, RadioMediaBrowserService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        // Registers the binder the started service returns for this intent, so the browser's
        // bindService reaches the live service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service().onBind(bind));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Runs the connection handshake queued on the main looper, so the browser is connected
        // before auto subscribes or reads the session.
        idle();
    }

    private static void idle() {
        // Drains the main looper through both Robolectric entry points before results are read.
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws IOException {
        // The browser disconnects before the service is destroyed. The radio is stopped even if
        // the service was never built.
        if (browser != null) browser.disconnect();
        if (service != null) service.destroy();
        RadioMediaBrowserService.stopRadio(app);
        // The server stops last, after nothing in the app should still be fetching from it.
        server.shutdown();
    }

    private SSLContext selfSignedTls() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Generates a 2048-bit RSA key pair for the server's self-signed certificate.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=127.0.0.1");
        certificate.setSerialNumber(BigInteger.ONE);
        certificate.setIssuerDN(name);
        certificate.setSubjectDN(name);
        // The certificate is valid from one minute ago until one day ahead (86,400,000 ms), enough
        // for a run even with small clock differences.
        certificate.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        certificate.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000));
        certificate.setPublicKey(pair.getPublic());
        certificate.setSignatureAlgorithm("SHA256withRSA");
        certificate.addExtension(Extension.subjectAlternativeName, false,
            new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = certificate.generate(pair.getPrivate());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // Both the key entry and the trusted certificate go into one in-memory PKCS12 store with
        // an empty password. The same store then backs the key managers and the trust managers.
        keys.setKeyEntry("server", pair.getPrivate(), new char[0], new X509Certificate[] {cert});
        keys.setCertificateEntry("trusted", cert);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, new char[0]);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // The first trust manager is kept for OkHttp, which takes the socket factory and the trust
        // manager separately.
        trust = (X509TrustManager) trustManagers.getTrustManagers()[0];
        return context;
    }

}
