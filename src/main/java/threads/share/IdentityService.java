/*
 * Publishes this device's own peer record and connects to other users, with discovery gated by a
 * stored flag. publishIdentity compares the local IPFS node's current multiaddresses with the
 * stored Peer for the host PID. It then creates or refreshes that record, and insertPeer clears
 * the record's hash and writes it to IOTA through THREADS. connectUser first tries the addresses
 * of a peer looked up through IOTA, then falls back to a plain swarm connect by PID. All
 * collaborators come from the Singleton, and the discovery flag lives in a private
 * SharedPreferences file named after the class.
 */
package threads.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Preconditions;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import threads.core.Network;
import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.THREADS;
import threads.core.api.Addresses;
import threads.core.api.Peer;
import threads.iota.IOTA;
import threads.ipfs.IPFS;
import threads.ipfs.api.PID;
import threads.ipfs.api.PeerInfo;

public class IdentityService {
    private static final String TAG = IdentityService.class.getSimpleName();
    private static final String SUPPORT_PEER_DISCOVERY_KEY = "supportPeerDiscoveryKey";


    /**
     * Returns true when the flag was never written, so discovery stays on until
     * setSupportPeerDiscovery(false) is called.
     */
    public static boolean isSupportPeerDiscovery(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        SharedPreferences sharedPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(SUPPORT_PEER_DISCOVERY_KEY, true);
    }


