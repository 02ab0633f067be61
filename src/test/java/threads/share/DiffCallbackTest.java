/*
 * Checks the list-update steps that DiffUtil dispatches for the thread and user diff callbacks.
 * updates records each step as text in dispatch order. Positions refer to the list as earlier
 * steps have already changed it.
 */
package threads.share;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListUpdateCallback;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import threads.core.api.Thread;
import threads.core.api.User;
import threads.ipfs.api.PID;

public class DiffCallbackTest {

    static List<String> updates(DiffUtil.Callback callback) {
        List<String> updates = new ArrayList<>();
        DiffUtil.calculateDiff(callback).dispatchUpdatesTo(new ListUpdateCallback() {
            public void onInserted(int position, int count) {
                updates.add("insert " + position + "+" + count);
            }

            public void onRemoved(int position, int count) {
                updates.add("remove " + position + "+" + count);
            }

            public void onMoved(int fromPosition, int toPosition) {
                updates.add("move " + fromPosition + ">" + toPosition);
            }

            public void onChanged(int position, int count, Object payload) {
                updates.add("change " + position + "+" + count);
            }
        });
        return updates;
    }

    @Test
    public void threadListDiff() {
        List<Thread> old = List.of(new Thread(1, "a"), new Thread(2, "b"), new Thread(3, "c"));
        List<Thread> now = List.of(new Thread(3, "c"), new Thread(2, "B"), new Thread(4, "d"));
        // Ids 1,2,3 become 3,2,4. Id 4 is appended at 3, giving 1,2,3,4. Id 2 moves to 2, giving
        // 1,3,2,4. Its title b to B is a change at 2. Removing 1 at 0 leaves 3,2,4.
        assertEquals(List.of("insert 3+1", "move 1>2", "change 2+1", "remove 0+1"),
                updates(new ThreadDiffCallback(old, now)));
    }

    @Test
    public void userListDiff() {
        User alice = new User(PID.create("QmAlice"), "alice");
        User bob = new User(PID.create("QmBob"), "bob");
        List<User> old = List.of(alice, bob);
        List<User> now = List.of(new User(PID.create("QmAlice"), "Alice"),
                new User(PID.create("QmCarol"), "carol"));
        // Bob's removal at 1 and Carol's insertion there leave Alice at 0. Her alias change is
        // reported although her PID is a new instance, so PIDs must compare by value.
        assertEquals(List.of("remove 1+1", "insert 1+1", "change 0+1"),
                updates(new UserDiffCallback(old, now)));
    }
}
