/*
 * Starts MainActivity through the WebLayer and checks that the bridge holds the nine plugins
 * MainActivity registers, each bound to that activity. It also checks AudioPermissions, loaded
 * from the plugin asset list, bound to the same context. Last, it checks the status bar,
 * navigation bar, decor background and WebView background colours the activity sets at start-up.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.cylero.plugin.AudioPermissionsPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {
    @Test
    public void startsWithTenPluginsLoadedAndTheWindowColoured() {
        WebLayer web = new WebLayer();
        // Nine names here plus AudioPermissions below make the ten plugins in the test name.
        for (String name : new String[] {"AudioSessionManager", "HardwareKeyEvents", "NativeRadioPlayer",
                "NativeChannelRuntime", "NativeLocationSync", "StableDeviceIdentity", "DualMikeSppProbe",
                "NativeCrashReporter", "RadioStatusLed"}) {
            assertSame(name, web.activity, web.bridge.getPlugin(name).getActivity());
        }
        // Not registered by MainActivity: loaded from assets/capacitor.plugins.json.
        assertSame(AudioPermissionsPlugin.class, web.bridge.getPlugin("AudioPermissions").getClass());
        assertSame(web.activity, web.bridge.getPlugin("AudioPermissions").getContext());

        Window window = web.activity.getWindow();
        assertEquals(Color.rgb(5, 8, 13), window.getStatusBarColor());
        assertEquals(Color.rgb(22, 9, 7), window.getNavigationBarColor());
        // The decor view background must be a ColorDrawable, or this cast fails.
        assertEquals(Color.rgb(8, 17, 29), ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        // The WebView background uses the same colour as the decor, so the page area and the
        // window match.
        assertEquals(Color.rgb(8, 17, 29), shadowOf(web.bridge.getWebView()).getBackgroundColor());
    }
}
