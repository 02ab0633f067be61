/*
 * Publishes the current fcm token in this device's peer record. publishToken loads the host's peer
 * and writes the token only when it differs from the stored "fcm" value or when no record exists.
 * It then saves the record locally and inserts it on IOTA.
 */
package threads.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Preconditions;

import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.THREADS;
import threads.core.api.Peer;
import threads.iota.IOTA;
import threads.ipfs.api.PID;

public class TokenService {
    public static void publishToken(@NonNull Context context) {
        Preconditions.checkNotNull(context);

        String token = Preferences.getToken(context);
        THREADS threads = Singleton.getInstance(context).getThreads();
        // An empty token skips all work, and any later error is logged to the console listener
        // rather than thrown.
        if (!token.isEmpty()) {
            try {
                PID host = Preferences.getPID(context);
                if (host != null) {
                    Peer peer = threads.getPeerByPID(host);
                    if (peer != null) {
                        String oldToken = peer.getAdditional("fcm");
                        // Example: if the stored token equals the current one, there is no local
                        // update and no IOTA insert.
                        if (!oldToken.equals(token)) {
                            peer.addAdditional("fcm", token, false);
                            threads.updatePeer(peer);
                            insertPeer(context, peer);
                        }
                    } else {
                        peer = threads.createPeer(host);
                        peer.addAdditional("fcm", token, false);
                        threads.storePeer(peer);
                        insertPeer(context, peer);
                    }

                }


            } catch (Throwable e) {
                Singleton.getInstance(context).getConsoleListener().
                        debug("" + e.getLocalizedMessage());
            }
        }
    }


    /**
     * Follows the same steps as insertPeer in PeerService: it fails with NullPointerException when
     * IOTA is unavailable, and a false result is only logged.
     */
    private static void insertPeer(@NonNull Context context, @NonNull Peer peer) {

        THREADS threads = Singleton.getInstance(context).getThreads();
        IOTA iota = Singleton.getInstance(context).getIota();
        Preconditions.checkNotNull(iota);

        // inserting the peer to the iota again
        // this means that multiple versions of the FCM tokens are stored on the IOTA
        threads.setHash(peer, null);
        threads.setBundle(peer, null);

        Singleton.getInstance(context).getConsoleListener().
                debug("Storing peer ... ");

        boolean success = threads.insertPeer(iota, peer);

        Singleton.getInstance(context).getConsoleListener().
                debug("Storing peer success : " + success);

    }
}
