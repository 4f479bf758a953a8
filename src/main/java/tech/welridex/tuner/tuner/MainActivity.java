/*
 * Hosts the Flutter UI and bridges it to native tuning, metronome, torch, vibration and
 * mic-permission code. Flutter requests arrive on one method channel and are dispatched by
 * onMethodCall. Results go back on four message channels: pitch readings from PitchDetector,
 * metronome levels, beat messages, and biz status maps around the permission request. A background
 * Timer polls the active metronome every 8 ms and posts each beat whose audio frame has played to
 * the main thread, where it is sent to Flutter and may vibrate or blink the torch. Delayed work
 * runs through uiHandler by message code, and each sender removes pending messages of its code
 * before posting again.
 */
package tech.welridex.tuner.tuner;

import dialog.ConfirmDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import event.EventManager;

import instrument.InstrumentPlayer;

import metronome.Beat;
import metronome.Metronome;
import metronome.MetronomeListener;
import metronome.MetronomeSounds;

import model.BeatPattern;

import pitch.PitchDetector;
import pitch.PitchListener;

import sound.CorrectSoundPlayer;

import state.PermissionRequest;

import task.TaskCallable;
import task.TaskCallback;
import task.TaskRunner;

import util.AppUtils;
import util.JsonUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tech.welridex.tuner.ii.erhutuner.R;

public class MainActivity extends FlutterActivity implements PitchListener, MetronomeListener {

    /**
     * Holds the settings edited from Flutter (tempo, beat pattern, beat count); activeEngine is
     * rebuilt as a copy of it each time the metronome is reset.
     */
    Metronome primaryEngine;
    /**
     * The engine that actually plays; read by BeatTask on the timer thread as well as on the main
     * thread, and swapped for a new copy in replaceEngine.
     */
    Metronome activeEngine;

    /**
     * Assigned in configureFlutterEngine; every send here assumes that has run.
     */
    BasicMessageChannel<Object> frequencyChannel;
    BasicMessageChannel<Object> levelChannel;
    BasicMessageChannel<Object> metronomeChannel;
    /**
     * Carries biz status maps: 1 when a mic permission request is made, 2 when its result arrives,
     * 0 when the permission warning is marked.
     */
    BasicMessageChannel<Object> bizChannel;

    /**
     * Drives BeatTask; cancelled and replaced by startTimer, cancelled again in onDestroy.
     */
    private Timer timer;
    private PitchDetector pitchDetector;

    /**
     * Set only by stopTuner; startTuner restarts the detector only once this is true.
     */
    private boolean tuningActive = false;
    /**
     * Set once at startup when the mic permission is missing and not cleared here; Flutter reads
     * it through isNeedShowMicPermissionPage.
     */
    private boolean micPermissionDenied = false;
    /**
     * Set by markPermissionWarned; Flutter reads it through isNeedShowMicPermissionWarn.
     */
    private boolean permissionWarned = false;

    /**
     * 1 makes the first beat of each bar vibrate; set from the v argument of setMetronomeTempoBPM.
     */
    private Integer vibrateMode = 0;
    /**
     * 1 makes the first beat of each bar blink the torch; set from the f argument of
     * setMetronomeTempoBPM.
     */
    private Integer torchMode = 0;

    private boolean started = false;
    /**
     * hasMicPermission needs every entry here granted, and the same array is passed to the system
     * request.
     */
    String[] micPermissions = new String[]{android.Manifest.permission.RECORD_AUDIO};

    private boolean initialized = true;

