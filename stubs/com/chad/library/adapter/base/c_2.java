// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): the row holder under its minified name;
// the adapters make every row holder as one of these.
package com.chad.library.adapter.base;

import android.view.View;

public class c_2 extends BaseViewHolder {
    public c_2(View view) {
        super(view);
    }
}
