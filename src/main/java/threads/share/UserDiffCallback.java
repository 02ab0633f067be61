/*
 * Supplies DiffUtil with two user lists and compares entries by position, first for identity
 * through areItemsTheSame and then for content through sameContent, so a RecyclerView adapter can
 * apply only the changed rows.
 */
package threads.share;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import threads.core.api.User;

public class UserDiffCallback extends DiffUtil.Callback {

    private final List<User> mOldList;
    private final List<User> mNewList;

    /**
     * The lists are stored as given, without copying.
     */
    public UserDiffCallback(List<User> oldUsers, List<User> newUsers) {
        this.mOldList = oldUsers;
        this.mNewList = newUsers;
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
