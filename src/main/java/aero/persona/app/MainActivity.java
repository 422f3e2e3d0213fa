/*
 * Starts the Capacitor bridge activity with five app plugins registered; they are registered
 * before super.onCreate, because the bridge is built there and only takes plugins registered by
 * then.
 */
package aero.persona.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppSplashPlugin.class);
        registerPlugin(BankAuthWebViewPlugin.class);
        registerPlugin(KeyboardOverlayPlugin.class);
        registerPlugin(SignaturePlugin.class);
        registerPlugin(TidAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
