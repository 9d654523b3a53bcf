// Stands in for androidx.webkit's WebViewFeature: isFeatureSupported. The plain WebView here has no
// WebView provider behind it, so it supports none of the optional features.
package androidx.webkit;

public class WebViewFeature {
    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
