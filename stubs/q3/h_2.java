// Stands in for androidx.webkit's WebViewFeature (q3.h_2): a() = isFeatureSupported. The plain WebView here has no
// WebView provider behind it, so it supports none of the optional features.
package q3;

public class h_2 {
    public static boolean a(String feature) {
        return false;
    }
}
