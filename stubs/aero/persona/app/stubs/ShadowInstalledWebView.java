package aero.persona.app.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the installed WebView, which Robolectric lacks: it reports a current Chrome WebView
 * package (Capacitor's bridge checks its version at start) and takes the frame its parent lays it
 * out in, as the real provider does. The rest is Robolectric's own ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        return webView;
    }
}
