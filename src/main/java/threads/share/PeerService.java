/*
 * Keeps this device's own peer record current with reachable relay addresses, an optional direct
 * swarm peer and the current fcm token, and republishes the record to IOTA whenever it changes.
 * publishPeer is the entry point. It first probes the stored direct peer and the stored relays. If
 * fewer than MAX_RELAYS relays answered, or the direct peer failed, it searches the IPFS swarm for
 * replacements and merges them through updatePeer; when no record exists it builds one through
 * createPeer. Both paths end in insertPeer, which writes a new IOTA entry. With relay auto-connect
 * off, the work falls back to TokenService, which publishes only the token.
 */
package threads.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import threads.core.Preferences;
import threads.core.Singleton;
import threads.core.THREADS;
import threads.core.api.Addresses;
import threads.core.api.Peer;
import threads.iota.IOTA;
import threads.ipfs.IPFS;
import threads.ipfs.api.PID;

public class PeerService {

    /**
     * Target number of connected relays: below it publishPeer looks for more, and getRelayPeers
     * stops once it has selected this many.
     */
    private static final int MAX_RELAYS = 3;

    /**
     * Returns without publishing when IPFS is missing or no host PID is stored; any thrown error
     * is logged to the console listener instead of propagating.
     */
    public static void publishPeer(@NonNull Context context) {
        Preconditions.checkNotNull(context);

        if (Preferences.isAutoConnectRelay(context)) {
            IPFS ipfs = Singleton.getInstance(context).getIpfs();
            THREADS threadsApi = Singleton.getInstance(context).getThreads();


            if (ipfs != null) {
                try {
                    PID host = Preferences.getPID(context);
                    if (host != null) {
                        Peer peer = threadsApi.getPeerByPID(host);
                        if (peer != null) {

                            // Both probes run before the search because updatePeerRelays removes
                            // unreachable relays from the peer, so the address key set read
                            // afterwards holds only live relays, and those become the ignore list
                            // for the search.
                            boolean isDirectPeerValid = isDirectPeerValid(context, peer);
                            int numRelays = updatePeerRelays(context, peer);

                            // Example: three stored relays with one failing to connect give
                            // numRelays 2, and 2 < 3 starts a search; three live relays plus a
                            // valid direct peer mean nothing is written.
                            if (numRelays < MAX_RELAYS || !isDirectPeerValid) {
                                Addresses addresses = peer.getAddresses();
                                List<threads.ipfs.api.Peer> relayPeers =
                                        getRelayPeers(context, addresses.keySet());
                                threads.ipfs.api.Peer directPeer = null;
                                // A still-valid direct peer is kept, and passing null leaves its
                                // stored pid and peer entries untouched in updatePeer.
                                if (!isDirectPeerValid) {
                                    directPeer = getDirectPeer(context);
                                }
                                updatePeer(context, peer, relayPeers, directPeer);
                            }

                        } else {
                            // No record exists yet for this host, so every swarm relay is a
                            // candidate and a direct peer is always sought.
                            List<threads.ipfs.api.Peer> relayPeers =
                                    getRelayPeers(context, new HashSet<>());
                            threads.ipfs.api.Peer directPeer = getDirectPeer(context);
                            createPeer(context, host, relayPeers, directPeer);
                        }

                    }

                } catch (Throwable e) {
                    Singleton.getInstance(context).getConsoleListener().debug("" + e.getLocalizedMessage());
                }
            }
        } else {
            TokenService.publishToken(context);
        }
    }

    /**
     * Returns true when the stored direct peer is already connected or swarmConnect to its address
     * succeeds within the max threshold; an empty stored "peer" address or a missing IPFS instance
     * gives false.
     */
    private static boolean isDirectPeerValid(@NonNull Context context, @NonNull Peer peer) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(peer);

        int thresholdMax = Preferences.getMaxThreshold(context);
        AtomicBoolean peerValid = new AtomicBoolean(false);

