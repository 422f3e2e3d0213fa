/*
 * Runs WebViewActivity under Robolectric the way the app reaches it: setup opens a bank login page
 * through the BankAuthWebView call, then each test hands a URL to the page's WebViewClient, or
 * presses close or back, and checks how the activity ends. A true return from
 * shouldOverrideUrlLoading means the WebView did not load the URL itself. RESULT_OK marks a return
 * to the app, and RESULT_CANCELED marks a user exit.
 */
package aero.persona.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity activity;
    private WebView webView;
    private WebViewClient client;

    /** Opens the page the way the web layer does, through BankAuthWebView.open. */
    @Before
    public void openPage() {
        AppHarness app = new AppHarness();
        app.call("BankAuthWebView", "open", "{\"url\":\"https://bank.example/login\"}");
        // The harness activity only starts an intent. Building WebViewActivity from that same
        // intent takes it through create, start and resume, as a real launch would.
        activity = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app.activity).getNextStartedActivity())
                .setup().get();
        webView = webViewOf(activity);
        client = shadowOf(webView).getWebViewClient();
        // Shows that the url from the call's JSON reached the WebView before any test runs.
        assertEquals("https://bank.example/login", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aReturnUrlFinishesWithOk() {
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://persona.aero/app/home")));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aReturnUrlThatStartsLoadingFinishesWithOk() {
        // Only onPageStarted fires here, with a www host and a query string, and that alone must
        // finish the page with OK.
        client.onPageStarted(webView, "https://www.persona.aero/callback?provider=bank", null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anAidLinkGoesToAnotherApp() {
        // The aid scheme goes to the system as an ACTION_VIEW intent with the URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("aid://confirm?id=7")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("aid://confirm?id=7"), intent.getData());
    }

    @Test
    public void webPagesLoadAndOtherSchemesAreBlocked() {
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://bank.example/next")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://persona.aero/about")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://pay#Intent;end")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCloseButtonCancels() {
        ArrayList<View> close = new ArrayList<>();
        // The close control is found only by its content description, the close string. If no view
        // carries it, get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(close, activity.getString(R.string.close),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void backCancels() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The page's WebView: the second view of its content, under the toolbar. */
    static WebView webViewOf(WebViewActivity page) {
        // Depends on layout order: the first child of content is a ViewGroup with the toolbar at
        // index 0 and the WebView at index 1. Reordering them makes the cast fail.
        ViewGroup content = page.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET request with a user gesture and no headers. Only the URL differs
        // between calls.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
