/*
 * Connects hardware keys, Bluetooth headset events, media-session controls and vehicle channel
 * selections on Android to the web layer through a Capacitor plugin, mostly as "hardwareKey"
 * events. Static entry points such as dispatchKeyEvent, dispatchMediaControl and
 * dispatchVehicleChannelSelection reach the loaded instance through the weak activePlugin
 * reference. In each of those paths, NativeRadioController gets the first chance to handle the
 * input, and only unhandled input is forwarded to JavaScript listeners. setMediaContext caches the
 * web side's channel and PTT state and pushes it to NativeRadioController,
 * RadioMediaBrowserService, NativeChannelRuntimeService and ChannelAudio. The enabled flag gates
 * most emission and the Bluetooth receiver, which exists only after load. A vehicle selection that
 * arrives with no plugin loaded is parked in a static field until load delivers it.
 */
package com.evsaria.telsiz;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.getcapacitor.annotation.CapacitorPlugin;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

@CapacitorPlugin(name = "HardwareKeyEvents")
public class HardwareKeyEventsPlugin extends Plugin {
    private static final String TAG = "ArtekTalkKeyEvents";
    private static final String EVENT_HARDWARE_KEY = "hardwareKey";
    private static final String SOURCE_BLUETOOTH_HEADSET = "bluetoothHeadset";
    /**
     * These scan codes count only when they are paired with a specific key code and the device and
     * model checks in isM3hBuiltInKey also pass, so the same scan code from any other device is
     * ignored.
     */
    private static final int M3_H_PTT_SCAN_CODE = 261;
    private static final int M3_H_PTT_2_SCAN_CODE = 138;
    private static final int M3_H_ROTARY_LEFT_SCAN_CODE = 134;
    private static final int M3_H_ROTARY_RIGHT_SCAN_CODE = 133;
    private static final int M3_H_SOS_SCAN_CODE = 135;
    private static final int M3_H_SCREEN_DIM_LOCK_SCAN_CODE = 267;
    /**
     * A second selection of the same channel within 1200 ms of the last accepted one is dropped by
     * the deduplicator.
     */
    private static final long VEHICLE_SELECTION_DUPLICATE_WINDOW_MS = 1200;
    /**
     * This counter is shared by the "vehicle-" and "media-" command ids, so ids stay distinct
     * within the process even when two are built in the same elapsedRealtime millisecond.
     */
    private static final AtomicLong VEHICLE_COMMAND_SEQUENCE = new AtomicLong();
    /**
     * The deduplicator is static, so duplicates are caught across plugin instances and also while
     * no plugin is loaded.
     */
    private static final CommandDeduplicator VEHICLE_SELECTION_DEDUPLICATOR =
        new CommandDeduplicator(VEHICLE_SELECTION_DUPLICATE_WINDOW_MS);
    /**
     * This is a weak reference, so static callers never keep a destroyed plugin alive. load
     * replaces it, and handleOnDestroy clears it only if it still points at the instance being
     * destroyed.
     */
    private static WeakReference<HardwareKeyEventsPlugin> activePlugin = new WeakReference<>(null);
    /**
     * Holds at most one selection, and a newer one overwrites an older one. load consumes it and
     * clears it.
     */
    private static PendingVehicleSelection pendingVehicleSelection;

    /**
     * Posts emergency results, channel previews and the delayed "up" half of media controls onto
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in load and registered only while enabled is true. The registered flag below keeps
     * registration and unregistration from happening twice.
     */
    private BroadcastReceiver bluetoothHeadsetReceiver;
    private String channelId;
    private String channelName;
    private String channelStatus;
    private String channelAvatarUrl;
    private boolean enabled = false;
    private boolean bluetoothHeadsetReceiverRegistered = false;
    private boolean connected = false;
    private boolean controlsReady = false;
    /**
     * Starts true, and stays true until the first setMediaContext call supplies real state.
     */
    private boolean talkDisabled = true;
    private boolean talking = false;
    /**
     * These PTT strings are cached so that setEnabledInternal can resend the last known session
     * state without a new context from the web side.
     */
    private String pttUiStatus = "not-ready";
    private String pttUiAction = "none";
    private boolean channelAudioMuted = false;
    private boolean radioMediaAvailable = false;
    private boolean radioPlaying = false;
    private String activeSpeakerLabel;
    /**
     * A cached copy of the catalog that RadioMediaBrowserService holds. It is refreshed on load
     * and after every save or clear.
     */
    private List<RadioMediaBrowserService.CatalogChannel> vehicleChannels = Collections.emptyList();

    @PluginMethod
    public void isEnabled(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A call without an "enabled" value counts as false, so it disables native control and
        // unregisters the headset receiver.
        setEnabledInternal(call.getBoolean("enabled", false));

        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }

