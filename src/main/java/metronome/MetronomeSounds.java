/*
 * Builds the three click sounds on the first init only, as 16-bit PCM shared by every Metronome.
 */
package metronome;

import android.content.Context;

import sound.PcmPlayer;

public class MetronomeSounds {

    // One 30 ms click a level, as PCM: 0 silent, 1 plain, 2 accented (louder and higher).
    static byte[][] clicks;

    public static synchronized void init(Context context) {
        if (clicks != null) {
            return;
        }
        clicks = new byte[3][];
        for (int level = 0; level < 3; level++) {
            double[] samples = new double[PcmPlayer.RATE * 3 / 100];
            for (int i = 0; i < samples.length; i++) {
                // Amplitude 0.4 per level at 600 + 400 × level Hz: level 0 is silent, 1 is 1000 Hz
                // and 2 is 1400 Hz, each decaying over roughly 200 samples.
                samples[i] = 0.4 * level * Math.sin(2 * Math.PI * (600 + 400 * level) * i / PcmPlayer.RATE)
                        * Math.exp(-i / 200.0);
            }
            clicks[level] = PcmPlayer.toPcm(samples);
        }
    }
}
