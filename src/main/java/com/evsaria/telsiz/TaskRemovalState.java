/*
 * Tracks whether the app's task was removed, using a volatile flag mirrored to private shared
 * preferences so it can be restored in a new process. runTaskRemovalCleanup sets and persists the
 * flag, then shuts down the notification, channel service, native control, engine, location sync
 * and media service in that order. clearTaskRemoval resets both copies.
 */
package com.evsaria.telsiz;

import android.content.Context;
import android.util.Log;

abstract class TaskRemovalState {

    private static volatile boolean taskRemoved;

    /**
     * A missing stored value reads as false; a read failure is logged and leaves the in-memory
     * flag unchanged.
     */
    static void restoreTaskRemovalState(Context context) {
        if (context == null) return;
        try {
            taskRemoved = context.getSharedPreferences("application_task_lifecycle", Context.MODE_PRIVATE)
                    .getBoolean("task_removed", false);
        } catch (RuntimeException e) {
            Log.w("ApplicationTaskLifecycle", "Failed to restore task removal state", e);
        }
    }

    static boolean isTaskRemoved() {
        return taskRemoved;
    }

    static void clearTaskRemoval(Context context) {
        taskRemoved = false;
        persistTaskRemoval(context, false);
    }

    /** Marks the task as removed once and runs each cleanup step, isolating failures. */
    static void runTaskRemovalCleanup(Context context) {
        // The flag is raised and persisted before the steps run. isTaskRemoved therefore already
        // reports true while they execute, and a repeat call returns at once.
        if (taskRemoved) return;
        taskRemoved = true;
        persistTaskRemoval(context, true);
        runCleanupStep("vehicle-notification", RadioMediaBrowserService::refreshForegroundStatic);
        runCleanupStep("channel-runtime-service", () -> NativeChannelRuntimeService.stopService(context));
        runCleanupStep("native-radio-control", () -> NativeRadioController.setNativeControlEnabled(false));
        runCleanupStep("native-channel-runtime", NativeRtcEngine::resetToIdleStatic);
        runCleanupStep("native-location-sync", NativeLocationSyncPlugin::stopIfRunning);
        runCleanupStep("vehicle-media-service", RadioMediaBrowserService::stopRadioService);
    }

    private static void persistTaskRemoval(Context context, boolean removed) {
        try {
            // commit writes synchronously and returns false when the write fails, which is logged.
            // A null context skips persisting.
            if (context != null && !context.getSharedPreferences("application_task_lifecycle", Context.MODE_PRIVATE)
                    .edit().putBoolean("task_removed", removed).commit()) {
                Log.w("ApplicationTaskLifecycle", "Failed to persist task removal state");
            }
        } catch (RuntimeException e) {
            Log.w("ApplicationTaskLifecycle", "Failed to persist task removal state", e);
        }
    }

    /**
     * Catches runtime exceptions and assertion errors so one failing step does not stop the later
     * ones; other errors propagate.
     */
    private static void runCleanupStep(String name, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | AssertionError e) {
            Log.e("ApplicationTaskLifecycle", "Task removal cleanup failed: " + name, e);
        }
    }
}
