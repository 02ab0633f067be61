package threads.ipfs.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Stand-in for the IPFS library's answer to "id": the node's peer id and its multiaddresses.
 */
public class PeerInfo {
    private final PID pid;
    private final List<String> multiAddresses;

    public PeerInfo(@NonNull PID pid, @NonNull List<String> multiAddresses) {
        this.pid = pid;
        this.multiAddresses = multiAddresses;
    }

    @NonNull
    public PID getPID() {
        return pid;
    }

    @NonNull
    public List<String> getMultiAddresses() {
        return multiAddresses;
    }
}
