/*
 * Wraps one pitch reading as a map for Flutter's standard codec, keeping frequency and dbspl both
 * as map entries and as fields.
 */
package tech.welridex.tuner.tuner;

import java.util.HashMap;

class FrequencyMessage extends HashMap<String, Object> {

    final double frequency;
    final double dbspl;
    final MainActivity activity;

    FrequencyMessage(MainActivity activity, double frequency, double dbspl) {
        super();
        this.activity = activity;
        this.frequency = frequency;
        this.dbspl = dbspl;

        put("frequency", frequency);
        put("dbspl", dbspl);
    }
}
