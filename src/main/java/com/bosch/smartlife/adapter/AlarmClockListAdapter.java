/*
 * Shows alarm entries in a RecyclerView, one li_alarm_clock row per AlarmClockResult with its
 * time, repeat text and a delete button. The adapter keeps its own list: setData replaces it,
 * addDataAll appends to it, and deleteItem drops one entry with a single-row removal animation.
 * The click and delete callbacks are optional and are read during binding, so they must be set
 * before rows are bound to reach those rows.
 */
package com.bosch.smartlife.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.data.AlarmClockResult;

import java.util.ArrayList;
import java.util.List;

public class AlarmClockListAdapter extends RecyclerView.Adapter<AlarmClockListAdapter.ViewHolder> {

    private List<AlarmClockResult> mList = new ArrayList<>();

    private OnItemClick onItemClick;
    private OnDeleteClickListener onDeleteClickListener;

    /**
     * Copies the caller's entries into the adapter's own list, so later edits to the caller's list
     * stay hidden until setData or addDataAll runs again; returns this so the call can be chained
     * after construction.
     */
    public AlarmClockListAdapter setData(List<AlarmClockResult> mList) {
        this.mList.clear();
        this.mList.addAll(mList);
        notifyDataSetChanged();
        return this;
    }

    public void addDataAll(List<AlarmClockResult> mList) {
        this.mList.addAll(mList);
        notifyDataSetChanged();
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    @NonNull
    @Override
    public AlarmClockListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.li_alarm_clock, parent, false);
        return new AlarmClockListAdapter.ViewHolder(inflate);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AlarmClockResult data = mList.get(position);
        holder.txtTime.setText(data.getTime());
        holder.txtExtender.setText(data.getRepeat());

        // Each lambda captures the entry bound here, so a recycled row reports whichever entry it
        // was last bound to.
        if (onDeleteClickListener != null)
            holder.btnDelete.setOnClickListener(view -> onDeleteClickListener.deleteClick(view, data));
        if (onItemClick != null)
            holder.itemView.setOnClickListener(view -> onItemClick.itemClick(view, data));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtTime;

        TextView txtExtender;

        ImageView btnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            txtTime = itemView.findViewById(R.id.txtTime);
            txtExtender = itemView.findViewById(R.id.txtExtender);
            btnDelete = itemView.findViewById(R.id.btnDelete);
        }

    }

    public interface OnItemClick {
        void itemClick(View view, AlarmClockResult data);
    }

    public interface OnDeleteClickListener {
        void deleteClick(View view, AlarmClockResult data);
    }

    /**
     * Finds the entry through indexOf, which matches by equals. An entry not in the list is
     * ignored; otherwise only the removed row is notified, so the rest of the list is not rebound.
     */
    public void deleteItem(AlarmClockResult data) {
        int position = mList.indexOf(data);
        if (position >= 0) {
            mList.remove(position);
            notifyItemRemoved(position);
        }
    }

}