    public static void setSupportPeerDiscovery(@NonNull Context context, boolean enable) {
        Preconditions.checkNotNull(context);
        SharedPreferences sharedPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SUPPORT_PEER_DISCOVERY_KEY, enable);
        editor.apply();
    }


    public static void identity(@NonNull Context context) {
        Preconditions.checkNotNull(context);

        // Each call makes a fresh single-thread executor. Calling shutdown right after submit lets
        // the queued task still run and then lets the thread end, so the caller returns at once
        // and failures are only logged.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                if (Network.isConnected(context)) {
                    IdentityService.publishIdentity(context);
                }
            } catch (Throwable e) {
                Log.e(TAG, "" + e.getLocalizedMessage(), e);
            }
        });
        executor.shutdown();

    }

    public static void publishIdentity(@NonNull Context context) {
        Preconditions.checkNotNull(context);


        if (!Network.isConnected(context)) {
            return;
        }

        if (!isSupportPeerDiscovery(context)) {
            return;
        }
        IPFS ipfs = Singleton.getInstance(context).getIpfs();
        THREADS threads = Singleton.getInstance(context).getThreads();
        if (ipfs != null) {

            try {
                PID host = Preferences.getPID(context);
                if (host != null) {
                    PeerInfo info = ipfs.id();
                    Preconditions.checkNotNull(info);
                    List<String> addresses = info.getMultiAddresses();

                    Peer peer = threads.getPeerByPID(host);
                    if (peer != null) {

                        // A stored peer without a hash is always republished. Otherwise it is
                        // republished only when some current address's key is missing, so
                        // addresses that merely disappeared do not trigger an update.
                        boolean update = !peer.hasHash();
                        if (!update) {
                            Addresses peerAddresses = peer.getAddresses();
                            for (String address : addresses) {
                                // Keys are the decimal text of String.hashCode, the same form
                                // createPeer and updatePeer store. For example, an address whose
                                // hashCode is -12345 is looked up as "-12345".
                                if (!peerAddresses.containsKey("" + address.hashCode())) {
                                    update = true;
                                    break;
                                }
                            }
                        }
                        if (update) {
                            updatePeer(context, peer, addresses);
                        }

                    } else {
                        createPeer(context, host, addresses);
                    }

                }
            } catch (Throwable e) {
                Singleton.getInstance(context).getConsoleListener().debug("" + e.getLocalizedMessage());
            }

        }
    }

    private static void createPeer(@NonNull Context context, @NonNull PID user
            , @NonNull List<String> addresses) {
        THREADS threads = Singleton.getInstance(context).getThreads();
        try {
            Peer peer = threads.createPeer(user);

            // set an alias
            String alias = threads.getUserAlias(user);
            peer.addAdditional("alias", alias, false);


            for (String address : addresses) {
                // Strips the first occurrence of the PID from the address, so ".../ipfs/<pid>" is
                // stored as ".../ipfs/"; connectPeer appends the PID again. replaceFirst treats
                // the PID as a regular expression.
                String small = address.replaceFirst(user.getPid(), "");
                peer.addAddress("" + address.hashCode(), small);
            }

            // The peer is stored locally before the IOTA insert, so a failed insert still leaves a
            // local record. Exceptions from either step are only reported as debug output.
            threads.storePeer(peer);

            insertPeer(context, peer);

        } catch (Throwable e) {
            Singleton.getInstance(context).getConsoleListener().debug("" + e.getLocalizedMessage());
        }
    }

    public static Peer getPeer(@NonNull Context context, @NonNull PID user) {
        Preconditions.checkNotNull(context);

        THREADS threads = Singleton.getInstance(context).getThreads();
        IOTA iota = Singleton.getInstance(context).getIota();

        // With discovery off this returns null, which makes connectUser skip straight to the swarm
        // connect by PID.
        if (isSupportPeerDiscovery(context)) {
            return threads.getPeer(iota, user);
        }
        return null;
    }

    private static void insertPeer(@NonNull Context context, @NonNull Peer peer) {
        THREADS threads = Singleton.getInstance(context).getThreads();
        IOTA iota = Singleton.getInstance(context).getIota();
        Preconditions.checkNotNull(iota);

        threads.setHash(peer, null);

        long start = System.currentTimeMillis();

        boolean success = threads.insertPeer(iota, peer);

        // Integer division truncates to whole seconds, so a 1999 ms insert is reported as 1.
        long time = (System.currentTimeMillis() - start) / 1000;

        if (success) {
            Singleton.getInstance(context).getConsoleListener().
                    info("Success store peer : " + time + " [s]");
        } else {
            Singleton.getInstance(context).getConsoleListener().
                    error("Failed store peer : " + time + " [s]");
        }
    }

    public static boolean connectUser(@NonNull Context context,
                                      @NonNull PID user) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(user);

        // Delegates with the timeout stored in Preferences.
        int timeout = Preferences.getConnectionTimeout(context);
        return connectUser(context, user, timeout);
    }

    public static boolean connectUser(@NonNull Context context,
                                      @NonNull PID user,
                                      int timeout) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(user);


        if (!Network.isConnected(context)) {
            return false;
        }

        IPFS ipfs = Singleton.getInstance(context).getIpfs();

        if (ipfs != null) {

            // if there is any peer data from other peers, try to connect
            Peer peer = getPeer(context, user);
            if (peer != null) {
                if (connectPeer(context, peer, timeout)) {
                    return true;
                }
            }

            // Reached when IPFS is present and the peer is unknown, discovery is off, or none of
            // its stored addresses connected.
            return ipfs.swarmConnect(user, timeout);
        }
        return false;
    }


    private static boolean connectPeer(@NonNull Context context, @NonNull Peer peer, int timeout) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(peer);

        // Stays false when IPFS is missing or the peer has no addresses. The loop stops at the
        // first address that connects, and an address that throws is logged while the next one is
        // tried.
        AtomicBoolean connected = new AtomicBoolean(false);
        IPFS ipfs = Singleton.getInstance(context).getIpfs();

        Addresses addresses = peer.getAddresses();

        if (ipfs != null) {
            for (String address : addresses.values()) {
                try {
                    // Rebuilds the full multiaddress by appending the PID that was stripped when
                    // the address was saved.
                    String ma = address.concat(peer.getPID().getPid());
                    boolean connect = ipfs.swarmConnect(ma, timeout);
                    if (connect) {
                        Log.e(TAG, "Success : " + ma);
                        connected.set(true);
                        break;
                    }
                } catch (Throwable e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return connected.get();
    }


    private static void updatePeer(@NonNull Context context, @NonNull Peer peer,
                                   @NonNull List<String> addresses) {
        THREADS threads = Singleton.getInstance(context).getThreads();
        try {

            Set<String> addressData = peer.getAddresses().keySet();
            for (String key : addressData) {
                peer.removeAddress(key);
            }

            // The new list replaces all old entries, keyed and trimmed exactly as in createPeer,
            // so the key check in publishIdentity matches on the next run.
            for (String address : addresses) {
                String small = address.replaceFirst(peer.getPID().getPid(), "");
                peer.addAddress("" + address.hashCode(), small);
            }

            // The local record is updated first and then republished to IOTA. A throw from either
            // step is only reported as debug output.
            threads.updatePeer(peer);
            insertPeer(context, peer);

        } catch (Throwable e) {
            Singleton.getInstance(context).getConsoleListener().debug("" + e.getLocalizedMessage());
        }
    }

}
