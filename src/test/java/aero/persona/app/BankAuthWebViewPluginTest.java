/*
 * Drives the BankAuthWebView plugin through AppHarness. open must start WebViewActivity with the
 * address in its url extra, and close must finish that page with RESULT_OK. A blank address is
 * refused with an error.
 */
package aero.persona.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankAuthWebViewPluginTest {

    private AppHarness app;

    @Before
    public void startApp() {
        app = new AppHarness();
    }

    @Test
    public void openStartsTheInAppWebViewAndCloseFinishesIt() throws Exception {
        JSONObject opened = app.call("BankAuthWebView", "open", "{\"url\":\"https://bank.example/login\"}");
        assertTrue(opened.getJSONObject("data").getBoolean("success"));
        // The shadow activity records the start request instead of running it, so the intent can
        // be inspected.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://bank.example/login", intent.getStringExtra("url"));

        // Creates the page from the recorded intent so that close has a live activity to finish.
        WebViewActivity webViewActivity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(app.call("BankAuthWebView", "close", "{}").getJSONObject("data").getBoolean("success"));
        assertTrue(webViewActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(webViewActivity).getResultCode());
    }

    @Test
    public void openRejectsABlankUrl() throws Exception {
        // Two spaces count as blank, so whitespace alone does not pass as an address.
        JSONObject reply = app.call("BankAuthWebView", "open", "{\"url\":\"  \"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Must provide a valid URL", reply.getJSONObject("error").getString("message"));
    }
}
