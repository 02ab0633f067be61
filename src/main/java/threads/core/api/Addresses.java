package threads.core.api;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * A peer's addresses, each multiaddress under its key.
 */
public class Addresses extends HashMap<String, String> {

    public Addresses() {
    }

    /**
     * Copies the map, so later changes to either side don't reach the other.
     */
    public Addresses(@NonNull Map<String, String> addresses) {
        super(addresses);
    }
}
