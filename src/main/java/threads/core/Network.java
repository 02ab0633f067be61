/*
 * Answers whether the device has a connected active network, giving false when the connectivity
 * service is unavailable.
 */
package threads.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.core.util.Preconditions;

public class Network {

    public static boolean isConnected(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // A null info means no active network and counts as offline.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