    /**
     * Runs delayed work on the main thread by message code: 1 turns the torch off, 2 calls
     * onStopComplete, 3 fires EventManager's trigger, 6 asks for the mic permission; other codes
     * are ignored. The no-argument constructor binds it to the looper of the thread that builds
     * the activity.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    torchOff();
                    break;
                case 2:
                    onStopComplete();
                    break;
                case 3:
                    EventManager.getInstance().trigger();
                    break;
                case 6:
                    requestMicPermission();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Keeps the screen on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // EventManager is set up before any message 3 can be posted to call its trigger.
        EventManager.getInstance().init(this);

        // Checked once here; this is the only place that sets micPermissionDenied, which then
        // fixes the showDialog flag passed below.
        boolean micPermission = hasMicPermission();
        if (!micPermission) {
            micPermissionDenied = true;
        }

        // Engines and the pitch detector are built before the channels; initEngines already starts
        // the beat timer, whose task returns early until an engine plays.
        initEngines();
        initTunerController();

        // Plugins are registered first; all channels share the engine's binary messenger, and
        // their names must match the ones the Dart side uses.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        frequencyChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/pd_message_channel", StandardMessageCodec.INSTANCE);
        levelChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/em_message_channel", StandardMessageCodec.INSTANCE);
        metronomeChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/metronome_message_channel", StandardMessageCodec.INSTANCE);
        bizChannel = new BasicMessageChannel<>(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/biz_message_channel", StandardMessageCodec.INSTANCE);
        // Every Flutter request on this channel lands in onMethodCall.
        new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(),
                "tech.welridex.tuner/method_channel").setMethodCallHandler(this::onMethodCall);

        // When permission is missing, micPermissionDenied is already true, so showDialog is false.
        // At startup a missing permission therefore never reaches the grace check; a granted one
        // goes to startTuning.
        routeMicPermission(micPermission, !micPermissionDenied);
    }

    /**
     * Clears the outgoing engine's offset, beat count, elapsed time and queued beats and sets its
     * tempo to 20, then replaces it with a fresh copy of primaryEngine, so the next run starts
     * from whatever primaryEngine holds.
     */
    private void replaceEngine() {
        activeEngine.setOffset(0.0);
        activeEngine.setBeatCount(0);
        activeEngine.setElapsedTime(0.0);
        activeEngine.setTempo(20.0);
        activeEngine.beats.clear();
        activeEngine = primaryEngine.copy();
    }

    /**
     * Cancelling first keeps a single BeatTask running; the task starts after one second and then
     * repeats with an 8 ms fixed delay.
     */
    private void startTimer() {
        cancelTimer();
        timer = new Timer();
        timer.schedule(new BeatTask(), 1000L, 8L);
    }

    /**
     * Removing pending message 3 first debounces it: repeated tuneFinish calls within 1.5 s push
     * the trigger back, so it fires once, 1.5 s after the last call.
     */
    private void scheduleTuneFinish() {
        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessageDelayed(3, 1500);
    }

    /**
     * A cancelled Timer takes no new tasks, which is why startTimer builds a new one; errors while
     * cancelling are ignored.
     */
    private void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached through eCtp and shares message 3 with scheduleTuneFinish, so a call from either
     * resets the same single pending 1.5 s trigger.
     */
    private void scheduleEmTick() {
        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessageDelayed(3, 1500);
    }

    /**
     * Stamps the request time that checkPermissionGrace compares against, then asks the system;
     * the answer arrives in onRequestPermissionsResult with code 258.
     */
    private void requestMicPermission() {
        PermissionRequest.lastRequestTime = System.currentTimeMillis();
        ActivityCompat.requestPermissions(MainActivity.this, micPermissions, 258);
        try {
            // Tells Flutter a request is under way with biz 1; a send failure is swallowed.
            Map<String, Object> map = new HashMap<String, Object>() {{
                put("biz", 1);
            }};
            bizChannel.send(map);
        } catch (Exception e) {
        }
    }

