/*
 * Keeps a channel-connection notification posted by an Android foreground service while the
 * channel is active. The notification's previous, push-to-talk, next and audio buttons send
 * intents back to onStartCommand, which forwards them to HardwareKeyEventsPlugin. Channel text,
 * state and talking flags live in static volatile fields written by configure and the other static
 * setters; each setter reaches the running instance through a weak reference and schedules a
 * debounced rebuild on the main-thread handler. The service also listens for audio route changes
 * (communication-device changes on API 31+, SCO broadcasts below) and then runs the
 * route-dependent actions queued by runWhenRouteReady, or runs their timeout callback after seven
 * seconds.
 */
package com.evsaria.telsiz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import android.support.v4.media.session.MediaSessionCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import androidx.core.location.LocationManagerCompat;

public final class NativeChannelRuntimeService extends Service {
    /**
     * Action that startService puts on its intent; onStartCommand answers it by promoting to
     * foreground at once, which a service launched through startForegroundService must do.
     */
    private static final String ACTION_START =
        "com.evsaria.telsiz.channel.START";
    private static final String ACTION_STOP =
        "com.evsaria.telsiz.channel.STOP";
    /**
     * The four button actions below are each mapped in onStartCommand to one command string for
     * HardwareKeyEventsPlugin.dispatchMediaControl.
     */
    private static final String ACTION_PREVIOUS =
        "com.evsaria.telsiz.channel.PREVIOUS";
    private static final String ACTION_PTT_TOGGLE =
        "com.evsaria.telsiz.channel.PTT";
    private static final String ACTION_NEXT =
        "com.evsaria.telsiz.channel.NEXT";
    private static final String ACTION_AUDIO_TOGGLE =
        "com.evsaria.telsiz.channel.AUDIO_TOGGLE";

    /**
     * One id shared by startForeground, notify and cancel, so every path updates or removes the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 4302;
    /**
     * How long a queued action in runWhenRouteReady may wait for the audio route before its
     * timed-out callback runs instead.
     */
    private static final long ROUTE_TIMEOUT_MS = 7000L;
    /**
     * scheduleUpdate cancels and re-posts updateRunnable, so a burst of setter calls less than 250
     * ms apart produces a single rebuild.
     */
    private static final long NOTIFY_DEBOUNCE_MS = 250L;

    /**
     * Lets the static methods reach the live service without keeping it alive; onDestroy resets it
     * only if it still points at the instance being destroyed.
     */
    private static WeakReference<NativeChannelRuntimeService> instance =
        new WeakReference<NativeChannelRuntimeService>(null);
    /**
     * Static, so the desired state is known before the service exists and across instances;
     * startService sets it, and stopForegroundService and configure can clear it.
     */
    private static volatile boolean active = false;
    private static volatile String channelName = null;
    private static volatile String channelSubtitle = null;
    private static volatile String channelDetail = null;
    /**
     * Key read by stateIconResource and stateDescription; an unrecognised value falls through to
     * the muted icon and text.
     */
    private static volatile String channelState = "not-ready";
    private static volatile boolean talking = false;
    /**
     * Written only by the pre-API-31 SCO receiver and reset in onDestroy; read through
     * isScoAudioOn.
     */
    private static volatile boolean scoAudioOn = false;

    /**
     * Kept as one instance so handler.removeCallbacks can find and cancel a pending debounced
     * update.
     */
    private final Runnable updateRunnable;

    /**
     * Set only after startForeground succeeds; updateNotification uses it to choose between
     * promoting again and a plain notify.
     */
    private volatile boolean foreground = false;
    private BroadcastReceiver hardwareButtonReceiver;
    private BroadcastReceiver scoReceiver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ready callbacks parked by runWhenRouteReady until the route is ready; whichever of
     * runPendingActions or the timeout removes a callback first decides whether ready or timedOut
     * runs.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();
    private android.media.AudioManager.OnCommunicationDeviceChangedListener
        commDeviceListener;
    /**
     * statusKey of the last notification posted; an unchanged key lets updateNotification skip the
     * rebuild, and resetting it to null on stop stops the next post from being skipped.
     */
    private String lastNotifiedStatus;

