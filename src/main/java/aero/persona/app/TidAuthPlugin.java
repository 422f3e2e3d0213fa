/*
 * Runs an external ID authorization for the JavaScript layer and reports its outcome through a
 * single resolved plugin call. start keeps the call open in pendingCall. On the UI thread it then
 * launches one of three surfaces: the bank app, the in-app WebViewActivity when a fallback URL was
 * given, or the SDK's web flow. It reports that choice as an sdkSurface event. The outcome can
 * arrive by a new intent, by WebViewActivity's static consumeCallbackUrl or consumeCancel hooks,
 * by the activity result, or by a delayed cancel after a resume without a callback. Each of these
 * ends in resolvePending or rejectPending, which clear the shared pending fields, so only the
 * first outcome reaches JavaScript.
 */
package aero.persona.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import ru.evmebex.core.tid.TidAuth;
import ru.evmebex.core.tid.TidStatusCode;
import ru.evmebex.core.tid.TidWebMode;
import ru.evmebex.core.tid.codeVerifier.TidCodeVerifierStore;

@CapacitorPlugin(name = "TidAuth")
public class TidAuthPlugin extends Plugin {

    private static final String DEFAULT_REDIRECT_URI = "personaaero://authorized";

    /** Host of the callback URL: <package name>://tid-auth */
    private static final String CALLBACK_HOST = "tid-auth";

    /**
     * Delay after returning to the app before a still-pending authorization
     * without a callback is treated as a user cancel.
     */
    private static final long RESUME_CANCEL_DELAY_MS = 1000L;

    /**
     * Set in load, so that WebViewActivity's static hooks can reach the loaded plugin. While it is
     * null, both hooks return false.
     */
    private static TidAuthPlugin current;

    /**
     * Returns true only when a call is pending and handleCallbackUri accepted the URL as a
     * callback. WebViewActivity closes in either case, with RESULT_OK.
     */
    public static boolean consumeCallbackUrl(String url) {
        if (current == null || current.pendingCall == null || url == null || url.isEmpty()) {
            return false;
        }
        return current.handleCallbackUri(Uri.parse(url));
    }

    /**
     * Resolves the pending call as a user cancel without inspecting any URL. It returns false when
     * a callback or another cancel has already settled the call.
     */
    public static boolean consumeCancel() {
        if (current == null || current.pendingCall == null) {
            return false;
        }
        JSObject cancelled = new JSObject();
        cancelled.put("cancelled", true);
        cancelled.put("reason", "user_cancel");
        current.resolvePending(cancelled);
        return true;
    }

    /**
     * Runs the delayed resume cancel on the main looper, the same thread as the lifecycle
     * callbacks that post and remove it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TidAuth tidAuth;
    private String fallbackUrl;
    /**
     * The one JavaScript call awaiting a result. Non-null means an authorization is in progress,
     * and resolvePending and rejectPending set it back to null.
     */
    private PluginCall pendingCall;
    /**
     * Trimmed state from start, or null when blank. It is compared with a returned state to detect
     * a mismatch, and it is the last fallback for the result's state.
     */
    private String pendingState;
    /** Mirrors JS sdkSurface: "app" | "webview" | "web" | null. */
    private String authSurface;
    /**
     * The currently posted delayed cancel. It is kept so a callback, a pause or a new schedule can
     * remove it before it runs.
     */
    private Runnable resumeCancel;

    @Override
    public void load() {
        current = this;
    }

    private String callbackUrl() {
        String pkg = getContext().getPackageName();
        return pkg + "://" + CALLBACK_HOST;
    }

