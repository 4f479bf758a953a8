/*
 * Tests MainActivity through Launch, which plays the Dart side, checking replies, channel
 * messages, produced audio and side effects. It also checks PitchDetector, Metronome and
 * InstrumentPlayer directly. Tests feed the microphone synthetic tones and move real and looper
 * time forward with waitFor. They drain each channel with take, so every assertion sees only what
 * arrived since the last drain. After each test the launched activity is destroyed.
 */
package tech.welridex.tuner.tuner;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import instrument.InstrumentPlayer;
import metronome.Beat;
import metronome.Metronome;
import metronome.MetronomeSounds;
import model.BeatPattern;
import pitch.PitchDetector;
import state.PermissionRequest;
import util.JsonUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh Launch per test; its activity stays null until launch.
     */
    final Launch app = new Launch();

    static short[] tone(double frequency, int harmonics) {
        short[] samples = new short[44100];
        for (int i = 0; i < samples.length; i++) {
            for (int k = 1; k <= harmonics; k++) {
                // One second at 44100 Hz with harmonic k at amplitude 6000/k; six harmonics peak
                // below 6000 × 2.45, about 14700, so the sum fits in a short.
                samples[i] += (short) (6000 * Math.sin(2 * Math.PI * k * frequency * i / 44100) / k);
            }
        }
        return samples;
    }

    static double pitch(ByteArrayOutputStream pcm) {
        short[] samples = new short[8192];
        // Skips 8820 bytes, 0.1 s, past the 20 ms fade-in, then takes 8192 samples, so the stream
        // must hold at least 25204 bytes.
        ByteBuffer.wrap(pcm.toByteArray(), 8820, 16384).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return PitchDetector.detect(samples);
    }

    List<Object> take(String channel) {
        // A snapshot, then cleared, so the next take sees only later messages.
        List<Object> messages = List.copyOf(app.messages.get(channel));
        app.messages.get(channel).clear();
        return messages;
    }

    @After
    public void close() {
        if (app.activity != null) {
            // Only tests that launched have an activity to destroy.
            app.activity.onDestroy();
        }
    }

    @Test
    public void startAndTuning() {
        app.permit(true);
        Launch.feedMicrophone(tone(440, 1));
        app.launch();
        app.call("startMetronome", null);
        // Real time must pass for the detector thread to read blocks.
        app.waitFor(600);
        List<Object> frequencies = take("pd_message_channel");
        assertFalse(frequencies.isEmpty());
        // Messages are maps, and the first one's frequency must be within 1 Hz of the fed 440 Hz
        // tone.
        assertEquals(440, (Double) ((Map<?, ?>) frequencies.get(0)).get("frequency"), 1);
        for (String[] steps : new String[][]{{"pauseTuner", "resumeTuner"}, {"stopTuner", "startTuner"}}) {
            app.call(steps[0], null);
            // Drops whatever was sent before the pause took effect, so the 400 ms that follows
            // must be silent.
            take("pd_message_channel");
            app.waitFor(400);
            assertEquals(List.of(), take("pd_message_channel"));
            app.call(steps[1], null);
            app.waitFor(400);
            assertFalse(take("pd_message_channel").isEmpty());
        }
        // After destroy nothing more may arrive, and the activity's metronome engine must have
        // stopped.
        app.activity.onDestroy();
        app.report();
        take("pd_message_channel");
        app.waitFor(400);
        assertEquals(List.of(), take("pd_message_channel"));
        assertFalse(app.activity.activeEngine.isPlaying());
    }

    @Test
    public void metronome() throws InterruptedException {
        app.launch();
        app.waitFor(1000);
        // The pattern [2, 0, 1, 1] repeats each bar, so the fifth level is again 2.
        app.call("setMetronomeTempoBPM", Map.of("tempoBPM", 120.0, "mbp", "{\"levels\":[2,0,1,1]}", "v", 1, "f", 1));
        app.call("startMetronome", null);
        // Real time passes with the looper idle, so the engine's posts queue up until waitFor runs
        // them.
        Thread.sleep(600);
        app.waitFor(1600);
        app.call("stopMetronome", null);
        assertEquals(List.of(2, 0, 1, 1, 2), take("em_message_channel").subList(0, 5));
        List<Object> beats = take("metronome_message_channel");
        // bar and beat both count from 1.
        assertEquals("[{biz=0, bar=1, beat=1}, {biz=0, bar=1, beat=2}, {biz=0, bar=1, beat=3}, {biz=0, bar=1, beat=4}, "
                + "{biz=0, bar=2, beat=1}]", beats.subList(0, 5).toString());
        // About two vibrations, with a tolerance of one.
        assertEquals(2, app.log.stream().filter(line -> line.startsWith("vibrate")).count(), 1);
        assertTrue(app.log.contains("torch: on") && app.log.contains("torch: off"));
        app.waitFor(300);
        // After stopMetronome, no more beats or levels arrive.
        assertEquals(List.of(), take("metronome_message_channel"));
        assertEquals(List.of(), take("em_message_channel"));
    }

    @Test
    public void micPermission() {
        // Resets static state that other tests may have changed.
        PermissionRequest.lastRequestTime = 0;
        app.permit(false);
        Launch.feedMicrophone(tone(440, 1));
        app.launch();
        assertEquals(true, app.call("isNeedShowMicPermissionPage", null));
        app.call("checkMicPermission", null);
        // No permission request within 900 ms, but one by 1100 ms.
        app.waitFor(900);
        assertEquals(null, shadowOf(app.activity).getLastRequestedPermission());
        app.waitFor(200);
        assertEquals(258, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        // Denying the pending request yields three biz messages and makes the warning needed, and
        // no pitch is reported.
        app.permit(false);
        assertEquals("[{biz=1}, {biz=2}, {biz=0}]", take("biz_message_channel").toString());
        assertEquals(true, app.call("isNeedShowMicPermissionWarn", null));
        assertEquals(List.of(), take("pd_message_channel"));

        // Moves the last request just over 10 minutes back. The next check then sends only biz=1
        // within 1.1 s, and granting starts pitch messages within 300 ms.
        PermissionRequest.lastRequestTime -= 10 * 60 * 1000 + 1;
        app.call("checkMicPermission", null);
        app.waitFor(1100);
        assertEquals("[{biz=1}]", take("biz_message_channel").toString());
        app.permit(true);
        app.waitFor(300);
        assertFalse(take("pd_message_channel").isEmpty());
    }

    @Test
    public void permissionDialog() {
        app.launch();
        app.call("showMicPermission", null);
        // Deny anyway closes the dialog and starts nothing; Grant closes it and opens the app's
        // settings page.
        app.press("Deny anyway");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(), app.started);
        app.call("showMicPermission", null);
        app.press("Grant");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:tech.welridex.tuner.ii.erhutuner",
                Launch.describe(app.started.get(0)));
    }

    @Test
    public void sounds() {
        app.launch();
        app.call("playInstrumentSound", Map.of("instrumentType", 0, "keyNumber", 49));
        // The first track that received data carries the note.
        AudioTrack note = app.audio.keySet().iterator().next();
        assertEquals(440, pitch(app.audio.get(note)), 1);
        app.call("stopInstrumentSound", null);
        // stopInstrumentSound releases the track, which leaves it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, note.getState());
        app.call("playInstrumentSound", Map.of("instrumentType", 1, "keyNumber", 49));
        List<ByteArrayOutputStream> sounds = List.copyOf(app.audio.values());
        assertEquals(440, pitch(sounds.get(1)), 1);
        // Same pitch but a different timbre, so the two types' PCM differ.
        assertFalse(Arrays.equals(sounds.get(0).toByteArray(), sounds.get(1).toByteArray()));
        app.call("playCorrectSound", null);
        // Each sound gets a new track, so the correct sound makes a third.
        assertEquals(3, app.audio.size());
        // Key 40 is 9 semitones below key 49: 440 × 2^(-9/12) ≈ 261.63.
        assertEquals(261.63, InstrumentPlayer.frequency(40), 0.01);
    }

    @Test
    public void pitchRules() {
        for (double[] note : new double[][]{{65.41, 1}, {196, 6}, {440, 3}, {1760, 1}}) {
            // One 4096-sample block, as the detector reads; the tolerance is f/300, e.g. about
            // 1.47 Hz at 440, and the notes sit near both ends of the range.
            double frequency = PitchDetector.detect(Arrays.copyOf(tone(note[0], (int) note[1]), 4096));
            assertEquals(note[0], frequency, note[0] / 300);
        }
        // Silence makes every normalised difference 1, so nothing dips below the threshold.
        assertEquals(-1, PitchDetector.detect(new short[4096]), 0);
    }

    @Test
    public void metronomeRules() throws InterruptedException {
        // The clicks must exist before a Metronome writes.
        MetronomeSounds.init(null);
        List<Integer> levels = new CopyOnWriteArrayList<>();
        Metronome plain = new Metronome();
        plain.setTempo(600);
        plain.setBeatCount(3);
        plain.setListener(levels::add);
        // Copied before the pattern is set, so both share tempo 600, 3 beats and the listener, and
        // only patterned has levels [0, 2].
        Metronome patterned = plain.copy();
        patterned.setBeatPattern(JsonUtils.fromJson("{\"levels\":[0,2]}", BeatPattern.class));
        for (Metronome metronome : List.of(plain, patterned)) {
            metronome.start();
            Thread.sleep(300);
            // Runs the posted level callbacks before stop, since any still queued after stop are
            // dropped.
            shadowOf(Looper.getMainLooper()).idle();
            metronome.stop();
            for (Beat beat : metronome.beats) {
                assertEquals(beat.index % 3 + 1, beat.beatInBar);
                // At 600 bpm a beat is 0.1 s, 4410 frames, so with zero offset and start time,
                // beat n starts at n × 4410.
                assertEquals(beat.index * 4410, beat.framePosition);
            }
        }
        // The plain engine gives 2, 1, 1 per bar and the patterned one gives 0, 2, 0.
        assertTrue(levels.toString().startsWith("[2, 1, 1, ") && levels.toString().contains("0, 2, 0"));
    }

    @Test
    public void tuneFinishEvent() {
        app.launch();
        Map<String, Object> count = Map.of("key", "eventCount");
        for (String method : new String[]{"tuneFinish", "tuneFinish", "eCtp"}) {
            // Each call is followed by one simulated second of main-looper time.
            app.call(method, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // The count reads -1 until 500 ms more of looper time has passed, then 1. It stays 1
        // through a later tuneFinish once the activity is destroyed, and a missing key also reads
        // -1.
        assertEquals(-1, app.call("getPreferenceInt", count));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, app.call("getPreferenceInt", count));
        app.call("tuneFinish", null);
        app.activity.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, app.call("getPreferenceInt", count));
        assertEquals(-1, app.call("getPreferenceInt", Map.of("key", "none")));
    }

    @Test
    public void storeAndShare() {
        app.launch();
        assertEquals(true, app.call("shareApp", Map.of("title", "Share", "shareMessage", "hello")));
        app.call("openAppStore", Map.of("appStoreUrl", "com.example.app"));
        app.call("openAppStoreAndScore", null);
        // started[0] wraps the send intent carrying the share message; the next two are store
        // pages for the given id and for the app itself.
        Intent send = app.started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=com.example.app", app.started.get(1).getDataString());
        assertEquals("market://details?id=tech.welridex.tuner.ii.erhutuner", app.started.get(2).getDataString());
        app.call("moveTaskToBack", null);
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        // An unknown method replies notImplemented.
        assertEquals("notImplemented", app.call("nope", null));
    }
}
