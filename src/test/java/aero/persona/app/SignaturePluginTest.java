/*
 * Calls the Signature plugin through AppHarness. initSignatureKey reports fromResource only on its
 * first call. signLocalDate must return the lowercase hex HMAC-SHA256 of the value, keyed by
 * R.string.signature_key. A blank value is refused.
 */
package aero.persona.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignaturePluginTest {

    private AppHarness app;

    @Before
    public void startApp() {
        app = new AppHarness();
    }

    @Test
    public void initSignatureKeyCopiesTheKeyFromTheResourceOnce() throws Exception {
        // The first call takes the key from the resource; the second finds it already set up.
        assertTrue(app.call("Signature", "initSignatureKey", "{}").getJSONObject("data").getBoolean("fromResource"));
        assertFalse(app.call("Signature", "initSignatureKey", "{}").getJSONObject("data").getBoolean("fromResource"));
    }

    @Test
    public void signLocalDateGivesTheHexHmacSha256OfTheValue() throws Exception {
        JSONObject reply = app.call("Signature", "signLocalDate", "{\"value\":\"2026-12-16\"}");

        Mac mac = Mac.getInstance("HmacSHA256");
        // The expected MAC is keyed with the UTF-8 bytes of the resource string.
        mac.init(new SecretKeySpec(app.activity.getString(R.string.signature_key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder expected = new StringBuilder();
        // %02x gives two lowercase digits per byte, so the 32-byte MAC becomes 64 characters.
        for (byte b : mac.doFinal("2026-12-16".getBytes(StandardCharsets.UTF_8))) expected.append(String.format("%02x", b));
        assertEquals(expected.toString(), reply.getJSONObject("data").getString("signature"));
    }

    @Test
    public void signLocalDateRejectsABlankValue() throws Exception {
        // A single space counts as blank.
        JSONObject reply = app.call("Signature", "signLocalDate", "{\"value\":\" \"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("value is required", reply.getJSONObject("error").getString("message"));
    }
}
