/*
 * Gives the web layer, as the AppSplash plugin, calls to read system bar insets in dp, to repaint
 * the window in one background color, and to play or stop vibration. Each haptic call goes through
 * getVibrator. It then picks a waveform builder by whether the device supports amplitude control:
 * the amplitude builders set a strength for each 20 ms step, and the pulse builders imitate
 * strength through how long each slot is on. playRamp plays a fixed rising curve that ends in a
 * strike, while playProfile follows caller-given points interpolated by powerAt.
 */
package aero.persona.app;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "AppSplash")
public class AppSplashPlugin extends Plugin {

    /**
     * Step length in ms shared by the ramp and the profile builders; profiles are sampled once per
     * step.
     */
    private static final int RAMP_STEP_MS = 20;
    /**
     * Floor of the amplitude ramp; the quadratic curve rises from just above this to
     * MAX_AMPLITUDE.
     */
    private static final int RAMP_MIN_AMPLITUDE = 20;
    /**
     * Highest amplitude createWaveform accepts; toAmplitude also maps power 100 to it.
     */
    private static final int MAX_AMPLITUDE = 255;
    private static final int DEFAULT_RAMP_MS = 600;
    /**
     * Silence in ms left before the closing strike, taken out of the ramp's duration.
     */
    private static final int STRIKE_GAP_MS = 30;
    private static final int STRIKE_MS = 60;
    /**
     * The pulse ramp uses one pulse for each this many ms of duration, and never fewer than two
     * pulses.
     */
    private static final int PULSE_SLOT_MS = 100;
    /**
     * Floor for each pulse's on time in the pulse ramp.
     */
    private static final int MIN_PULSE_MS = 8;

