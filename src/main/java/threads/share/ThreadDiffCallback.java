/*
 * Lets DiffUtil work out the changes between two snapshots of thread lists by asking each old
 * thread whether it is the same item as a new one, and then whether its content is the same.
 */
package threads.share;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class ThreadDiffCallback extends DiffUtil.Callback {

    /**
     * Both lists are held by reference as passed, so they must not change while a diff is being
     * calculated.
     */
    private final List<threads.core.api.Thread> mOldList;
    private final List<threads.core.api.Thread> mNewList;

    ThreadDiffCallback(List<threads.core.api.Thread> oldThreads,
                       List<threads.core.api.Thread> newThreads) {
        this.mOldList = oldThreads;
        this.mNewList = newThreads;
    }

    @Override
    public int getOldListSize() {
        return mOldList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return mOldList.get(oldItemPosition).areItemsTheSame(mNewList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

        return mOldList.get(oldItemPosition).sameContent(mNewList.get(newItemPosition));

    }
}
