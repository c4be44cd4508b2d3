// Stand-in for BaseRecyclerViewAdapterHelper's item-type contract (the 2.x library is not served).
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
