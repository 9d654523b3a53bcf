/*
 * Runs a Capacitor plugin that opens an RFCOMM link to a paired external radio microphone using
 * the standard Serial Port Profile UUID. It reads the microphone's byte stream on a dedicated
 * thread and reports it to JavaScript as "data", "status" and "write" events. A probe starts
 * either from JavaScript or, once requested, from an ACL-connected broadcast. Each start or stop
 * bumps a generation counter, so an older reader thread, keepalive tick or delayed flush that sees
 * a stale generation gives up without touching the newer connection. Incoming bytes go through
 * GaiaFrameParser: framed messages are decoded into button events, while unframed bytes are
 * buffered briefly and flushed as raw events. Button events are rewritten through user or
 * model-preset mappings before NativeRadioController.handleHardwareKey is consulted, and every
 * outgoing write shares the one socket under the plugin's monitor.
 */
package com.evsaria.telsiz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers one permission alias that covers both BLUETOOTH_CONNECT and BLUETOOTH_SCAN, so a
 * single request asks for both; hasBluetoothConnectPermission checks this alias only on Android 12
 * and later.
 */
@CapacitorPlugin(
        name = "DualMikeSppProbe",
        permissions = {
                @Permission(alias = "bluetoothConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN })
        }
)
public class DualMikeSppProbePlugin extends Plugin {
        // Listener event names: data carries received frames, status carries probe state changes,
        // and write echoes frames sent by the JavaScript-facing write methods, not by the init
        // sequence or keepalive.
        private static final String EVENT_DATA = "data";
        private static final String EVENT_STATUS = "status";
        private static final String EVENT_WRITE = "write";
        // Serves as the fallback requested name and also as a switch: when the requested name
        // normalizes to this value, any name in SUPPORTED_EXTERNAL_RADIO_DEVICE_NAMES is accepted
        // as well.
        private static final String DEFAULT_DEVICE_NAME = "DUALMIKE";
        private static final String TAG = "ArtekTalkDualMikeSpp";
        static final String PERMISSION_BLUETOOTH_CONNECT = "bluetoothConnect";
        // Written into bytes 4-5 of every outgoing frame by buildGaiaFrame, and required on
        // incoming frames before putDualMikeButtonEvent decodes them.
        private static final int GAIA_VENDOR_ID = 0x000A;
        // Opcodes are written big-endian into bytes 6-7 of a frame by buildGaiaFrame.
        private static final int GAIA_SET_LED_COLOR_OPCODE = 0x0F02;
        private static final int GAIA_SET_LED_STATUS_OPCODE = 0x0F13;
        private static final int GAIA_CBTALK_INIT_EVENTS_OPCODE = 0x0F2B;
        private static final int GAIA_CBTALK_DEVICE_INIT_OPCODE = 0x0304;
        private static final int GAIA_CBTALK_STATUS_QUERY_OPCODE = 0x0F0A;
        private static final int GAIA_CBTALK_EVENT_SUBSCRIBE_OPCODE = 0x4001;
        // putDualMikeButtonEvent compares the %04X string "4003" rather than this constant, and
        // that string equals this value formatted.
        private static final int GAIA_DUALMIKE_BUTTON_EVENT_OPCODE = 0x4003;
    // Matched by substring after normalization, so a bonded name such as "DualMike-7" normalizes
    // to "DUALMIKE7" and matches the first entry.
    private static final String[] SUPPORTED_EXTERNAL_RADIO_DEVICE_NAMES = { "DUALMIKE", "CBTALK", "BM008" };
    // Sets the delay before the first keepalive and between later ones; the delay is fixed, so a
    // slow write pushes the next tick back.
    private static final long KEEPALIVE_INTERVAL_SECONDS = 45L;
        // Standard Serial Port Profile service UUID, used to open the RFCOMM socket by service
        // record lookup.
        private static final java.util.UUID SPP_UUID = java.util.UUID.fromString(
                "00001101-0000-1000-8000-00805F9B34FB"
        );

        // Stays null when the system has no BluetoothManager; startProbeAfterPermission then
        // rejects, and buildBondedDevices returns an empty list.
        private BluetoothAdapter bluetoothAdapter;
        // Published by the probe thread once the socket is created and read by writeFrame; it is
        // set and cleared only while this plugin's monitor is held.
        private BluetoothSocket socket;
        // Single thread shared by keepalive ticks and delayed raw flushes, so those never run at
        // the same time; it is shut down only in handleOnDestroy.
        private final java.util.concurrent.ScheduledExecutorService scheduler = java.util.concurrent.Executors
            .newSingleThreadScheduledExecutor();
        private Thread probeThread;
        private ScheduledFuture<?> keepaliveTask;
        // Read without the lock by the reader loop and by scheduled tasks; cleared by
        // stopProbeInternal and by the probe thread's own cleanup.
        private volatile boolean probing = false;
        // Bumped on every stop and every start. Each probe thread, keepalive and raw flush
        // captures its value and abandons its work once the value no longer matches; it is read
        // through the synchronized isCurrentProbeGeneration.
        private int probeGeneration = 0;
        // Set by startProbe and cleared by stopProbe and on destroy; while it is set, an
        // ACL-connected broadcast for the requested device starts a probe if none is running.
        private volatile boolean autoProbeEnabled = false;
        // True only while the active probe targets a device whose name passes
        // isKnownCbtalkGaiaDevice; otherwise the LED methods report supported=false instead of
        // writing.
        private volatile boolean activeGaiaControlSupported = false;
        // Remembered request used to filter Bluetooth broadcasts; a non-null address takes
        // precedence over the name.
        private String requestedProbeAddress;
    private String requestedProbeName = DEFAULT_DEVICE_NAME;
        // Address of the device the current probe targets, so the plugin reacts only to that
        // device's disconnect.
        private String activeProbeAddress;
        private boolean bluetoothReceiverRegistered = false;
        // While true, mapping and native key handling are skipped, and frames with no decoded
        // event are reported as button "unknown" so JavaScript can capture their signature.
        private volatile boolean buttonLearningActive = false;
        // Replaced as a whole with an unmodifiable list, so readers iterate a stable snapshot
        // without locking.
        private volatile List<ButtonMapping> buttonMappings = Collections.emptyList();
        // Static so that other native code can query the routing through the static accessors
        // without holding this instance.
        private static volatile boolean externalRadioAudioRoutingActive = false;
        private static volatile String externalRadioAudioAddress;
        // Guards every pending raw field below; it is separate from the plugin monitor, so
        // buffering does not contend with socket writes.
        private final Object rawSppFrameLock = new Object();
        // Unframed input waiting for a delayed flush; an empty array means nothing is pending.
        private byte[] pendingRawSppFrame = new byte[0];
        private BluetoothDevice pendingRawSppDevice;
        private ScheduledFuture<?> pendingRawSppFlush;
        // Incremented on every append, flush and clear; a scheduled flush carries the version it
        // was created with and does nothing once a later change has moved it on.
        private long pendingRawSppVersion = 0;
        // -1 means nothing is pending; otherwise it holds the probe generation the buffered bytes
        // belong to.
        private int pendingRawSppGeneration = -1;

        // One mapping supplied by JavaScript. deviceId is compared with "address:" plus the
        // uppercase address, with "default", or with a "model:" prefix; signature is compared with
        // the output of buttonSignature; control and phase select what applyButtonMapping writes;
        // an empty sourcePhase accepts any compatible incoming action.
        private static final class ButtonMapping {
                final String deviceId;
                final String signature;
                final String control;
                final String phase;
                final String sourcePhase;

                ButtonMapping(String deviceId, String signature, String control, String phase, String sourcePhase) {
                        this.deviceId = deviceId;
                        this.signature = signature;
                        this.control = control;
                        this.phase = phase;
                        this.sourcePhase = sourcePhase;
                }
        }

        // Registered for ACL connect and disconnect broadcasts in load and removed in
        // handleOnDestroy.
        private final BroadcastReceiver bluetoothConnectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        forwardConnectionIntent(DualMikeSppProbePlugin.this, intent);
                }
        };

        // Looks up the adapter and registers the receiver once, when Capacitor loads the plugin,
        // so broadcasts are watched even before any probe is requested.
        @Override
        public void load() {
                super.load();
                BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                        bluetoothAdapter = bluetoothManager.getAdapter();
                }
                registerBluetoothConnectionReceiver();
        }

        // Unregisters the receiver first so a late ACL broadcast cannot restart a probe. It then
        // disables auto probing and stops the probe before shutting down the scheduler, and
        // shutdownNow also drops any pending flush or keepalive.
        @Override
        protected void handleOnDestroy() {
                super.handleOnDestroy();
                unregisterBluetoothConnectionReceiver();
                autoProbeEnabled = false;
                stopProbeInternal();
                scheduler.shutdownNow();
        }

        // On Android 11 and below no runtime request is made, because
        // hasBluetoothConnectPermission returns true there.
        @PluginMethod
        public void listBondedDevices(PluginCall call) {
                if (!hasBluetoothConnectPermission()) {
                        requestPermissionForAlias(PERMISSION_BLUETOOTH_CONNECT, call, "listBondedDevicesPermissionCallback");
                        return;
                }

                call.resolve(buildBondedDevices());
        }

        // Called by Capacitor after the permission prompt; a denial rejects the call instead of
        // resolving with an empty list.
        @PermissionCallback
        private void listBondedDevicesPermissionCallback(PluginCall call) {
                if (!hasBluetoothConnectPermission()) {
                        call.reject("Bluetooth connect permission denied");
                        return;
                }

                call.resolve(buildBondedDevices());
        }

        @PluginMethod
        public void startProbe(PluginCall call) {
                if (!hasBluetoothConnectPermission()) {
                        requestPermissionForAlias(PERMISSION_BLUETOOTH_CONNECT, call, "startProbePermissionCallback");
                        return;
                }

                startProbeAfterPermission(call);
        }

        @PermissionCallback
        private void startProbePermissionCallback(PluginCall call) {
                if (!hasBluetoothConnectPermission()) {
                        call.reject("Bluetooth connect permission denied");
                        return;
                }

                startProbeAfterPermission(call);
        }

        // Records the request before looking up the device. Even when no bonded device matches
        // yet, auto probing stays enabled, so a later ACL-connected broadcast for a matching
        // device starts the probe. The call resolves with "starting" because the connection is
        // made on the probe thread, and progress arrives as status events.
        private void startProbeAfterPermission(PluginCall call) {
                if (bluetoothAdapter == null) {
                        call.reject("Bluetooth adapter is unavailable");
                        return;
                }

        String requestedAddress = call.getString("address");
        String requestedName = call.getString("name", DEFAULT_DEVICE_NAME);
                autoProbeEnabled = true;
                requestedProbeAddress = requestedAddress;
                requestedProbeName = requestedName;
        BluetoothDevice radioDevice = findBondedDevice(requestedAddress, requestedName);
                if (radioDevice == null) {
                        call.reject("Paired external radio Bluetooth device was not found");
                        return;
                }

                startProbeThread(radioDevice);

            JSObject result = buildProbeState("starting");
            putDevice(result, radioDevice);
            call.resolve(result);
        }

        // Clears the stored request before stopping, so broadcasts no longer restart the probe; it
        // resolves with "stopped" even when nothing was running.
        @PluginMethod
        public void stopProbe(PluginCall call) {
                autoProbeEnabled = false;
                requestedProbeAddress = null;
                requestedProbeName = DEFAULT_DEVICE_NAME;
                stopProbeInternal();
                call.resolve(buildProbeState("stopped"));
        }

        // Sends the bytes exactly as given, with no GAIA framing. parseHex ignores separators, so
        // "ff 01:00" sends FF 01 00. Empty input is rejected, and writeFrame throws when no socket
        // is connected.
        @PluginMethod
        public void writeRawHex(PluginCall call) {
                byte[] data;
                try {
                        data = parseHex(call.getString("hex", ""));
                } catch (IllegalArgumentException exception) {
                        call.reject(exception.getMessage());
                        return;
                }

                if (data.length == 0) {
                        call.reject("hex must not be empty");
                        return;
                }

                try {
                        writeFrame(data);
                        JSObject result = new JSObject();
                        result.put("frameHex", toHex(data, data.length));
                        result.put("timestamp", System.currentTimeMillis());
                        notifyListeners(EVENT_WRITE, result);
                        call.resolve(result);
                } catch (Exception exception) {
                        Log.e(TAG, "Failed to write raw SPP hex", exception);
                        call.reject(exception.getMessage());
                }
        }

        // A missing opcode defaults to -1 and is rejected. Unlike writeRawHex, an empty payload is
        // allowed and produces an 8-byte, header-only frame; payloads over 254 bytes are rejected
        // through the exception from buildGaiaFrame.
        @PluginMethod
        public void writeGaiaCommand(PluginCall call) {
                int opcode = call.getInt("opcode", -1);
                if (opcode < 0 || opcode > 0xFFFF) {
                        call.reject("opcode must be between 0 and 65535");
                        return;
                }

                byte[] payload;
                try {
                        payload = parseHex(call.getString("payloadHex", ""));
                } catch (IllegalArgumentException exception) {
                        call.reject(exception.getMessage());
                        return;
                }

                try {
                        byte[] frame = buildGaiaFrame(opcode, payload);
                        writeFrame(frame);
                        JSObject result = buildWriteResult(opcode, payload, frame);
                        notifyListeners(EVENT_WRITE, result);
                        call.resolve(result);
                } catch (Exception exception) {
                        Log.e(TAG, "Failed to write GAIA command", exception);
                        call.reject(exception.getMessage());
                }
        }

        // When the active device is not a known GAIA device, the call resolves with
        // supported=false instead of failing. Example: color 5 builds the frame FF 01 00 01 00 0A
        // 0F 02 05.
        @PluginMethod
        public void setLedColor(PluginCall call) {
                int color = call.getInt("color", -1);
                if (color < 0 || color > 255) {
                        call.reject("color must be between 0 and 255");
                        return;
                }

                if (!activeGaiaControlSupported) {
                        JSObject result = new JSObject();
                        result.put("color", color);
                        result.put("supported", false);
                        call.resolve(result);
                        return;
                }

                try {
                        byte[] payload = new byte[] { (byte) color };
                        byte[] frame = buildGaiaFrame(GAIA_SET_LED_COLOR_OPCODE, payload);
                        writeFrame(frame);
                        JSObject result = buildWriteResult(GAIA_SET_LED_COLOR_OPCODE, payload, frame);
                        result.put("color", color);
                        notifyListeners(EVENT_WRITE, result);
                        call.resolve(result);
                } catch (Exception exception) {
                        Log.e(TAG, "Failed to write Dual Mike LED color", exception);
                        call.reject(exception.getMessage());
                }
        }

        // A missing enabled value counts as false and sends payload 00; the same supported=false
        // short-circuit as in setLedColor applies.
        @PluginMethod
        public void setLedStatus(PluginCall call) {
                boolean enabled = call.getBoolean("enabled", false);
                int status = enabled ? 1 : 0;

                if (!activeGaiaControlSupported) {
                        JSObject result = new JSObject();
                        result.put("enabled", enabled);
                        result.put("supported", false);
                        call.resolve(result);
                        return;
                }

                try {
                        byte[] payload = new byte[] { (byte) status };
                        byte[] frame = buildGaiaFrame(GAIA_SET_LED_STATUS_OPCODE, payload);
                        writeFrame(frame);
                        JSObject result = buildWriteResult(GAIA_SET_LED_STATUS_OPCODE, payload, frame);
                        result.put("enabled", enabled);
                        notifyListeners(EVENT_WRITE, result);
                        call.resolve(result);
                } catch (Exception exception) {
                        Log.e(TAG, "Failed to write Dual Mike LED status", exception);
                        call.reject(exception.getMessage());
                }
        }

        // Takes effect for frames processed afterwards. Raw bytes already queued are split
        // according to the state that holds at flush time.
        @PluginMethod
        public void setButtonLearningActive(PluginCall call) {
                buttonLearningActive = call.getBoolean("active", false);
                call.resolve();
        }

        // Builds a fresh list and swaps it in at the end, so frames already being processed keep
        // the old snapshot. Entries that are not objects, or that lack any of the four required
        // fields, are skipped silently; sourcePhase is optional and, unlike the others, is not
        // trimmed.
        @PluginMethod
        public void setButtonMappings(PluginCall call) {
                JSONArray mappings = call.getArray("mappings");
                if (mappings == null || mappings.length() == 0) {
                        buttonMappings = Collections.emptyList();
                        call.resolve();
                        return;
                }

                List<ButtonMapping> nextMappings = new ArrayList<>(mappings.length());
                for (int index = 0; index < mappings.length(); index += 1) {
                        JSONObject mapping = mappings.optJSONObject(index);
                        if (mapping == null) continue;

                        String deviceId = mapping.optString("deviceId", "").trim();
                        String signature = mapping.optString("signature", "").trim();
                        String control = mapping.optString("control", "").trim();
                        String phase = mapping.optString("phase", "").trim();
                        if (deviceId.isEmpty() || signature.isEmpty() || control.isEmpty() || phase.isEmpty()) {
                                continue;
                        }

                        nextMappings.add(new ButtonMapping(
                                deviceId,
                                signature,
                                control,
                                phase,
                                mapping.optString("sourcePhase", ""))
                        );
                }

                buttonMappings = Collections.unmodifiableList(nextMappings);
                call.resolve();
        }

        // Scans bonded devices only and returns the first match in the set's iteration order. With
        // an address, only a case-insensitive exact address match counts. Without one, a device
        // matches if its normalized name contains the normalized requested name, or, when the
        // requested name is the default, if its name is any supported name.
        private BluetoothDevice findBondedDevice(String requestedAddress, String requestedName) {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                if (bondedDevices == null) {
                        return null;
                }

                String normalizedRequestedName = normalizeBluetoothName(requestedName);
            boolean useDefaultKnownDevices = normalizeBluetoothName(DEFAULT_DEVICE_NAME).equals(normalizedRequestedName);

                for (BluetoothDevice device : bondedDevices) {
                        String address = device.getAddress();
                        String name = device.getName();
                if ((requestedAddress != null && requestedAddress.equalsIgnoreCase(address))
                    || (requestedAddress == null && name != null && normalizeBluetoothName(name).contains(normalizedRequestedName))
                    || (requestedAddress == null && useDefaultKnownDevices && name != null && isSupportedExternalRadioDeviceName(name))) {
                        return device;
                        }
                }

                return null;
        }

    // Uppercases the value and strips everything except A-Z and 0-9, so "Dual-Mike 7" becomes
    // "DUALMIKE7"; it throws on null, which is why callers check names first.
    private String normalizeBluetoothName(String value) {
        return value.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    private boolean isSupportedExternalRadioDeviceName(String name) {
        String normalizedName = normalizeBluetoothName(name);
        for (String knownName : SUPPORTED_EXTERNAL_RADIO_DEVICE_NAMES) {
            if (normalizedName.contains(knownName)) {
                return true;
            }
        }
        return false;
    }

    // Runtime Bluetooth permissions exist only from Android 12 (S); on earlier versions this
    // always reports true.
    private boolean hasBluetoothConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || getPermissionState(PERMISSION_BLUETOOTH_CONNECT) == PermissionState.GRANTED;
    }

    // The flag prevents a second registration. On Android 13 and later the receiver is registered
    // as not exported; a registration failure is only logged and leaves the flag false.
    private void registerBluetoothConnectionReceiver() {
        if (bluetoothReceiverRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(
                        bluetoothConnectionReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                getContext().registerReceiver(bluetoothConnectionReceiver, filter);
            }
            bluetoothReceiverRegistered = true;
        } catch (Exception exception) {
            Log.w(TAG, "Failed to register Bluetooth connection receiver", exception);
        }
    }

    // The flag is cleared in finally, so a failed unregister is not attempted again.
    private void unregisterBluetoothConnectionReceiver() {
        if (!bluetoothReceiverRegistered) {
            return;
        }

        try {
            getContext().unregisterReceiver(bluetoothConnectionReceiver);
        } catch (Exception exception) {
            Log.w(TAG, "Failed to unregister Bluetooth connection receiver", exception);
        } finally {
            bluetoothReceiverRegistered = false;
        }
    }

    // Static entry point used by the receiver; it only delegates to the instance handler.
    static void forwardConnectionIntent(DualMikeSppProbePlugin plugin, Intent intent) {
        plugin.handleBluetoothConnectionIntent(intent);
    }

    // Ignores intents while the permission is missing or the device is not the requested radio. A
    // connect restarts probing only if auto probing is on and no probe is running. A disconnect
    // matters only for the device being probed, and it emits a stopped status after the teardown.
    private void handleBluetoothConnectionIntent(Intent intent) {
        if (intent == null || !hasBluetoothConnectPermission()) return;

        String action = intent.getAction();
        BluetoothDevice device = getBluetoothDeviceFromIntent(intent);
        if (device == null || !isRequestedExternalRadioDevice(device)) return;

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if (autoProbeEnabled) {
                startProbeThreadIfIdle(device);
            }
            return;
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && isActiveProbeDevice(device)) {
            stopProbeInternal();
            JSObject status = buildProbeState("stopped");
            putDevice(status, device);
            emitStatus(status);
        }
    }

    // Android 13 added the typed getParcelableExtra; older versions use the deprecated untyped
    // call.
    @SuppressWarnings("deprecation")
    private BluetoothDevice getBluetoothDeviceFromIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        }

        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }

    // Applies the same matching rules as findBondedDevice, but against the stored request, so
    // broadcasts are filtered the same way an explicit start chooses a device.
    private boolean isRequestedExternalRadioDevice(BluetoothDevice device) {
        String address = device.getAddress();
        if (requestedProbeAddress != null) {
            return requestedProbeAddress.equalsIgnoreCase(address);
        }

        String name = device.getName();
        if (name == null) return false;

        if (normalizeBluetoothName(name).contains(normalizeBluetoothName(requestedProbeName))) {
            return true;
        }

        return normalizeBluetoothName(DEFAULT_DEVICE_NAME).equals(normalizeBluetoothName(requestedProbeName))
            && isSupportedExternalRadioDeviceName(name);
    }

    private boolean isActiveProbeDevice(BluetoothDevice device) {
        return activeProbeAddress != null && activeProbeAddress.equalsIgnoreCase(device.getAddress());
    }

    // Used for broadcast restarts, so an ACL connect does not tear down a probe that is already
    // running.
    private synchronized void startProbeThreadIfIdle(BluetoothDevice radioDevice) {
        if (probing) return;
        startProbeThread(radioDevice);
    }

    // Always stops any current probe first, which bumps the generation; the further increment here
    // gives the new thread a value that no earlier task holds. Routing is marked active before the
    // connection succeeds, and the thread receives the device and the generation as arguments
    // instead of reading fields.
    private synchronized void startProbeThread(BluetoothDevice radioDevice) {
        stopProbeInternal();
        activeProbeAddress = radioDevice.getAddress();
        activeGaiaControlSupported = isKnownCbtalkGaiaDevice(radioDevice);
        probing = true;
        setExternalRadioAudioRoutingActive(true, activeProbeAddress);
        int generation = ++probeGeneration;
        probeThread = new Thread(() -> runProbe(radioDevice, generation), "DualMikeSppProbe");
        probeThread.start();
    }

        // Runs on the probe thread. A stop bumps the generation and closes the socket, which makes
        // a blocking connect or read throw. The catch therefore reports failed only when this
        // generation is still current, and the finally clears shared state only in that case, so a
        // stale thread never resets a newer probe.
        @SuppressLint("MissingPermission")
        private void runProbe(BluetoothDevice radioDevice, int generation) {
                BluetoothSocket localSocket = null;
                JSObject connecting = buildProbeState("connecting");
        putDevice(connecting, radioDevice);
                emitStatus(connecting);

                try {
                        // Discovery is cancelled before connecting; a SecurityException here only
                        // logs a warning and the connect goes ahead.
                        try {
                        bluetoothAdapter.cancelDiscovery();
                        } catch (SecurityException exception) {
                        Log.w(TAG, "Could not cancel Bluetooth discovery before SPP connect", exception);
                        }

                        localSocket = radioDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                        // Publishes the socket under the monitor only if no stop happened while it
                        // was being created. Otherwise the socket is closed here, and no further
                        // status is emitted because that generation is no longer current.
                        synchronized (DualMikeSppProbePlugin.this) {
                                if (!isCurrentProbeGeneration(generation) || !probing) {
                                        localSocket.close();
                                        return;
                                }
                                socket = localSocket;
                        }

                        // Blocks until the link is up, or until stopProbeInternal closes the
                        // socket, which throws.
                        localSocket.connect();
                        if (!isCurrentProbeGeneration(generation) || !probing) return;

                        // The init writes go through writeFrame, which needs the socket published
                        // above; a failure inside the sequence is logged and the probe continues.
                        boolean cbtalkGaiaDevice = isKnownCbtalkGaiaDevice(radioDevice);
                        if (cbtalkGaiaDevice) {
                                sendCbtalkInitSequence();
                        }
                        if (!isCurrentProbeGeneration(generation) || !probing) return;

                        // connected is emitted only after the init sequence, so JavaScript writes
                        // triggered by this event follow it on the stream.
                        JSObject connected = buildProbeState("connected");
                        putDevice(connected, radioDevice);
                        emitStatus(connected);

                        if (cbtalkGaiaDevice) {
                                startNativeKeepalive(generation);
                        }

                        // Each read returns at most 128 bytes; one parser instance is fed every
                        // read of this connection, and frames are handled in the order it returns
                        // them.
                        InputStream inputStream = localSocket.getInputStream();
                        byte[] buffer = new byte[128];
                        GaiaFrameParser parser = new GaiaFrameParser();

                        // Generation and probing are checked again after each blocking read and
                        // for each frame, so a stopped probe emits no further data events.
                        while (probing && isCurrentProbeGeneration(generation)) {
                                int read = inputStream.read(buffer);
                                if (read < 0) break;
                                if (read == 0) continue;
                                if (!isCurrentProbeGeneration(generation)) break;
                                if (!probing) break;

                                for (GaiaFrameParser.Frame frame : parser.feed(buffer, read)) {
                                        if (!isCurrentProbeGeneration(generation)) break;
                                        if (!probing) break;

                                        // Unframed bytes are coalesced; any other frame first
                                        // flushes those pending bytes, so events keep their
                                        // arrival order.
                                        if (frame.type == GaiaFrameParser.FrameType.RAW) {
                                                queueRawSppFrame(radioDevice, frame.payload, generation);
                                        } else {
                                                flushPendingRawSppFrame(generation);
                                                // One non-raw type carries text, which is decoded as
                                                // US-ASCII and handled by the text button path;
                                                // every other frame goes through the binary decoder.
                                                if (frame.type == GaiaFrameParser.FrameType.ZELLO) {
                                                        emitZelloSppButtonEvent(
                                                                radioDevice,
                                                                new String(frame.payload, StandardCharsets.US_ASCII)
                                                        );
                                                } else {
                                                        emitSppFrame(radioDevice, frame.payload);
                                                }
                                        }
                                }
                        }
                } catch (Exception exception) {
                        // Stops after the ones a deliberate stop causes, which see a changed
                        // generation or a cleared probing flag and report nothing here.
                        if (probing && isCurrentProbeGeneration(generation)) {
                                JSObject failed = buildProbeState("failed");
                                putDevice(failed, radioDevice);
                                failed.put("message", exception.getMessage());
                Log.e(TAG, "SPP probe failed", exception);
                                emitStatus(failed);
                        }
                } finally {
                        // Flushes buffered raw bytes before teardown; the flush does nothing if
                        // this generation is no longer current or if clearPendingRawSppFrame
                        // already dropped them.
                        flushPendingRawSppFrame(generation);
                        if (localSocket != null) {
                                closeSocketIfCurrent(localSocket);
                        }
                        // Only the thread that still owns the current generation resets shared
                        // state, which also switches routing off when the connection ended by
                        // itself.
                        if (isCurrentProbeGeneration(generation)) {
                                stopNativeKeepalive();
                                probing = false;
                                activeGaiaControlSupported = false;
                                setExternalRadioAudioRoutingActive(false, null);
                                activeProbeAddress = null;
                                JSObject stopped = buildProbeState("stopped");
                                putDevice(stopped, radioDevice);
                                emitStatus(stopped);
                        }
                }
        }

        // Sends four commands with 80 ms gaps, all written on the probe thread. The subscribe
        // payload is the bitmask (1<<0)|(1<<1)|(1<<3) = 0x0B = 11, the same byte the keepalive
        // sends again. Any write failure aborts the rest of the sequence but is only logged.
        private void sendCbtalkInitSequence() {
                try {
                        writeFrame(buildGaiaFrame(GAIA_CBTALK_INIT_EVENTS_OPCODE, new byte[] { 1 }));
                        sleepQuietly(80);
                        writeFrame(buildGaiaFrame(GAIA_CBTALK_DEVICE_INIT_OPCODE, new byte[0]));
                        sleepQuietly(80);
                        writeFrame(buildGaiaFrame(GAIA_CBTALK_STATUS_QUERY_OPCODE, new byte[0]));
                        sleepQuietly(80);
                        writeFrame(buildGaiaFrame(
                                GAIA_CBTALK_EVENT_SUBSCRIBE_OPCODE,
                                new byte[] { (byte) ((1 << 0) | (1 << 1) | (1 << 3)) }
                        ));
                        sleepQuietly(80);
                } catch (Exception exception) {
                        Log.w(TAG, "Failed to send CBTalk GAIA init sequence", exception);
                }
        }

        // A name-based check; the init sequence, keepalive and LED control are used only for names
        // that pass it, and a null name returns false.
        private boolean isKnownCbtalkGaiaDevice(BluetoothDevice radioDevice) {
                String name = radioDevice.getName();
                if (name == null) return false;

                String normalizedName = normalizeBluetoothName(name);
        return normalizedName.contains("DUALMIKE") || normalizedName.contains("CBTALK");
        }

        // Restores the interrupt flag instead of swallowing it, and returns early.
        private void sleepQuietly(long milliseconds) {
                try {
                        Thread.sleep(milliseconds);
                } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                }
        }

        // Replaces any earlier task. Each tick sends the subscribe byte 11 and a status query
        // again. A tick from an older generation returns without writing, and a failed write is
        // logged and retried on the next tick.
        private synchronized void startNativeKeepalive(int generation) {
                stopNativeKeepalive();
                keepaliveTask = scheduler.scheduleWithFixedDelay(() -> {
                        if (!probing || !isCurrentProbeGeneration(generation)) {
                                return;
                        }

                        try {
                                writeFrame(buildGaiaFrame(GAIA_CBTALK_EVENT_SUBSCRIBE_OPCODE, new byte[] { 11 }));
                                writeFrame(buildGaiaFrame(GAIA_CBTALK_STATUS_QUERY_OPCODE, new byte[0]));
                        } catch (Exception exception) {
                                Log.w(TAG, "Native SPP keepalive failed", exception);
                        }
                }, KEEPALIVE_INTERVAL_SECONDS, KEEPALIVE_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }

        // cancel(false) does not interrupt a tick that is already writing; that tick finishes its
        // writes.
        private synchronized void stopNativeKeepalive() {
                ScheduledFuture<?> task = keepaliveTask;
                if (task != null) {
                        task.cancel(false);
                        keepaliveTask = null;
                }
        }

        // Synchronized so the reader thread and the scheduler see the latest generation, which is
        // bumped under the same monitor.
        private synchronized boolean isCurrentProbeGeneration(int generation) {
                return generation == probeGeneration;
        }

    // The order matters. The keepalive and pending raw bytes are dropped first. Probing and the
    // generation then change, so every background check fails. Next the socket is closed to
    // unblock connect or read, and finally the thread is interrupted. Each step tolerates null
    // state, so the method can run with nothing active.
    private synchronized void stopProbeInternal() {
        stopNativeKeepalive();
        clearPendingRawSppFrame();
        probing = false;
        setExternalRadioAudioRoutingActive(false, null);
        probeGeneration += 1;
        closeSocket();
                activeProbeAddress = null;
        activeGaiaControlSupported = false;

        if (probeThread != null) {
            probeThread.interrupt();
            probeThread = null;
        }
    }

    // Synchronized so keepalive, init and JavaScript writes never interleave the bytes of
    // different frames on the stream. It throws IllegalStateException before the connection
    // completes, and the plugin methods turn that into a rejection.
    private synchronized void writeFrame(byte[] frame) throws IOException {
        BluetoothSocket currentSocket = socket;
        if (currentSocket == null || !currentSocket.isConnected()) {
            throw new IllegalStateException("SPP socket is not connected");
        }

        OutputStream outputStream = currentSocket.getOutputStream();
        outputStream.write(frame);
        outputStream.flush();
    }

    // Runs only from stopProbeInternal, under the monitor; the field is cleared even if close
    // throws.
    private void closeSocket() {
        if (socket == null) {
            return;
        }

        try {
            socket.close();
        } catch (Exception exception) {
            Log.w(TAG, "Failed to close SPP socket", exception);
        } finally {
            socket = null;
        }
    }

    // Clears the field only if no newer socket has replaced it, then closes the candidate outside
    // the lock in either case.
    private void closeSocketIfCurrent(BluetoothSocket candidate) {
        synchronized (this) {
            if (socket == candidate) {
                socket = null;
            }
        }

        try {
            candidate.close();
        } catch (Exception exception) {
            Log.w(TAG, "Failed to close SPP socket", exception);
        }
    }

    private void emitStatus(JSObject status) {
        notifyListeners(EVENT_STATUS, status);
    }

    // Decoding is layered, and the order matters. putGaiaFrame adds the gaia fields,
    // putDualMikeButtonEvent reads them to name the button, a mapping may then override that
    // through the signature, and learning marks anything still undecoded. Frames whose opcode has
    // bit 0x8000 set skip mapping and learning marking. Example: opcode 4003 with payload 0B 40 3C
    // becomes ptt1 press before mapping.
    private void emitSppFrame(BluetoothDevice radioDevice, byte[] data) {
        JSObject result = new JSObject();
        putDevice(result, radioDevice);
        result.put("length", data.length);
        result.put("hex", toHex(data, data.length));
        result.put("ascii", toAscii(data, data.length));
        result.put("timestamp", System.currentTimeMillis());
        result.put("buttonProtocol", "gaia");
        putGaiaFrame(result, data, data.length);
        putDualMikeButtonEvent(result);
        if (!buttonLearningActive && (result.optInt("gaiaOpcode", 0) & 0x8000) == 0) {
            putMappedButtonEvent(result, radioDevice);
        }
        markUnknownButtonForLearning(result);
        boolean nativeHandled = !buttonLearningActive && NativeRadioController.handleHardwareKey(
            result.optString("button", null),
            result.optString("buttonAction", null)
        );
        result.put("nativeHandled", nativeHandled);
        notifyListeners(EVENT_DATA, result);
    }

    // Reports the text as it is, and drops the frame entirely when parseButtonCommand returns
    // null, so unparsed text produces no data event. Mapping uses the same buttonSignature
    // fallbacks; with no gaia fields or buttonCode present, the signature is the raw hex of the
    // text.
    private void emitZelloSppButtonEvent(BluetoothDevice radioDevice, String payload) {
        byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
        JSObject result = new JSObject();
        putDevice(result, radioDevice);
        result.put("length", data.length);
        result.put("hex", toHex(data, data.length));
        result.put("ascii", payload);
        result.put("buttonProtocol", "zello-spp");
        result.put("timestamp", System.currentTimeMillis());
        result.put("eventType", "button");

        GaiaFrameParser.ParsedCommand command = GaiaFrameParser.parseButtonCommand(data);
        if (command == null) return;

        String rawButton = command.name;
        String rawAction = command.action;
        result.put("button", rawButton);
        result.put("buttonAction", rawAction);
        if (!buttonLearningActive) {
            putMappedButtonEvent(result, radioDevice);
        }
        // After mapping, button and action may differ from the parsed values; the parsed values
        // remain as defaults when no mapping applied.
        String button = result.optString("button", rawButton);
        String action = result.optString("buttonAction", rawAction);
        boolean nativeHandled = !buttonLearningActive && NativeRadioController.handleHardwareKey(button, action);
        result.put("nativeHandled", nativeHandled);
        notifyListeners(EVENT_DATA, result);
    }

    // Appends bytes to the pending buffer and reschedules a single flush 80 ms after the latest
    // append. Example: 3 bytes, then 2 more 50 ms later, give one 5-byte flush 80 ms after the
    // second read. Pending bytes from another generation or device are discarded first, and
    // reaching 4096 bytes flushes at once.
    private void queueRawSppFrame(BluetoothDevice radioDevice, byte[] data, int generation) {
        if (data.length == 0 || !isCurrentProbeGeneration(generation)) {
            return;
        }

        boolean shouldFlushImmediately = false;
        synchronized (rawSppFrameLock) {
            if (pendingRawSppGeneration != generation
                    || (pendingRawSppDevice != null
                    && !pendingRawSppDevice.getAddress().equalsIgnoreCase(radioDevice.getAddress()))) {
                if (pendingRawSppFlush != null) {
                    pendingRawSppFlush.cancel(false);
                }
                pendingRawSppFrame = new byte[0];
                pendingRawSppVersion += 1;
            }

            int previousLength = pendingRawSppFrame.length;
            pendingRawSppFrame = Arrays.copyOf(
                    pendingRawSppFrame,
                    previousLength + data.length
            );
            System.arraycopy(data, 0, pendingRawSppFrame, previousLength, data.length);
            pendingRawSppDevice = radioDevice;
            pendingRawSppGeneration = generation;
            if (pendingRawSppFlush != null) {
                pendingRawSppFlush.cancel(false);
            }

            // The version captured here lets the scheduled task detect that a newer append or
            // flush has superseded it.
            final long flushVersion = ++pendingRawSppVersion;
            pendingRawSppFlush = scheduler.schedule(() -> flushPendingRawSppFrame(generation, flushVersion), 80L, TimeUnit.MILLISECONDS);
            shouldFlushImmediately = pendingRawSppFrame.length >= 4096;
        }

        if (shouldFlushImmediately) {
            flushPendingRawSppFrame(generation);
        }
    }

    // Bumping the version turns any flush that is already scheduled into a no-op, even if the
    // cancel came too late.
    private void clearPendingRawSppFrame() {
        synchronized (rawSppFrameLock) {
            if (pendingRawSppFlush != null) {
                pendingRawSppFlush.cancel(false);
                pendingRawSppFlush = null;
            }
            pendingRawSppVersion += 1;
            pendingRawSppFrame = new byte[0];
            pendingRawSppDevice = null;
            pendingRawSppGeneration = -1;
        }
    }

    // Version -1 skips the version check; it is used for immediate flushes from the reader thread
    // and teardown.
    private void flushPendingRawSppFrame(int generation) {
        flushPendingRawSppFrame(generation, -1);
    }

    // Takes the buffer under the lock and emits it outside, so listeners do not block appends. It
    // returns early when nothing is pending, when the generation differs or, for a scheduled call,
    // when the version has moved on. The bytes are split on mapped raw signatures first, with one
    // event per fragment.
    private void flushPendingRawSppFrame(int generation, long expectedVersion) {
        final byte[] data;
        final BluetoothDevice radioDevice;
        synchronized (rawSppFrameLock) {
            if (pendingRawSppFrame.length == 0
                    || pendingRawSppGeneration != generation
                    || (expectedVersion >= 0 && expectedVersion != pendingRawSppVersion)) {
                return;
            }
            if (pendingRawSppFlush != null) {
                pendingRawSppFlush.cancel(false);
            }
            pendingRawSppVersion += 1;
            data = pendingRawSppFrame;
            radioDevice = pendingRawSppDevice;
            pendingRawSppFrame = new byte[0];
            pendingRawSppDevice = null;
            pendingRawSppGeneration = -1;
            pendingRawSppFlush = null;
        }

        if (radioDevice == null || !isCurrentProbeGeneration(generation)) {
            return;
        }

        for (byte[] fragment : GaiaFrameParser.splitByPatterns(data, activeMappedRawFragments(radioDevice))) {
            emitRawSppFrame(radioDevice, fragment);
        }
    }

    // Collects the byte patterns of "raw:" signatures for this device and passes them to
    // splitByPatterns. The device scope is the address id if any mapping uses it, otherwise
    // "default", plus model presets; unlike putMappedButtonEvent, presets are not filtered by
    // controls already mapped. The list is empty while learning.
    private List<byte[]> activeMappedRawFragments(BluetoothDevice radioDevice) {
        List<byte[]> patterns = new ArrayList<>();
        if (buttonLearningActive) {
            return patterns;
        }

        String addressDeviceId = "address:" + radioDevice.getAddress().toUpperCase(Locale.ROOT);
        boolean addressMapped = false;
        for (ButtonMapping mapping : buttonMappings) {
            if (mapping.deviceId.equals(addressDeviceId)) {
                addressMapped = true;
                break;
            }
        }

        String activeDeviceId = addressMapped ? addressDeviceId : "default";
        for (ButtonMapping mapping : buttonMappings) {
            if (!mapping.deviceId.equals(activeDeviceId) && !mappingMatchesModel(mapping, radioDevice)) continue;
            if (!mapping.signature.startsWith("raw:")) continue;
            try {
                patterns.add(parseHex(mapping.signature.substring("raw:".length())));
            } catch (IllegalArgumentException ignored) {
                // Skip mappings whose raw signature is not valid hex.
            }
        }
        return patterns;
    }

    // While learning, every raw chunk is labelled as an unknown button. Otherwise its "raw:" hex
    // signature is looked up in the mappings, and a chunk with no match carries no button.
    private void emitRawSppFrame(BluetoothDevice radioDevice, byte[] data) {
        JSObject result = new JSObject();
        putDevice(result, radioDevice);
        result.put("length", data.length);
        result.put("hex", toHex(data, data.length));
        result.put("ascii", toAscii(data, data.length));
        result.put("buttonProtocol", "raw");
        result.put("timestamp", System.currentTimeMillis());
        if (buttonLearningActive) {
            result.put("eventType", "button");
            result.put("button", "unknown");
            result.put("buttonAction", "unknown");
        } else {
            putMappedButtonEvent(result, radioDevice);
        }
        boolean nativeHandled = !buttonLearningActive && NativeRadioController.handleHardwareKey(
            result.optString("button", null),
            result.optString("buttonAction", null)
        );
        result.put("nativeHandled", nativeHandled);
        notifyListeners(EVENT_DATA, result);
    }

    // Applies only when decoding set no eventType and the opcode lacks bit 0x8000; this includes
    // non-GAIA frames, whose gaiaOpcode defaults to 0.
    private void markUnknownButtonForLearning(JSObject result) {
        if (buttonLearningActive && !result.has("eventType") && (result.optInt("gaiaOpcode", 0) & 0x8000) == 0) {
            result.put("eventType", "button");
            result.put("button", "unknown");
            result.put("buttonAction", "unknown");
        }
    }

    // Prefers the gaia opcode and payload, then buttonCode, then the whole frame's hex, always
    // uppercase with separators removed. Examples: opcode 4003 with payload 0B 40 75 gives
    // "gaia:4003:0B4075"; a raw chunk 01 02 gives "raw:0102"; a GAIA frame with an empty payload
    // falls through to the later options.
    private String buttonSignature(JSObject result) {
        String opcode = result.optString("gaiaOpcodeHex", "").replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
        String payload = result.optString("gaiaPayloadHex", "").replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
        if (!opcode.isEmpty() && !payload.isEmpty()) return "gaia:" + opcode + ":" + payload;

        String buttonCode = result.optString("buttonCode", "").replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
        if (!buttonCode.isEmpty()) return "button:" + buttonCode;

        String hex = result.optString("hex", "").replaceAll("[^A-Fa-f0-9]", "").toUpperCase(Locale.ROOT);
        return hex.isEmpty() ? null : "raw:" + hex;
    }

    // Picks a mapping in two passes. The first covers mappings for the active id: the device's
    // address id if any mapping uses it, otherwise "default". The second covers model presets for
    // controls that id does not map. In each pass, a match whose phase equals the incoming action
    // wins at once; otherwise the first acceptable match is kept as a fallback.
    private boolean putMappedButtonEvent(JSObject result, BluetoothDevice radioDevice) {
        String signature = buttonSignature(result);
        if (signature == null) return false;

        String addressDeviceId = "address:" + radioDevice.getAddress().toUpperCase(Locale.ROOT);
        // Prefers an originalButtonAction already on the result over buttonAction; hold_or_repeat
        // is normalized to repeat so that it can equal a mapping phase.
        String originalAction = result.optString("originalButtonAction", result.optString("buttonAction", "unknown"));
        if ("hold_or_repeat".equals(originalAction)) {
            originalAction = "repeat";
        }
        boolean addressMapped = false;
        for (ButtonMapping mapping : buttonMappings) {
            if (mapping.deviceId.equals(addressDeviceId)) {
                addressMapped = true;
                break;
            }
        }
        String activeDeviceId = addressMapped ? addressDeviceId : "default";
        ButtonMapping firedFallback = null;
        for (ButtonMapping mapping : buttonMappings) {
            if (!mapping.deviceId.equals(activeDeviceId)) continue;
            if (!mapping.signature.equals(signature) || !mappingMatchesAction(mapping, originalAction)) continue;
            if (mapping.phase.equals(originalAction)) {
                return applyButtonMapping(result, mapping);
            }
            if (firedFallback == null) {
                firedFallback = mapping;
            }
        }
        if (firedFallback != null) {
            return applyButtonMapping(result, firedFallback);
        }

        List<String> mappedControls = new ArrayList<>();
        for (ButtonMapping mapping : buttonMappings) {
            if (mapping.deviceId.equals(activeDeviceId)) {
                mappedControls.add(mapping.control);
            }
        }

        for (ButtonMapping mapping : buttonMappings) {
            if (mappingMatchesModel(mapping, radioDevice)
                    && !mappedControls.contains(mapping.control)
                    && mapping.signature.equals(signature)
                    && mappingMatchesAction(mapping, originalAction)) {
                if (mapping.phase.equals(originalAction)) {
                    return applyButtonMapping(result, mapping);
                }
                if (firedFallback == null) {
                    firedFallback = mapping;
                }
            }
        }
        return firedFallback != null && applyButtonMapping(result, firedFallback);
    }

    // An explicit sourcePhase must equal the incoming action. Without one, an empty or unknown
    // action accepts any mapping, and a click mapping also accepts press. Example: phase click, no
    // sourcePhase and action press match, but only as a fallback because the phase differs.
    private boolean mappingMatchesAction(ButtonMapping mapping, String originalAction) {
        if (!mapping.sourcePhase.isEmpty()) {
            return mapping.sourcePhase.equals(originalAction);
        }

        return originalAction.isEmpty()
                || originalAction.equals("unknown")
                || mapping.phase.equals(originalAction)
                || (mapping.phase.equals("click") && originalAction.equals("press"));
    }

    // Example: deviceId "model: abc " yields ABC and matches a device named "abc-12" by prefix; a
    // blank model or a null name never matches.
    private boolean mappingMatchesModel(ButtonMapping mapping, BluetoothDevice radioDevice) {
        if (!mapping.deviceId.startsWith("model:")) {
            return false;
        }

        String model = mapping.deviceId.substring("model:".length()).trim().toUpperCase(Locale.ROOT);
        String deviceName = radioDevice.getName();
        return !model.isEmpty()
                && deviceName != null
                && deviceName.trim().toUpperCase(Locale.ROOT).startsWith(model);
    }

    // Translates mapping terms into the decoder's terms: lower-ptt becomes ptt1, upper-ptt becomes
    // takeover, and repeat becomes hold_or_repeat. An unknown control or phase returns false
    // before anything is written, and putMappedButtonEvent returns that false without trying other
    // mappings.
    private boolean applyButtonMapping(JSObject result, ButtonMapping mapping) {
        String button;
        String action;

        switch (mapping.control) {
            case "lower-ptt":
                button = "ptt1";
                break;
            case "upper-ptt":
                button = "takeover";
                break;
            case "channel-previous":
                button = "channel_down";
                break;
            case "channel-next":
                button = "channel_up";
                break;
            case "sos":
                button = "sos";
                break;
            default:
                return false;
        }

        switch (mapping.phase) {
            case "press":
                action = "press";
                break;
            case "repeat":
                action = "hold_or_repeat";
                break;
            case "release":
                action = "release";
                break;
            case "click":
                action = "click";
                break;
            default:
                return false;
        }

        result.put("eventType", "button");
        result.put("button", button);
        // Recorded before buttonAction is overwritten; an event with no decoded action records
        // unknown.
        result.put("originalButtonAction", result.optString("buttonAction", "unknown"));
        result.put("buttonAction", action);
        // Mappings with a model prefix count as presets; all others, whether address or default,
        // count as user mappings.
        result.put("userMapped", !mapping.deviceId.startsWith("model:"));
        result.put("presetMapped", mapping.deviceId.startsWith("model:"));
        return true;
    }

    // Applies only to frames with this class's vendor id and opcode 4003. The payload hex must
    // begin with 0B 40, and the rest is the code, so 0B 40 75 gives code 75, channel_down click. A
    // payload without that prefix keeps its whole hex as buttonCode, with an unknown button.
    private void putDualMikeButtonEvent(JSObject result) {
        int vendorId = result.optInt("gaiaVendorId", -1);
        String opcodeHex = result.optString("gaiaOpcodeHex", "");
        String payloadHex = result.optString("gaiaPayloadHex", "");
        if (vendorId != GAIA_VENDOR_ID || !"4003".equals(opcodeHex)) {
            return;
        }

        result.put("eventType", "button");
        result.put("buttonPayloadHex", payloadHex);

        if (!payloadHex.startsWith("0B 40 ")) {
            result.put("buttonCode", payloadHex);
            result.put("button", "unknown");
            result.put("buttonAction", "unknown");
            return;
        }

        // The code is everything after the prefix, so an extra byte as in 0B 40 75 01 yields code
        // "75 01", which lands in the default branch as unknown_75 01.
        String code = payloadHex.substring("0B 40 ".length());
        result.put("buttonCode", code);
        switch (code) {
            case "75":
                result.put("button", "channel_down");
                result.put("buttonAction", "click");
                break;
            case "76":
                result.put("button", "channel_up");
                result.put("buttonAction", "click");
                break;
            case "70":
                result.put("button", "takeover");
                result.put("buttonAction", "hold_or_repeat");
                break;
            case "71":
                result.put("button", "takeover");
                result.put("buttonAction", "release");
                break;
            case "3D":
                result.put("button", "takeover");
                result.put("buttonAction", "press");
                break;
            case "73":
                result.put("button", "ptt1");
                result.put("buttonAction", "release");
                break;
            case "3C":
                result.put("button", "ptt1");
                result.put("buttonAction", "press");
                break;
            case "D0":
                result.put("button", "ptt1");
                result.put("buttonAction", "release");
                break;
            case "04":
            case "72":
                result.put("button", "ptt1");
                result.put("buttonAction", "hold_or_repeat");
                break;
            default:
                result.put("button", "unknown_" + code.toLowerCase(Locale.ROOT));
                result.put("buttonAction", "unknown");
                break;
        }
    }

    // Read by other native code; the value changes only through
    // setExternalRadioAudioRoutingActive.
    static boolean isExternalRadioAudioRoutingActive() {
        return externalRadioAudioRoutingActive;
    }

    static String externalRadioAudioAddress() {
        return externalRadioAudioAddress;
    }

    // Notifies AudioSessionManagerPlugin only on a real change, and forces the address to null
    // when routing is inactive. Example: after a first stop, later stop calls find false and null
    // already set and return early.
    private static void setExternalRadioAudioRoutingActive(boolean active, String address) {
        String nextAddress = active ? address : null;
        if (externalRadioAudioRoutingActive == active && Objects.equals(externalRadioAudioAddress, nextAddress)) {
            return;
        }

        externalRadioAudioRoutingActive = active;
        externalRadioAudioAddress = nextAddress;
        AudioSessionManagerPlugin.onNativeAudioOwnershipChanged();
    }

    // probing is read when the object is built, so a stopped state built after the flag is cleared
    // reports false, while "starting" from startProbe reports true.
    private JSObject buildProbeState(String state) {
        JSObject result = new JSObject();
        result.put("state", state);
        result.put("probing", probing);
        result.put("timestamp", System.currentTimeMillis());
        return result;
    }

    // Lists every bonded device, not only supported radios; without an adapter the list is empty.
    private JSObject buildBondedDevices() {
        JSObject result = new JSObject();
        JSArray devices = new JSArray();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    JSObject item = new JSObject();
                    putDevice(item, device);
                    devices.put(item);
                }
            }
        }

        result.put("devices", devices);
        return result;
    }

    // Example: opcode 0x0F13 with payload 01 gives opcodeHex "0F13", payloadHex "01" and frameHex
    // "FF 01 00 01 00 0A 0F 13 01".
    private JSObject buildWriteResult(int opcode, byte[] payload, byte[] frame) {
        JSObject result = new JSObject();
        result.put("opcode", opcode);
        result.put("opcodeHex", String.format("%04X", opcode));
        result.put("payloadHex", toHex(payload, payload.length));
        result.put("frameHex", toHex(frame, frame.length));
        result.put("timestamp", System.currentTimeMillis());
        return result;
    }

    private void putDevice(JSObject result, BluetoothDevice device) {
        result.put("address", device.getAddress());
        result.put("name", device.getName());
    }

    // Needs at least 8 bytes and the header bytes FF 01 00; byte 3 is the payload length and must
    // fit within the data. Example: FF 01 00 03 00 0A 40 03 0B 40 75 gives vendor 000A, opcode
    // 4003 and payload "0B 40 75". A frame that fails these checks gets no gaia fields.
    private void putGaiaFrame(JSObject result, byte[] data, int length) {
        if (length < 8
                || (data[0] & 0xFF) != 0xFF
                || (data[1] & 0xFF) != 0x01
                || (data[2] & 0xFF) != 0x00) {
            return;
        }

        int payloadLength = data[3] & 0xFF;
        if (8 + payloadLength > length) {
            return;
        }

        int vendorId = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        int opcode = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        result.put("gaiaVendorId", vendorId);
        result.put("gaiaVendorIdHex", String.format("%04X", vendorId));
        result.put("gaiaOpcode", opcode);
        result.put("gaiaOpcodeHex", String.format("%04X", opcode));
        result.put("gaiaPayloadLength", payloadLength);
        result.put("gaiaPayloadHex", toHexRange(data, 8, payloadLength));
    }

    // Layout: FF 01 00, the payload length, the vendor id and the opcode big-endian, then the
    // payload. The length fits in one byte, and this method caps it at 0xFE (254).
    private byte[] buildGaiaFrame(int opcode, byte[] payload) {
        if (payload.length > 0xFE) {
            throw new IllegalArgumentException("GAIA payload is too long");
        }

        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        frame[2] = 0x00;
        frame[3] = (byte) payload.length;
        frame[4] = (byte) ((GAIA_VENDOR_ID >> 8) & 0xFF);
        frame[5] = (byte) (GAIA_VENDOR_ID & 0xFF);
        frame[6] = (byte) ((opcode >> 8) & 0xFF);
        frame[7] = (byte) (opcode & 0xFF);
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    // Every non-hex character is ignored, including the x of an 0x prefix, so "0x1F" leaves "01F"
    // and throws for its odd length. Null or digit-free input yields an empty array.
    private byte[] parseHex(String value) {
        if (value == null) {
            return new byte[0];
        }

        String clean = value.replaceAll("[^0-9A-Fa-f]", "");
        if (clean.isEmpty()) {
            return new byte[0];
        }

        if (clean.length() % 2 != 0) {
            throw new IllegalArgumentException("payloadHex must contain an even number of hex characters");
        }

        byte[] bytes = new byte[clean.length() / 2];
        for (int index = 0; index < clean.length(); index += 2) {
            bytes[index / 2] = (byte) Integer.parseInt(clean.substring(index, index + 2), 16);
        }
        return bytes;
    }

    // Produces uppercase pairs separated by single spaces, so the bytes 0x0B and 0x40 give "0B
    // 40".
    private String toHex(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < length; index += 1) {
            if (index > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[index] & 0xFF));
        }
        return builder.toString();
    }

    // Same format as toHex, starting from an offset; the "0B 40 " prefix check in
    // putDualMikeButtonEvent depends on this uppercase, single-space format.
    private String toHexRange(byte[] bytes, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < length; index += 1) {
            if (index > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[offset + index] & 0xFF));
        }
        return builder.toString();
    }

    // Bytes 32-126 print as themselves and every other byte as a dot, so FF 41 0A gives ".A.".
    private String toAscii(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < length; index += 1) {
            int value = bytes[index] & 0xFF;
            builder.append(value >= 32 && value <= 126 ? (char) value : '.');
        }
        return builder.toString();
    }
}