    @PluginMethod
    public void getSystemBarInsets(PluginCall call) {
        // Runs on the UI thread because it reads the view hierarchy; if the root insets are null,
        // for example before the view is attached, zero insets are reported.
        getActivity().runOnUiThread(() -> {
            View content = getActivity().findViewById(android.R.id.content);
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(content);
            Insets insets = windowInsets == null
                    ? Insets.NONE
                    : windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            float density = getContext().getResources().getDisplayMetrics().density;

            JSObject result = new JSObject();
            // Pixels divided by density gives dp, e.g. a 72 px status bar at density 3.0 reports
            // top 24.0.
            result.put("top", insets.top / density);
            result.put("bottom", insets.bottom / density);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void restoreBackground(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            int color = getContext().getResources().getColor(R.color.personaDark);
            getActivity().findViewById(android.R.id.content).setBackgroundColor(color);
            getActivity().getWindow().setStatusBarColor(color);
            getActivity().getWindow().setNavigationBarColor(color);
            call.resolve();
        });
    }

    @PluginMethod
    public void prepareHaptics(PluginCall call) {
        // Resolves at once without touching the vibrator.
        call.resolve();
    }

    @PluginMethod
    public void stopHaptics(PluginCall call) {
        Vibrator vibrator = getVibrator();
        // cancel stops whatever waveform playRamp or playProfile started; with no vibrator the
        // call still resolves.
        if (vibrator != null) vibrator.cancel();
        call.resolve();
    }

    @PluginMethod
    public void playRamp(PluginCall call) {
        // A missing duration becomes 600 ms, and anything below 50 ms is raised to 50, which keeps
        // every off time and gap the ramp builders compute from going negative.
        int durationMs = Math.max(call.getInt("duration", DEFAULT_RAMP_MS), 50);
        Vibrator vibrator = getVibrator();
        if (vibrator != null && vibrator.hasVibrator()) {
            // Devices with amplitude control get a smooth amplitude curve; others can only switch
            // on and off, so strength is imitated by pulse width.
            vibrator.vibrate(vibrator.hasAmplitudeControl()
                    ? buildAmplitudeRamp(durationMs) : buildPulseRamp(durationMs));
        }
        call.resolve();
    }

    private Vibrator getVibrator() {
        // From API 31 (S) the vibrator comes from VibratorManager, and older releases use
        // VIBRATOR_SERVICE; either path can yield null, which every caller checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Builds a quadratic rise in 20 ms steps, then a silent gap, then a full-strength strike. For
     * 600 ms: steps = (600-30)/20 = 28, amplitudes run from round(20+235/784) = 20 up to 255, the
     * gap is 600-28*20 = 40 ms, and the 60 ms strike follows, so the effect lasts 660 ms.
     */
    private VibrationEffect buildAmplitudeRamp(int durationMs) {
        int steps = Math.max(1, (durationMs - STRIKE_GAP_MS) / RAMP_STEP_MS);
        long[] timings = new long[steps + 2];
        int[] amplitudes = new int[timings.length];

        for (int index = 0; index < steps; index++) {
            // t is taken at the end of each step, so the last step reaches exactly t = 1 and full
            // amplitude; squaring keeps the rise slow at first and steep at the end.
            float t = (index + 1f) / steps;
            timings[index] = RAMP_STEP_MS;
            amplitudes[index] = Math.round(RAMP_MIN_AMPLITUDE +
                    (MAX_AMPLITUDE - RAMP_MIN_AMPLITUDE) * t * t);
        }

        // The remainder of the duration after the steps is at least 30 ms, because steps was
        // rounded down from the duration minus the gap.
        timings[steps] = durationMs - steps * RAMP_STEP_MS;
        amplitudes[steps] = 0;
        timings[steps + 1] = STRIKE_MS;
        amplitudes[steps + 1] = MAX_AMPLITUDE;

        // -1 plays the waveform once without repeating.
        return VibrationEffect.createWaveform(timings, amplitudes, -1);
    }

    /**
     * Approximates the ramp with on/off pulses whose on share grows linearly from 0.15 +
     * 0.5/pulses up to 0.65 of each slot. For 600 ms: 6 slots of 95 ms, the first pulse 73 ms off
     * then round(95*0.2333) = 22 ms on, the last 33 ms off then 62 ms on, then 600-6*95 = 30 ms
     * off before the 60 ms strike.
     */
    private VibrationEffect buildPulseRamp(int durationMs) {
        int pulses = Math.max(2, durationMs / PULSE_SLOT_MS);
        long slot = (durationMs - STRIKE_GAP_MS) / pulses;
        long[] timings = new long[pulses * 2 + 2];

        for (int index = 0; index < pulses; index++) {
            // Any pulse under 8 ms is raised to 8; for a 50 ms duration the slot is 10 ms, so both
            // pulses become 8 ms on and 2 ms off.
            long pulse = Math.max(MIN_PULSE_MS, Math.round(slot * ((index + 1f) * 0.5d / pulses + 0.15d)));
            // Even indexes are off times and odd indexes are on times, because createWaveform
            // without amplitudes starts with a wait before turning the vibrator on.
            timings[index * 2] = slot - pulse;
            timings[index * 2 + 1] = pulse;
        }

        // The off time before the strike is what is left of the duration after the slots: the 30
        // ms gap plus any leftover from the integer division.
        timings[pulses * 2] = durationMs - pulses * slot;
        timings[pulses * 2 + 1] = STRIKE_MS;
        return VibrationEffect.createWaveform(timings, -1);
    }

    @PluginMethod
    public void playProfile(PluginCall call) {
        // Each point is read as an object with numeric at (ms) and power (clamped to 0 to 100)
        // fields; strike may carry gap, ms and power, and either argument may be absent.
        JSArray points = call.getArray("points");
        JSObject strike = call.getObject("strike");
        Vibrator vibrator = getVibrator();

        if (vibrator == null || !vibrator.hasVibrator()) {
            call.resolve();
            return;
        }

        try {
            VibrationEffect effect = vibrator.hasAmplitudeControl()
                    ? buildProfileWithAmplitude(points, strike)
                    : buildProfileWithPulses(points, strike);
            // A null effect means there were neither usable points nor a strike, so nothing plays
            // but the call still succeeds.
            if (effect != null) vibrator.vibrate(effect);
            call.resolve();
        } catch (JSONException e) {
            // A missing or non-numeric at or power field throws JSONException while the effect is
            // being built, so the call is rejected before anything vibrates.
            call.reject("Invalid haptic profile", e);
        }
    }

    /**
     * Samples the interpolated profile every 20 ms from the first point's at to the last one's,
     * giving each segment the power at its end, then adds an optional silent gap and the strike.
     * Points {at 0, power 0} and {at 50, power 100} give segments of 20, 20 and 10 ms at
     * amplitudes 102, 204 and 255.
     */
    private VibrationEffect buildProfileWithAmplitude(JSArray points, JSObject strike)
            throws JSONException {
        List<Long> timings = new ArrayList<>();
        List<Integer> amplitudes = new ArrayList<>();
        int length = points == null ? 0 : points.length();

        // With fewer than two points there is no ramp, and a last at that is not after the first
        // gives none either, because the loop never runs.
        if (length >= 2) {
            long start = points.getJSONObject(0).getLong("at");
            long end = points.getJSONObject(length - 1).getLong("at");

            for (long at = start; at < end; at += RAMP_STEP_MS) {
                long segment = Math.min(RAMP_STEP_MS, end - at);
                timings.add(segment);
                amplitudes.add(toAmplitude(powerAt(points, at + segment)));
            }
        }

        if (strike != null) {
            // A zero or negative gap adds nothing, so the strike follows the ramp directly; strike
            // power defaults to 100 and its length to 60 ms.
            int gap = strike.optInt("gap", 0);
            if (gap > 0) {
                timings.add((long) gap);
                amplitudes.add(0);
            }

            timings.add((long) strike.optInt("ms", STRIKE_MS));
            amplitudes.add(toAmplitude(strike.optDouble("power", 100d)));
        }

        if (timings.isEmpty()) return null;
        return VibrationEffect.createWaveform(toLongArray(timings), toIntArray(amplitudes), -1);
    }

    /**
     * Uses the same sampling as the amplitude version, but each slot becomes an off/on pair whose
     * on time is the slot times power/100, e.g. power 50 in a 20 ms slot gives 10 ms off then 10
     * ms on.
     */
    private VibrationEffect buildProfileWithPulses(JSArray points, JSObject strike)
            throws JSONException {
        List<Long> timings = new ArrayList<>();
        int length = points == null ? 0 : points.length();

        if (length >= 2) {
            long start = points.getJSONObject(0).getLong("at");
            long end = points.getJSONObject(length - 1).getLong("at");

            for (long at = start; at < end; at += RAMP_STEP_MS) {
                long slot = Math.min(RAMP_STEP_MS, end - at);
                long pulse = Math.round(slot * clampPower(powerAt(points, at + slot)) / 100d);
                timings.add(slot - pulse);
                timings.add(pulse);
            }
        }

        if (strike != null) {
            // The gap is added even when it is 0, which keeps the strike on an odd (on) index;
            // strike power plays no part here.
            timings.add((long) strike.optInt("gap", 0));
            timings.add((long) strike.optInt("ms", STRIKE_MS));
        }

        if (timings.isEmpty()) return null;
        return VibrationEffect.createWaveform(toLongArray(timings), -1);
    }

    /**
     * Interpolates power linearly over the points: at or before the first point it returns that
     * point's power, past the last it returns the last one's, and between two points it blends by
     * position. With points at 0 (power 20) and 100 (power 60), at = 25 gives 20 + 40*0.25 = 30.
     */
    private double powerAt(JSArray points, long at) throws JSONException {
        JSONObject first = points.getJSONObject(0);
        if (at <= first.getLong("at")) return first.getDouble("power");

        for (int i = 1; i < points.length(); i++) {
            JSONObject previous = points.getJSONObject(i - 1);
            JSONObject next = points.getJSONObject(i);
            long start = previous.getLong("at");
            long end = next.getLong("at");

            if (at <= end) {
                // Two points with the same at would divide by zero, so t = 1 takes the later
                // point's power.
                double t = end == start ? 1d : (double) (at - start) / (end - start);
                return previous.getDouble("power") +
                        (next.getDouble("power") - previous.getDouble("power")) * t;
            }
        }

        return points.getJSONObject(points.length() - 1).getDouble("power");
    }

    private double clampPower(double power) {
        return Math.max(0d, Math.min(100d, power));
    }

    private int toAmplitude(double power) {
        // Clamps power to 0..100, then scales it to 0..255, e.g. power 50 gives round(127.5) =
        // 128.
        return (int) Math.round(clampPower(power) * MAX_AMPLITUDE / 100d);
    }

    /**
     * Unboxes into the primitive array createWaveform needs.
     */
    private long[] toLongArray(List<Long> values) {
        long[] result = new long[values.size()];
        for (int i = 0; i < values.size(); i++) result[i] = values.get(i);
        return result;
    }

    private int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++) result[i] = values.get(i);
        return result;
    }
}
