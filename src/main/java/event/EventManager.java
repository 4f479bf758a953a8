/*
 * Keeps a persistent count of an event in the default SharedPreferences through one shared
 * instance. init must supply a Context before trigger counts anything, and after release trigger
 * does nothing.
 */
package event;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counts tune-finish events in the default SharedPreferences under KEY.
 */
public class EventManager {

    public static final String KEY = "eventCount";
    private static final EventManager INSTANCE = new EventManager();

    private Context context;

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void trigger() {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the stored count, 0 when absent, and writes it back plus one.
        preferences.edit().putInt(KEY, preferences.getInt(KEY, 0) + 1).apply();
    }

    public void release() {
        context = null;
    }
}
