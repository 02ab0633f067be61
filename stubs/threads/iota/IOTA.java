package threads.iota;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the IOTA tangle: keeps each message in memory under its address, in the order
 * inserted, and answers each insert with a hash of it.
 */
public class IOTA {
    private final Map<String, List<String>> tangle = new HashMap<>();

    @NonNull
    public synchronized String insert(@NonNull String address, @NonNull String message) {
        List<String> messages = tangle.computeIfAbsent(address, key -> new ArrayList<>());
        messages.add(message);
        return UUID.nameUUIDFromBytes((address + messages.size() + message)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    @NonNull
    public synchronized List<String> get(@NonNull String address) {
        return new ArrayList<>(tangle.getOrDefault(address, new ArrayList<>()));
    }
}
