/*
 * Keeps at most one pending crash report, as a JSON string, in a private SharedPreferences file.
 * install runs once per process. On API 30 and later it first turns the newest unseen historical
 * process exit into a pending report. It then wraps the default uncaught-exception handler, so a
 * Java crash is written as the pending report before the previous handler or a forced exit ends
 * the process. setContext stores caller JSON that each later report embeds, so it must be set
 * before a crash to appear. The caller reads the report with getPendingReport and removes it with
 * clearPendingReport.
 */
package com.evsaria.telsiz;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

abstract class CrashReporter {
    private static final String PREF_NAME = "artektalk_native_crash_reporter";
    private static final String KEY_PENDING = "pending_report";
    private static final String KEY_CONTEXT = "context";
    private static final String KEY_LAST_HISTORICAL_EXIT_AT = "last_historical_exit_at";
    /**
     * Only the first install call sets this. compareAndSet makes later or concurrent calls return
     * early, so the handler is never wrapped around itself.
     */
    private static final AtomicBoolean installed = new AtomicBoolean(false);

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Any failure in the package lookup yields "unknown", so building a report goes on.
     */
    private static String getAppVersion(Context source) {
        try {
            PackageInfo pkg = source.getPackageManager().getPackageInfo(source.getPackageName(), 0);
            return pkg.versionName;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Reads at most 60,000 bytes of the exit's trace; a null stream or any error gives an empty
     * string. Each read is capped at min(4096, budget). After 14 full reads (57,344 bytes) the
     * budget is 2,656, and the last read takes at most that much.
     */
    private static String readTraceText(ApplicationExitInfo exitInfo) {
        try (InputStream stream = exitInfo.getTraceInputStream()) {
            if (stream == null) {
                return "";
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int budget = 60_000;
            while (budget > 0) {
                int read = stream.read(buffer, 0, Math.min(buffer.length, budget));
                if (read < 0) {
                    break;
                }
                output.write(buffer, 0, read);
                budget -= read;
            }
            // The byte cap can cut through a multi-byte UTF-8 character at the end.
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * An unlisted reason code n falls back to "reason-" followed by n.
     */
    private static String describeExitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:
                return "anr";
            case ApplicationExitInfo.REASON_CRASH:
                return "crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "native-crash";
            case ApplicationExitInfo.REASON_SIGNALED:
                return "signaled";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "low-memory";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive-resource-usage";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "initialization-failure";
            default:
                return "reason-" + reason;
        }
    }

    /**
     * Accepts exactly the seven reasons that describeExitReason names, so every stored historical
     * report has a readable reasonName. Any other exit is marked as seen but not reported.
     */
    private static boolean isCrashReason(int reason) {
        return reason == ApplicationExitInfo.REASON_CRASH
            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
            || reason == ApplicationExitInfo.REASON_ANR
            || reason == ApplicationExitInfo.REASON_SIGNALED
            || reason == ApplicationExitInfo.REASON_LOW_MEMORY
            || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
            || reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE;
    }

    /**
     * Runs only from install on API 30 and later. Every failure is swallowed, so a problem here
     * never stops install from replacing the handler.
     */
    private static void recordHistoricalExit(Context source) {
        try {
            ActivityManager manager = (ActivityManager) source.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return;
            }
            // pid 0 asks for exits of any process of this package, at most 10 of them.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(source.getPackageName(), 0, 10);
            if (exits == null || exits.isEmpty()) {
                return;
            }
            ApplicationExitInfo latest = null;
            for (ApplicationExitInfo candidate : exits) {
                // Picks the newest exit by timestamp instead of relying on list order.
                if (latest == null || candidate.getTimestamp() > latest.getTimestamp()) {
                    latest = candidate;
                }
            }
            if (latest == null) {
                return;
            }
            SharedPreferences prefs = getPrefs(source);
            long exitAt = latest.getTimestamp();
            // The stored timestamp is a high-water mark: an exit at or before it was handled on an
            // earlier start. The default of 0 lets the first run consider any exit.
            if (exitAt <= prefs.getLong(KEY_LAST_HISTORICAL_EXIT_AT, 0L)) {
                return;
            }
            // The mark advances before the reason and pending checks, so a skipped exit is never
            // looked at again. commit writes it before returning.
            prefs.edit().putLong(KEY_LAST_HISTORICAL_EXIT_AT, exitAt).commit();
            // An existing pending report wins, and this exit is dropped, not queued behind it.
            if (!isCrashReason(latest.getReason()) || prefs.getString(KEY_PENDING, null) != null) {
                return;
            }
            JSONObject event = new JSONObject();
            String reason = describeExitReason(latest.getReason());
            String description = latest.getDescription();
            event.put("platform", "android");
            event.put("timestamp", exitAt);
            event.put("name", "AndroidProcessExit." + reason);
            // For reason "crash" with description "boom" the message is "Android process exited:
            // crash (boom)". A null or empty description drops the parentheses.
            event.put("message", "Android process exited: " + reason + (description == null || description.isEmpty() ? "" : " (" + description + ")"));
            event.put("stack", readTraceText(latest));
            event.put("historicalExit", true);
            event.put("reason", latest.getReason());
            event.put("reasonName", reason);
            event.put("status", latest.getStatus());
            event.put("importance", latest.getImportance());
            event.put("pssKb", latest.getPss());
            event.put("rssKb", latest.getRss());
            event.put("process", latest.getProcessName());
            event.put("androidVersion", Build.VERSION.RELEASE);
            event.put("sdk", Build.VERSION.SDK_INT);
            event.put("manufacturer", Build.MANUFACTURER);
            event.put("model", Build.MODEL);
            event.put("appVersion", getAppVersion(source));
            // Stored context is embedded as an object when it parses as JSON, and as the raw
            // string otherwise.
            String contextJson = prefs.getString(KEY_CONTEXT, null);
            if (contextJson != null && !contextJson.isEmpty()) {
                try {
                    event.put("context", new JSONObject(contextJson));
                } catch (JSONException ignored) {
                    event.put("context", contextJson);
                }
            }
            prefs.edit().putString(KEY_PENDING, event.toString()).commit();
        } catch (Throwable ignored) {
            // Historical exit API sadece güvenilir sistem desteği varken çağrılır; nadir hatalar yutulur.
        }
    }

    /**
     * Unlike recordHistoricalExit, this overwrites any pending report with the current crash.
     */
    private static void saveCrashReport(Context source, Thread thread, Throwable error) {
        try {
            StringWriter writer = new StringWriter();
            error.printStackTrace(new PrintWriter(writer));
            String stack = writer.toString();
            // The cap is 60,000 characters, not bytes.
            if (stack.length() > 60000) {
                stack = stack.substring(0, 60000);
            }
            JSONObject event = new JSONObject();
            event.put("platform", "android");
            event.put("timestamp", System.currentTimeMillis());
            event.put("name", error.getClass().getName());
            event.put("message", error.getMessage() == null ? "" : error.getMessage());
            event.put("stack", stack);
            event.put("thread", thread == null ? "unknown" : thread.getName());
            event.put("androidVersion", Build.VERSION.RELEASE);
            event.put("sdk", Build.VERSION.SDK_INT);
            event.put("manufacturer", Build.MANUFACTURER);
            event.put("model", Build.MODEL);
            event.put("appVersion", getAppVersion(source));
            // Application.getProcessName exists only from API 28, so older devices leave out
            // process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                event.put("process", Application.getProcessName());
            }
            String contextJson = getPrefs(source).getString(KEY_CONTEXT, null);
            if (contextJson != null && !contextJson.isEmpty()) {
                try {
                    event.put("context", new JSONObject(contextJson));
                } catch (JSONException ignored) {
                    event.put("context", contextJson);
                }
            }
            // commit writes before returning, so the report is stored before the handler goes on
            // to end the process.
            getPrefs(source).edit().putString(KEY_PENDING, event.toString()).commit();
        } catch (Throwable ignored) {
            // Crash kalıcılaştırılamazsa uygulama yine de varsayılan akışta sonlanır.
        }
    }

    static void install(Context source) {
        if (!installed.compareAndSet(false, true)) {
            return;
        }
        // The handler closure keeps the application context, not the context the caller passed in.
        Context context = source.getApplicationContext();
        // getHistoricalProcessExitReasons needs API 30. It is checked once per process, here at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            recordHistoricalExit(context);
        }
        // Captured before the replacement, so the new handler can delegate to it after saving.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                CrashReporter.saveCrashReport(context, thread, error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                } else {
                    // With no earlier handler, nothing else would end the process after the
                    // crashing thread dies. So it kills its own pid and then exits with status 10.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        });
    }

    /**
     * apply writes in the background. Each later report reads this string as is, and keeps text
     * that is not valid JSON as raw text.
     */
    static void setContext(Context source, String contextJson) {
        getPrefs(source).edit().putString(KEY_CONTEXT, contextJson).apply();
    }

    /**
     * Returns the stored JSON report, or null when none is pending.
     */
    static String getPendingReport(Context source) {
        return getPrefs(source).getString(KEY_PENDING, null);
    }

    /**
     * Removal uses apply, so the write to disk finishes in the background.
     */
    static void clearPendingReport(Context source) {
        getPrefs(source).edit().remove(KEY_PENDING).apply();
    }
}
