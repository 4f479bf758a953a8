package instrument;

import sound.PcmPlayer;

public class InstrumentPlayer extends PcmPlayer {

    // For each instrument type: the decay per second, then the amplitudes of the harmonics. Type 0
    // is a bowed string, type 1 a plucked one.
    static final double[][] TIMBRES = {{0, 1, 0.7, 0.5, 0.35, 0.25, 0.15}, {1.5, 1, 0.4, 0.15, 0.05}};
    static final double SECONDS = 3;

    private static final InstrumentPlayer INSTANCE = new InstrumentPlayer();

    public static InstrumentPlayer getInstance() {
        return INSTANCE;
    }

    // Piano key 49 is A4, 440 Hz; each key is a semitone.
    public static double frequency(int keyNumber) {
        return 440 * Math.pow(2, (keyNumber - 49) / 12.0);
    }

    public void play(int instrumentType, int keyNumber) {
        double[] timbre = TIMBRES[instrumentType % TIMBRES.length];
        double frequency = frequency(keyNumber);
        double[] samples = new double[(int) (RATE * SECONDS)];
        for (int i = 0; i < samples.length; i++) {
            double t = (double) i / RATE;
            double sum = 0;
            for (int k = 1; k < timbre.length && k * frequency < RATE / 2; k++) {
                sum += timbre[k] * Math.sin(2 * Math.PI * k * frequency * t);
            }
            double envelope = Math.min(1, Math.min(t, SECONDS - t) / 0.02) * Math.exp(-timbre[0] * t);
            samples[i] = 0.3 * sum * envelope;
        }
        playSamples(samples);
    }
}