    @PluginMethod
    public void setChannelCatalog(PluginCall call) {
        JSArray channelArray = call.getArray("channels");
        // A null or empty array gives an empty list. Entries that are not objects, or that have a
        // blank id, are skipped.
        List<RadioMediaBrowserService.CatalogChannel> channels = readVehicleChannels(channelArray);
        Long updatedAtValue = call.getLong("updatedAt");
        // The update time defaults to the current wall-clock time when the caller gives no
        // "updatedAt".
        RadioMediaBrowserService.saveCatalog(
            getContext(),
            call.getString("userId"),
            channels,
            updatedAtValue != null ? updatedAtValue : System.currentTimeMillis()
        );
        // The list is read back from the service instead of reusing the parsed list, so the cache
        // and NativeRadioController see exactly what saveCatalog stored.
        vehicleChannels = RadioMediaBrowserService.getCatalog();
        NativeRadioController.setChannelList(vehicleChannels);
        call.resolve();
    }

    @PluginMethod
    public void clearChannelCatalog(PluginCall call) {
        RadioMediaBrowserService.clearCatalog(getContext());
        vehicleChannels = Collections.emptyList();
        NativeRadioController.setChannelList(vehicleChannels);
        call.resolve();
    }

    @PluginMethod
    public void setChannelSelectionResult(PluginCall call) {
        String error = call.getString("error");
        // Only failures change the talk status. A null error means success, and the call resolves
        // without touching the status. "permission" picks the permission message, and any other
        // error picks the generic one.
        if (error != null) {
            int status = "permission".equals(error)
                ? R.string.channel_selection_permission_error
                : R.string.channel_selection_error;
            RadioMediaBrowserService.setTalkStatus(status);
        }
        call.resolve();
    }

    @PluginMethod
    public void setMediaContext(PluginCall call) {
        // These four channel fields are kept so that later setEnabledInternal calls can rebuild
        // the media session.
        channelId = call.getString("channelId");
        channelName = call.getString("channelName");
        channelStatus = call.getString("channelStatus");
        channelAvatarUrl = call.getString("channelAvatarUrl");
        connected = call.getBoolean("connected", false);
        // Controls are considered ready by default once connected.
        controlsReady = call.getBoolean("controlsReady", connected);
        talkDisabled = call.getBoolean("talkDisabled", false);
        talking = call.getBoolean("talking", false);
        // Native PTT state takes precedence over the web report. If connected, ready, and the
        // native side is pending with the floor granted, talking becomes true even if the web side
        // sent false. If the native side is pending without the floor, the web value stands.
        boolean nativePttPending = NativeRadioController.isTalkingOrPending();
        boolean nativeMicrophoneAcquired = NativeRadioController.isFloorGranted();
        if (connected && controlsReady && nativePttPending) {
            talking = talking || nativeMicrophoneAcquired;
        }
        // When the caller gives no pttUiStatus, it is derived from the state. Connected and ready
        // while not talking with talk enabled gives "muted". Talking gives "talking". Talk
        // disabled gives "disabled". Not connected, or not ready, gives "not-ready".
        String defaultPttStatus = connected && controlsReady
            ? (talking ? "talking" : (talkDisabled ? "disabled" : "muted"))
            : "not-ready";
        pttUiStatus = call.getString("pttUiStatus", defaultPttStatus);
        // The default action follows the effective status, which may be one the caller supplied.
        // "talking" maps to "stop", "muted" to "start", "takeover" to "takeover", and any other
        // status to "none".
        String defaultPttAction = "talking".equals(pttUiStatus)
            ? "stop"
            : ("muted".equals(pttUiStatus)
                ? "start"
                : ("takeover".equals(pttUiStatus)
                    ? "takeover"
                    : "none"));
        pttUiAction = call.getString("pttUiAction", defaultPttAction);
        // This runs after the caller's strings are read, so while native PTT is pending it
        // overrides explicit web values. Before the floor is granted the result is
        // "pending"/"none", and after it is "talking"/"stop".
        if (connected && controlsReady && nativePttPending) {
            pttUiStatus = nativeMicrophoneAcquired
                ? "talking"
                : "pending";
            pttUiAction = nativeMicrophoneAcquired
                ? "stop"
                : "none";
        }
        activeSpeakerLabel = RadioMediaBrowserService.nonBlankOrNull(call.getString("activeSpeakerLabel"));
        // The default remoteTalking value uses the final pttUiStatus, after the native override.
        // It is true only for "locked" or "takeover".
        boolean remoteTalking = call.getBoolean(
            "remoteTalking",
            "locked".equals(pttUiStatus)
                || "takeover".equals(pttUiStatus)
        );
        channelAudioMuted = call.getBoolean("channelAudioMuted", false);
        radioMediaAvailable = call.getBoolean("radioMediaAvailable", false);
        radioPlaying = call.getBoolean("radioPlaying", false);
        // The API base URL and auth token are passed through here and never stored on this plugin.
        // Capture is blocked by default whenever talk is disabled, and both cue volumes default to
        // 0.35.
        NativeRadioController.updateMediaContext(
            call.getString("apiBaseUrl"),
            call.getString("authToken"),
            channelId,
            channelName,
            connected,
            controlsReady,
            talkDisabled,
            call.getBoolean("captureBlocked", talkDisabled),
            call.getBoolean("canTakeOver", false),
            talking,
            channelAudioMuted,
            call.getString("micSwitchType", "ptt"),
            call.getBoolean("pttCueEnabled", true),
            call.getString("pttPressSound"),
            call.getString("pttReleaseSound"),
            call.getDouble("pttPressVolume", 0.35),
            call.getDouble("pttReleaseVolume", 0.35)
        );
        // The enabled flag goes into the session as well, so a disabled plugin still refreshes the
        // session with the new channel state.
        RadioMediaBrowserService.updateMediaSession(
            enabled,
            channelId,
            channelName,
            channelStatus,
            channelAvatarUrl,
            connected,
            talking,
            channelAudioMuted,
            radioMediaAvailable,
            radioPlaying,
            pttUiStatus,
            pttUiAction,
            activeSpeakerLabel
        );
        // The runtime service gets the same channel, speaker and PTT status, so its foreground
        // presentation matches the media session.
        NativeChannelRuntimeService.configure(
            getContext(),
            connected,
            channelName,
            channelStatus,
            activeSpeakerLabel,
            pttUiStatus,
            channelAudioMuted
        );
        // Remote talking is reported only while connected. A disconnected context always clears
        // it, whatever the caller sent.
        ChannelAudio.setRemoteTalking(connected && remoteTalking);
        call.resolve();
    }

