/*
 * Sets the window to draw edge to edge; from Android 11 the keyboard no longer resizes it. The
 * plugin then pads the WebView's parent by the system bar and cutout insets itself. load installs
 * the insets listener once, and getViewport later measures, in dp, how far the WebView's bottom
 * sits above the window's bottom. The installed WebView's major version decides whether the top
 * inset is padded natively or passed into the WebView.
 */
package aero.persona.app;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "KeyboardOverlay")
public class KeyboardOverlayPlugin extends Plugin {

    /**
     * From this major WebView version on, the top inset is handed to the WebView rather than
     * padded natively.
     */
    private static final int WEBVIEW_VERSION_WITH_SAFE_AREA_FIX = 140;

    @Override
    public void load() {
        getBridge().executeOnMainThread(() -> {
            Window window = getActivity().getWindow();

            WindowCompat.setDecorFitsSystemWindows(window, false);
            // On Android 11 and later the window size stays the same when the keyboard shows;
            // older releases resize it.
            window.setSoftInputMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                    : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            View content = (View) getBridge().getWebView().getParent();
            int systemBars = WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout();
            int ime = WindowInsetsCompat.Type.ime();
            boolean reportsTopInsetToWebView = getWebViewMajorVersion() >= WEBVIEW_VERSION_WITH_SAFE_AREA_FIX;

            ViewCompat.setOnApplyWindowInsetsListener(content, (view, insetsCompat) -> {
                // Ignoring visibility keeps the padding the same while bars are hidden.
                Insets safeArea = insetsCompat.getInsetsIgnoringVisibility(systemBars);
                int topInset = reportsTopInsetToWebView ? safeArea.top : 0;
                int nativeTopPadding = reportsTopInsetToWebView ? 0 : safeArea.top;
                Insets webViewTopSpacer = Insets.of(0, topInset, 0, 0);

                view.setPadding(safeArea.left, nativeTopPadding, safeArea.right, safeArea.bottom);

                // Children see only the top spacer, or nothing, for system bars, plus a hidden
                // zero keyboard inset, so the WebView does not react to the keyboard on its own.
                return new WindowInsetsCompat.Builder(insetsCompat)
                        .setInsets(systemBars, webViewTopSpacer)
                        .setInsets(ime, Insets.NONE)
                        .setVisible(ime, false)
                        .build();
            });
            // Forces a first dispatch so the padding is applied without waiting for the next
            // insets change.
            ViewCompat.requestApplyInsets(content);
        });
    }

    private int getWebViewMajorVersion() {
        PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
        // Returns 0 when there is no WebView package or version name, or when the part before the
        // first dot is not a number; 0 selects native top padding.
        if (packageInfo == null || packageInfo.versionName == null) return 0;

        try {
            return Integer.parseInt(packageInfo.versionName.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @PluginMethod
    public void getViewport(PluginCall call) {
        getBridge().executeOnMainThread(() -> {
            View webView = getBridge().getWebView();
            View decorView = getActivity().getWindow().getDecorView();

            int[] webViewLocation = new int[2];
            int[] decorViewLocation = new int[2];
            webView.getLocationOnScreen(webViewLocation);
            decorView.getLocationOnScreen(decorViewLocation);

            int screenHeight = decorViewLocation[1] + decorView.getHeight();
            int webViewHeight = webViewLocation[1] + webView.getHeight();
            float density = getActivity().getResources().getDisplayMetrics().density;

            JSObject result = new JSObject();
            // Gap between the window's bottom and the WebView's bottom in dp, never negative: a
            // decor bottom at 2400 px, a WebView bottom at 1500 px and density 3 give 300.
            result.put("bottomInset", Math.max(0, screenHeight - webViewHeight) / density);
            call.resolve(result);
        });
    }
}
