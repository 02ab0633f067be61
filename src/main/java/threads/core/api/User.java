package threads.core.api;

import androidx.annotation.NonNull;

import threads.ipfs.api.PID;

/**
 * A user as a list row shows it: identified by its PID, drawn with its alias.
 */
public class User {
    @NonNull
    private final PID pid;
    @NonNull
    private final String alias;

    public User(@NonNull PID pid, @NonNull String alias) {
        this.pid = pid;
        this.alias = alias;
    }

    public boolean areItemsTheSame(@NonNull User user) {
        // Same row when the PIDs are equal, even if the aliases differ.
        return pid.equals(user.pid);
    }

    public boolean sameContent(@NonNull User user) {
        // Only the alias decides whether a row is redrawn.
        return alias.equals(user.alias);
    }
}
