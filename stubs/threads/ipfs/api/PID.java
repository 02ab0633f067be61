package threads.ipfs.api;

import androidx.annotation.NonNull;

/**
 * Stand-in for the IPFS library's peer id.
 */
public class PID {
    private final String pid;

    private PID(@NonNull String pid) {
        this.pid = pid;
    }

    @NonNull
    public static PID create(@NonNull String pid) {
        if (pid.isEmpty()) {
            throw new IllegalArgumentException("empty peer id");
        }
        return new PID(pid);
    }

    @NonNull
    public String getPid() {
        return pid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PID && pid.equals(((PID) o).pid);
    }

    @Override
    public int hashCode() {
        return pid.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return pid;
    }
}
