package aero.persona.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import ru.evmebex.core.tid.codeVerifier.TidCodeVerifierUtil;
import ru.evmebex.core.tid.ui.customTabs.TidCustomTabsAuthActivity;

@RunWith(RobolectricTestRunner.class)
public class TidAuthPluginTest {

    private static final String BANK_APP = "ru.tbank.mobile";
    /**
     * Added with no host, so it matches the probe link as well and is never taken for the bank
     * app.
     */
    private static final String BROWSER = "org.example.browser";

    private AppHarness app;
    private ShadowPackageManager packages;

    @Before
    public void startApp() {
        app = new AppHarness();
        // The shadow lets tests add fake activities, intent filters and services that
        // queryIntentActivities then finds.
        packages = shadowOf(app.activity.getPackageManager());
        // A browser opens every https link; it never counts as the T-Bank app.
        addViewHandler(BROWSER, null);
    }

    @Test
    public void isAvailableOnlyWithTheBankApp() throws Exception {
        // With only the browser installed nothing qualifies, yet the reply still gives the
        // callback URL.
        JSONObject data = app.call("TidAuth", "isAvailable", "{}").getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertEquals("aero.persona.app://tid-auth", data.getString("callbackUrl"));

        addViewHandler(BANK_APP, "www.tbank.ru");
        assertTrue(app.call("TidAuth", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void startRejectsABlankClientId() throws Exception {
        // A single space is treated as a missing clientId.
        JSONObject reply = app.call("TidAuth", "start", "{\"clientId\":\" \"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("clientId is required", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void theBankAppReturnsACodeWithTheVerifierOfTheChallengeSent() throws Exception {
        addViewHandler(BANK_APP, "www.tbank.ru");
        // The listener is posted before start so it catches the sdkSurface event, which arrives as
        // a reply carrying the listener's callback id.
        String surface = app.post("TidAuth", "addListener", "{\"eventName\":\"sdkSurface\"}");
        // start stays pending until a callback is delivered, so only its callback id is kept for
        // now.
        String start = app.post("TidAuth", "start", "{\"clientId\":\"client-1\",\"state\":\"s1\"}");
        assertEquals("app", app.reply(surface).getJSONObject("data").getString("surface"));

        Intent appIntent = shadowOf(app.activity).getNextStartedActivity();
        // The link is pinned to the bank app's package, so no browser can take it.
        assertEquals(BANK_APP, appIntent.getPackage());
        Uri link = appIntent.getData();
        assertEquals("client-1", link.getQueryParameter("client_id"));
        assertEquals("aero.persona.app://tid-auth", link.getQueryParameter("callback_url"));

        // The callback carries a code and the same state s1 that start was given.
        deliver("aero.persona.app://tid-auth?code=abc&state=s1");
        JSONObject data = app.reply(start).getJSONObject("data");
        assertFalse(data.getBoolean("cancelled"));
        assertEquals("abc", data.getString("code"));
        assertEquals("s1", data.getString("state"));
        assertEquals("app", data.getString("surface"));
        // The verifier is returned under both key spellings with the same value.
        assertEquals(data.getString("codeVerifier"), data.getString("code_verifier"));
        // Hashing the returned verifier reproduces the challenge that left in the link, so the
        // verifier saved before launch is the one handed back.
        assertEquals(link.getQueryParameter("code_challenge"), s256(data.getString("codeVerifier")));
        assertEquals("S256", link.getQueryParameter("code_challenge_method"));
    }

    @Test
    public void theVerifierReturnedIsTheOneSavedForACustomRedirectUri() throws Exception {
        addViewHandler(BANK_APP, "www.tbank.ru");
        // startAndWait makes sure start has launched the link before the started activity is read.
        String start = startAndWait("{\"clientId\":\"client-1\",\"redirectUri\":\"personaaero://custom\"}");
        Uri link = shadowOf(app.activity).getNextStartedActivity().getData();
        // A redirectUri option replaces the default in the link.
        assertEquals("personaaero://custom", link.getQueryParameter("redirect_uri"));

        // The callback arrives on the callback URL, not the custom URI, yet the verifier returned
        // still matches the challenge sent with it.
        deliver("aero.persona.app://tid-auth?code=abc");
        String verifier = app.reply(start).getJSONObject("data").getString("codeVerifier");
        assertEquals(link.getQueryParameter("code_challenge"), s256(verifier));
    }

    @Test
    public void aCodeWithoutTheStateTheInAppWebViewSentFails() throws Exception {
        // The url option sends the flow to the in-app WebView, and state s1 is what a callback
        // must echo.
        String options = "{\"clientId\":\"client-1\",\"state\":\"s1\",\"url\":\"https://id.example/login?state=s1\"}";
        // A different state and a missing state must each fail the same way, without passing the
        // code on.
        for (String callback : new String[] {"code=xyz&state=other", "code=xyz"}) {
            String start = startAndWait(options);
            deliver("personaaero://authorized?" + callback);
            JSONObject data = app.reply(start).getJSONObject("data");
            assertTrue(data.getBoolean("failed"));
            assertEquals("state_mismatch", data.getString("reason"));
            assertFalse(data.has("code"));
        }
    }

    @Test
    public void withoutTheAppAUrlOpensTheInAppWebViewWhichCapturesTheReturn() throws Exception {
        String surface = app.post("TidAuth", "addListener", "{\"eventName\":\"sdkSurface\"}");
        // No bank app is installed, so a url selects the in-app WebView.
        String start = app.post("TidAuth", "start", "{\"clientId\":\"client-1\",\"url\":\"https://id.example/login\"}");
        assertEquals("webview", app.reply(surface).getJSONObject("data").getString("surface"));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup().get();
        android.webkit.WebView webView = WebViewActivityTest.webViewOf(page);
        assertEquals("https://id.example/login", shadowOf(webView).getLastLoadedUrl());
        // Simulates the page starting to load the redirect URI; the WebView client catches it
        // there and completes the pending start.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "personaaero://authorized?code=xyz", null);

        JSONObject data = app.reply(start).getJSONObject("data");
        assertEquals("xyz", data.getString("code"));
        assertEquals("webview", data.getString("surface"));
        // The page reports RESULT_OK once the code is captured.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void closingTheInAppWebViewCancels() throws Exception {
        String start = startAndWait("{\"clientId\":\"client-1\",\"url\":\"https://id.example/login\"}");
        // Pressing back on the page ends the flow before any callback.
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(app.activity).getNextStartedActivity())
                .setup().get().onBackPressed();

        JSONObject data = app.reply(start).getJSONObject("data");
        assertTrue(data.getBoolean("cancelled"));
        // Closing the page counts as user_cancel.
        assertEquals("user_cancel", data.getString("reason"));
    }

    @Test
    public void theWebSurfaceOpensTheStartUrlInACustomTabsBrowser() throws Exception {
        // A CustomTabsService registered for the browser makes it a Custom Tabs provider, which
        // the web surface needs.
        ComponentName service = new ComponentName(BROWSER, BROWSER + ".CustomTabsService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        String surface = app.post("TidAuth", "addListener", "{\"eventName\":\"sdkSurface\"}");
        // With no bank app and no url the web surface is chosen.
        app.post("TidAuth", "start", "{\"clientId\":\"client-1\"}");
        assertEquals("web", app.reply(surface).getJSONObject("data").getString("surface"));

        Intent webIntent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(TidCustomTabsAuthActivity.class.getName(), webIntent.getComponent().getClassName());
        // TidCustomTabsAuthActivity only hands off: it reads the extras TidAuth wrote, starts the
        // browser and finishes.
        Activity trampoline = Robolectric.buildActivity(TidCustomTabsAuthActivity.class, webIntent).setup().get();

        Intent tab = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(BROWSER, tab.getPackage());
        Uri url = tab.getData();
        // Clearing the query leaves the host joined with auth/authorize by TidApi.
        assertEquals("https://id.srv-hub.org/auth/authorize", url.buildUpon().clearQuery().build().toString());
        assertEquals("code", url.getQueryParameter("response_type"));
        assertEquals("client-1", url.getQueryParameter("client_id"));
        assertEquals("personaaero://authorized", url.getQueryParameter("redirect_uri"));
        // The challenge itself is random, so only its method is compared.
        assertEquals("S256", url.getQueryParameter("code_challenge_method"));
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void withoutACustomTabsBrowserTheWebSurfaceSendsBackACancellation() throws Exception {
        // This time no CustomTabsService is registered, so the web surface has no browser to open.
        String start = startAndWait("{\"clientId\":\"client-1\"}");
        Activity trampoline = Robolectric.buildActivity(TidCustomTabsAuthActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup().get();

        // The trampoline instead starts a cancellation aimed at this app's own package.
        Intent cancellation = shadowOf(trampoline).getNextStartedActivity();
        assertEquals("aero.persona.app", cancellation.getPackage());
        // Handing it to MainActivity, as the system would, completes the pending start.
        app.controller.newIntent(cancellation);
        JSONObject data = app.reply(start).getJSONObject("data");
        assertTrue(data.getBoolean("cancelled"));
        assertEquals("user_cancel", data.getString("reason"));
        assertEquals("web", data.getString("surface"));
    }

    @Test
    public void oauthErrorsCancelOrFail() throws Exception {
        String start = startAndWait("{\"clientId\":\"client-1\"}");
        // access_denied counts as a user cancellation under that reason, and the state is passed
        // back.
        deliver("personaaero://authorized?error=access_denied&state=s2");
        JSONObject denied = app.reply(start).getJSONObject("data");
        assertTrue(denied.getBoolean("cancelled"));
        assertEquals("access_denied", denied.getString("reason"));
        assertEquals("s2", denied.getString("state"));

        start = startAndWait("{\"clientId\":\"client-1\"}");
        // Any other OAuth error is a failure with reason oauth_error and the description carried
        // over.
        deliver("personaaero://authorized?error=server_error&error_description=down");
        JSONObject failed = app.reply(start).getJSONObject("data");
        assertTrue(failed.getBoolean("failed"));
        assertEquals("oauth_error", failed.getString("reason"));
        assertEquals("down", failed.getString("errorDescription"));
    }

    /**
     * TidCodeVerifierUtil is a Kotlin object, so Java reaches its method through INSTANCE.
     */
    @Test
    public void pkceChallengeIsS256OfTheVerifier() {
        // RFC 7636, appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                TidCodeVerifierUtil.INSTANCE.deriveCodeVerifierChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
    }

    /** Posts start and waits until its step on the UI thread has run: a later call's reply comes after it. */
    private String startAndWait(String options) {
        String start = app.post("TidAuth", "start", options);
        // Replies come back in order, so this one is read only after start's UI-thread step; its
        // content is ignored.
        app.call("TidAuth", "isAvailable", "{}");
        return start;
    }

    private void addViewHandler(String packageName, String host) {
        // The fake activity is added before its filter, which needs a component to attach to.
        ComponentName activity = new ComponentName(packageName, packageName + ".LinkActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Both DEFAULT and BROWSABLE are set, since TidAuth queries VIEW intents with BROWSABLE.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        // A null host leaves the filter matching any https link; the null port accepts any port.
        if (host != null) filter.addDataAuthority(host, null);
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /** Delivers a callback link to MainActivity as a new intent, as the system does for its filters. */
    private void deliver(String uri) {
        // newIntent runs MainActivity's onNewIntent with the callback, which is how a pending
        // start receives it.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private static String s256(String verifier) throws Exception {
        // S256 from PKCE: SHA-256 of the verifier's ASCII bytes, then URL-safe Base64 without
        // padding, 43 characters for a 32-byte digest.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