    public NativeChannelRuntimeService() {
        updateRunnable = () -> onDelayedUpdate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Applies the saved channel mode to AudioRouteController before any route change callback
        // can arrive.
        AudioRouteController.instance().setChannelMode(
            BluetoothChannelModePrefs.loadChannelMode(this)
        );
        AudioManager audioManager =
            (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            // API 31+ reports route changes through the communication-device listener on the main
            // executor; older versions only have the SCO state broadcast.
            if (Build.VERSION.SDK_INT >= 31) {
                commDeviceListener =
                    info -> onCommDeviceChanged(info);
                audioManager.addOnCommunicationDeviceChangedListener(
                    getMainExecutor(),
                    commDeviceListener
                );
            } else {
                scoReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // A missing extra reads as -1, which counts as not connected.
                        int state = intent.getIntExtra(
                            AudioManager.EXTRA_SCO_AUDIO_STATE,
                            -1
                        );
                        setScoAudioOn(state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
                        onScoChanged(NativeChannelRuntimeService.this);
                    }
                };
                IntentFilter filter = new IntentFilter(
                    AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
                );
                // From API 33 a runtime receiver must state its export flag; system broadcasts
                // such as the SCO update still arrive when it is not exported.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(
                        scoReceiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                    );
                } else {
                    registerReceiver(scoReceiver, filter);
                }
            }
        }
        instance = new WeakReference<>(this);
        registerHardwareButtons();
        // Notification channels exist from API 26; the id "channel_connection" must match the id
        // used in buildNotification, and low importance with no sound keeps the frequent updates
        // quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                new NotificationChannel(
                    "channel_connection",
                    getString(R.string.channel_connection_notification_name),
                    NotificationManager.IMPORTANCE_LOW
                );
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Registers for push-to-talk and channel key broadcasts only on the device whose Build.DEVICE
     * is "m3_h" (any case), and only once per service instance.
     */
    private void registerHardwareButtons() {
        if (!"m3_h".equalsIgnoreCase(Build.DEVICE)) return;
        if (hardwareButtonReceiver != null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zello.ptt.down");
        filter.addAction("com.zello.ptt.up");
        filter.addAction("android.intent.action.ptt.down");
        filter.addAction("android.intent.action.ptt.up");
        filter.addAction("unipro.hotkey.ptt.down");
        filter.addAction("unipro.hotkey.ptt.up");
        filter.addAction("com.zello.intent.buttonExtra1.down");
        filter.addAction("com.zello.intent.buttonExtra1.up");
        filter.addAction("com.zello.intent.channelUp");
        filter.addAction("com.zello.intent.channelDown");

        hardwareButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (NativeRadioController.handleHardwareIntent(action)) {
                    Log.d("ChannelRuntimeService",
                        "Handled m3_h hardware button broadcast action=" + action);
                }
            }
        };
        // Registered as exported so broadcasts sent by other packages can reach it.
        ContextCompat.registerReceiver(
            this,
            hardwareButtonReceiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action =
            intent != null ? intent.getAction() : null;
        // Promotion comes before the stop check so a service launched with startForegroundService
        // always calls startForeground, even when it is about to stop; if promotion fails,
        // promoteToForeground has already stopped the service.
        if (NativeChannelRuntimeService.isStartAction(action)) {
            if (!promoteToForeground(
                    buildNotificationNow(),
                    currentStatus()
                )) {
                return START_NOT_STICKY;
            }
        }
        // A START intent with active false is promoted and then stopped here straight away; the
        // same happens after task removal or on the STOP action.
        if (TaskRemovalState.isTaskRemoved() ||
            ACTION_STOP.equals(action) ||
            !active) {
            stopForegroundService();
            return START_NOT_STICKY;
        }
        // Each notification button action is forwarded as a media-control command with code 0 and
        // a fixed name; other actions dispatch nothing.
        if (ACTION_PREVIOUS.equals(action)) {
            HardwareKeyEventsPlugin.dispatchMediaControl(
                0,
                "channel-previous"
            );
        } else if (ACTION_PTT_TOGGLE.equals(action)) {
            HardwareKeyEventsPlugin.dispatchMediaControl(
                0,
                "ptt-toggle"
            );
        } else if (ACTION_NEXT.equals(action)) {
            HardwareKeyEventsPlugin.dispatchMediaControl(
                0,
                "channel-next"
            );
        } else if (ACTION_AUDIO_TOGGLE.equals(action)) {
            HardwareKeyEventsPlugin.dispatchMediaControl(
                0,
                "channel-audio-toggle"
            );
        }
        // Forces a promotion if the service is not yet foreground; otherwise the notification is
        // reposted only when the status key changed.
        updateNotification(!foreground);
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Cleanup runs before the superclass handling of task removal.
        TaskRemovalState.runTaskRemovalCleanup(this);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Drops the pending debounced update and the queued ready callbacks without running them;
        // their timeout runnables stay posted, find nothing to remove and so run neither callback.
        handler.removeCallbacks(updateRunnable);
        pendingActions.clear();
        AudioManager audioManager =
            (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null && Build.VERSION.SDK_INT >= 31
            && commDeviceListener != null) {
            audioManager.removeOnCommunicationDeviceChangedListener(
                commDeviceListener
            );
            commDeviceListener = null;
        }
        if (scoReceiver != null) {
            unregisterReceiver(scoReceiver);
            scoReceiver = null;
        }
        scoAudioOn = false;
        if (hardwareButtonReceiver != null) {
            unregisterReceiver(hardwareButtonReceiver);
            hardwareButtonReceiver = null;
        }
        // Guards against wiping the reference of a newer instance that was created before this one
        // was destroyed.
        if (instance.get() == this) {
            instance = new WeakReference<>(null);
        }
        // Removes the foreground notification together with the foreground state before the
        // service is gone.
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        lastNotifiedStatus = null;
        cancelNotification(this);
        super.onDestroy();
    }

    /**
     * Returns true when the service is already foreground or the launch was accepted; active is
     * set first, so even a refused launch leaves the channel marked active for a later
     * ensureForeground.
     */
    static boolean startService(Context context) {
        if (TaskRemovalState.isTaskRemoved()) {
            return false;
        }
        active = true;
        if (isActiveForeground()) {
            return true;
        }
        // Launches only while MainActivity is resumed and RECORD_AUDIO is granted, since
        // promoteToForeground always declares the microphone service type.
        if (!bothTrue(
                MainActivity.isActivityResumed(),
                ContextCompat.checkSelfPermission(
                    context,
                    "android.permission.RECORD_AUDIO"
                ) == PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        Intent intent = new Intent(
            context,
            NativeChannelRuntimeService.class
        );
        intent.setAction(ACTION_START);
        try {
            // Launch failures such as a disallowed background start are caught and reported as
            // false rather than thrown to the caller.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        } catch (SecurityException | IllegalStateException error) {
            Log.w(
                "ChannelRuntimeService",
                "Foreground service start deferred",
                error
            );
            return false;
        }
    }

    /**
     * Clears active before anything else, so a debounced update that fires meanwhile returns
     * early.
     */
    static void stopService(Context context) {
        active = false;
        NativeChannelRuntimeService service =
            instance.get();
        if (service != null) {
            // stopForegroundService touches the handler and instance fields, so off the main
            // thread it is posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                service.stopForegroundService();
            } else {
                service.handler.post(
                    () -> service.stopForegroundService()
                );
            }
        } else {
            // With no live instance, asks the system to stop the service and cancels the
            // notification directly through the given context.
            context.stopService(
                new Intent(context, NativeChannelRuntimeService.class)
            );
            cancelNotification(context);
        }
    }

    // Re-posts the foreground notification of a running service, or starts the service.
    static void ensureForeground(Context context) {
        if (!active) {
            return;
        }
        NativeChannelRuntimeService service =
            instance.get();
        // Promoting again also re-evaluates the location service type, which may have changed
        // since the last promotion.
        if (service != null && service.foreground) {
            service.promoteToForeground(
                service.buildNotificationNow(),
                service.currentStatus()
            );
            return;
        }
        startService(context);
    }

    /**
     * Changes only the talking flag used for the audio button; channelState is left as it is.
     */
    static void setTalking(boolean isTalking) {
        talking = isTalking;
        NativeChannelRuntimeService service =
            instance.get();
        if (service != null) {
            service.scheduleUpdate();
        }
    }

    /**
     * Does nothing while inactive, since updateNotification would ignore the update anyway.
     */
    static void refreshNotification() {
        NativeChannelRuntimeService service =
            instance.get();
        if (service != null && active) {
            service.scheduleUpdate();
        }
    }

    static void configure(
        Context context,
        boolean isActive,
        String name,
        String subtitle,
        String detail,
        String state,
        boolean isTalking
    ) {
        // After task removal active is forced false, which stops a running service below.
        active = isActive && !TaskRemovalState.isTaskRemoved();
        channelName = RadioMediaBrowserService.nonBlankOrNull(name);
        channelSubtitle =
            RadioMediaBrowserService.nonBlankOrNull(subtitle);
        channelDetail = RadioMediaBrowserService.nonBlankOrNull(detail);
        // A null or blank state becomes "not-ready"; otherwise the state argument itself is
        // stored, not nonBlankOrNull's result.
        channelState =
            RadioMediaBrowserService.nonBlankOrNull(state) != null
            ? state
            : "not-ready";
        talking = isTalking;
        NativeChannelRuntimeService service =
            instance.get();
        if (service != null) {
            if (!active) {
                service.stopForegroundService();
            } else {
                service.scheduleUpdate();
            }
        }
    }

    /**
     * Starts a fresh channel display: subtitle and detail are cleared, and the state is "muted"
     * when active, for example, or "not-ready" when inactive.
     */
    static void setChannelName(String name) {
        channelName =
            RadioMediaBrowserService.nonBlankOrNull(name);
        channelSubtitle = null;
        channelDetail = null;
        channelState = active ? "muted" : "not-ready";
        refreshNotification();
    }

    /**
     * Writes channelState, not the talking flag: true gives "talking", false gives "muted" when
     * active and "not-ready" otherwise.
     */
    static void setTalkingState(boolean isTalking) {
        channelState =
            isTalking ? "talking" : active ? "muted" : "not-ready";
        refreshNotification();
    }

    /**
     * Runs exactly one of the two callbacks. With no service the route is checked once and the
     * answer is immediate; with a service the check runs on the main thread and, if the route is
     * not ready, ready is queued for up to ROUTE_TIMEOUT_MS. Example: the route becomes ready
     * after 2 s, onRouteReady runs and removes ready, and at 7 s the timeout's remove returns
     * false, so timedOut is skipped.
     */
    static void runWhenRouteReady(Runnable ready, Runnable timedOut) {
        NativeChannelRuntimeService service =
            instance.get();
        if (service == null) {
            if (NativeRtcEngine.isRouteReady(
                AudioRouteController.instance().getCurrentDecision()
            )) {
                ready.run();
            } else {
                timedOut.run();
            }
            return;
        }
        service.handler.post(() -> {
            if (NativeRtcEngine.isRouteReady(
                AudioRouteController.instance().getCurrentDecision()
            )) {
                ready.run();
                return;
            }
            service.pendingActions.add(ready);
            service.handler.postDelayed(() -> {
                if (service.pendingActions.remove(ready)) {
                    Log.w(
                        "ChannelRuntimeService",
                        "Headless PTT route did not become ready"
                    );
                    timedOut.run();
                }
            }, ROUTE_TIMEOUT_MS);
        });
    }

    /**
     * Route-ready entry point for the SCO receiver, which passes the service it belongs to.
     */
    static void onScoChanged(NativeChannelRuntimeService service) {
        service.onRouteReady();
    }

    static void setScoAudioOn(boolean on) {
        scoAudioOn = on;
    }

    /**
     * The distinct request codes 1 to 4 and the distinct actions keep the four button
     * PendingIntents apart; FLAG_IMMUTABLE states the mutability that API 31+ requires.
     */
    private static PendingIntent servicePendingIntent(
        Context context,
        String action,
        int requestCode
    ) {
        return PendingIntent.getService(
            context,
            requestCode,
            new Intent(context, NativeChannelRuntimeService.class)
                .setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Debounced path: never forces promotion, so an unchanged status key skips the repost.
     */
    private void onDelayedUpdate() {
        updateNotification(false);
    }

    /**
     * The device argument is ignored; any communication-device change triggers the same
     * route-ready handling.
     */
    private void onCommDeviceChanged(AudioDeviceInfo device) {
        onRouteReady();
    }

    /**
     * Full shutdown: clears active so later updates are ignored, cancels the pending update,
     * removes the notification, stops the service and lets RadioMediaBrowserService refresh its
     * own foreground state.
     */
    private void stopForegroundService() {
        active = false;
        handler.removeCallbacks(updateRunnable);
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
        lastNotifiedStatus = null;
        cancelNotification(this);
        stopSelf();
        RadioMediaBrowserService.refreshForegroundStatic();
    }

    private Notification buildNotificationNow() {
        return buildNotification(this);
    }

    /**
     * The title falls back to the notification channel name. The subtitle is the detail, else the
     * subtitle, else the ready string. MediaStyle is used only while a media session exists,
     * otherwise a decorated custom view style. The compact and expanded views are two separate
     * RemoteViews built from the same data.
     */
    static Notification buildNotification(Context context) {
        String name =
            channelName != null
            ? channelName
            : context.getString(
                R.string.channel_connection_notification_name
            );
        String subtitle =
            channelDetail != null
            ? channelDetail
            : channelSubtitle != null
            ? channelSubtitle
            : context.getString(R.string.channel_connection_notification_ready);
        MediaSessionCompat session =
            RadioMediaBrowserService.currentSession();
        NotificationCompat.Style style =
            session != null
            ? new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.getSessionToken())
            : new NotificationCompat.DecoratedCustomViewStyle();
        RemoteViews compact = buildRemoteViews(context, name, subtitle);
        RemoteViews expanded = buildRemoteViews(context, name, subtitle);
        return new NotificationCompat
            .Builder(
                context,
                "channel_connection"
            )
            .setSmallIcon(
                R.drawable.ic_stat_icon_config_sample
            )
            .setContentTitle(name)
            .setContentText(subtitle)
            .setContentIntent(mainActivityIntent(context))
            .setCustomContentView(compact)
            .setCustomBigContentView(expanded)
            .setStyle(style)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Fills the channel layout from the current static state: the state button takes its icon and
     * description from channelState, and the audio button switches on the talking flag. Tapping
     * the root opens MainActivity, and each button sends its action back to onStartCommand.
     */
    private static RemoteViews buildRemoteViews(
        Context context,
        String name,
        String subtitle
    ) {
        RemoteViews views = new RemoteViews(
            context.getPackageName(),
            R.layout.notification_channel_layout
        );
        String previousDescription =
            context.getString(R.string.channel_connection_content_description_previous_channel);
        String pttDescription = stateDescription(context);
        String nextDescription =
            context.getString(R.string.channel_connection_content_description_next_channel);
        String audioDescription =
            context.getString(
                talking
                ? R.string.channel_connection_content_description_audio_talking
                : R.string.channel_connection_content_description_audio_listening
            );
        views.setTextViewText(R.id.notification_channel_name, name);
        views.setTextViewText(R.id.notification_channel_subtitle, subtitle);
        views.setImageViewResource(
            R.id.notification_channel_previous,
            R.drawable.ic_channel_previous
        );
        views.setImageViewResource(
            R.id.notification_channel_state,
            stateIconResource()
        );
        views.setImageViewResource(
            R.id.notification_channel_next,
            R.drawable.ic_channel_next
        );
        views.setImageViewResource(
            R.id.notification_channel_audio,
            talking
            ? R.drawable.ic_stat_radio_voice_chat
            : R.drawable.ic_stat_icon_text_snippet
        );
        views.setContentDescription(
            R.id.notification_channel_previous,
            previousDescription
        );
        views.setContentDescription(
            R.id.notification_channel_state,
            pttDescription
        );
        views.setContentDescription(
            R.id.notification_channel_next,
            nextDescription
        );
        views.setContentDescription(
            R.id.notification_channel_audio,
            audioDescription
        );
        views.setOnClickPendingIntent(
            R.id.notification_channel_root,
            mainActivityIntent(context)
        );
        views.setOnClickPendingIntent(
            R.id.notification_channel_previous,
            servicePendingIntent(
                context,
                ACTION_PREVIOUS,
                1
            )
        );
        views.setOnClickPendingIntent(
            R.id.notification_channel_state,
            servicePendingIntent(
                context,
                ACTION_PTT_TOGGLE,
                2
            )
        );
        views.setOnClickPendingIntent(
            R.id.notification_channel_next,
            servicePendingIntent(
                context,
                ACTION_NEXT,
                3
            )
        );
        views.setOnClickPendingIntent(
            R.id.notification_channel_audio,
            servicePendingIntent(
                context,
                ACTION_AUDIO_TOGGLE,
                4
            )
        );
        return views;
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one.
     */
    private static PendingIntent mainActivityIntent(Context context) {
        return PendingIntent.getActivity(
            context,
            0,
            new Intent(context, MainActivity.class)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The string switch needs a non-null state; every assignment in this class stores a literal or
     * a state that passed nonBlankOrNull.
     */
    private static int stateIconResource() {
        String state = channelState;
        switch (state) {
            case "talking":
                return R.drawable.ic_stat_channel_talking;
            case "locked":
            case "disabled":
                return R.drawable.ic_stat_action_perm_scan_wifi;
            case "pending":
            case "not-ready":
                return R.drawable.ic_stat_navigation_refresh;
            case "takeover":
                return R.drawable.ic_stat_maps_local_hospital;
            case "muted":
            default:
                return R.drawable.ic_stat_hardware_speaker_phone;
        }
    }

    /**
     * "locked" includes the channel detail in the description when there is one and uses the
     * generic text otherwise.
     */
    private static String stateDescription(Context context) {
        String state = channelState;
        switch (state) {
            case "talking":
                return context.getString(R.string.channel_connection_content_description_talking);
            case "locked":
                if (channelDetail != null) {
                    return context.getString(R.string.channel_connection_content_description_locked, channelDetail);
                }
                return context.getString(R.string.channel_connection_content_description_locked_generic);
            case "pending":
                return context.getString(R.string.channel_connection_content_description_pending);
            case "takeover":
                return context.getString(R.string.channel_connection_content_description_takeover);
            case "not-ready":
                return context.getString(R.string.channel_connection_content_description_not_ready);
            case "disabled":
                return context.getString(R.string.channel_connection_content_description_disabled);
            case "muted":
            default:
                return context.getString(R.string.channel_connection_content_description_muted);
        }
    }

    /**
     * Static, so it also works when only an outside context is available and no instance exists.
     */
    private static void cancelNotification(Context context) {
        NotificationManager manager =
            (NotificationManager) context.getSystemService(
                NOTIFICATION_SERVICE
            );
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Runs queued ready callbacks only if a service exists and the route is ready now; otherwise
     * they stay queued.
     */
    static void flushPendingActions() {
        NativeChannelRuntimeService service =
            instance.get();
        if (service != null) {
            service.runPendingActions();
        }
    }

    /**
     * Microphone and connected-device are always declared; location is added when the hint is
     * true, for example when hasLocationPermission finds a granted permission and location
     * switched on.
     */
    static int foregroundServiceType(boolean hasLocationHint) {
        if (hasLocationHint) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
    }

    static boolean isStartAction(String action) {
        return ACTION_START.equals(action);
    }

    /**
     * True only when all three hold: the channel is active, an instance is alive and its
     * startForeground call succeeded.
     */
    static boolean isActiveForeground() {
        NativeChannelRuntimeService service =
            instance.get();
        return active && service != null && service.foreground;
    }

    private void scheduleUpdate() {
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, NOTIFY_DEBOUNCE_MS);
    }

    /**
     * Returns early while inactive or after task removal. When not forced, already foreground and
     * the status key is unchanged, nothing is rebuilt; a forced call or a non-foreground service
     * goes through startForeground, otherwise the notification is reposted with notify.
     */
    private void updateNotification(boolean forceForeground) {
        if (!active || TaskRemovalState.isTaskRemoved()) {
            return;
        }
        String status = currentStatus();
        if (!forceForeground &&
            foreground &&
            status.equals(lastNotifiedStatus)) {
            return;
        }
        Notification notification = buildNotificationNow();
        if (forceForeground || !foreground) {
            promoteToForeground(notification, status);
            return;
        }
        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
            // Recorded only after notify, so a missing NotificationManager leaves the next update
            // free to try again.
            lastNotifiedStatus = status;
        }
    }

    /**
     * Does nothing while AudioSessionManagerPlugin reports it is running; otherwise flushes queued
     * ready callbacks, starts pending cue players and asks the route controller to notify its
     * listeners.
     */
    private void onRouteReady() {
        if (AudioSessionManagerPlugin.isRunning()) {
            return;
        }
        runPendingActions();
        NativeCuePlayer.startPendingPlayers();
        AudioRouteController.instance().scheduleNotify();
    }

    /**
     * Runs nothing until the route is ready; the list is copied and cleared first, so an action
     * that adds to or flushes the list does not disturb the loop.
     */
    private void runPendingActions() {
        if (!NativeRtcEngine.isRouteReady(
            AudioRouteController.instance().getCurrentDecision()
        )) {
            return;
        }
        List<Runnable> actions = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    /**
     * API 29+ declares the service type with startForeground. On failure the service is stopped
     * but active is restored to its previous value, so a later ensureForeground or startService
     * can try again; false tells onStartCommand not to continue.
     */
    private boolean promoteToForeground(
        Notification notification,
        String status
    ) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                    NOTIFICATION_ID,
                    notification,
                    foregroundServiceType(hasLocationPermission())
                );
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (SecurityException | IllegalStateException error) {
            Log.w(
                "ChannelRuntimeService",
                "Foreground promotion deferred",
                error
            );
            boolean keepActive = active;
            stopForegroundService();
            active = keepActive;
            return false;
        }
        foreground = true;
        lastNotifiedStatus = status;
        RadioMediaBrowserService.refreshForegroundStatic();
        return true;
    }

    /**
     * Location counts only when fine or coarse permission is granted and location is switched on
     * in the system; either missing drops the location service type.
     */
    private boolean hasLocationPermission() {
        boolean hasFineLocation =
            ContextCompat.checkSelfPermission(
                this,
                "android.permission.ACCESS_FINE_LOCATION"
            ) ==
            PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation =
            ContextCompat.checkSelfPermission(
                this,
                "android.permission.ACCESS_COARSE_LOCATION"
            ) ==
            PackageManager.PERMISSION_GRANTED;
        LocationManager manager =
            (LocationManager) getSystemService(LOCATION_SERVICE);
        return bothTrue(
            hasFineLocation || hasCoarseLocation,
            manager != null && LocationManagerCompat.isLocationEnabled(manager)
        );
    }

    static boolean bothTrue(boolean left, boolean right) {
        return left && right;
    }

    private String currentStatus() {
        return statusKey();
    }

    /**
     * Pipe-joined snapshot of everything the notification shows, with nulls written as empty text.
     * Example: active, name "Ops", no subtitle or detail, state "muted", not talking and a media
     * session present give "true|Ops|||muted|false|true".
     */
    static String statusKey() {
        return String.valueOf(active) +
            "|" +
            (channelName != null ? channelName : "") +
            "|" +
            (channelSubtitle != null ? channelSubtitle : "") +
            "|" +
            (channelDetail != null ? channelDetail : "") +
            "|" +
            channelState +
            "|" +
            talking +
            "|" +
            (RadioMediaBrowserService.currentSession() != null);
    }

    static boolean isScoAudioOn() {
        return scoAudioOn;
    }
}
