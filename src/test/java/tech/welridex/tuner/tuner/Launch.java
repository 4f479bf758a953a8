/*
 * Runs a script of steps against the app. A step can set or answer the microphone permission,
 * launch, pass time, press a dialog button, or invoke a method-channel method with JSON arguments.
 * After each step, report prints the activities started, the dialogs shown and the vibration
 * patterns since the step before, while handlers on the four channels print every message the app
 * sends. All printed lines and messages are kept in fields for the tests. A WAV given by -Dmic
 * loops into the microphone, and with -Daudio each AudioTrack's output goes to its own file.
 */
package tech.welridex.tuner.tuner;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity under Robolectric, its Android host, and plays the Dart side
 * from the steps in the file named by -Dcalls. The tests use it as their Dart side too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static final String[] CHANNELS = {"pd", "em", "metronome", "biz"};

    /**
     * Every printed line in order, for tests to search.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Keyed by full channel name, such as metronome_message_channel; filled once launch has run.
     */
    final Map<String, List<Object>> messages = new HashMap<>();
    final List<Intent> started = new ArrayList<>();
    /**
     * The bytes written to each AudioTrack, in the order the tracks first wrote.
     */
    final Map<AudioTrack, ByteArrayOutputStream> audio = new LinkedHashMap<>();
    MainActivity activity;
    /**
     * The last permission request answered, so a repeated grant or deny does not answer it twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    private long[] pattern;
    /**
     * How many of the shown dialogs report has already printed.
     */
    private int dialogs;

    @Test
    public void run() throws Exception {
        if (System.getProperty("mic") != null) {
            byte[] wav = AudioSystem.getAudioInputStream(new File(System.getProperty("mic"))).readAllBytes();
            short[] samples = new short[wav.length / 2];
            // The audio frames after the WAV header, read as little-endian 16-bit samples.
            ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            feedMicrophone(samples);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits only once, so an argument may hold spaces: "press Deny anyway" presses the
            // button labelled Deny anyway.
            String[] step = line.trim().split(" ", 2);
            switch (step[0]) {
                case "grant":
                case "deny":
                    permit(step[0].equals("grant"));
                    break;
                case "launch":
                    launch();
                    break;
                case "wait":
                    waitFor(Long.parseLong(step[1]));
                    break;
                case "press":
                    press(step[1]);
                    break;
                // A blank line trims to an empty step and is skipped.
                case "":
                    break;
                default:
                    // Any other word is a method name; with nothing after it, the call gets null
                    // arguments.
                    call(step[0], step.length < 2 ? null : arguments(step[1]));
            }
        }
        if (System.getProperty("audio") != null) {
            int number = 0;
            Files.createDirectories(Paths.get(System.getProperty("audio")));
            for (ByteArrayOutputStream pcm : audio.values()) {
                // Files are named 1.pcm, 2.pcm and so on, in the order the tracks first wrote,
                // each holding that track's raw bytes.
                Files.write(Paths.get(System.getProperty("audio"), ++number + ".pcm"), pcm.toByteArray());
            }
        }
    }

    // Whole numbers as Integer and decimals as Double, as Flutter's codec delivers them.
    static Map<String, Object> arguments(String json) {
        Map<String, Object> arguments = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
            String text = value.getAsString();
            // E.g. {"tempoBPM":120.0,"v":1} gives 120.0 as a Double and 1 as an Integer, while
            // strings stay strings; every value must be a primitive.
            arguments.put(entry.getKey(), value.isString() ? text : text.matches("-?\\d+")
                    ? (Object) Integer.valueOf(text) : Double.valueOf(text));
        }
        return arguments;
    }

    // The microphone hears the samples in a loop, at the real rate.
    static void feedMicrophone(short[] samples) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long position;
            long due;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // position keeps counting across reads, so the samples wrap around in a loop.
                    data[offset + i] = samples[(int) (position++ % samples.length)];
                }
                // due is when these samples would finish at 44100 Hz, e.g. 4096 samples add about
                // 92.9 ms; the max with now keeps a late reader from being rushed to catch up.
                due = Math.max(due, System.nanoTime()) + size * 1_000_000_000L / 44100;
                // A wait that is already past returns at once.
                LockSupport.parkNanos(due - System.nanoTime());
                return size;
            }
        });
    }

    void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    // Before launch the permission's state at start; after it also the answer to a pending request.
    void permit(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // Only a request made since the last answer gets answered.
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // Clears the Activity's own in-flight request flag, which the normal result path would
            // clear, so the app can request again.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{granted ? 0 : -1});
            report();
        }
    }

    void launch() {
        // Registered before the activity is built so no track's output is missed; synchronized
        // because tracks may be written from other threads, such as the metronome's writer.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (audio) {
                audio.computeIfAbsent(track, key -> new ByteArrayOutputStream()).write(data, 0, data.length);
            }
        });
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Gives the app's torch calls a camera to act on; the callback prints each torch change.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                print("torch: " + (enabled ? "on" : "off"));
            }
        }, null);
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : CHANNELS) {
            String channel = name + "_message_channel";
            messages.put(channel, new CopyOnWriteArrayList<>());
            // Acts as the Dart handler: every message the app sends on this channel is stored and
            // printed.
            messenger().setDartHandler("tech.welridex.tuner/" + channel, message -> {
                messages.get(channel).add(message);
                print(channel + ": " + message);
            });
        }
        // Prints whatever the activity did while starting.
        report();
    }

    BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    Object call(String method, Map<String, Object> arguments) {
        // Runs posted main-thread work first, so the call sees settled state.
        shadowOf(Looper.getMainLooper()).idle();
        Object[] reply = new Object[1];
        messenger().invokeMethod("tech.welridex.tuner/method_channel", method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        // reply[0] stays null when no reply has arrived by the time report has idled the looper.
        report();
        print("reply " + method + ": " + reply[0]);
        return reply[0];
    }

    // Real time passes for the app's threads while the main looper's clock keeps up with it.
    void waitFor(long millis) {
        long start = System.nanoTime();
        long clock = 0;
        // Sleeps in 2 ms steps and advances the looper's clock by the real time passed, capped at
        // millis, reporting after each step. E.g. waitFor(600) makes posts due within 600 ms run
        // roughly when they are due.
        while (clock < millis) {
            LockSupport.parkNanos(2_000_000);
            long now = Math.min(millis, (System.nanoTime() - start) / 1_000_000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            report();
        }
    }

    void press(String text) {
        for (View view : views(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), new ArrayList<>())) {
            // Buttons are TextViews, so this matches button labels; every exact match is clicked,
            // not just the first.
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
            }
        }
        report();
    }

    // Prints what the app did since the last report: activities started, dialogs shown, vibrations.
    void report() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> intents = new ArrayList<>();
        // Inserting each at the front reverses the order in which they are popped.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(0, intent);
        }
        for (Intent intent : intents) {
            started.add(intent);
            print("activity: " + describe(intent));
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // dialogs persists across reports, so each dialog is printed once, with all its texts in
        // view-tree order.
        for (; dialogs < shown.size(); dialogs++) {
            StringBuilder texts = new StringBuilder("dialog:");
            for (View view : views(shown.get(dialogs).findViewById(android.R.id.content), new ArrayList<>())) {
                if (view instanceof TextView) {
                    texts.append(" [").append(((TextView) view).getText()).append(']');
                }
            }
            print(texts.toString());
        }
        long[] vibration = shadowOf(activity.getSystemService(Vibrator.class)).getPattern();
        // Compared by reference with the last pattern printed, so a pattern prints whenever the
        // shadow holds a different array.
        if (vibration != pattern) {
            pattern = vibration;
            print("vibrate: " + Arrays.toString(vibration));
        }
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getData());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            Object value = extras.get(key);
            // A nested Intent, as in a chooser's EXTRA_INTENT, is described inside parentheses; an
            // intent without extras gives just its action and data.
            text.append(' ').append(key).append('=').append(value instanceof Intent ? "(" + describe((Intent) value) + ")"
                    : value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return text.toString();
    }

    static List<View> views(View view, List<View> all) {
        all.add(view);
        // Pre-order and depth first; a view that is not a group adds only itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), all);
        }
        return all;
    }
}
