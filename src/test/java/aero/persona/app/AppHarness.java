package aero.persona.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import aero.persona.app.stubs.AndroidKeyStoreProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity and calls its plugins the way the web layer does, through the bridge. */
final class AppHarness {

    private static final String REPLY_PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler messageHandler;
    private int lastCallbackId;

    AppHarness() {
        AndroidKeyStoreProvider.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        messageHandler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts the call and returns the reply to it: {success, data} or {success: false, error}. */
    JSONObject call(String pluginId, String methodName, String options) {
        return reply(post(pluginId, methodName, options));
    }

    /** Posts the call without waiting; returns its callback id. */
    String post(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++lastCallbackId);
        try {
            messageHandler.postMessage(new JSONObject()
                    .put("type", "message")
                    .put("callbackId", callbackId)
                    .put("pluginId", pluginId)
                    .put("methodName", methodName)
                    .put("options", new JSONObject(options))
                    .toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** Runs the main looper one task at a time until a reply with this callback id is evaluated. */
    JSONObject reply(String callbackId) {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            if (mainLooper.isIdle()) {
                Thread.yield();
                continue;
            }
            mainLooper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script == null || !script.startsWith(REPLY_PREFIX)) continue;
            try {
                JSONObject reply = new JSONObject(script.substring(REPLY_PREFIX.length(), script.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) return reply;
            } catch (JSONException e) {
                throw new AssertionError(script, e);
            }
        }
        throw new AssertionError("no reply to call " + callbackId);
    }
}
