/*
 * Runs a capture loop that reads the microphone in fixed blocks. For each full block taken while
 * not paused, it estimates the fundamental with detect and the loudness with level and passes both
 * to the listener. start does nothing without the record permission or when a loop already runs.
 * stop ends the loop, waits for it, and only then releases the recorder.
 */
package pitch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone on its own thread and gives the listener, on that thread, the pitch (YIN)
 * and level of each block of samples.
 */
public class PitchDetector implements Runnable {

    static final int RATE = 44100;
    static final int BLOCK = 4096;
    // The lowest and highest pitch looked for, in Hz.
    static final int LOWEST = 60;
    static final int HIGHEST = 2000;
    static final double THRESHOLD = 0.15;

    private final Context context;
    private final PitchListener listener;
    private volatile boolean paused;
    private volatile Thread thread;
    private AudioRecord record;

    public PitchDetector(Context context, PitchListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void start() {
        if (thread != null || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, BLOCK * 4);
        record.startRecording();
        thread = new Thread(this);
        thread.start();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public synchronized void stop() {
        Thread running = thread;
        if (running == null) {
            return;
        }
        // Cleared before stopping so the loop exits, and joined before release so the recorder is
        // not freed while the thread may still read from it.
        thread = null;
        record.stop();
        try {
            running.join();
        } catch (InterruptedException ignored) {
        }
        record.release();
    }

    @Override
    public void run() {
        short[] block = new short[BLOCK];
        while (thread == Thread.currentThread()) {
            // Reading goes on while paused, so the buffer keeps being emptied; a read shorter than
            // BLOCK is dropped.
            if (record.read(block, 0, BLOCK) == BLOCK && !paused) {
                double frequency = detect(block);
                // Checked again after detect, which takes time, so no result goes out once stop or
                // pause has happened meanwhile.
                if (thread == Thread.currentThread() && !paused) {
                    listener.onPitchDetected(frequency, level(block));
                }
            }
        }
    }

    // 20 log10 of the RMS, in 16-bit sample units.
    public static double level(short[] samples) {
        double sum = 0;
        for (short sample : samples) {
            sum += (double) sample * sample;
        }
        // A full-scale sine, RMS about 23170, gives about 87; an all-zero block gives negative
        // infinity.
        return 20 * Math.log10(Math.sqrt(sum / samples.length));
    }

    // YIN: the first dip of the cumulative mean normalised difference below THRESHOLD, refined by
    // a parabola through its neighbours. -1 when there is none.
    public static double detect(short[] samples) {
        // Lags 22 to 735 set the range: 44100/735 is 60 Hz and 44100/22 about 2005 Hz. A
        // 4096-sample block leaves a window of 3361.
        int maxLag = RATE / LOWEST;
        int window = samples.length - maxLag;
        double[] difference = new double[maxLag + 2];
        double sum = 0;
        for (int lag = 1; lag <= maxLag + 1; lag++) {
            double total = 0;
            for (int i = 0; i < window - 1; i++) {
                double delta = samples[i] - samples[i + lag];
                total += delta * delta;
            }
            sum += total;
            // Each lag's difference is divided by the running mean of all differences so far. When
            // they are all zero, as in silence, it is 1, so no lag passes THRESHOLD and the result
            // is -1.
            difference[lag] = sum == 0 ? 1 : total * lag / sum;
        }
        for (int lag = RATE / HIGHEST; lag <= maxLag; lag++) {
            if (difference[lag] < THRESHOLD) {
                // Walks on to the bottom of the dip, not just its first lag under THRESHOLD.
                while (lag < maxLag && difference[lag + 1] < difference[lag]) {
                    lag++;
                }
                double before = difference[lag - 1];
                double after = difference[lag + 1];
                double curve = before - 2 * difference[lag] + after;
                // Adds the parabola's vertex offset to the lag; e.g. a 440 Hz tone dips near lag
                // 100, and 44100 / 100.23 gives 440.
                return (double) RATE / (lag + (curve == 0 ? 0 : (before - after) / (2 * curve)));
            }
        }
        return -1;
    }
}
