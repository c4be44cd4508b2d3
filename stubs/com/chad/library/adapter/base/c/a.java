// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): the listener told when a row's drag
// starts (a), moves (a with source and target) and ends (b).
package com.chad.library.adapter.base.c;

import android.support.v7.widget.RecyclerView;

public interface a {
    void a(RecyclerView.ViewHolder viewHolder, int position);

    void a(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to);

    void b(RecyclerView.ViewHolder viewHolder, int position);
}