    /**
     * The dialog cannot be closed by touching outside it. The first listener dismisses it and
     * calls startTuning only when isStart is true. The second dismisses it and opens permission
     * settings.
     */
    private void showPermissionDialog(boolean isStart) {
        // Any failure while building or showing the dialog is swallowed, leaving no dialog and no
        // tuning start.
        try {
            final ConfirmDialog dialog = new ConfirmDialog(MainActivity.this);
            dialog.setDialogStyle(1)
                    .setButtonTexts(getString(R.string.denialAnyway), getString(R.string.grant))
                    .setButtonTextColors(getResources().getColor(R.color.greyboard), Color.BLACK)
                    .setTitleTextSize(20)
                    .setTitleText(getString(R.string.warning))
                    .setTitleTextColor(Color.BLACK)
                    .setContentTextSize(16)
                    .setContentGravity(3)
                    .setContentText(getString(R.string.areYouSureDontGrantPermission));

            dialog.setOnButtonClickListeners(() -> onDenyAnywayClicked(dialog, isStart),
                    () -> onGrantClicked(dialog));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Starts pitch detection when the detector exists; a start failure is logged and
     * onStopComplete still runs.
     */
    private void startTuning() {
        try {
            if (pitchDetector != null) {
                pitchDetector.start();
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        onStopComplete();
    }

    /**
     * Uses the first camera id the system lists; with no camera or no flash the exception is
     * swallowed and nothing happens.
     */
    private void torchOn() {
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, true);
        } catch (Exception e) {
        }
    }

    /**
     * Same first camera as torchOn; reached from handler message 1.
     */
    private void torchOff() {
        try {
            CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, false);
        } catch (Exception e) {
        }
    }

    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // No initial wait, then one 100 ms buzz; repeat index -1 means it plays once.
                long[] pattern = new long[]{0, 100};
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception e) {
        }
    }

    private void onStopComplete() {
    }

    /**
     * A chooser lets the user pick the target app; the subject is always the app name, and a
     * failure to start it is swallowed.
     */
    private void shareText(String title, String shareMessage) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
        }
    }

    /**
     * Channel sends belong on the main thread, which is why onPitchDetected posts this with
     * runOnUiThread.
     */
    private void sendFrequency(double frequency, double dbspl) {
        frequencyChannel.send(new FrequencyMessage(MainActivity.this, frequency, dbspl));
    }

    /**
     * Turns the torch on and posts message 1 to turn it off 100 ms later; clearing an earlier
     * message 1 keeps the torch on through back-to-back blinks until 100 ms after the last.
     */
    private void blinkTorch() {
        torchOn();
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * Used both to stop the metronome and before each start; the engine is stopped before
     * replaceEngine clears and swaps it.
     */
    private void resetEngine() {
        activeEngine.stop();
        replaceEngine();
    }

    /**
     * Granted goes to startTuning. Not granted goes to the grace check only when showDialog is
     * true; otherwise nothing happens.
     */
    private void routeMicPermission(boolean granted, boolean showDialog) {
        if (granted) {
            startTuning();
            return;
        }
        if (showDialog) {
            checkPermissionGrace();
        }
    }

    /**
     * Records that tuning went ahead without permission inside the grace window, and tells Flutter
     * with biz 0.
     */
    private void markPermissionWarned() {
        permissionWarned = true;
        try {
            Map<String, Object> map = new HashMap<String, Object>() {{
                put("biz", 0);
            }};
            bizChannel.send(map);
        } catch (Exception e) {
        }
    }

    // Asks again only when no request was made within the last ten minutes.
    private void checkPermissionGrace() {
        // A stored time of 0 counts as never requested. Example: a request made 4 minutes ago is
        // inside the 10-minute window, so no new request is made, the warning flag is set and
        // tuning starts anyway.
        if (PermissionRequest.lastRequestTime == 0
                || System.currentTimeMillis() - PermissionRequest.lastRequestTime > 10 * 60 * 1000L) {
            // The request is posted as message 6 one second later rather than made at once;
            // removing a pending 6 keeps at most one queued.
            uiHandler.removeMessages(6);
            uiHandler.sendEmptyMessageDelayed(6, 1000);
            return;
        }

        markPermissionWarned();
        startTuning();
    }

    private boolean hasMicPermission() {
        // Stops at the first permission that is not granted.
        for (String permission : micPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openAppStorePage(String appStoreUrl) {
        // appStoreUrl is appended as the id value of a market: URI; if no app handles it,
        // startActivity throws and nothing opens.
        Uri uri = Uri.parse("market://details?id=" + appStoreUrl);
        Intent in = new Intent("android.intent.action.VIEW", uri);
        try {
            startActivity(in);
        } catch (Exception ignored) {
        }
    }

    private void startMetronome() {
        // Resets to a fresh copy of primaryEngine, then starts it through TaskRunner, whose
        // callbacks here ignore both the start result and any failure.
        resetEngine();
        TaskRunner.run(MainActivity.this, new TaskCallable<Boolean>() {
            @Override
            public Boolean call() {
                return activeEngine.start();
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onSuccess(Context context, Boolean isStartSuccessful) {
            }

            @Override
            public void onFailure(Context context, Exception exception) {
            }
        });
    }

    private void initEngines() {
        // Sounds are set up before any engine is built.
        MetronomeSounds.init(this);

        primaryEngine = new Metronome();
        primaryEngine.setListener(this);
        // The copy is taken before setBeatCount(4), so activeEngine only gets that count after the
        // next replaceEngine.
        activeEngine = primaryEngine.copy();

        // The timer runs from now on although nothing plays yet; BeatTask returns at once until
        // activeEngine is playing.
        startTimer();
        primaryEngine.setBeatCount(4);
    }

    private void initTunerController() {
        // The activity is both the context and the PitchListener, so readings arrive in
        // onPitchDetected.
        pitchDetector = new PitchDetector(this, this);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each case either replies itself and returns, or breaks to the shared
        // result.success(true) at the end; unknown names get notImplemented. Example: pauseTuner
        // pauses the detector and replies true, while checkIfMicPermissionGranted replies with the
        // actual permission state.
        switch (call.method) {
            case "startMetronome": {
                startMetronome();
            }
            break;
            case "resumeTuner": {
                if (pitchDetector != null) {
                    pitchDetector.resume();
                }
            }
            break;
            case "pauseTuner": {
                if (pitchDetector != null) {
                    pitchDetector.pause();
                }
            }
            break;
            case "startTuner": {
                // Before any stopTuner has set tuningActive this does nothing, yet Flutter still
                // gets true.
                if (tuningActive && pitchDetector != null) {
                    pitchDetector.start();
                }
            }
            break;
            case "stopTuner": {
                // Resumes then stops the detector and marks tuning active, which enables a later
                // startTuner.
                if (pitchDetector != null) {
                    pitchDetector.resume();
                    pitchDetector.stop();
                    tuningActive = true;
                }
            }
            break;
            case "tuneFinish": {
                scheduleTuneFinish();
            }
            break;
            case "eCtp": {
                scheduleEmTick();
            }
            break;
            case "isNeedShowMicPermissionPage": {
                // Value fixed at startup in configureFlutterEngine.
                result.success(micPermissionDenied);
                return;
            }
            case "isNeedShowMicPermissionWarn": {
                result.success(permissionWarned);
                return;
            }
            case "showMicPermission": {
                // false means Deny anyway only closes the dialog and does not start tuning.
                showPermissionDialog(false);
            }
            break;
            case "checkMicPermission": {
                // Rechecks now; a still missing permission goes through the grace check.
                checkMicPermission();
            }
            break;
            case "checkIfMicPermissionGranted": {
                result.success(hasMicPermission());
                return;
            }
            case "moveTaskToBack": {
                moveTaskToBack(true);
            }
            break;
            case "stopMetronome": {
                // Stops and swaps the active engine; settings on primaryEngine are kept for the
                // next start.
                resetEngine();
            }
            break;
            case "setMetronomeTempoBPM": {
                // Tempo and pattern go to both engines so the running one changes at once and
                // later copies keep them; a missing mbp, v or f leaves the old value. A tempoBPM
                // that is not a Double throws before anything is applied, and the exception is
                // swallowed while Flutter still gets true.
                try {
                    primaryEngine.setTempo((Double) call.argument("tempoBPM"));
                    activeEngine.setTempo((Double) call.argument("tempoBPM"));
                    String metronome = call.argument("mbp");
                    if (metronome != null) {
                        BeatPattern model = JsonUtils.fromJson(metronome, BeatPattern.class);
                        primaryEngine.setBeatPattern(model);
                        activeEngine.setBeatPattern(model);
                    }
                    Integer v = call.argument("v");
                    if (v != null) {
                        vibrateMode = v;
                    }
                    Integer f = call.argument("f");
                    if (f != null) {
                        torchMode = f;
                    }
                } catch (Exception e) {
                }
            }
            break;
            case "getPreferenceInt": {
                // -1 is returned when the key is absent or the read throws, for example when the
                // stored value has another type.
                int value = -1;
                try {
                    String key = call.argument("key");
                    value = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(key, -1);
                } catch (Exception ignored) {
                }
                result.success(value);
                return;
            }
            case "gotoPermissionSettingPage": {
                AppUtils.openPermissionSettings(this);
            }
            break;
            case "openAppStore": {
                try {
                    String appStoreUrl = call.argument("appStoreUrl");
                    openAppStorePage(appStoreUrl);
                } catch (Exception ignored) {
                }
            }
            break;
            case "openAppStoreAndScore": {
                try {
                    // Opens the store page for this app's fixed package id.
                    openAppStorePage("tech.welridex.tuner.ii.erhutuner");
                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                    AppUtils.logError(e);
                }
                return;
            }
            case "shareApp": {
                try {
                    // Arguments are read as given; a missing title reaches the chooser as null.
                    String title = call.argument("title");
                    String shareMessage = call.argument("shareMessage");
                    shareText(title, shareMessage);
                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                    AppUtils.logError(e);
                }
                return;
            }
            // These names are accepted and answered true with no native work.
            case "diwB":
            case "eMp":
            case "checkCameraPermission":
            case "initTuner":
                break;
            case "playCorrectSound": {
                try {
                    CorrectSoundPlayer.getInstance().play();
                } catch (Exception ignored) {
                }
            }
            break;
            case "playInstrumentSound": {
                try {
                    // The two arguments are passed exactly as read from the call; any failure in
                    // InstrumentPlayer is ignored.
                    InstrumentPlayer.getInstance().play(
                            call.argument("instrumentType"),
                            call.argument("keyNumber")
                    );
                } catch (Exception ignored) {
                }
            }
            break;
            case "stopInstrumentSound": {
                try {
                    InstrumentPlayer.getInstance().stop();
                } catch (Exception ignored) {
                }
            }
            break;

            default:
                result.notImplemented();
                return;
        }

        result.success(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled before the engine stops so no further BeatTask runs are
        // scheduled; the detector and EventManager are released after.
        cancelTimer();
        activeEngine.stop();
        pitchDetector.stop();
        EventManager.getInstance().release();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!started) {
            started = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 258, the mic request, is handled: Flutter gets biz 2 and the permission is
        // rechecked. A refusal then reaches checkPermissionGrace, which finds the request time
        // just stamped, so it marks the warning and starts tuning instead of asking again.
        switch (requestCode) {
            case 258:
                try {
                    Map<String, Object> map = new HashMap<String, Object>() {{
                        put("biz", 2);
                    }};
                    bizChannel.send(map);
                } catch (Exception e) {
                }
                checkMicPermission();
                return;
        }
    }

    private void checkMicPermission() {
        routeMicPermission(hasMicPermission(), true);
    }

    @Override
    public void onPitchDetected(double frequency, double dbspl) {
        // Posted to the main thread because channel sends belong there.
        runOnUiThread(() -> sendFrequency(frequency, dbspl));
    }

    private void onDenyAnywayClicked(ConfirmDialog dialog, boolean isStart) {
        dialog.dismiss();
        if (isStart) {
            startTuning();
        }
    }

    private void onGrantClicked(ConfirmDialog dialog) {
        dialog.dismiss();
        AppUtils.openPermissionSettings(this);
    }

    @Override
    public void onMetronomeEvent(int level) {
        // Sends the raw level on levelChannel.
        levelChannel.send(level);
    }

    /**
     * Runs on the Timer's thread and hands each due beat to the main thread; postedBeat remembers
     * the last beat posted so the 8 ms polls post each beat once.
     */
    public class BeatTask extends TimerTask {

        final MainActivity activity = MainActivity.this;
        private Beat postedBeat;

        @Override
        public void run() {
            try {
                if (!activeEngine.isPlaying()) {
                    return;
                }
                // Frames the audio track has played, compared with each beat's framePosition to
                // tell when that beat is heard.
                int relativePosition = activeEngine.getPlayer().getAudioTrack().getPlaybackHeadPosition();
                // Caps the list by dropping the oldest beat once it holds more than 100, at most
                // one per tick.
                if (activeEngine.beats.size() > 100) {
                    activeEngine.beats.remove(0);
                }
                final int count = activeEngine.beats.size();
                // Scans newest first. A beat matching the current beat index is posted once its
                // frame is reached and it differs from postedBeat; the first older beat ends the
                // scan. Example: with beat index 5 and list indexes 3, 4, 5, 6, beat 6 is skipped,
                // 5 is checked, and 4 returns.
                for (int i = count - 1; i >= 0; i--) {
                    Beat beat = activeEngine.beats.get(i);
                    if (beat.index == activeEngine.getBeatIndex()) {
                        if (relativePosition > beat.framePosition && beat != postedBeat) {
                            postedBeat = beat;
                            runOnUiThread(() -> onBeat(beat));
                        }
                    } else if (beat.index < activeEngine.getBeatIndex()) {
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Runs on the main thread: sends the beat, tells the engine it was handled, and on the
         * first beat of a bar vibrates and/or blinks the torch when their modes are 1.
         */
        private void onBeat(final Beat beat) {

            metronomeChannel.send(new BeatMessage(BeatTask.this, beat));

            activeEngine.onBeatHandled();

            if (beat.beatInBar == 1) {
                if (vibrateMode == 1) {
                    vibrate();
                }
                if (torchMode == 1) {
                    blinkTorch();
                }
            }
        }
    }

}
