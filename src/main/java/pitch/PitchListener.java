package pitch;

public interface PitchListener {

    // frequency in Hz, -1 when the block has no clear pitch; dbspl is 20 log10 of its RMS.
    void onPitchDetected(double frequency, double dbspl);
}
