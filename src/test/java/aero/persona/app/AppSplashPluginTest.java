/*
 * Calls the AppSplash plugin through AppHarness and checks what it leaves on the platform. It
 * covers the system bar insets reported in dp and the dark content background. It also covers the
 * vibrations handed to Robolectric's shadow vibrator: the step timings and, read by reflection,
 * each step's amplitude.
 */
package aero.persona.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.VibratorManager;
import android.os.vibrator.StepSegment;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class AppSplashPluginTest {

    private AppHarness app;
    private ShadowVibrator vibrator;

    @Before
    public void startApp() {
        app = new AppHarness();
        // The default vibrator from VibratorManager; every test starts with a vibrator present,
        // and the amplitude tests set amplitude control themselves.
        vibrator = shadowOf(app.activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        vibrator.setHasVibrator(true);
    }

    @Test
    public void getSystemBarInsetsGivesTheBarsInDp() throws Exception {
        JSONObject data = app.call("AppSplash", "getSystemBarInsets", "{}").getJSONObject("data");

        View content = app.activity.findViewById(android.R.id.content);
        Insets bars = ViewCompat.getRootWindowInsets(content).getInsets(WindowInsetsCompat.Type.systemBars());
        float density = app.activity.getResources().getDisplayMetrics().density;
        // The plugin answers in dp, so the pixel insets are divided by density before comparing.
        assertEquals(bars.top / density, data.getDouble("top"), 0.001);
        assertEquals(bars.bottom / density, data.getDouble("bottom"), 0.001);
    }

    @Test
    public void restoreBackgroundPaintsTheContentDark() throws Exception {
        assertTrue(app.call("AppSplash", "restoreBackground", "{}").getBoolean("success"));

        // Targeting SDK 35 the window is edge to edge and ignores bar colours: the content shows behind the bars.
        int dark = app.activity.getColor(R.color.personaDark);
        assertEquals(dark, ((ColorDrawable) app.activity.findViewById(android.R.id.content).getBackground()).getColor());
    }

    @Test
    public void stopHapticsCancelsWhatPlays() throws Exception {
        assertTrue(app.call("AppSplash", "prepareHaptics", "{}").getBoolean("success"));
        // Empty options leave the ramp at the plugin's default duration.
        app.call("AppSplash", "playRamp", "{}");
        assertTrue(vibrator.isVibrating());

        assertTrue(app.call("AppSplash", "stopHaptics", "{}").getBoolean("success"));
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void playRampRisesInAmplitudeToAStrike() throws Exception {
        vibrator.setHasAmplitudeControl(true);
        app.call("AppSplash", "playRamp", "{\"duration\":600}");

        // For 600 ms the expected pattern is 28 steps of 20 ms, then 40 and 60: 660 ms in all.
        long[] expected = new long[30];
        java.util.Arrays.fill(expected, 20);
        expected[28] = 40;
        expected[29] = 60;
        assertArrayEquals(expected, vibrator.getPattern());
        float[] amplitudes = amplitudes();
        // 20 + 235/784 is about 20.3 on the 0..255 scale; the 0.6 tolerance also accepts a whole
        // 20.
        assertEquals(20 + 235 / 784f, amplitudes[0] * 255, 0.6);
        // Step 28 is silent and step 29 is at full power, so the ramp ends in a pause and then a
        // strike.
        assertEquals(0f, amplitudes[28], 0f);
        assertEquals(1f, amplitudes[29], 0f);
    }

    @Test
    public void playRampPulsesWithoutAmplitudeControl() throws Exception {
        vibrator.setHasAmplitudeControl(false);
        app.call("AppSplash", "playRamp", "{\"duration\":600}");

        // Without amplitude control the ramp becomes pairs whose first value falls by 8 and second
        // rises by 8, 95 ms a pair, ending 30 and 60; the total is again 660 ms.
        assertArrayEquals(new long[] {73, 22, 65, 30, 57, 38, 49, 46, 41, 54, 33, 62, 30, 60}, vibrator.getPattern());
    }

    @Test
    public void playRampOnlyResolvesWithoutAVibrator() throws Exception {
        vibrator.setHasVibrator(false);
        assertTrue(app.call("AppSplash", "playRamp", "{}").getBoolean("success"));
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void playProfileSamplesThePointsThenStrikes() throws Exception {
        vibrator.setHasAmplitudeControl(true);
        app.call("AppSplash", "playProfile", "{\"points\":[{\"at\":0,\"power\":0},{\"at\":40,\"power\":100}],"
                + "\"strike\":{\"gap\":20,\"ms\":50,\"power\":100}}");

        // Two 20 ms samples over the 40 ms curve, then the 20 ms gap and the 50 ms strike.
        assertArrayEquals(new long[] {20, 20, 20, 50}, vibrator.getPattern());
        // 128/255 is half power, the curve's value at 20 ms, with 127.5 rounded up; the gap is
        // silent and the strike full.
        assertArrayEquals(new float[] {128 / 255f, 1f, 0f, 1f}, amplitudes(), 0.0001f);
    }

    @Test
    public void playProfileRejectsAPointWithoutPower() throws Exception {
        // The first point lacks power, so the whole profile is refused rather than sampled.
        JSONObject reply = app.call("AppSplash", "playProfile", "{\"points\":[{\"at\":0},{\"at\":40,\"power\":100}]}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Invalid haptic profile", reply.getJSONObject("error").getString("message"));
    }

    /** The amplitudes of the last waveform, 0..1, which ShadowVibrator keeps but does not expose. */
    private static float[] amplitudes() throws Exception {
        // The field is static, hence get(null), and holds the segments of the last waveform
        // played.
        Field field = ShadowVibrator.class.getDeclaredField("vibrationEffectSegments");
        field.setAccessible(true);
        List<?> segments = (List<?>) field.get(null);
        float[] amplitudes = new float[segments.size()];
        // Each segment is read as a StepSegment, whose amplitude is already on the 0..1 scale.
        for (int i = 0; i < amplitudes.length; i++) amplitudes[i] = ((StepSegment) segments.get(i)).getAmplitude();
        return amplitudes;
    }
}
