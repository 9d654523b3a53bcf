package com.evsaria.telsiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's side of the run command's device lines, shared with the tests: hardware keys through the activity,
 * audio devices plugged and unplugged on Robolectric's AudioManager, broadcasts as the system sends them, and the
 * activity's pause and resume.
 */
final class HostEvents {
    /** Types the platform also lists as communication devices (getAvailableCommunicationDevices). */
    private static final List<Integer> COMMUNICATION_TYPES = Arrays.asList(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET);
    /**
     * This is never reset, so ids keep climbing across calls and every device gets a distinct one.
     */
    private static int nextDeviceId = 1;

    private HostEvents() {
    }

    /** key down|up NAME [scanCode]: one key event through MainActivity.dispatchKeyEvent; true when consumed. */
    static boolean key(Activity activity, String action, String name, int scanCode) throws ReflectiveOperationException {
        // The name may be given with or without KEYCODE_. An unknown name throws
        // NoSuchFieldException.
        int code = KeyEvent.class.getField(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name).getInt(null);
        long now = SystemClock.uptimeMillis();
        // Repeat count 0, meta state 0 and device id 1, followed by the scan code that some key
        // mappings read.
        boolean consumed = activity.dispatchKeyEvent(new KeyEvent(now, now,
                "down".equals(action) ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, code, 0, 0, 1, scanCode));
        // Work the activity posts for the key runs before the caller reads events.
        ShadowLooper.idleMainLooper();
        return consumed;
    }

