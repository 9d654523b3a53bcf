/*
 * Tests that StableDeviceIdentity returns one id that survives repeated calls, a process restart
 * and a removed task, as long as its keystore entry exists. After that entry is deleted, the test
 * checks that a new id is issued and then kept.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StableDeviceIdentityPluginTest {
    /**
     * The id must be 36 characters of lowercase hex and dashes, the length of a hyphenated UUID.
     */
    private static final String IDENTITY = "resolve StableDeviceIdentity.getIdentity \\{\"deviceId\":\"[0-9a-f-]{36}\"}";

    @Test
    public void keepsOneIdAcrossProcessesUntilTheStoredEntryCannotBeRead() throws Exception {
        PhoneSystem phone = new PhoneSystem();
        WebLayer web = new WebLayer();
        // Each call's first reply line is compared whole, so the JSON around the id must match as
        // well.
        String first = web.call("StableDeviceIdentity", "getIdentity", "{}").get(0);
        assertTrue(first, first.matches(IDENTITY));
        assertEquals(first, web.call("StableDeviceIdentity", "getIdentity", "{}").get(0));
        // The keystore outlives the app's process: a new process and a removed task read back the same id.
        phone.restart(web, null);
        web = new WebLayer();
        assertEquals(first, web.call("StableDeviceIdentity", "getIdentity", "{}").get(0));
        phone.taskRemoved(web);
        web = new WebLayer();
        assertEquals(first, web.call("StableDeviceIdentity", "getIdentity", "{}").get(0));

        // Losing the keystore key (as after a restore onto another device) leaves the stored ciphertext unreadable.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before entries can be deleted, and the Android keystore takes
        // a null parameter.
        keyStore.load(null);
        keyStore.deleteEntry("evsaria-stable-device-identity");
        String renewed = web.call("StableDeviceIdentity", "getIdentity", "{}").get(0);
        assertTrue(renewed, renewed.matches(IDENTITY));
        // The new id must differ from the first, and the next call must return it unchanged.
        assertNotEquals(first, renewed);
        assertEquals(renewed, web.call("StableDeviceIdentity", "getIdentity", "{}").get(0));
    }
}
