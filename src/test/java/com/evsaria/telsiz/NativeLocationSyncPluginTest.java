/*
 * Starts NativeLocationSync through WebLayer with the radio server's URL, token and channel, feeds
 * fixes through HostEvents, and reads back the latitudes the server stored. The first test covers
 * denial without permission, a start while the providers are off, and the distance and time rules
 * for sending. The second drops inaccurate, implausible and stale fixes and shows that stop ends
 * uploads. Longitude stays at 29.0, so the latitude steps alone set the distances, at about 111 m
 * per 0.001°.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import standin.RadioServer;

/** NativeLocationSync as the web layer starts it: fixes from the location manager reach the stand-in radio server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeLocationSyncPluginTest {
    private static final String PLUGIN = "NativeLocationSync";
    private final RadioServer radio = new RadioServer("radio-token", 5000).channel("alpha", true, false);
    private final List<String> seen = new ArrayList<>();
    private WebLayer web;
    private String start;

    @Before
    public void begin() throws Exception {
        web = new WebLayer();
        // The server's base URL with a trailing slash appended, as apiBaseUrl.
        start = "{\"apiBaseUrl\":\"" + radio.start() + "/\",\"token\":\"radio-token\",\"channelId\":\"alpha\"}";
    }

    @After
    public void end() throws Exception {
        radio.close();
    }

    /** One fix, then 1.1 s (the provider delivers at most one a second); returns the latitudes the server holds. */
    private List<Double> fix(double latitude, float accuracy, long ageSeconds) throws Exception {
        // The fix goes to the activity, and the 1.1 s idle lets the upload reach the server before
        // it is read.
        HostEvents.location(web.activity, latitude, 29.0, accuracy, ageSeconds);
        seen.addAll(web.idle(1100));
        List<Double> latitudes = new ArrayList<>();
        radio.fixes.forEach(stored -> latitudes.add(stored.optDouble("latitude")));
        return latitudes;
    }

    @Test
    public void withoutPermissionStartIsDeniedAndWithItFixesAreSentByDistanceAndTime() throws Exception {
        seen.addAll(web.call(PLUGIN, "start", start));
        seen.addAll(web.idle(50));
        // Without permission, start reports denied both as an event and as the resolve.
        assertEquals(List.of("event NativeLocationSync.statusChanged {\"status\":\"denied\"}",
                "resolve NativeLocationSync.start {\"status\":\"denied\"}"), seen);
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Started while location is off: the fixes come once the user turns it on.
        ShadowLocationManager locations = shadowOf(web.activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The lines from this call are not kept; the idle after it collects the status events.
        web.call(PLUGIN, "start", start);
        seen.addAll(web.idle(50));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first fix, accuracy 12 m, is sent as soon as GPS is turned on.
        assertEquals(List.of(41.0), fix(41.0, 12, 0));
        // 1 m away: kept, not sent; 33 m away: sent.
        assertEquals(List.of(41.0), fix(41.00001, 10, 0));
        assertEquals(List.of(41.0, 41.0003), fix(41.0003, 10, 0));
        // Walking, 2 m a second: sent once 5 m from the last sent fix.
        assertEquals(List.of(41.0, 41.0003), fix(41.00032, 10, 0));
        assertEquals(List.of(41.0, 41.0003), fix(41.00034, 10, 0));
        assertEquals(List.of(41.0, 41.0003, 41.00036), fix(41.00036, 10, 0));
        assertTrue(seen.contains("event NativeLocationSync.statusChanged {\"status\":\"active\"}"));
        // Operation ids count up with each upload.
        assertEquals("location-1-1 location-1-2", radio.fixes.get(0).getString("operationId") + " "
                + radio.fixes.get(1).getString("operationId"));
    }

    @Test
    public void inaccurateImplausibleAndStaleFixesAreDroppedAndStopEndsUploads() throws Exception {
        // Coarse permission is enough for start to proceed.
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        web.call(PLUGIN, "start", start);
        seen.addAll(web.idle(50));
        assertEquals(List.of(41.0), fix(41.0, 12, 0));
        // 500 m accuracy is dropped.
        assertEquals(List.of(41.0), fix(41.0006, 500, 0));
        // 41.5 is about 55 km from the last fix within about a second, so it is dropped as
        // implausible.
        assertEquals(List.of(41.0), fix(41.5, 10, 0));
        // A 40 s old fix is dropped as stale.
        assertEquals(List.of(41.0), fix(41.0006, 10, 40));
        // The same position, fresh and accurate, is about 67 m away and is sent.
        assertEquals(List.of(41.0, 41.0006), fix(41.0006, 10, 0));
        web.call(PLUGIN, "stop", "{}");
        seen.addAll(web.idle(50));
        // After stop a further fix is not uploaded.
        assertEquals(List.of(41.0, 41.0006), fix(41.0012, 10, 0));
    }
}
