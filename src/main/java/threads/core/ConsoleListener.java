package threads.core;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Receives the library's progress messages; this one writes them to the Android log.
 */
public class ConsoleListener {
    /**
     * All three levels share one tag, so a log filter on the class name shows every message.
     */
    private static final String TAG = ConsoleListener.class.getSimpleName();

    public void debug(@NonNull String message) {
        Log.d(TAG, message);
    }

    public void info(@NonNull String message) {
        Log.i(TAG, message);
    }

    public void error(@NonNull String message) {
        Log.e(TAG, message);
    }
}
