package aero.persona.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the installed WebView package, which Robolectric reports as none: Capacitor's
 * bridge checks its version at start. It reports a current Chrome WebView; the rest is
 * Robolectric's own ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        return webView;
    }
}
