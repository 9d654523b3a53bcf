/*
 * Checks that the crash reporter keeps a report of an uncaught exception, with the context the web
 * layer set, across a restart until it is cleared, and that the newest historical exit record of
 * the previous process becomes a report once. `pending` reads the single reply of getPendingCrash
 * and parses its report string, returning null when the reply has none. A fresh WebLayer after
 * each PhoneSystem restart acts as the web layer of the new process.
 */
package com.evsaria.telsiz;

import static com.evsaria.telsiz.DualMikeSppProbePluginTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeCrashReporterPluginTest {
    private static JSONObject pending(WebLayer web) throws Exception {
        // The report travels as a JSON string inside the reply, so it is parsed a second time.
        JSONObject reply = data(web.call("NativeCrashReporter", "getPendingCrash", "{}").get(0));
        return reply.has("report") ? new JSONObject(reply.getString("report")) : null;
    }

    @Test
    public void anUncaughtExceptionIsSavedWithTheContextAndHandedOverAfterARestart() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        WebLayer web = new WebLayer();
        // The context is itself a JSON string, so its quotes are escaped twice.
        web.call("NativeCrashReporter", "setContext", "{\"context\":\"{\\\"screen\\\":\\\"channel\\\"}\"}");
        phone.crash("radio state corrupted");
        assertTrue(phone.afterLine("crash").contains(
                "process died in worker: java.lang.IllegalStateException: radio state corrupted"));
        // The crash report is kept on disk; it is read only after the restart, by a new WebLayer.
        phone.restart(web, null);
        web = new WebLayer();
        JSONObject report = pending(web);
        // 35 is the SDK level from @Config; the context is stored as an object when it parses as
        // JSON.
        assertEquals("android java.lang.IllegalStateException radio state corrupted worker 35 channel",
                String.join(" ", report.getString("platform"), report.getString("name"), report.getString("message"),
                        report.getString("thread"), report.getString("sdk"),
                        report.getJSONObject("context").getString("screen")));
        assertTrue(report.getString("stack").startsWith("java.lang.IllegalStateException: radio state corrupted\n"));
        for (String key : new String[] {"timestamp", "androidVersion", "manufacturer", "model", "process"}) {
            assertTrue(key, report.has(key));
        }
        // After clearing, the next read finds no report.
        web.call("NativeCrashReporter", "clearPendingCrash", "{}");
        assertEquals(null, pending(web));
    }

    @Test
    public void theNewestCrashExitOfThePreviousProcessBecomesAReportOnce() throws Exception {
        // Each pair is an ApplicationExitInfo reason constant and the name it should map to;
        // USER_REQUESTED has no name of its own and falls back to "reason-" plus its numeric code.
        String[][] names = {{"ANR", "anr"}, {"CRASH", "crash"}, {"CRASH_NATIVE", "native-crash"},
            {"SIGNALED", "signaled"}, {"LOW_MEMORY", "low-memory"}, {"USER_REQUESTED", "reason-10"},
            {"EXCESSIVE_RESOURCE_USAGE", "excessive-resource-usage"},
            {"INITIALIZATION_FAILURE", "initialization-failure"}};
        for (String[] name : names) {
            int reason = android.app.ApplicationExitInfo.class.getField("REASON_" + name[0]).getInt(null);
            assertEquals(name[1], ReflectionHelpers.callStaticMethod(CrashReporter.class, "describeExitReason",
                    ClassParameter.from(int.class, reason)));
        }
        PhoneSystem phone = new PhoneSystem();
        // A user-requested exit produces no report.
        phone.restart(null, "USER_REQUESTED");
        WebLayer web = new WebLayer();
        assertEquals(null, pending(web));
        // Context that is not valid JSON is kept as the raw string.
        web.call("NativeCrashReporter", "setContext", "{\"context\":\"not json\"}");
        phone.restart(web, "CRASH_NATIVE");
        web = new WebLayer();
        String expected = "{\"name\":\"AndroidProcessExit.native-crash\",\"message\":\"Android process exited: "
                + "native-crash (exit record)\",\"stack\":\"\",\"historicalExit\":true,\"reason\":5,"
                + "\"reasonName\":\"native-crash\",\"status\":0,\"importance\":100,\"pssKb\":2048,\"rssKb\":4096,"
                + "\"process\":\"com.evsaria.telsiz\",\"context\":\"not json\"}";
        JSONObject report = pending(web);
        JSONObject wanted = new JSONObject(expected);
        // Only the expected keys are compared, so extra fields such as a timestamp do not fail the
        // test.
        for (String key : (Iterable<String>) wanted::keys) {
            assertEquals(key, wanted.get(key), report.get(key));
        }
        // A pending report is not replaced by a later exit record.
        phone.restart(web, "ANR");
        web = new WebLayer();
        assertEquals("native-crash", pending(web).getString("reasonName"));
    }
}
