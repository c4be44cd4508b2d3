// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseQuickAdapter (the library is not served): a
// RecyclerView adapter over a data list that inflates its row layout, binds each row through
// convert/a(helper, item), reports row clicks and long clicks by data position, asks its load-more
// listener for the next page when the last row is bound, and lets rows be dragged to reorder the data;
// header views shown before the data rows.
// Plain and minified names as the app calls them.
package com.chad.library.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    public static final String TAG = "BaseQuickAdapter";

    /** Row click (minified). */
    public interface a {
        void a(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }

    /** Load-more request (minified). */
    public interface c {
        void a();
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, int position);
    }

    /** The data. */
    protected List<T> n;
    protected Context mContext;
    private final int layoutResId;
    private RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private c loadMoreListener;
    private boolean loadMoreEnabled;
    private boolean loadingMore;
    private ItemTouchHelper itemTouchHelper;
    private int dragViewId;
    private boolean dragEnabled;
    private boolean sortEnabled;
    private com.chad.library.adapter.base.c.a onItemDragListener;
    /** Views shown before the data rows, each as its own row type. */
    private final List<View> headers = new ArrayList<View>();
    private static final int HEADER_TYPE = 0x40000000;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.n = data == null ? new ArrayList<T>() : data;
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    /** Binds a row to its item. */
    public void convert(K helper, T item) {
    }

    /** Binds a row to its item (minified). */
    public void a(K helper, T item) {
        // convert has an empty body in this stub, while the library declares it abstract, so a
        // subclass that overrides neither convert nor a(helper, item) binds nothing.
        convert(helper, item);
    }

    protected int layoutOf(int viewType) {
        return layoutResId;
    }

    public List<T> getData() {
        return n;
    }

    public List<T> l() {
        return n;
    }

    /** Rows before the data: the header views. */
    public int m() {
        // Counts every header view, since each gets its own row here; the library puts all headers
        // in one layout row, so its count there is 0 or 1.
        return headers.size();
    }

    public void addHeaderView(View header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public void removeHeaderView(View header) {
        if (headers.remove(header)) {
            notifyDataSetChanged();
        }
    }

    public void bindToRecyclerView(RecyclerView recyclerView) {
        // Only sets the adapter, while the library also keeps the RecyclerView and throws when it
        // is bound twice; here the field is filled in by onAttachedToRecyclerView.
        recyclerView.setAdapter(this);
    }

    public void setNewData(List<T> data) {
        b(data);
    }

    public T getItem(int position) {
        return position >= 0 && position < n.size() ? n.get(position) : null;
    }

    /** New data (copied), the whole list redrawn. */
    public void b(List<T> data) {
        // Copies the list, while the library's setNewData keeps the caller's list itself, so later
        // changes to the caller's list do not show here.
        n = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        loadingMore = false;
        notifyDataSetChanged();
    }

    public void setData(List<T> data) {
        b(data);
    }

    public void replaceData(Collection<? extends T> data) {
        if (data != n) {
            n.clear();
            n.addAll(data);
        }
        loadingMore = false;
        notifyDataSetChanged();
    }

    /** The view of a shown row, or null when the row isn't laid out. */
    public View b(int position, int viewId) {
        if (recyclerView == null) {
            return null;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(position);
        return holder == null ? null : holder.itemView.findViewById(viewId);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void a(final a listener) {
        setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                listener.a(adapter, view, position);
            }
        });
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(this);
    }

    public void setItemDecoration(RecyclerView.ItemDecoration decoration) {
        if (recyclerView != null) {
            recyclerView.addItemDecoration(decoration);
        }
    }

    /** The listener is asked for more when the last row is bound, while loading more is on. */
    public void setLoadMoreListener(c listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        loadMoreEnabled = true;
        if (this.recyclerView == null) {
            setRecyclerView(recyclerView);
        }
    }

    /** Loading more on or off. */
    public void setSwipeEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    /** The page asked for has come: the next last-row bind asks again. */
    public void setNormalMode() {
        loadingMore = false;
    }

    /** Rows drag from the view {@code dragViewId} while {@code enabled}. */
    public void enableDrag(ItemTouchHelper itemTouchHelper, int dragViewId, boolean enabled) {
        this.itemTouchHelper = itemTouchHelper;
        this.dragViewId = dragViewId;
        this.dragEnabled = enabled;
    }

    /** Rows drag on long press. */
    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public boolean isSortEnabled() {
        return sortEnabled;
    }

    public boolean isDraggable() {
        return dragEnabled || sortEnabled;
    }

    public com.chad.library.adapter.base.c.a getOnItemDragListener() {
        return onItemDragListener;
    }

    public void setOnItemDragListener(com.chad.library.adapter.base.c.a listener) {
        onItemDragListener = listener;
    }

    public void onItemDragStart(RecyclerView.ViewHolder holder) {
        if (onItemDragListener != null) {
            onItemDragListener.a(holder, holder.getAdapterPosition() - m());
        }
    }

    public void onItemMoved(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition() - m();
        int to = target.getAdapterPosition() - m();
        if (from < 0 || to < 0 || from >= n.size() || to >= n.size()) {
            return;
        }
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(n, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(n, i, i - 1);
            }
        }
        notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        if (onItemDragListener != null) {
            onItemDragListener.a(source, from, target, to);
        }
    }

    public void onItemDragEnd(RecyclerView.ViewHolder holder) {
        if (onItemDragListener != null) {
            onItemDragListener.b(holder, holder.getAdapterPosition() - m());
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        mContext = recyclerView.getContext();
    }

    @Override
    public int getItemCount() {
        // Headers plus data only; the library also counts its empty view, footer layout and
        // load-more row.
        return headers.size() + n.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position < headers.size() ? HEADER_TYPE + position : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (viewType >= HEADER_TYPE && viewType - HEADER_TYPE < headers.size()) {
            View header = headers.get(viewType - HEADER_TYPE);
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            return (K) new c_2(header);
        }
        View view = LayoutInflater.from(mContext).inflate(layoutOf(viewType), parent, false);
        // Always builds a c_2 holder cast to K, while the library creates the adapter's own K
        // subclass by reflection.
        final K holder = (K) new c_2(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition() - m();
                if (onItemClickListener != null && position >= 0) {
                    onItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition() - m();
                return onItemLongClickListener != null && position >= 0
                        && onItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, position);
            }
        });
        return holder;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(final K holder, int position) {
        if (position < m()) {
            return;
        }
        a(holder, getItem(position - m()));
        View handle = dragViewId == 0 ? null : holder.itemView.findViewById(dragViewId);
        if (handle != null) {
            handle.setOnTouchListener(itemTouchHelper == null || !dragEnabled ? null : new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
        }
        // Asks for more once the last data row binds and draws no loading row, while the library
        // binds a load-more view row with its own status.
        if (loadMoreEnabled && loadMoreListener != null && !loadingMore && position == getItemCount() - 1) {
            loadingMore = true;
            final c listener = loadMoreListener;
            Runnable ask = new Runnable() {
                @Override
                public void run() {
                    listener.a();
                }
            };
            if (recyclerView != null) {
                recyclerView.post(ask);
            } else {
                ask.run();
            }
        }
    }
}
