// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): the multi-type adapter under its minified
// name: each item's type (MultiItemEntity) picks the layout registered for it.
package com.chad.library.adapter.base;

import android.util.SparseIntArray;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import java.util.List;

public abstract class b_2<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private final SparseIntArray layouts = new SparseIntArray();

    public b_2(List<T> data) {
        super(0, data);
    }

    /** Registers the layout of an item type. */
    protected void a(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    public int getItemViewType(int position) {
        return n.get(position).getItemType();
    }

    @Override
    protected int layoutOf(int viewType) {
        return layouts.get(viewType);
    }
}
