/*
 * Opens a URL in the app's WebViewActivity for the web layer as the BankAuthWebView plugin, and
 * closes that activity again on request. open starts the activity for a result and resolves as
 * soon as it is launched, not when the page finishes. close calls WebViewActivity.closeCurrent on
 * the UI thread and then resolves.
 */
package aero.persona.app;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BankAuthWebView")
public class BankAuthWebViewPlugin extends Plugin {

    private static final int WEBVIEW_REQUEST_CODE = 1001;

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");

        // A null, empty or blank url is rejected before any activity starts.
        if (url == null || url.trim().isEmpty()) {
            call.reject("Must provide a valid URL");
            return;
        }

        Activity activity = getActivity();

        activity.runOnUiThread(() -> {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", url);

            activity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            WebViewActivity.closeCurrent();
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        });
    }
}
