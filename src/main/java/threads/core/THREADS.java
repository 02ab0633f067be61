package threads.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Preconditions;

import org.json.JSONException;

import java.util.List;

import threads.core.api.Peer;
import threads.iota.IOTA;
import threads.ipfs.api.PID;

/**
 * Keeps the peer records of this device, each as JSON under its PID, and publishes them to IOTA
 * under the PID as address.
 */
public class THREADS {
    private static final String TAG = THREADS.class.getSimpleName();
    private final SharedPreferences peers;

    THREADS(@NonNull Context context) {
        // One entry per peer, keyed by the PID text.
        peers = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    @NonNull
    public Peer createPeer(@NonNull PID pid) {
        Preconditions.checkNotNull(pid);
        return new Peer(pid);
    }

    public void storePeer(@NonNull Peer peer) {
        Preconditions.checkNotNull(peer);
        // Storing again under the same PID replaces the earlier record.
        peers.edit().putString(peer.getPID().getPid(), peer.toJson()).apply();
    }

    public void updatePeer(@NonNull Peer peer) {
        // Same as storing: the new record replaces the one under its PID.
        storePeer(peer);
    }

    @Nullable
    public Peer getPeerByPID(@NonNull PID pid) throws JSONException {
        Preconditions.checkNotNull(pid);
        // Null when nothing is stored for the PID; stored text that isn't valid JSON throws.
        String json = peers.getString(pid.getPid(), null);
        return json == null ? null : Peer.fromJson(json);
    }

    public void setHash(@NonNull Peer peer, @Nullable String hash) {
        peer.setHash(hash);
    }

    public void setBundle(@NonNull Peer peer, @Nullable String bundle) {
        peer.setBundle(bundle);
    }

    /**
     * Publishes the record and stores it with the hash that IOTA gave.
     */
    public boolean insertPeer(@NonNull IOTA iota, @NonNull Peer peer) {
        Preconditions.checkNotNull(iota);
        Preconditions.checkNotNull(peer);
        // The insert result becomes the hash; the record is stored either way, and the return says
        // whether a hash was set.
        setHash(peer, iota.insert(peer.getPID().getPid(), peer.toJson()));
        storePeer(peer);
        return peer.hasHash();
    }

    /**
     * The newest record published for the user, or null when there is none.
     */
    @Nullable
    public Peer getPeer(@NonNull IOTA iota, @NonNull PID user) {
        Preconditions.checkNotNull(iota);
        Preconditions.checkNotNull(user);
        // The last message is taken as the newest.
        List<String> messages = iota.get(user.getPid());
        if (messages.isEmpty()) {
            return null;
        }
        try {
            // If the newest record doesn't parse, the result is null; older records are not tried.
            return Peer.fromJson(messages.get(messages.size() - 1));
        } catch (JSONException e) {
            return null;
        }
    }

    // No user store exists in this library, so a user's alias is the text of its PID.
    @NonNull
    public String getUserAlias(@NonNull PID user) {
        return user.getPid();
    }
}
