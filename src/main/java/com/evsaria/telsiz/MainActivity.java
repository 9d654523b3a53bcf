/*
 * Hosts the Capacitor bridge and registers the app's native plugins before the bridge is created.
 * It keeps a dark window theme applied on create, pause, resume and focus gain. A static resumed
 * flag, set in onResume and cleared in onPause, lets the messaging service decide whether to alert
 * natively. Key events go first to the audio-session plugin, then to the hardware-key plugin, and
 * reach default handling only if neither consumes them. On the m3_h device the system bars are
 * hidden and the soft keyboard pans the window.
 */
package com.evsaria.telsiz;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class MainActivity extends BridgeActivity {
    private static final int STATUS_BAR_COLOR = Color.rgb(5, 8, 13);
    private static final int NAVIGATION_BAR_COLOR = Color.rgb(22, 9, 7);
    private static final int BACKGROUND_COLOR = Color.rgb(8, 17, 29);
    /**
     * Declared volatile because the messaging service reads it from outside the main thread, where
     * the lifecycle methods write it.
     */
    private static volatile boolean resumed = false;

    /**
     * Can be repeated safely, so it is reapplied at each lifecycle point where the system may have
     * changed the bars or the window.
     */
    private void applyWindowTheme() {
        Window window = getWindow();
        if (window == null) return;

        window.setStatusBarColor(STATUS_BAR_COLOR);
        window.setNavigationBarColor(NAVIGATION_BAR_COLOR);
        window.setBackgroundDrawable(new ColorDrawable(BACKGROUND_COLOR));

        View decorView = window.getDecorView();
        if (decorView != null) {
            decorView.setBackgroundColor(BACKGROUND_COLOR);

            // Starts from the current flags and clears only the light-bar bits, so the bar icons
            // stay light on the dark bars and other bits are kept.
            int flags = decorView.getSystemUiVisibility();
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The light navigation bar flag exists only from API 26.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }

            // The m3_h device always runs in immersive full screen.
            if ("m3_h".equalsIgnoreCase(Build.DEVICE)) {
                // Plain assignment drops every bit kept above. IMMERSIVE_STICKY lets the bars
                // reappear briefly on a swipe and then hide again.
                flags =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            decorView.setSystemUiVisibility(flags);
        }

        // Gives the bridge's WebView the same colour as the window, if that view already exists.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(BACKGROUND_COLOR);
        }
    }

    /**
     * Returns true while the activity is resumed (set in onResume, cleared in
     * onPause). {@link ArtekTalkMessagingService} checks it before playing the
     * native emergency tone.
     */
    public static boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true return from either plugin consumes the event, so the audio-session plugin gets
        // first claim on volume keys and the system never sees consumed keys.
        if (AudioSessionManagerPlugin.dispatchVolumeKeyEvent(event)) {
            return true;
        }
        if (HardwareKeyEventsPlugin.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which creates the bridge that loads
        // them.
        registerPlugin(AudioSessionManagerPlugin.class);
        registerPlugin(HardwareKeyEventsPlugin.class);
        registerPlugin(NativeRadioPlayerPlugin.class);
        registerPlugin(NativeChannelRuntimePlugin.class);
        registerPlugin(NativeLocationSyncPlugin.class);
        registerPlugin(StableDeviceIdentityPlugin.class);
        registerPlugin(DualMikeSppProbePlugin.class);
        registerPlugin(NativeCrashReporterPlugin.class);
        registerPlugin(RadioStatusLedPlugin.class);
        super.onCreate(savedInstanceState);
        if ("m3_h".equalsIgnoreCase(Build.DEVICE)) {
            Window window = getWindow();
            if (window != null) {
                // On m3_h the window pans instead of resizing when the keyboard opens, which suits
                // the fixed full-screen layout.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
        // Runs after super.onCreate so the bridge's WebView can already exist and receive the
        // background colour.
        applyWindowTheme();

        // Mark the window and the WebView as important for autofill so the
        // autofill framework can work with the content of the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Window window = getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                decor.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                View contentRoot = decor.getRootView();
                if (contentRoot != null) {
                    contentRoot.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                }
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
                    getBridge().getWebView().setFocusable(true);
                    getBridge().getWebView().setFocusableInTouchMode(true);
                    // The support setting is applied only when the installed WebView reports the
                    // feature.
                    if (WebViewFeature.isFeatureSupported("WEB_AUTHENTICATION")) {
                        WebSettingsCompat.setWebAuthenticationSupport(getBridge().getWebView().getSettings(), 1);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so a message that arrives while the activity is pausing
        // already gets the native tone and notification.
        resumed = false;
        applyWindowTheme();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only after super.onResume returns. Each resume then clears any recorded task
        // removal, keeps the channel runtime service in the foreground and schedules an audio
        // route notification.
        resumed = true;
        TaskRemovalState.clearTaskRemoval(this);
        NativeChannelRuntimeService.ensureForeground(this);
        AudioRouteController.instance().scheduleNotify();
        applyWindowTheme();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus reapplies the theme, and losing focus leaves it untouched.
        if (hasFocus) {
            applyWindowTheme();
        }
    }
}
