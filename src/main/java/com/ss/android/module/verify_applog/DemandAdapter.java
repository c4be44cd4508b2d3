/*
 * RecyclerView adapter that shows each demand's name on a plain CheckBox and keeps one checked
 * adapter position. A check first asks the listener whether a name is set; if not, the box
 * unchecks itself at once. Otherwise the new position is stored and reported, and every row is
 * rebound so the earlier box clears.
 */
package com.ss.android.module.verify_applog;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.List;

/** The demand list of the verify dialog: one check box per demand, at most one checked. */
public class DemandAdapter extends RecyclerView.Adapter<DemandAdapter.Holder> {
    public interface ItemCheckListener {
        void onItemChecked(int index, boolean checked);

        /** Whether a demand may be checked now (the user name is set). */
        boolean isNameValid();
    }

    private final List<DemandItem> demands;
    private final ItemCheckListener listener;
    /**
     * Adapter position of the checked demand; -1 means none.
     */
    private int checked = -1;

    public DemandAdapter(List<DemandItem> demands, ItemCheckListener listener) {
        this.demands = demands;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(new CheckBox(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // Detached before setChecked, or binding a recycled box would fire the old listener and
        // rewrite checked.
        holder.box.setOnCheckedChangeListener(null);
        holder.box.setText(demands.get(position).name);
        holder.box.setChecked(position == checked);
        holder.box.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked && !listener.isNameValid()) {
                button.setChecked(false);
                return;
            }
            int index = holder.getAdapterPosition();
            // Example: with 0 checked, checking 2 stores 2; unchecking 2 stores -1.
            checked = isChecked ? index : -1;
            listener.onItemChecked(index, isChecked);
            // Full rebind unchecks every other box, so at most one stays checked.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return demands.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final CheckBox box;

        Holder(CheckBox box) {
            super(box);
            this.box = box;
        }
    }
}
