package threads.core.api;

import androidx.annotation.NonNull;

/**
 * A thread as a list row shows it: identified by its id, drawn with its title.
 */
public class Thread {
    private final long idx;
    @NonNull
    private final String title;

    public Thread(long idx, @NonNull String title) {
        this.idx = idx;
        this.title = title;
    }

    /**
     * Same row when the ids match, whatever the titles.
     */
    public boolean areItemsTheSame(@NonNull Thread thread) {
        return idx == thread.idx;
    }

    /**
     * Only the title decides whether a row with the same id is redrawn.
     */
    public boolean sameContent(@NonNull Thread thread) {
        return title.equals(thread.title);
    }
}
