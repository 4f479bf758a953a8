package model;

/**
 * The level of each beat of the bar, as Flutter sends it: 0 silent, 1 plain, 2 accented.
 */
public class BeatPattern {

    public int[] levels;
}
