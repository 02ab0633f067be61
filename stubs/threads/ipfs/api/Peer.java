package threads.ipfs.api;

import androidx.annotation.NonNull;

/**
 * Stand-in for the IPFS library's swarm peer: its id, its multiaddress without the id, and
 * whether it is a relay.
 */
public class Peer {
    private final PID pid;
    private final String multiAddress;
    private final boolean relay;

    public Peer(@NonNull PID pid, @NonNull String multiAddress, boolean relay) {
        this.pid = pid;
        this.multiAddress = multiAddress;
        this.relay = relay;
    }

    @NonNull
    public PID getPid() {
        return pid;
    }

    @NonNull
    public String getMultiAddress() {
        return multiAddress;
    }

    public boolean isRelay() {
        return relay;
    }

    @NonNull
    @Override
    public String toString() {
        return multiAddress + "/" + pid;
    }
}
