/*
 * Holds one peer's published record and converts it to and from JSON with keys pid, addresses,
 * additional, hash and bundle. toJson writes hash and bundle only when they are set, and fromJson
 * reads an absent one back as null. A record thus survives the round trip through THREADS storage
 * and IOTA messages.
 */
package threads.core.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import threads.ipfs.api.PID;

/**
 * The record that a peer publishes: its addresses and additional entries such as "alias" or
 * "fcm", with the hash and bundle of its last publication.
 */
public class Peer {
    private final PID pid;
    private final Addresses addresses = new Addresses();
    private final Map<String, String> additional = new HashMap<>();
    @Nullable
    private String hash;
    @Nullable
    private String bundle;

    public Peer(@NonNull PID pid) {
        Preconditions.checkNotNull(pid);
        this.pid = pid;
    }

    @NonNull
    public static Peer fromJson(@NonNull String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Peer peer = new Peer(PID.create(object.getString("pid")));
        // Both maps must be present as objects or a JSONException is thrown; toJson always writes
        // them, even when empty.
        copy(object.getJSONObject("addresses"), peer.addresses);
        copy(object.getJSONObject("additional"), peer.additional);
        peer.hash = object.optString("hash", null);
        peer.bundle = object.optString("bundle", null);
        return peer;
    }

    /**
     * Copies every key of the JSON object into the map, replacing any entry already under the same
     * key.
     */
    private static void copy(@NonNull JSONObject from, @NonNull Map<String, String> to)
            throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.getString(key));
        }
    }

    @NonNull
    public String toJson() {
        try {
            return new JSONObject().put("pid", pid.getPid())
                    .put("addresses", new JSONObject(addresses))
                    .put("additional", new JSONObject(additional))
                    .putOpt("hash", hash)
                    .putOpt("bundle", bundle).toString();
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked so storing and publishing a record need
            // no handler.
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    public PID getPID() {
        return pid;
    }

    // A copy: callers remove addresses while iterating it and compare it with a later copy.
    @NonNull
    public Addresses getAddresses() {
        return new Addresses(addresses);
    }

    public void addAddress(@NonNull String key, @NonNull String address) {
        // A key already present has its address replaced, so each key holds one address.
        addresses.put(key, address);
    }

    public void addAddress(@NonNull PID key, @NonNull String address) {
        addAddress(key.getPid(), address);
    }

    public void removeAddress(@NonNull String key) {
        addresses.remove(key);
    }

    @NonNull
    public String getAdditional(@NonNull String key) {
        // A missing entry gives the empty string, never null, so callers can compare without a
        // null check.
        String value = additional.get(key);
        return value == null ? "" : value;
    }

    public void addAdditional(@NonNull String key, @NonNull String value, boolean internal) {
        additional.put(key, value);
    }

    public boolean hasHash() {
        // insertPeer reports success with this, after setting the hash that IOTA returned.
        return hash != null;
    }

    public void setHash(@Nullable String hash) {
        this.hash = hash;
    }

    public void setBundle(@Nullable String bundle) {
        this.bundle = bundle;
    }
}
