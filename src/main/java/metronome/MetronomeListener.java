package metronome;

public interface MetronomeListener {

    // The level of the beat just written: 0 silent, 1 plain, 2 accented.
    void onMetronomeEvent(int level);
}
