package tech.welridex.tuner.tuner;

import metronome.Beat;

import java.util.HashMap;

/**
 * bar = getBeatIndex() / 4 + 1, assuming four beats per bar: index 9 gives 9 / 4 = 2, so bar 3.
 */
class BeatMessage extends HashMap<String, Object> {

    final Beat beat;
    final MainActivity.TunerTask tunerTask;


    BeatMessage(MainActivity.TunerTask tunerTask, Beat beat) {
        super();
        this.tunerTask = tunerTask;
        this.beat = beat;
        put("biz", 0);
        put("bar", tunerTask.activity.tunerEngine.getBeatIndex()/4 + 1);
        put("beat", beat.beatInBar);
    }
}
