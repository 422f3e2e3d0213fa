/*
 * Dispatches hand-built window insets to the WebView's parent and checks how they are split. The
 * parent is padded by the bar insets on left, right and bottom. The WebView receives only the top
 * bar inset, with the keyboard shown as hidden and empty. getViewport then reports the bottom
 * inset in dp.
 */
package aero.persona.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeyboardOverlayPluginTest {

    @Test
    public void insetsPadTheContentAndTheWebViewGetsOnlyTheTopWithoutTheKeyboard() throws Exception {
        AppHarness app = new AppHarness();
        WebView webView = app.activity.getBridge().getWebView();
        // The parent that the keyboard handling pads.
        View content = (View) webView.getParent();
        AtomicReference<WindowInsetsCompat> webViewInsets = new AtomicReference<>();
        // Records the insets the WebView is finally given; they pass on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            webViewInsets.set(insets);
            return insets;
        });

        int bars = WindowInsetsCompat.Type.systemBars();
        int ime = WindowInsetsCompat.Type.ime();
        // Insets.of takes left, top, right, bottom.
        Insets safeArea = Insets.of(10, 80, 20, 100);
        // Bars and a visible 700 px keyboard arrive together.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(bars, safeArea)
                .setInsetsIgnoringVisibility(bars, safeArea)
                .setInsets(ime, Insets.of(0, 0, 0, 700))
                .setVisible(ime, true)
                .build();
        content.dispatchApplyWindowInsets(insets.toWindowInsets());

        // The installed WebView is 140, which takes the top inset itself.
        assertEquals(10, content.getPaddingLeft());
        assertEquals(0, content.getPaddingTop());
        assertEquals(20, content.getPaddingRight());
        // Bottom padding is the bar's 100, not the keyboard's 700.
        assertEquals(100, content.getPaddingBottom());
        assertEquals(Insets.of(0, 80, 0, 0), webViewInsets.get().getInsets(bars));
        assertEquals(Insets.NONE, webViewInsets.get().getInsets(ime));
        assertFalse(webViewInsets.get().isVisible(ime));

        // Runs tasks posted during the dispatch before the plugin is asked.
        ShadowLooper.idleMainLooper();
        float density = app.activity.getResources().getDisplayMetrics().density;
        // The 100 px bottom inset divided by density gives dp; at density 2 it would read 50.
        assertEquals(100 / density, app.call("KeyboardOverlay", "getViewport", "{}")
                .getJSONObject("data").getDouble("bottomInset"), 0.001);
    }
}