    /** audiodevice add TYPE (AudioDeviceInfo.TYPE_ suffix): plugs a device with its own id; returns the id. */
    static int addAudioDevice(Context context, String type) throws ReflectiveOperationException {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.class.getField("TYPE_" + type).getInt(null)).build();
        int id = nextDeviceId++;
        // AudioDeviceInfo.getId reads this port handle id, so the device reports the number
        // returned.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"),
                "mId", id);
        ShadowAudioManager audio = shadowOf(context.getSystemService(AudioManager.class));
        // Only communication types join the communication list, while every device is added as an
        // output.
        if (COMMUNICATION_TYPES.contains(device.getType())) {
            audio.addAvailableCommunicationDevice(device, false);
        }
        audio.addOutputDevice(device, true);
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** audio: what the app has set on the AudioManager, and the stream the volume keys control. */
    static String audioState(Activity activity) {
        ShadowLooper.idleMainLooper();
        AudioManager manager = activity.getSystemService(AudioManager.class);
        AudioDeviceInfo device = manager.getCommunicationDevice();
        int stream = activity.getVolumeControlStream();
        // getVolumeControlStream is negative (USE_DEFAULT_STREAM_TYPE) when the app has set no
        // stream, and that case prints as none.
        return "mode=" + manager.getMode() + " communicationDevice=" + (device == null ? "none" : device.getType()
                + "#" + device.getId()) + " speakerphone=" + manager.isSpeakerphoneOn() + " sco=" + manager.isBluetoothScoOn()
                + " volumeStream=" + (stream < 0 ? "none" : stream + " volume=" + manager.getStreamVolume(stream));
    }

    /** audiodevice remove TYPE: unplugs the last device of that type; the platform drops it as communication device. */
    static boolean removeAudioDevice(Context context, String type) throws ReflectiveOperationException {
        int code = AudioDeviceInfo.class.getField("TYPE_" + type).getInt(null);
        AudioManager manager = context.getSystemService(AudioManager.class);
        AudioDeviceInfo[] outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Scanning from the end removes the most recently plugged device of the type.
        for (int i = outputs.length - 1; i >= 0; i--) {
            if (outputs[i].getType() != code) {
                continue;
            }
            ShadowAudioManager audio = shadowOf(manager);
            audio.removeAvailableCommunicationDevice(outputs[i], false);
            // If the device was the active communication device, it is cleared and listeners are
            // told null, as the platform does when that device goes away.
            if (manager.getCommunicationDevice() == outputs[i]) {
                manager.clearCommunicationDevice();
                audio.callOnCommunicationDeviceChangedListeners(null);
            }
            audio.removeOutputDevice(outputs[i], true);
            ShadowLooper.idleMainLooper();
            return true;
        }
        // Returns false when no output of that type exists.
        return false;
    }

    /**
     * broadcast [sticky] ACTION {extras}: numbers become int extras, arrays Object[] (as the vendor headset event
     * arguments), and android.bluetooth.device.extra.DEVICE an address made into the BluetoothDevice.
     */
    static void broadcast(Context context, boolean sticky, String action, JSONObject extras) throws JSONException {
        Intent intent = new Intent(action);
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            // The DEVICE value must be an address string, since anything else fails the cast.
            if (BluetoothDevice.EXTRA_DEVICE.equals(key)) {
                intent.putExtra(key, BluetoothAdapter.getDefaultAdapter().getRemoteDevice((String) value));
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else if (value instanceof JSONArray) {
                Object[] array = new Object[((JSONArray) value).length()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = ((JSONArray) value).get(i);
                }
                // Object[] is the form the vendor headset event arguments take.
                intent.putExtra(key, array);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        if (sticky) {
            // Sticky intents are kept and replayed to receivers registered later.
            context.sendStickyBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The phone as the run command and the tests start it: a built-in earpiece and speaker, every stream at volume 5,
     * and a decoder for which each cue asset handed to MediaPlayer prepares in 10 ms and plays for 200 ms.
     */
    static void setUpDevice(Context context) throws ReflectiveOperationException {
        // The earpiece is added before the speaker, so they get the next two ids in that order.
        addAudioDevice(context, "BUILTIN_EARPIECE");
        addAudioDevice(context, "BUILTIN_SPEAKER");
        shadowOf(context.getSystemService(AudioManager.class)).setStreamVolume(5);
        // MediaInfo takes a duration of 200 ms and a preparation delay of 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 10));
    }

    /** location LAT LON ACCURACY [AGE]: the GPS provider reports a fix taken AGE seconds ago. */
    static void location(Context context, double latitude, double longitude, float accuracy, long ageSeconds) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // An AGE of 30 sets the wall time 30 000 ms back, while the elapsed realtime is now.
        fix.setTime(System.currentTimeMillis() - ageSeconds * 1000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The audio state as a new process on a plain phone has it: route controller input at its defaults with no notify
     * pending, no external radio routing, no radio playing, cues enabled on their default assets, no PTT suppression
     * window. These are process statics, so tests that ran before may have left them changed (or built the
     * controller while Build.DEVICE was m3_h).
     */
    static void freshAudioState() {
        // These statics outlive a test, so each is set back to the default the doc comment lists.
        ReflectionHelpers.setStaticField(DualMikeSppProbePlugin.class, "externalRadioAudioRoutingActive", false);
        ReflectionHelpers.setStaticField(DualMikeSppProbePlugin.class, "externalRadioAudioAddress", null);
        ReflectionHelpers.setStaticField(RadioMediaBrowserService.class, "playing", false);
        NativeCuePlayer.configure(true, null, null, 0.35, 0.35);
        PttDebouncer.setSuppressFlag(3, false, false, 0L);
        ReflectionHelpers.setField(AudioRouteController.instance(), "pendingNotify", false);
        // A new RouteInput holds the defaults. Each declared field is copied from it onto the
        // controller's input, so fields added later are reset too.
        RouteState.RouteInput fresh = new RouteState.RouteInput();
        AudioRouteController.instance().updateSettings(input -> {
            for (java.lang.reflect.Field field : RouteState.RouteInput.class.getDeclaredFields()) {
                ReflectionHelpers.setField(input, field.getName(), ReflectionHelpers.getField(fresh, field.getName()));
            }
        });
    }

    /** pause / resume: the activity leaves or regains the foreground. */
    static void lifecycle(Activity activity, boolean resume) {
        // Pause and resume go through the activity's own Instrumentation, the path the framework
        // uses, so the activity's callbacks run.
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        if (resume) {
            instrumentation.callActivityOnResume(activity);
        } else {
            instrumentation.callActivityOnPause(activity);
        }
        ShadowLooper.idleMainLooper();
    }
}
