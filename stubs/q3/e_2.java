// Stands in for androidx.webkit's WebSettingsCompat (q3.e_2): d() = setWebAuthenticationSupport, which, like the
// library on a WebView without the feature, refuses.
package q3;

import android.webkit.WebSettings;

public class e_2 {
    public static void d(WebSettings settings, int support) {
        throw new UnsupportedOperationException("WEB_AUTHENTICATION is not supported by this WebView");
    }
}
