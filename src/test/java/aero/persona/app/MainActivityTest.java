/*
 * Starts MainActivity under Robolectric and checks that the bridge holds each of the five plugins
 * registered in onCreate, by their bridge names.
 */
package aero.persona.app;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsFivePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        // assertNotNull's message names any plugin that is missing.
        for (String plugin : new String[] {"AppSplash", "BankAuthWebView", "KeyboardOverlay", "Signature", "TidAuth"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }
}