        IPFS ipfs = Singleton.getInstance(context).getIpfs();
        if (ipfs != null) {
            String ma = peer.getAdditional("peer");
            if (!ma.isEmpty()) {
                String pid = peer.getAdditional("pid");
                if (!ipfs.isConnected(PID.create(pid))) {
                    // The dial address is the stored multiaddress, then the ipfs style name, then
                    // the pid, joined with slashes.
                    boolean connect = ipfs.swarmConnect(
                            ma + "/" + IPFS.Style.ipfs.name() + "/" + pid, thresholdMax);
                    if (connect) {
                        peerValid.set(true);
                    } else {
                        Singleton.getInstance(context).getConsoleListener().
                                debug("Direct peer not valid anymore : " + pid);
                    }
                } else {
                    peerValid.set(true);
                }
            }
        }
        return peerValid.get();
    }

    /**
     * Counts stored relays that are connected or can be reconnected. A relay that fails to connect
     * is removed from the peer, and the record is stored once at the end only if something was
     * removed. A relay whose probe throws is neither counted nor removed, and the loop moves on to
     * the next one.
     */
    private static int updatePeerRelays(@NonNull Context context, @NonNull Peer peer) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(peer);

        int thresholdMax = Preferences.getMaxThreshold(context);
        AtomicInteger connected = new AtomicInteger(0);
        AtomicBoolean peerChanged = new AtomicBoolean(false);
        IPFS ipfs = Singleton.getInstance(context).getIpfs();
        Addresses addresses = peer.getAddresses();

        if (ipfs != null) {
            for (String relay : addresses.keySet()) {
                try {
                    String ma = addresses.get(relay);
                    Preconditions.checkNotNull(ma);
                    PID relayPID = PID.create(relay);
                    if (!ipfs.isConnected(relayPID)) {
                        boolean connect = ipfs.swarmConnect(
                                ma + "/" + IPFS.Style.ipfs.name() + "/" + relay, thresholdMax);
                        if (connect) {
                            connected.incrementAndGet();
                        } else {
                            Singleton.getInstance(context).getConsoleListener().
                                    debug("Relay not valid anymore : " + relayPID);

                            peer.removeAddress(relay);
                            peerChanged.set(true);
                        }
                    } else {
                        connected.incrementAndGet();
                    }

                } catch (Throwable e) {
                    Singleton.getInstance(context).getConsoleListener().
                            debug("" + e.getLocalizedMessage());
                }
            }
        }

        if (peerChanged.get()) {
            Singleton.getInstance(context).getThreads().storePeer(peer);
        }

        return connected.get();
    }


    /**
     * Builds and saves a new record for user holding the token, the optional direct peer's pid and
     * address, and one address per selected relay, then publishes it; errors are logged, not
     * thrown.
     */
    private static void createPeer(@NonNull Context context, @NonNull PID user,
                                   @NonNull List<threads.ipfs.api.Peer> select,
                                   @Nullable threads.ipfs.api.Peer directPeer) {

        String token = Preferences.getToken(context);
        IPFS ipfs = Singleton.getInstance(context).getIpfs();
        THREADS threadsApi = Singleton.getInstance(context).getThreads();
        if (ipfs != null) {

            try {

                Peer peer = threadsApi.createPeer(user);
                peer.addAdditional("fcm", token, false);

                if (directPeer != null) {
                    peer.addAdditional("pid", directPeer.getPid().getPid(), false);
                    peer.addAdditional("peer", directPeer.getMultiAddress(), false);
                }

                for (threads.ipfs.api.Peer relay : select) {
                    peer.addAddress(relay.getPid(), relay.getMultiAddress());
                }
                threadsApi.storePeer(peer);
                insertPeer(context, peer);
            } catch (Throwable e) {
                Singleton.getInstance(context).getConsoleListener().
                        debug("" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Preconditions throws NullPointerException when no IOTA instance is available; the boolean
     * result is only logged, so a failed insert is not retried here.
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


    /**
     * Marks the record for update when the token differs, when a given direct peer's address
     * differs from the stored "peer" entry, or when the relay addresses compare unequal after the
     * new relays are added. Only then is the record updated locally and published again.
     */
    private static void updatePeer(@NonNull Context context, @NonNull Peer peer,
                                   @NonNull List<threads.ipfs.api.Peer> relays,
                                   @Nullable threads.ipfs.api.Peer directPeer) {

        String token = Preferences.getToken(context);
        IPFS ipfs = Singleton.getInstance(context).getIpfs();
        THREADS threadsApi = Singleton.getInstance(context).getThreads();
        boolean update = false;

        if (ipfs != null) {
            try {

                if (!token.equals(peer.getAdditional("fcm"))) {
                    update = true;
                    peer.addAdditional("fcm", token, false);
                }

                if (directPeer != null) {
                    if (!directPeer.getMultiAddress().equals(peer.getAdditional("peer"))) {
                        update = true;
                        peer.addAdditional("pid", directPeer.getPid().getPid(), false);
                        peer.addAdditional("peer", directPeer.getMultiAddress(), false);
                    }
                }


                Addresses addrCompare = peer.getAddresses();
                for (threads.ipfs.api.Peer relay : relays) {
                    peer.addAddress(relay.getPid(), relay.getMultiAddress());
                }
                if (!addrCompare.equals(peer.getAddresses())) {
                    update = true;
                }
                if (update) {
                    threadsApi.updatePeer(peer);
                    insertPeer(context, peer);
                }

            } catch (Throwable e) {
                Singleton.getInstance(context).getConsoleListener().debug(
                        "" + e.getLocalizedMessage());
            }

        }
    }

    /**
     * Returns the first swarm peer that is not a relay and accepts swarmConnect within the max
     * threshold, or null when none does, including when the swarm is empty or IPFS is missing.
     */
    @Nullable
    private static threads.ipfs.api.Peer getDirectPeer(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        int thresholdMax = Preferences.getMaxThreshold(context);

        IPFS ipfs = Singleton.getInstance(context).getIpfs();
        if (ipfs != null) {
            List<threads.ipfs.api.Peer> swarm = ipfs.swarmPeers();
            for (threads.ipfs.api.Peer peer : swarm) {
                if (!peer.isRelay()) {
                    if (ipfs.swarmConnect(peer, thresholdMax)) {
                        Singleton.getInstance(context).getConsoleListener().
                                debug("Direct Swarm Peer : " + peer.toString());
                        return peer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks the swarm in order, skipping non-relays and peers whose pid string is in ignoreList,
     * and collects the relays that connect within the max threshold.
     */
    @NonNull
    private static List<threads.ipfs.api.Peer> getRelayPeers(@NonNull Context context,
                                                             @NonNull Set<String> ignoreList) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(ignoreList);

        List<threads.ipfs.api.Peer> select = new ArrayList<>();
        int thresholdMax = Preferences.getMaxThreshold(context);

        IPFS ipfs = Singleton.getInstance(context).getIpfs();
        if (ipfs != null) {
            List<threads.ipfs.api.Peer> swarm = ipfs.swarmPeers();
            for (threads.ipfs.api.Peer peer : swarm) {
                if (!ignoreList.contains(peer.getPid().getPid())) {
                    if (peer.isRelay()) {
                        if (ipfs.swarmConnect(peer, thresholdMax)) {
                            Singleton.getInstance(context).getConsoleListener().
                                    debug("Detect Swarm Relay Peer : " + peer.toString());
                            select.add(peer);
                        }
                    }
                }
                // The check sits outside the relay branch, so the walk ends as soon as MAX_RELAYS
                // peers are collected; fewer are returned if the swarm runs out first.
                if (select.size() >= MAX_RELAYS) {
                    break;
                }
            }

        }
        return select;
    }
}
