/*
 * Exposes CrashReporter to the JavaScript side as the "NativeCrashReporter" plugin, which can read
 * the stored crash report, set the context string and clear the stored report.
 */
package com.evsaria.telsiz;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeCrashReporter")
public final class NativeCrashReporterPlugin extends Plugin {
    @PluginMethod
    public void getPendingCrash(PluginCall call) {
        // When no report is pending, the call resolves with an empty object that has no "report"
        // key.
        JSObject result = new JSObject();
        String report = CrashReporter.getPendingReport(getContext());
        if (report != null) {
            result.put("report", report);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void setContext(PluginCall call) {
        // A context that was not passed is stored as "{}".
        CrashReporter.setContext(getContext(), call.getString("context", "{}"));
        call.resolve();
    }

    @PluginMethod
    public void clearPendingCrash(PluginCall call) {
        CrashReporter.clearPendingReport(getContext());
        call.resolve();
    }
}