    /**
     * Returns false when no plugin is loaded. Otherwise it returns handleKeyEvent's verdict on
     * whether the key was consumed.
     */
    public static boolean dispatchKeyEvent(KeyEvent event) {
        HardwareKeyEventsPlugin plugin = activePlugin.get();
        return plugin != null && plugin.handleKeyEvent(event, "activity");
    }

    public static boolean dispatchMediaControl(int keyCode, String vehicleControl) {
        // The native controller is tried first, even when no plugin is loaded or the plugin is
        // disabled. The web side hears about the control only when the native side declines it.
        if (NativeRadioController.handleAction(vehicleControl, null)) return true;
        HardwareKeyEventsPlugin plugin = activePlugin.get();
        // A false return lets the caller fall back when there is no enabled plugin to receive the
        // control.
        if (plugin == null || !plugin.enabled) {
            return false;
        }
        plugin.emitMediaSessionControl(keyCode, vehicleControl);
        return true;
    }

    public static boolean dispatchVehicleChannelSelection(
        Context context,
        String targetChannelId,
        String commandId
    ) {
        // Blank or missing ids, and duplicates, return true, so the caller treats them as handled
        // and they are dropped without any further dispatch.
        String normalizedTargetId = RadioMediaBrowserService.nonBlankOrNull(targetChannelId);
        String normalizedCommandId = RadioMediaBrowserService.nonBlankOrNull(commandId);
        if (normalizedTargetId == null || normalizedCommandId == null) {
            return true;
        }
        // elapsedRealtime is monotonic, so changes to the wall clock cannot reopen or extend the
        // duplicate window.
        long nowMs = SystemClock.elapsedRealtime();
        // Deduplication runs before native dispatch, so a repeated command never reaches the
        // native controller or the web side.
        if (!VEHICLE_SELECTION_DEDUPLICATOR.acceptCommand(normalizedCommandId, normalizedTargetId, nowMs)) {
            return true;
        }
        if (NativeRadioController.dispatchAction(
            "channel-select",
            normalizedTargetId,
            normalizedCommandId
        )) {
            return true;
        }
        HardwareKeyEventsPlugin plugin = activePlugin.get();
        if (plugin == null) {
            // Delivered once the plugin is loaded.
            pendingVehicleSelection = new PendingVehicleSelection(normalizedTargetId, normalizedCommandId);
            // Returns false only when the selection has been parked for a plugin that has not
            // loaded yet.
            return false;
        }
        plugin.emitVehicleChannelSelection(normalizedTargetId, normalizedCommandId);
        return true;
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // While the foreground runtime service is active, native control stays enabled and only an
        // active PTT is force-released. Otherwise the plugin is disabled, which also unregisters
        // the receiver.
        if (NativeChannelRuntimeService.isActiveForeground()) {
            NativeRadioController.forceRelease("webview-destroyed");
        } else {
            setEnabledInternal(false);
        }
        unregisterBluetoothHeadsetReceiver();
        // Another instance may already have loaded and taken the reference. Clearing it
        // unconditionally would cut that newer instance off from the static dispatchers.
        if (activePlugin.get() == this) {
            activePlugin = new WeakReference<>(null);
        }
    }

