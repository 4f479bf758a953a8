/*
 * Wraps one metronome beat as a map sent to Flutter, carrying biz 0, a bar number and the beat's
 * place in its bar.
 */
package tech.welridex.tuner.tuner;

import metronome.Beat;

import java.util.HashMap;

class BeatMessage extends HashMap<String, Object> {

    final Beat beat;
    final MainActivity.BeatTask beatTask;


    BeatMessage(MainActivity.BeatTask beatTask, Beat beat) {
        super();
        this.beatTask = beatTask;
        this.beat = beat;
        put("biz", 0);
        // Integer division, so beat index 9 gives bar 9/4 + 1 = 3.
        put("bar", beatTask.activity.activeEngine.getBeatIndex()/4 + 1);
        put("beat", beat.beatInBar);
    }
}
