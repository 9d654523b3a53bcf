// Stands in for androidx.webkit's WebSettingsCompat: setWebAuthenticationSupport, like the library on a WebView
// without the feature, refuses.
package androidx.webkit;

import android.webkit.WebSettings;

public class WebSettingsCompat {
    public static void setWebAuthenticationSupport(WebSettings settings, int support) {
        throw new UnsupportedOperationException("WEB_AUTHENTICATION is not supported by this WebView");
    }
}