    @Override
    public void load() {
        super.load();
        // Native services are initialized before this instance is published, so static dispatchers
        // that reach it find those services ready.
        NativeServices.initialize(getContext());
        activePlugin = new WeakReference<>(this);
        vehicleChannels = RadioMediaBrowserService.getCatalog();
        PendingVehicleSelection pending = pendingVehicleSelection;
        if (pending != null) {
            pendingVehicleSelection = null;
            // A parked selection is delivered right away. emitVehicleChannelSelection keeps it for
            // a listener that attaches later.
            emitVehicleChannelSelection(pending.channelId, pending.commandId);
        }
        // The receiver is only created here. It is registered later, when setEnabledInternal
        // enables the plugin.
        bluetoothHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // isInitialStickyBroadcast is true for the replay the system sends at
                // registration, which lets the handler tell it apart from a live state change.
                handleBluetoothHeadsetIntent(intent, isInitialStickyBroadcast());
            }
        };
    }

    static void reportEmergencyResult(
        String requestId,
        String channelId,
        String status,
        BooleanSupplier publish
    ) {
        // With no loaded plugin the result is dropped completely: no event, toast or notification.
        HardwareKeyEventsPlugin plugin = activePlugin.get();
        if (plugin == null) return;
        plugin.mainHandler.post(() -> {
            // publish is evaluated on the main thread when the task runs, not when it is posted,
            // so the caller can still suppress a result that has gone stale in between.
            if (!publish.getAsBoolean()) return;
            JSObject payload = new JSObject();
            payload.put("requestId", requestId);
            payload.put("channelId", channelId);
            payload.put("status", status);
            plugin.notifyListeners("emergencyResult", payload);
            // JavaScript listeners always get the event. The toast and the notification are shown
            // only when the activity is not resumed.
            if (MainActivity.isActivityResumed()) return;
            Context context = plugin.getContext();
            // "accepted" and "rejected" get their own messages, and any other status falls back to
            // the default message.
            int message = "accepted".equals(status)
                ? R.string.sos_result_accepted
                : "rejected".equals(status)
                    ? R.string.sos_result_rejected
                    : R.string.sos_result_default;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            // On API 33 and above, the notification is skipped when POST_NOTIFICATIONS is not
            // granted. The toast above has already been shown by then.
            if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            // Notification channels exist only on API 26 and above. This channel is silent but
            // vibrates.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = new NotificationChannel(
                    "native-sos-results",
                    "SOS",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setSound(null, null);
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "native-sos-results")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("SOS")
                .setContentText(context.getString(message))
                .setAutoCancel(true);
            // The notification opens the app only when the package has a launch intent. Otherwise
            // it has no tap action.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                builder.setContentIntent(PendingIntent.getActivity(
                    context,
                    0,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                ));
            }
            // The id is fixed, so each new SOS result replaces the previous notification instead
            // of stacking up.
            manager.notify(2511, builder.build());
        });
    }

    static boolean hasLocationPermission() {
        // Uses the loaded plugin's context when there is one, and falls back to
        // RadioMediaBrowserService's own check when no plugin is loaded.
        HardwareKeyEventsPlugin plugin = activePlugin.get();
        return plugin != null
            ? hasLocationPermission(plugin.getContext())
            : RadioMediaBrowserService.hasLocationAccess();
    }

    static boolean hasLocationPermission(Context context) {
        // Either fine or coarse location permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void requestChannelEntry(String channelId, String commandId) {
        // A null command id is replaced with a fresh "vehicle-" id before posting, so a parked
        // selection always has an id. Unlike dispatchVehicleChannelSelection, this path skips
        // normalization, deduplication and native dispatch.
        String resolvedCommandId = commandId != null ? commandId : nextVehicleChannelCommandId();
        // Plugin lookup, parking and emitting all happen on the main thread. A parked selection
        // overwrites any older one.
        new Handler(Looper.getMainLooper()).post(() -> {
            HardwareKeyEventsPlugin plugin = activePlugin.get();
            if (plugin == null) {
                pendingVehicleSelection = new PendingVehicleSelection(channelId, resolvedCommandId);
                return;
            }
            plugin.emitVehicleChannelSelection(channelId, resolvedCommandId);
        });
    }

    private void setEnabledInternal(boolean nextEnabled) {
        // The native controller and the media session are both updated from the cached context, so
        // the session reflects the new flag before the next setMediaContext call arrives.
        enabled = nextEnabled;
        NativeRadioController.setNativeControlEnabled(enabled);
        RadioMediaBrowserService.updateMediaSession(
            enabled,
            channelId,
            channelName,
            channelStatus,
            channelAvatarUrl,
            connected,
            talking,
            channelAudioMuted,
            radioMediaAvailable,
            radioPlaying,
            pttUiStatus,
            pttUiAction,
            activeSpeakerLabel
        );
        // Register and unregister are both guarded by the registered flag, so repeated calls with
        // the same value are harmless.
        if (enabled) {
            registerBluetoothHeadsetReceiver();
        } else {
            unregisterBluetoothHeadsetReceiver();
        }
    }

    private void handleBluetoothHeadsetIntent(Intent intent, boolean initialSticky) {
        // Broadcasts that are still queued after disabling are ignored, because unregistering does
        // not retract intents that are already in flight.
        if (!enabled || intent == null) {
            return;
        }

        String action = intent.getAction();
        // The device is read before the action checks. It is null when the extra is absent or
        // cannot be read.
        BluetoothDevice device = getBluetoothDevice(intent);
        // Audio and SCO state changes are listed in the filter but have no effect here.
        if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)
            || AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            return;
        }

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
            || "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
            // A missing state reads as -1, so it skips the debouncer update. Intermediate states
            // such as connecting also skip it.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
            if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
                // A2DP changes pass 1 and headset changes pass 2, along with whether the device is
                // now connected and whether this is the sticky replay.
                PttDebouncer.setSuppressFlagNow(
                    "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action) ? 1 : 2,
                    state == BluetoothProfile.STATE_CONNECTED,
                    initialSticky
                );
            }
            // Only a live headset-profile disconnect forces PTT release. The sticky replay at
            // registration and A2DP disconnects never release it.
            if (!initialSticky
                && BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                && state == BluetoothProfile.STATE_DISCONNECTED) {
                NativeRadioController.forceRelease("bluetooth-headset-disconnected");
            }
            return;
        }

        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
            // Vendor-specific headset events are checked for the voice-recognition command, which
            // is used here as a PTT press or release.
            maybeEmitBluetoothVoiceRecognitionPtt(
                intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD),
                (Object[]) intent.getSerializableExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS),
                device
            );
        }
    }

    private boolean handleKeyEvent(KeyEvent event, String source) {
        // Returning false when disabled or when the event is null leaves the key to normal system
        // handling.
        if (!enabled || event == null) {
            return false;
        }

        int action = event.getAction();
        // Only down and up events are processed. Any other action passes through unconsumed.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            return false;
        }

        int keyCode = event.getKeyCode();
        // Keys that MediaKeyMapper knows go to RadioMediaBrowserService whenever native radio is
        // not playing. That check comes before the PTT and vehicle mapping, so in that state a
        // media-next key never becomes "channel-next" here.
        if (MediaKeyMapper.mapMediaKeyToEvent(keyCode) != null
            && !RadioMediaBrowserService.isNativeRadioPlaying()) {
            return RadioMediaBrowserService.handleBluetoothKey(event, "activity", null);
        }
        boolean isPttCandidate = isPttCandidate(event);
        String vehicleControl = vehicleControlForKeyEvent(event);
        // The native controller is offered only PTT candidates and vehicle controls. When it
        // accepts one, no web event is sent.
        if ((isPttCandidate || vehicleControl != null)
            && NativeRadioController.handleKeyEvent(event, vehicleControl)) {
            return true;
        }
        String actionName = action == KeyEvent.ACTION_DOWN ? "down" : "up";
        JSObject payload = new JSObject();
        payload.put("action", actionName);
        payload.put("keyCode", keyCode);
        payload.put("scanCode", event.getScanCode());
        payload.put("keyCodeName", KeyEvent.keyCodeToString(keyCode));
        payload.put("repeatCount", event.getRepeatCount());
        payload.put("deviceId", event.getDeviceId());
        payload.put("source", event.getSource());
        payload.put("sourceName", source);
        payload.put("eventTime", event.getEventTime());
        payload.put("downTime", event.getDownTime());
        payload.put("isLongPress", event.isLongPress());
        payload.put("isPttCandidate", isPttCandidate);
        if (vehicleControl != null) {
            payload.put("vehicleControl", vehicleControl);
        }
        notifyListeners(EVENT_HARDWARE_KEY, payload);
        // Every other key still reaches the web side, but is reported unconsumed so the system can
        // handle it too. Keys that are PTT candidates or vehicle controls are consumed.
        return isPttCandidate || vehicleControl != null;
    }

    /**
     * Sends a single "up" event with key code 0. The last argument asks Capacitor to keep the
     * event until a listener consumes it, and it is set only when nobody is listening. Unlike
     * emitMediaSessionControl, this does not check enabled.
     */
    private void emitVehicleChannelSelection(String targetChannelId, String commandId) {
        // Retains the event until a listener is attached.
        notifyListeners(
            EVENT_HARDWARE_KEY,
            buildMediaSessionControlEvent(
                "up",
                0,
                "channel-select",
                targetChannelId,
                false,
                SystemClock.uptimeMillis(),
                commandId
            ),
            !hasListeners(EVENT_HARDWARE_KEY)
        );
    }

    private void emitMediaSessionControl(int keyCode, String vehicleControl) {
        // The short form is used by dispatchMediaControl, with no target channel and no native
        // cue.
        emitMediaSessionControl(keyCode, vehicleControl, null, false);
    }

    private void emitMediaSessionControl(
        int keyCode,
        String vehicleControl,
        String targetChannelId,
        boolean nativeCuePlayed
    ) {
        // A disabled plugin emits nothing, not even the "down" half.
        if (!enabled) {
            return;
        }
        long eventTime = SystemClock.uptimeMillis();
        // Gives ids such as "media-54321-7". The "down" and "up" halves share the id, so the web
        // side can pair them.
        String commandId = "media-" + SystemClock.elapsedRealtime()
            + "-" + VEHICLE_COMMAND_SEQUENCE.incrementAndGet();
        emitMediaSessionControlEvent(
            "down",
            keyCode,
            vehicleControl,
            targetChannelId,
            nativeCuePlayed,
            eventTime,
            commandId
        );
        // The "up" half is posted 60 ms later on the main thread with its own uptime. Both halves
        // carry the same key code and control, so they read as one short press.
        mainHandler.postDelayed(
            () -> emitMediaSessionControlEvent(
                "up",
                keyCode,
                vehicleControl,
                targetChannelId,
                nativeCuePlayed,
                SystemClock.uptimeMillis(),
                commandId
            ),
            60
        );
    }

    private void emitMediaSessionControlEvent(
        String actionName,
        int keyCode,
        String vehicleControl,
        String targetChannelId,
        boolean nativeCuePlayed,
        long eventTime,
        String commandId
    ) {
        notifyListeners(
            EVENT_HARDWARE_KEY,
            buildMediaSessionControlEvent(
                actionName,
                keyCode,
                vehicleControl,
                targetChannelId,
                nativeCuePlayed,
                eventTime,
                commandId
            )
        );
    }

    /**
     * vehicleControl must be non-null, because startsWith is called on it. Both time fields take
     * the same value, so each half reports a down time equal to its event time.
     */
    private JSObject buildMediaSessionControlEvent(
        String actionName,
        int keyCode,
        String vehicleControl,
        String targetChannelId,
        boolean nativeCuePlayed,
        long eventTime,
        String commandId
    ) {
        JSObject payload = new JSObject();
        payload.put("action", actionName);
        payload.put("keyCode", keyCode);
        payload.put("keyCodeName", KeyEvent.keyCodeToString(keyCode));
        payload.put("repeatCount", 0);
        // The device id and source are fixed values in every media-session event, and sourceName
        // is "mediaSession" even for channel selections.
        payload.put("deviceId", -2);
        payload.put("source", 0);
        payload.put("sourceName", "mediaSession");
        payload.put("eventTime", eventTime);
        payload.put("downTime", eventTime);
        payload.put("isLongPress", false);
        // Only controls with the "ptt-" prefix, such as "ptt-toggle", are flagged as PTT
        // candidates.
        payload.put("isPttCandidate", vehicleControl.startsWith("ptt-"));
        payload.put("nativeCuePlayed", nativeCuePlayed);
        payload.put("vehicleControl", vehicleControl);
        payload.put("commandId", commandId);
        if (targetChannelId != null) {
            payload.put("targetChannelId", targetChannelId);
        }
        return payload;
    }

    static void emitChannelPreview(String targetChannelId, String targetChannelName) {
        HardwareKeyEventsPlugin plugin = activePlugin.get();
        // enabled is checked both before posting and again on the main thread, because the plugin
        // may be disabled in between. A preview is a single "down" event with no "up" event.
        if (plugin == null || !plugin.enabled) {
            return;
        }
        plugin.mainHandler.post(() -> {
            if (!plugin.enabled) return;
            long now = SystemClock.uptimeMillis();
            JSObject payload = new JSObject();
            payload.put("action", "down");
            payload.put("keyCode", 0);
            payload.put("keyCodeName", "CHANNEL_PREVIEW");
            payload.put("repeatCount", 0);
            payload.put("deviceId", -1);
            payload.put("source", 0);
            payload.put("sourceName", "activity");
            payload.put("eventTime", now);
            payload.put("downTime", now);
            payload.put("isLongPress", false);
            payload.put("isPttCandidate", false);
            payload.put("vehicleControl", "channel-preview");
            payload.put("targetChannelId", targetChannelId);
            payload.put("targetChannelName", targetChannelName);
            plugin.notifyListeners(EVENT_HARDWARE_KEY, payload);
        });
    }

    private void maybeEmitBluetoothVoiceRecognitionPtt(
        String command,
        Object[] arguments,
        BluetoothDevice device
    ) {
        // The command is matched case-insensitively by substring, so any command that contains
        // "BVRA" qualifies.
        if (command == null || !command.toUpperCase(Locale.ROOT).contains("BVRA")) {
            return;
        }
        if (arguments == null || arguments.length == 0) {
            return;
        }

        // The first argument decides the action: "1" is a press and "0" is a release. Any other
        // value is ignored.
        String value = String.valueOf(arguments[0]);
        if ("1".equals(value)) {
            // Only the press is subject to PttDebouncer, which is also given the current talking
            // state. A release is always emitted, so a press that got through earlier can always
            // be ended.
            if (!PttDebouncer.isSuppressed("ptt-start", talking)) {
                emitBluetoothPtt("down", device, "bvra");
            }
        } else if ("0".equals(value)) {
            emitBluetoothPtt("up", device, "bvra");
        }
    }

    private void emitBluetoothPtt(String action, BluetoothDevice device, String reason) {
        // The native controller handles headset PTT first, as "ptt1" press or release. The web
        // event is sent only when it declines.
        if (NativeRadioController.handleHardwareKey("ptt1", "down".equals(action) ? "press" : "release")) return;
        long eventTime = SystemClock.uptimeMillis();
        JSObject payload = new JSObject();
        payload.put("action", action);
        payload.put("keyCode", KeyEvent.KEYCODE_HEADSETHOOK);
        payload.put(
            "keyCodeName",
            "BLUETOOTH_HEADSET_" + reason.toUpperCase(Locale.ROOT)
        );
        payload.put("repeatCount", 0);
        // The device id is the hash of the label, or -1 with no device. Devices whose label reads
        // "permission-denied" therefore all share one id.
        payload.put("deviceId", device != null ? getBluetoothDeviceLabel(device).hashCode() : -1);
        payload.put("source", 0);
        payload.put("sourceName", SOURCE_BLUETOOTH_HEADSET);
        payload.put("eventTime", eventTime);
        payload.put("downTime", eventTime);
        payload.put("isLongPress", false);
        payload.put("isPttCandidate", true);
        if (device != null) {
            payload.put("bluetoothDevice", getBluetoothDeviceLabel(device));
        }
        notifyListeners(EVENT_HARDWARE_KEY, payload);
    }

    private String getBluetoothDeviceLabel(BluetoothDevice device) {
        // The label combines the name and the address. It falls back to the address alone when the
        // name is empty, and to "unknown" when neither is available.
        if (device == null) {
            return "unknown";
        }

        try {
            String name = device.getName();
            String address = device.getAddress();
            if (name == null || name.length() == 0) {
                return address != null ? address : "unknown";
            }
            return address != null ? name + " " + address : name;
        } catch (SecurityException error) {
            Log.w(TAG, "Missing permission while reading Bluetooth device label", error);
            return "permission-denied";
        }
    }

    private BluetoothDevice getBluetoothDevice(Intent intent) {
        try {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        } catch (Exception error) {
            Log.w(TAG, "Failed to read Bluetooth device from headset intent", error);
            return null;
        }
    }

    private void registerBluetoothHeadsetReceiver() {
        // Does nothing until load has created the receiver. The flag prevents a second
        // registration of the same receiver.
        if (bluetoothHeadsetReceiver == null || bluetoothHeadsetReceiverRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

        // RECEIVER_NOT_EXPORTED exists only from API 33 on. It stops other apps from sending to
        // this receiver, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(
                    bluetoothHeadsetReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            getContext().registerReceiver(bluetoothHeadsetReceiver, filter);
        }
        bluetoothHeadsetReceiverRegistered = true;
    }

    private void unregisterBluetoothHeadsetReceiver() {
        if (!bluetoothHeadsetReceiverRegistered || bluetoothHeadsetReceiver == null) {
            return;
        }

        try {
            getContext().unregisterReceiver(bluetoothHeadsetReceiver);
        } catch (Exception error) {
            Log.w(TAG, "Failed to unregister Bluetooth headset listener", error);
        } finally {
            // The flag is cleared in finally, so a failed unregister does not block a later
            // registration.
            bluetoothHeadsetReceiverRegistered = false;
        }
    }

    private boolean isPttCandidate(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // On that handset the screen dim/lock key is excluded before any other check, so it is
        // never treated as PTT.
        if ("m3_h".equalsIgnoreCase(Build.DEVICE)
            && "m3_h".equalsIgnoreCase(Build.MODEL)
            && event.getScanCode() == M3_H_SCREEN_DIM_LOCK_SCAN_CODE) {
            return false;
        }

        // Besides the two paired handset PTT keys, call, headset hook, media record, gamepad
        // buttons 1 to 16 and stem keys all count as PTT candidates.
        return isM3hBuiltInKey(event, M3_H_PTT_SCAN_CODE, KeyEvent.KEYCODE_NAVIGATE_NEXT)
            || isM3hBuiltInKey(event, M3_H_PTT_2_SCAN_CODE, KeyEvent.KEYCODE_F8)
            || keyCode == KeyEvent.KEYCODE_CALL
            || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
            || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD
            || keyCode == KeyEvent.KEYCODE_BUTTON_1
            || keyCode == KeyEvent.KEYCODE_BUTTON_2
            || keyCode == KeyEvent.KEYCODE_BUTTON_3
            || keyCode == KeyEvent.KEYCODE_BUTTON_4
            || keyCode == KeyEvent.KEYCODE_BUTTON_5
            || keyCode == KeyEvent.KEYCODE_BUTTON_6
            || keyCode == KeyEvent.KEYCODE_BUTTON_7
            || keyCode == KeyEvent.KEYCODE_BUTTON_8
            || keyCode == KeyEvent.KEYCODE_BUTTON_9
            || keyCode == KeyEvent.KEYCODE_BUTTON_10
            || keyCode == KeyEvent.KEYCODE_BUTTON_11
            || keyCode == KeyEvent.KEYCODE_BUTTON_12
            || keyCode == KeyEvent.KEYCODE_BUTTON_13
            || keyCode == KeyEvent.KEYCODE_BUTTON_14
            || keyCode == KeyEvent.KEYCODE_BUTTON_15
            || keyCode == KeyEvent.KEYCODE_BUTTON_16
            || keyCode == KeyEvent.KEYCODE_STEM_PRIMARY
            || keyCode == KeyEvent.KEYCODE_STEM_1
            || keyCode == KeyEvent.KEYCODE_STEM_2
            || keyCode == KeyEvent.KEYCODE_STEM_3;
    }

    private static String vehicleControlForKeyEvent(KeyEvent event) {
        // The handset's rotary and SOS keys are checked first, each by its paired scan code and
        // key code.
        if (isM3hBuiltInKey(event, M3_H_ROTARY_RIGHT_SCAN_CODE, KeyEvent.KEYCODE_F3)) {
            return "channel-next";
        }
        if (isM3hBuiltInKey(event, M3_H_ROTARY_LEFT_SCAN_CODE, KeyEvent.KEYCODE_F4)) {
            return "channel-previous";
        }
        if (isM3hBuiltInKey(event, M3_H_SOS_SCAN_CODE, KeyEvent.KEYCODE_F5)) {
            return "sos";
        }

        // Generic media keys map to channel steps: next and fast-forward give "channel-next",
        // previous and rewind give "channel-previous". Call and headset hook give "ptt-toggle".
        // Any other key gives null.
        return switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_NEXT,
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "channel-next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                    KeyEvent.KEYCODE_MEDIA_REWIND -> "channel-previous";
            case KeyEvent.KEYCODE_CALL,
                    KeyEvent.KEYCODE_HEADSETHOOK -> "ptt-toggle";
            default -> null;
        };
    }

    // Built-in keys of the M3-H handset, matched by both scan code and key code.
    private static boolean isM3hBuiltInKey(KeyEvent event, int scanCode, int virtualKey) {
        // Device and model must both match, ignoring case, before the scan code and key code are
        // compared.
        return "m3_h".equalsIgnoreCase(Build.DEVICE)
                && "m3_h".equalsIgnoreCase(Build.MODEL)
                && event.getScanCode() == scanCode
                && event.getKeyCode() == virtualKey;
    }

    /**
     * Gives ids such as "vehicle-54321-3", which combine boot-relative time with the shared
     * sequence.
     */
    public static String nextVehicleChannelCommandId() {
        long sequence = VEHICLE_COMMAND_SEQUENCE.incrementAndGet();
        return "vehicle-" + SystemClock.elapsedRealtime() + "-" + sequence;
    }

    private List<RadioMediaBrowserService.CatalogChannel> readVehicleChannels(JSArray channelArray) {
        // Example: the input [{"id":" a "},{"name":"x"},5] gives one channel with id "a". The
        // second entry has no id, and the third is not an object.
        if (channelArray == null || channelArray.length() == 0) {
            return Collections.emptyList();
        }
        List<RadioMediaBrowserService.CatalogChannel> channels = new ArrayList<>(channelArray.length());
        for (int index = 0; index < channelArray.length(); index += 1) {
            JSONObject value = channelArray.optJSONObject(index);
            if (value == null) continue;
            // A missing or whitespace-only id becomes null, and that entry is skipped.
            String id = RadioMediaBrowserService.nonBlankOrNull(value.optString("id", "").trim());
            if (id == null) continue;
            channels.add(new RadioMediaBrowserService.CatalogChannel(
                id,
                RadioMediaBrowserService.defaultIfBlank(
                    value.optString("name", null),
                    getContext().getString(R.string.default_channel_name)
                ),
                RadioMediaBrowserService.nonBlankOrNull(value.optString("description", null)),
                RadioMediaBrowserService.parseParticipantCount(value),
                RadioMediaBrowserService.nonBlankOrNull(value.optString("participantSummary", null)),
                RadioMediaBrowserService.nonBlankOrNull(value.optString("avatarUrl", null)),
                value.optBoolean("requiresLocationPermission", true)
            ));
        }
        return channels;
    }

    // Rejects repeated command ids and repeated selections of the same channel inside the time window.
    static final class CommandDeduplicator {
        private final long windowMs;
        /**
         * An insertion-ordered map used as a first-in, first-out set of command ids seen recently,
         * capped at 64 entries by trimRecentCommands.
         */
        private final LinkedHashMap<String, Boolean> recentCommandIds = new LinkedHashMap<>();
        private String lastChannelId;
        /**
         * Long.MIN_VALUE means nothing has been accepted yet, so the first command for any channel
         * passes.
         */
        private long lastAcceptedTime = Long.MIN_VALUE;

        CommandDeduplicator(long windowMs) {
            // A negative window is clamped to 0. With 0, only a repeat of the same channel in the
            // same millisecond is rejected.
            this.windowMs = Math.max(0, windowMs);
        }

        /**
         * synchronized because the single static instance is shared by every caller thread.
         * Example with a 1200 ms window: "c1" for channel A at 1000 is accepted. "c2" for A at
         * 2000 is rejected, since 1000 is at most 1200. "c3" for A at 2300 is accepted, since 1300
         * is greater than 1200.
         */
        synchronized boolean acceptCommand(
            String commandId,
            String channelId,
            long nowMs
        ) {
            // A repeated command id is rejected no matter which channel it targets or how much
            // time has passed, as long as it is still in the map.
            if (recentCommandIds.containsKey(commandId)) {
                return false;
            }
            // A time earlier than the last accepted one is never treated as a repeat. Any other
            // channel id always passes this check.
            boolean sameRecentChannel =
                channelId.equals(lastChannelId)
                    && lastAcceptedTime != Long.MIN_VALUE
                    && nowMs >= lastAcceptedTime
                    && nowMs - lastAcceptedTime <= windowMs;
            // The id is recorded even when the command is about to be rejected as a same-channel
            // repeat, so a retry with that id is rejected too.
            recentCommandIds.put(commandId, Boolean.TRUE);
            trimRecentCommands();
            // A rejected repeat leaves lastAcceptedTime alone, so the window is measured from the
            // last accepted command, not from the latest attempt.
            if (sameRecentChannel) {
                return false;
            }
            lastChannelId = channelId;
            lastAcceptedTime = nowMs;
            return true;
        }

        private void trimRecentCommands() {
            // The 65th distinct id evicts the oldest one, and after that the evicted id would be
            // accepted again.
            while (recentCommandIds.size() > 64) {
                String oldestId = recentCommandIds.keySet().iterator().next();
                recentCommandIds.remove(oldestId);
            }
        }
    }

    /**
     * An immutable channel and command id pair, parked until load delivers it.
     */
    private static final class PendingVehicleSelection {
        final String channelId;
        final String commandId;

        PendingVehicleSelection(String channelId, String commandId) {
            this.channelId = channelId;
            this.commandId = commandId;
        }
    }
}