    private String resolveRedirectUri(PluginCall call) {
        String redirectUri = call.getString("redirectUri", DEFAULT_REDIRECT_URI);
        if (redirectUri == null || redirectUri.trim().isEmpty()) {
            return DEFAULT_REDIRECT_URI;
        }

        String trimmed = redirectUri.trim();
        String lower = trimmed.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return DEFAULT_REDIRECT_URI;
        }
        return trimmed;
    }

    /**
     * Compares case-insensitively and accepts exactly two custom-scheme callbacks: the default
     * redirect's scheme and host, or the package-name scheme with the tid-auth host. Every http(s)
     * URL is rejected.
     */
    private boolean isAuthorizedCallback(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (scheme.equalsIgnoreCase("personaaero") && host.equalsIgnoreCase("authorized")) {
            return true;
        }
        return scheme.equalsIgnoreCase(getContext().getPackageName())
                && host.equalsIgnoreCase(CALLBACK_HOST);
    }

    /**
     * Each call builds a fresh SDK client with the library's default bank app domains and a fixed
     * base URL.
     */
    private TidAuth newTidAuth(String clientId, String redirectUri) {
        List<String> domains = TidAuth.Companion.getTBankAppDefaultDomains();
        return new TidAuth(
                getContext(),
                clientId,
                redirectUri,
                "https://id.srv-hub.org",
                domains
        );
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // A throwaway client with a placeholder client id is enough to ask whether the bank app
        // can handle authorization.
        TidAuth auth = newTidAuth("probe", DEFAULT_REDIRECT_URI);
        JSObject result = new JSObject();
        result.put("available", auth.isTBankAppAuthAvailable());
        result.put("callbackUrl", callbackUrl());
        call.resolve(result);
    }

    /**
     * Starts one authorization and keeps the call open until a callback, cancel or failure settles
     * it. The call is resolved later, never here. A second start rejects the earlier open call
     * before replacing it.
     */
    @PluginMethod
    public void start(PluginCall call) {
        String clientId = call.getString("clientId");
        if (clientId == null || clientId.trim().isEmpty()) {
            call.reject("clientId is required");
            return;
        }

        String redirectUri = resolveRedirectUri(call);
        String state = call.getString("state");
        String url = call.getString("url");

        // Rejected here because its reference is overwritten just below, after which no path could
        // settle it.
        if (pendingCall != null && !pendingCall.isReleased()) {
            pendingCall.reject("T-ID auth already in progress");
        }

        pendingCall = call;
        // Keep-alive lets Capacitor hold the call after this method returns, so resolvePending can
        // resolve it from a later callback.
        call.setKeepAlive(true);
        pendingState = state != null && !state.trim().isEmpty() ? state.trim() : null;
        // fallbackUrl: loaded in the in-app WebView when T-Bank app auth is unavailable.
        fallbackUrl = url != null && !url.trim().isEmpty() ? url.trim() : null;
        // Cleared here and set by notifySdkSurface only once a surface has actually been launched.
        authSurface = null;

        tidAuth = newTidAuth(clientId.trim(), redirectUri.trim());

        // The bank app is told to return to the package-name callback, not to the redirect URI
        // given to the client.
        final Uri callback = Uri.parse(callbackUrl());

        // Any exception while launching, such as no activity able to handle an intent, rejects the
        // pending call.
        getActivity().runOnUiThread(() -> {
            try {
                if (tidAuth.isTBankAppAuthAvailable()) {
                    Intent intent = tidAuth.createTBankAppAuthIntent(callback);
                    getActivity().startActivity(intent);
                    notifySdkSurface("app");
                    return;
                }
                // T-Bank app auth is unavailable — use the in-app WebView
                // (WebViewActivity) when a fallback URL was given.
                if (startFallbackWebView()) {
                    notifySdkSurface("webview");
                    return;
                }
                // Used when there is neither the bank app nor a fallback URL: the SDK's web
                // authorization in partner mode.
                Intent intent = tidAuth.createTidWebAuthIntent(TidWebMode.Partner.INSTANCE);
                getActivity().startActivity(intent);
                notifySdkSurface("web");
            } catch (Exception e) {
                rejectPending("Failed to start T-ID authorization", e);
            }
        });
    }

    /**
     * Records the surface so resolvePending can copy it into the result, and emits sdkSurface so
     * JavaScript learns the surface before the result arrives.
     */
    private void notifySdkSurface(String surface) {
        authSurface = surface;
        JSObject data = new JSObject();
        data.put("surface", surface);
        notifyListeners("sdkSurface", data);
    }

    /**
     * Does nothing when no cancel is posted. Otherwise it removes the cancel from the handler and
     * forgets it.
     */
    private void cancelResumeCancel() {
        if (resumeCancel == null) return;
        mainHandler.removeCallbacks(resumeCancel);
        resumeCancel = null;
    }

    /**
     * The check runs one second later and resolves a user cancel only if the call is still
     * pending. A callback or a pause within that second prevents it.
     */
    private void scheduleResumeCancel() {
        if (pendingCall == null) return;
        cancelResumeCancel();
        resumeCancel = () -> {
            resumeCancel = null;
            if (pendingCall == null) return;
            Activity activity = getActivity();
            // When the activity is finishing or lacks window focus, the cancel is dropped, not
            // rescheduled, and the call stays pending.
            if (activity == null || activity.isFinishing() || !activity.hasWindowFocus()) {
                return;
            }
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("reason", "user_cancel");
            resolvePending(cancelled);
        };
        mainHandler.postDelayed(resumeCancel, RESUME_CANCEL_DELAY_MS);
    }

    /**
     * Fills in surface and state, clears every pending field, then resolves the saved call.
     * Because the fields are cleared first, any later callback or cancel finds nothing pending.
     */
    private void resolvePending(JSObject result) {
        cancelResumeCancel();
        // surface tells JS which flow was used: "app", "webview" or "web".
        if (authSurface != null && (result.getString("surface") == null
            || result.getString("surface").isEmpty())) {
            result.put("surface", authSurface);
        }
        authSurface = null;

        String state = result.getString("state");
        // Passing the result's own state means this only fills in pendingState when the result has
        // none. It must run before pendingState is cleared below.
        putState(result, state);

        PluginCall call = pendingCall;
        pendingCall = null;
        tidAuth = null;
        pendingState = null;
        fallbackUrl = null;

        // A call that Capacitor has already released is not resolved a second time.
        if (call == null || call.isReleased()) {
            return;
        }
        call.setKeepAlive(false);
        call.resolve(result);
    }

    /**
     * Clears the same fields as resolvePending but rejects the call, passing the exception along
     * when there is one.
     */
    private void rejectPending(String message, Exception error) {
        cancelResumeCancel();
        PluginCall call = pendingCall;
        pendingCall = null;
        tidAuth = null;
        pendingState = null;
        fallbackUrl = null;
        authSurface = null;
        if (call == null || call.isReleased()) {
            return;
        }
        call.setKeepAlive(false);
        if (error != null) {
            call.reject(message, error);
        } else {
            call.reject(message);
        }
    }

    /**
     * A non-empty state in the result is kept. Otherwise the trimmed fallback is used, then
     * pendingState. For example, fallback " abc " gives "abc", and a null fallback with
     * pendingState "xyz" gives "xyz".
     */
    private void putState(JSObject result, String fallbackState) {
        String state = result.getString("state");
        if (state != null && !state.isEmpty()) {
            return;
        }
        if (fallbackState != null && !fallbackState.trim().isEmpty()) {
            result.put("state", fallbackState.trim());
        } else if (pendingState != null && !pendingState.isEmpty()) {
            result.put("state", pendingState);
        }
    }

    /**
     * Reads the code verifier that the SDK stored for the pending call's redirect URI and adds it
     * under both key spellings. It must run while pendingCall is still set.
     */
    private void putCodeVerifier(JSObject result) {
        try {
            String codeVerifier = new TidCodeVerifierStore(getContext())
                    .getAuthSession$tid_release(resolveRedirectUri(pendingCall)).getCodeVerifier();
            if (codeVerifier != null && !codeVerifier.trim().isEmpty()) {
                String value = codeVerifier.trim();
                result.put("codeVerifier", value);
                result.put("code_verifier", value);
            }
        } catch (RuntimeException ignored) {
            // The code verifier is optional in the result.
        }
    }

    /**
     * Resolves the pending call from an authorization callback: cancel, OAuth error,
     * code, or failure. Returns false if the URI is not our callback or nothing is pending.
     */
    private boolean handleCallbackUri(Uri data) {
        if (!isAuthorizedCallback(data) || pendingCall == null) {
            return false;
        }

        TidAuth auth = tidAuth;
        // Without a client, no status is read, so only the query parameters decide the outcome.
        TidStatusCode statusCode = auth != null ? auth.getStatusCode(data) : null;
        // Checked first, so an SDK-reported cancel wins over any code or error in the URI.
        if (statusCode == TidStatusCode.CANCELLED_BY_USER) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("reason", "user_cancel");
            String state = data.getQueryParameter("state");
            putState(cancelled, state);
            resolvePending(cancelled);
            // Also closes an open WebViewActivity with RESULT_OK. closeCurrent returns at once
            // when none is open.
            WebViewActivity.closeCurrent();
            return true;
        }

        String oauthError = data.getQueryParameter("error");
        String oauthErrorDescription = data.getQueryParameter("error_description");
        String state = data.getQueryParameter("state");
        // session_state stands in only for the state reported in the result. The mismatch check
        // below reads the state parameter alone.
        if (state == null || state.trim().isEmpty()) {
            state = data.getQueryParameter("session_state");
        }

        if (oauthError != null && !oauthError.trim().isEmpty()) {
            JSObject result = new JSObject();
            // access_denied becomes a cancel. Any other code becomes a failure; for example,
            // error=invalid_request gives failed true and reason oauth_error.
            boolean cancelled = "access_denied".equals(oauthError.trim());
            result.put("cancelled", cancelled);
            result.put("failed", !cancelled);
            result.put("reason", cancelled ? "access_denied" : "oauth_error");
            result.put("error", oauthError.trim());
            if (oauthErrorDescription != null && !oauthErrorDescription.trim().isEmpty()) {
                result.put("errorDescription", oauthErrorDescription.trim());
            }
            putState(result, state);
            resolvePending(result);
            WebViewActivity.closeCurrent();
            return true;
        }

        String code = data.getQueryParameter("code");
        // The saved state goes out only in the in-app WebView's URL; the T-Bank app and web flows send none.
        String returnedState = data.getQueryParameter("state");
        // For example, with saved state "abc" and no state parameter, the webview surface yields
        // state_mismatch, while the app surface skips this check and accepts the code.
        if (code != null && !code.trim().isEmpty() && pendingState != null
                && (returnedState != null || "webview".equals(authSurface))
                && !pendingState.equals(returnedState == null ? null : returnedState.trim())) {
            JSObject result = new JSObject();
            result.put("cancelled", false);
            result.put("failed", true);
            result.put("reason", "state_mismatch");
            resolvePending(result);
            WebViewActivity.closeCurrent();
            return true;
        }

        if (code != null && !code.trim().isEmpty()) {
            JSObject result = new JSObject();
            result.put("cancelled", false);
            result.put("code", code.trim());
            putCodeVerifier(result);
            putState(result, state);
            resolvePending(result);
            WebViewActivity.closeCurrent();
            return true;
        }

        // With no code, a non-success status is reported as oauth_error. A SUCCESS status or no
        // status at all falls through to missing_code.
        if (statusCode != null && statusCode != TidStatusCode.SUCCESS) {
            JSObject result = new JSObject();
            result.put("cancelled", false);
            result.put("failed", true);
            result.put("reason", "oauth_error");
            putState(result, state);
            resolvePending(result);
            WebViewActivity.closeCurrent();
            return true;
        }

        JSObject result = new JSObject();
        result.put("cancelled", false);
        result.put("failed", true);
        result.put("reason", "missing_code");
        putState(result, state);
        resolvePending(result);
        WebViewActivity.closeCurrent();
        return true;
    }

    /**
     * scheduleResumeCancel returns at once when nothing is pending, so ordinary resumes post
     * nothing.
     */
    @Override
    protected void handleOnResume() {
        // Only evaluate cancel when the intent did not deliver a callback.
        scheduleResumeCancel();
    }

    /**
     * Leaving the app within the delay, for example into the bank app, drops the posted cancel
     * check.
     */
    @Override
    protected void handleOnPause() {
        cancelResumeCancel();
    }

    /**
     * A callback delivered as a new intent goes straight to handleCallbackUri, which ignores
     * intents that are not callbacks.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (intent == null) return;
        handleCallbackUri(intent.getData());
    }

    @ActivityCallback
    private void onTidWebViewFinished(PluginCall call, ActivityResult result) {
        // Returns at once when consumeCallbackUrl or consumeCancel has already settled the call.
        if (pendingCall == null) return;

        Intent data = result.getData();
        if (data != null && handleCallbackUri(data.getData())) {
            return;
        }

        // WebViewActivity sets RESULT_CANCELED on back/close if no callback arrived.
        if (result.getResultCode() != Activity.RESULT_OK) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("reason", "user_cancel");
            resolvePending(cancelled);
        }
    }

    /**
     * Fallback: opens the in-app WebViewActivity with the fallback URL, which
     * intercepts the callback. Returns false if there is no URL or activity.
     */
    private boolean startFallbackWebView() {
        if (fallbackUrl == null || fallbackUrl.trim().isEmpty()) {
            return false;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", fallbackUrl.trim());
        // Goes through Capacitor's activity-result API, tied to the pending call, so
        // onTidWebViewFinished receives the result.
        startActivityForResult(pendingCall, intent, "onTidWebViewFinished");
        return true;
    }
}
