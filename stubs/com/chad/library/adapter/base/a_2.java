// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): the single-layout adapter under its
// minified name (BaseQuickAdapter).
package com.chad.library.adapter.base;

import java.util.List;

public abstract class a_2<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    public a_2(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }
}
