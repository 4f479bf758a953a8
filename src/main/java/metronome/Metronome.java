/*
 * Generates a click track and streams it to an AudioTrack from a writer thread that keeps about
 * LEAD seconds ahead of real time. For each beat the writer builds that beat's level click
 * followed by silence up to the next beat, records the beat with its frame, posts its level to the
 * listener on the main thread, and then writes the PCM. The setters and a listener go in before
 * start, and the beat count must not be zero. stop ends the writer's loop, and the writer itself
 * then stops and releases the track.
 */
package metronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import model.BeatPattern;

import static sound.PcmPlayer.RATE;

/**
 * Streams clicks to an AudioTrack from its own thread, one beat at a time, and records each beat
 * with the frame where its click starts.
 */
public class Metronome {

    // How far ahead of real time the writer may run, in seconds.
    private static final double LEAD = 0.05;

    // Read and trimmed by the caller's timer while the writer adds to it.
    public final List<Beat> beats = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Player player = new Player();

    private double tempo = 120.0;
    private int beatCount;
    private BeatPattern beatPattern;
    private double offset;
    private double elapsedTime;
    private MetronomeListener listener;
    private volatile int beatIndex;
    /**
     * Non-null exactly while a writer runs; each writer loops only while this still refers to its
     * own thread.
     */
    private volatile Thread writer;
    private AudioTrack audioTrack;

    // A fresh, stopped engine with the same settings and listener.
    public Metronome copy() {
        // beats and beatIndex are not carried over, so the copy starts a new beat list from index
        // 0, while elapsedTime is copied as it stands.
        Metronome copy = new Metronome();
        copy.tempo = tempo;
        copy.beatCount = beatCount;
        copy.beatPattern = beatPattern;
        copy.offset = offset;
        copy.elapsedTime = elapsedTime;
        copy.listener = listener;
        return copy;
    }

    public void setListener(MetronomeListener listener) {
        this.listener = listener;
    }

    public void setTempo(double tempo) {
        this.tempo = tempo;
    }

    public void setBeatCount(int beatCount) {
        this.beatCount = beatCount;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public void setElapsedTime(double elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public void setBeatPattern(BeatPattern beatPattern) {
        this.beatPattern = beatPattern;
    }

    public Boolean start() {
        try {
            // The buffer is RATE bytes, which at 2 bytes a frame holds half a second of audio.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, RATE, AudioTrack.MODE_STREAM);
            audioTrack.play();
        } catch (Exception e) {
            return false;
        }
        writer = new Thread(this::write);
        writer.start();
        return true;
    }

    public void stop() {
        Thread thread = writer;
        // Clearing the field is what ends the writer's loop and drops its queued listener posts;
        // the interrupt only wakes it from a sleep.
        writer = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isPlaying() {
        return writer != null;
    }

    // The index of the next beat to report.
    public int getBeatIndex() {
        return beatIndex;
    }

    public void onBeatHandled() {
        beatIndex++;
    }

    public Player getPlayer() {
        return player;
    }

    // With no pattern the bar's first beat is accented and the others plain.
    int levelOf(int beatInBar) {
        if (beatPattern == null || beatPattern.levels == null) {
            // E.g. a 4-beat bar gives 2, 1, 1, 1.
            return beatInBar == 1 ? 2 : 1;
        }
        // Levels repeat across the bar: levels [0, 2] in a 3-beat bar give 0, 2, 0.
        return beatPattern.levels[(beatInBar - 1) % beatPattern.levels.length];
    }

    private void write() {
        Thread self = Thread.currentThread();
        long startNanos = System.nanoTime();
        double startTime = elapsedTime;
        try {
            for (int index = 0; writer == self; index++) {
                // Seconds of audio written minus real seconds passed; e.g. at 120 bpm, right after
                // the first 0.5 s beat this is about 0.5, and the sleep of 451 ms brings it back
                // down to LEAD.
                double ahead = elapsedTime - startTime - (System.nanoTime() - startNanos) / 1e9;
                if (ahead > LEAD) {
                    Thread.sleep((long) ((ahead - LEAD) * 1000) + 1);
                }
                int beatInBar = index % beatCount + 1;
                int level = levelOf(beatInBar);
                // Both beat edges are rounded from the running elapsedTime rather than from a
                // per-beat length, so rounding error does not add up; at 120 bpm a beat is 22050
                // frames, 44100 bytes.
                int start = (int) Math.round(elapsedTime * RATE);
                elapsedTime += 60 / tempo;
                byte[] pcm = new byte[((int) Math.round(elapsedTime * RATE) - start) * 2];
                // The 1323-sample click fills the start of the beat and the rest stays zero; a
                // beat shorter than the click cuts it off.
                System.arraycopy(MetronomeSounds.clicks[level], 0, pcm, 0,
                        Math.min(MetronomeSounds.clicks[level].length, pcm.length));
                // offset shifts only the recorded position, not the audio.
                beats.add(new Beat(index, beatInBar, (int) Math.round(offset * RATE) + start));
                mainHandler.post(() -> {
                    // Posts still queued after stop are dropped here.
                    if (writer == self) {
                        listener.onMetronomeEvent(level);
                    }
                });
                audioTrack.write(pcm, 0, pcm.length);
            }
        } catch (InterruptedException ignored) {
        } finally {
            // Runs however the loop ends, so the writer thread shuts down the track it wrote to.
            audioTrack.stop();
            audioTrack.release();
        }
    }

    public class Player {

        public AudioTrack getAudioTrack() {
            return audioTrack;
        }
    }
}
