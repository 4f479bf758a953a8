package sound;

public class CorrectSoundPlayer extends PcmPlayer {

    private static final CorrectSoundPlayer INSTANCE = new CorrectSoundPlayer();

    public static CorrectSoundPlayer getInstance() {
        return INSTANCE;
    }

    // Two rising bell tones, E6 then A6, each fading out: the string is in tune.
    public void play() {
        double[] samples = new double[RATE * 2 / 5];
        for (int i = 0; i < samples.length; i++) {
            double t = (double) i / RATE;
            double start = t < 0.12 ? 0 : 0.12;
            double frequency = t < 0.12 ? 1318.51 : 1760.0;
            samples[i] = 0.5 * Math.sin(2 * Math.PI * frequency * (t - start)) * Math.exp(-12 * (t - start));
        }
        playSamples(samples);
    }
}
