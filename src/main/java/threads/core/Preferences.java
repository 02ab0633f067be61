/*
 * Reads and writes the library's settings in one private SharedPreferences file: the host PID, the
 * push token, two timeouts in seconds and the relay switch. Getters fall back to defaults when a
 * key was never written. Setters use apply, so a value is visible to the next read at once while
 * the disk write happens in the background.
 */
package threads.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Preconditions;

import threads.ipfs.api.PID;

public class Preferences {
    private static final String TAG = Preferences.class.getSimpleName();
    private static final String PID_KEY = "pidKey";
    private static final String TOKEN_KEY = "tokenKey";
    private static final String CONNECTION_TIMEOUT_KEY = "connectionTimeoutKey";
    private static final String MAX_THRESHOLD_KEY = "maxThresholdKey";
    private static final String AUTO_CONNECT_RELAY_KEY = "autoConnectRelayKey";

    private static SharedPreferences getSharedPreferences(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        // The file name is the class's simple name, "Preferences", which keeps it apart from the
        // files named "THREADS" and "IPFS".
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @Nullable
    public static PID getPID(@NonNull Context context) {
        String pid = getSharedPreferences(context).getString(PID_KEY, "");
        // An empty stored value, the default, means no PID has been saved yet, so callers get null
        // rather than a PID made from empty text.
        if (pid.isEmpty()) {
            return null;
        }
        return PID.create(pid);
    }

    public static void setPID(@NonNull Context context, @NonNull PID pid) {
        Preconditions.checkNotNull(pid);
        getSharedPreferences(context).edit().putString(PID_KEY, pid.getPid()).apply();
    }

    @NonNull
    public static String getToken(@NonNull Context context) {
        // Empty when no token has been stored.
        return getSharedPreferences(context).getString(TOKEN_KEY, "");
    }

    public static void setToken(@NonNull Context context, @NonNull String token) {
        Preconditions.checkNotNull(token);
        getSharedPreferences(context).edit().putString(TOKEN_KEY, token).apply();
    }

    // Seconds that connecting to a user may take.
    public static int getConnectionTimeout(@NonNull Context context) {
        return getSharedPreferences(context).getInt(CONNECTION_TIMEOUT_KEY, 15);
    }

    // Seconds that a swarm peer or relay may take to connect before it counts as unreachable.
    public static int getMaxThreshold(@NonNull Context context) {
        return getSharedPreferences(context).getInt(MAX_THRESHOLD_KEY, 5);
    }

    public static boolean isAutoConnectRelay(@NonNull Context context) {
        return getSharedPreferences(context).getBoolean(AUTO_CONNECT_RELAY_KEY, false);
    }

    public static void setAutoConnectRelay(@NonNull Context context, boolean enable) {
        getSharedPreferences(context).edit().putBoolean(AUTO_CONNECT_RELAY_KEY, enable).apply();
    }
}
