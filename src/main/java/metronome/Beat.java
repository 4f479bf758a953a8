package metronome;

public class Beat {

    // From 0 since start.
    public final int index;
    // From 1.
    public final int beatInBar;
    // The frame of the AudioTrack's stream where the beat's click starts.
    public final int framePosition;

    Beat(int index, int beatInBar, int framePosition) {
        this.index = index;
        this.beatInBar = beatInBar;
        this.framePosition = framePosition;
    }
}
