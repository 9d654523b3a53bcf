/*
 * Checks that RadioStatusLed.setState resolves a known state as unsupported off the handset, and
 * rejects an unknown state with an error code.
 */
package com.evsaria.telsiz;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RadioStatusLedPluginTest {
    @Test
    public void setStateReportsUnsupportedOffTheHandsetAndRejectsUnknownStates() throws Exception {
        WebLayer web = new WebLayer();
        assertEquals(List.of("resolve RadioStatusLed.setState {\"state\":\"connected\",\"supported\":false}"),
                web.call("RadioStatusLed", "setState", "{\"state\":\"connected\"}"));
        // Any state outside the plugin's set is rejected rather than reported as unsupported. Here
        // "blinking" is refused.
        assertEquals(List.of("reject RadioStatusLed.setState radio_status_led_invalid_state"),
                web.call("RadioStatusLed", "setState", "{\"state\":\"blinking\"}"));
    }
}
