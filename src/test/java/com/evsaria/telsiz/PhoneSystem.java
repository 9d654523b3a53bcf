package com.evsaria.telsiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's side of the run command's lines, shared with the tests: the paired radio (a bonded device whose
 * RFCOMM socket, Robolectric's one shadow socket, is fed and drained here), pushes, the channel service's intents and
 * task removal, uncaught exceptions and process starts (the runtime's handler, last in the chain, reports the death
 * instead of ending the JVM), posted notifications and the broadcasts the app sends.
 */
final class PhoneSystem {
    /**
     * Commands that can run with no activity.
     */
    private static final Set<String> WITHOUT_ACTIVITY = Set.of("device", "push", "service", "taskremoved",
            "crash", "restart", "notifications");
    final Application app = RuntimeEnvironment.getApplication();
    private final List<String> died = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by identity, so each started intent is delivered once even when two are alike.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private ServiceController<NativeChannelRuntimeService> channelService;
    /**
     * Starts at the current count so broadcasts from before this object are not reported.
     */
    private int broadcastsSeen = shadowOf(app).getBroadcastIntents().size();

    PhoneSystem() throws ReflectiveOperationException {
        startProcess(null);
    }

    static boolean needsActivity(String command) {
        return !WITHOUT_ACTIVITY.contains(command);
    }

    /** A process start: the runtime's handler first, then Application.onCreate; exitReason = how the last one ended. */
    void startProcess(String exitReason) throws ReflectiveOperationException {
        // The exit record is added before onCreate so the reporter finds it at start.
        if (exitReason != null) {
            shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                    ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                            .setReason(ApplicationExitInfo.class.getField("REASON_" + exitReason).getInt(null))
                            .setDescription("exit record").setTimestamp(System.currentTimeMillis())
                            .setProcessName(app.getPackageName()).setImportance(100).setPss(2048).setRss(4096)
                            .build());
        }
        // Set before onCreate so CrashReporter installs on top and passes deaths on to this
        // handler last. It records the death instead of ending the JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> died.add("process died in " + thread.getName()
                + ": " + error));
        ((AtomicBoolean) ReflectionHelpers.getStaticField(CrashReporter.class, "installed")).set(false);
        app.onCreate();
    }

    /** restart [REASON]: the old process's activity and service go, a new process starts. */
    void restart(WebLayer web, String exitReason) throws ReflectiveOperationException {
        // The old activity goes first, then the service, then the new process starts.
        finish(web);
        if (channelService != null) {
            channelService.destroy();
            channelService = null;
        }
        startProcess(exitReason);
    }

    /** crash <message>: an uncaught exception on a thread of the app, dispatched by the JVM as the runtime does. */
    void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker");
        thread.start();
        // Joined so the death is recorded before afterLine reads it.
        thread.join();
    }

    /** spp bond <address> <name>: the radio is paired. */
    void bond(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The new device comes first and earlier bonds are kept. The adapter may report null.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(Set.of(device));
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        shadowOf(adapter).setBondedDevices(bonded);
    }

    private static BluetoothSocket socket() {
        // The Robolectric shadow keeps one socket for all devices, in a static field.
        return ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
    }

    /** spp send <hex>: the radio sends these bytes over the open link. */
    void sppSend(String hex) throws IOException {
        BluetoothSocket socket = socket();
        if (socket == null || !socket.isConnected()) {
            throw new IOException("no open RFCOMM link");
        }
        // Anything but hex digits is dropped, so "FF 01" and "ff01" send the same bytes.
        shadowOf(socket).getInputStreamFeeder().write(HexFormat.of().parseHex(hex.replaceAll("[^0-9A-Fa-f]", "")));
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** What the app wrote to the radio, one GAIA frame a line; a closed link is dropped so a new connect gets a new one. */
    List<String> sppWritten() throws IOException {
        List<String> lines = new ArrayList<>();
        BluetoothSocket socket = socket();
        if (socket == null) {
            return lines;
        }
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads only what is available, so it never blocks.
        byte[] bytes = sink.readNBytes(sink.available());
        for (int at = 0, end; at < bytes.length; at = end) {
            // A GAIA frame starts FF 01 00 and has an 8-byte overhead plus the length byte at
            // offset 3: FF 01 00 02 ... spans 10 bytes. Bytes that don't start a frame go out as
            // one line with the rest of the buffer. A short frame is cut at the buffer end.
            end = bytes.length - at >= 8 && (bytes[at] & 0xff) == 0xff && bytes[at + 1] == 1 && bytes[at + 2] == 0
                    ? Math.min(bytes.length, at + 8 + (bytes[at + 3] & 0xff)) : bytes.length;
            lines.add("spp wrote " + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes, at, end));
        }
        // A closed socket is reset so the next connect gets a new one.
        if ("CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(socket), "state")))) {
            ShadowBluetoothDevice.reset();
        }
        return lines;
    }

    /** push {data}: FCM hands a data message to the app's messaging service. */
    List<String> push(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, String> data = new LinkedHashMap<>();
        for (String key : (Iterable<String>) object::keys) {
            // Each value becomes a string, since FCM data messages carry string values.
            data.put(key, object.get(key).toString());
        }
        // Counted first so only the log lines of this push are returned.
        int logs = ShadowLog.getLogsForTag("PushNotifications").size();
        ServiceController<ArtekTalkMessagingService> service = Robolectric.buildService(ArtekTalkMessagingService.class)
                .create();
        // A message id unique to each call.
        service.get().onMessageReceived(new RemoteMessage("0:" + System.nanoTime(), data));
        service.destroy();
        List<String> lines = new ArrayList<>();
        ShadowLog.getLogsForTag("PushNotifications").stream().skip(logs)
                .forEach(item -> lines.add("log PushNotifications " + item.msg));
        return lines;
    }

    /** service <ACTION>: an intent for NativeChannelRuntimeService (START, STOP, PTT, ... or a full action). */
    List<String> service(String action) {
        return startChannelService(new Intent(app, NativeChannelRuntimeService.class)
                .setAction(action.contains(".") ? action : "com.evsaria.telsiz.channel." + action));
    }

    private List<String> startChannelService(Intent intent) {
        // Created once and reused until it stops itself or the process restarts.
        if (channelService == null) {
            channelService = Robolectric.buildService(NativeChannelRuntimeService.class, intent).create();
        }
        channelService.withIntent(intent).startCommand(0, 1);
        // Runs posted main-thread work before the foreground state is read.
        ShadowLooper.idleMainLooper();
        List<String> lines = new ArrayList<>(List.of("service " + intent.getAction() + " foreground="
                + NativeChannelRuntimeService.isActiveForeground()));
        lines.addAll(serviceStopped());
        return lines;
    }

    private List<String> serviceStopped() {
        // Nothing to report unless the service stopped itself.
        if (channelService == null || !shadowOf(channelService.get()).isStoppedBySelf()) {
            return List.of();
        }
        channelService.destroy();
        channelService = null;
        return List.of("service stopped");
    }

    /** taskremoved: the user swipes the task away (activity paused, service told, activity destroyed). */
    List<String> taskRemoved(WebLayer web) {
        // Paused first, as the system does before the task goes.
        if (web != null && MainActivity.isActivityResumed()) {
            HostEvents.lifecycle(web.activity, false);
        }
        if (channelService != null) {
            channelService.get().onTaskRemoved(new Intent(app, MainActivity.class));
        }
        finish(web);
        List<String> lines = new ArrayList<>(List.of("taskremoved task_removed=" + app.getSharedPreferences(
                "application_task_lifecycle", 0).getBoolean("task_removed", false)));
        ShadowLog.getLogsForTag("ApplicationTaskLifecycle").forEach(item -> lines.add("log " + item.msg));
        lines.addAll(serviceStopped());
        return lines;
    }

    private void finish(WebLayer web) {
        if (web == null) {
            return;
        }
        if (MainActivity.isActivityResumed()) {
            HostEvents.lifecycle(web.activity, false);
        }
        ((Instrumentation) ReflectionHelpers.getField(web.activity, "mInstrumentation")).callActivityOnDestroy(web.activity);
        ShadowLooper.idleMainLooper();
    }

    /** notifications: every posted notification as one JSON line, custom views listed by view id. */
    List<String> notifications() throws JSONException {
        List<String> lines = new ArrayList<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            JSONObject line = new JSONObject().put("id", posted.getId()).put("channel", notification.getChannelId())
                    .put("title", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    .put("text", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    .put("icon", name(notification.getSmallIcon().getResId()))
                    .put("category", notification.category).put("priority", notification.priority)
                    .put("visibility", notification.visibility)
                    .put("ongoing", (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            if (notification.contentIntent != null) {
                Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
                line.put("tap", tap.getComponent().getShortClassName() + " " + json(tap.getExtras()));
            }
            if (notification.contentView != null) {
                line.put("views", views(notification));
            }
            lines.add("notification " + line);
        }
        return lines;
    }

    /** The custom view's texts, and its images as "drawable content-description", by view id. */
    JSONObject views(Notification notification) throws JSONException {
        JSONObject views = new JSONObject();
        // Inflated into a throwaway parent only to read its views.
        list(notification.contentView.apply(app, new FrameLayout(app)), views);
        return views;
    }

    private void list(View view, JSONObject views) throws JSONException {
        if (view instanceof TextView) {
            views.put(name(view.getId()), ((TextView) view).getText().toString());
        } else if (view instanceof ImageView) {
            views.put(name(view.getId()), name(ReflectionHelpers.getField(view, "mResource")) + " "
                    + view.getContentDescription());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    private String name(int resource) {
        // Id 0 is shown as "none".
        return resource == 0 ? "none" : app.getResources().getResourceEntryName(resource);
    }

    private static JSONObject json(Bundle extras) throws JSONException {
        JSONObject object = new JSONObject();
        if (extras != null) {
            for (String key : extras.keySet()) {
                object.put(key, JSONObject.wrap(extras.get(key)));
            }
        }
        return object;
    }

    /** window: the activity window's system UI flags and soft-input mode. */
    static String window(MainActivity activity) {
        return "window systemUiVisibility=0x" + Integer.toHexString(activity.getWindow().getDecorView()
                .getSystemUiVisibility()) + " softInputMode=0x"
                + Integer.toHexString(activity.getWindow().getAttributes().softInputMode);
    }

    /**
     * After every line: deaths the runtime reported, start intents for the channel service delivered (and a service
     * that stopped itself destroyed), broadcasts the app sent (not those of a broadcast line) and SPP writes.
     */
    List<String> afterLine(String command) throws IOException, JSONException {
        // Deaths come first and are reported once.
        List<String> lines = new ArrayList<>(died);
        died.clear();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // add() is false for an intent already delivered, so none is started twice.
            if (intent.getComponent() != null && NativeChannelRuntimeService.class.getName()
                    .equals(intent.getComponent().getClassName()) && delivered.add(intent)) {
                lines.addAll(startChannelService(intent));
            }
        }
        lines.addAll(serviceStopped());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // min() keeps the sublist valid if the list shrank below the count already seen.
        for (Intent intent : broadcasts.subList(Math.min(broadcastsSeen, broadcasts.size()), broadcasts.size())) {
            // A broadcast line's own broadcasts are skipped, but the count still moves past them.
            if (!"broadcast".equals(command)) {
                lines.add("sent broadcast " + intent.getAction() + " " + json(intent.getExtras()));
            }
        }
        broadcastsSeen = broadcasts.size();
        lines.addAll(sppWritten());
        return lines;
    }
}
