/*
 * Shows memos grouped under month headers. setData rebuilds a flat list in which Integer entries
 * are months in yyyyMM form and MemorandumResult entries are memos, each placed after its month's
 * header by addItem. getItemViewType tells the two apart, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder formats headers as year and month and fills memo rows with content,
 * time and callbacks. deleteItem removes a memo, and also its header when that memo was the
 * month's last.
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
import com.bosch.smartlife.data.MemorandumResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MemorandumListAdapter extends RecyclerView.Adapter<MemorandumListAdapter.ViewHolder> {

    /**
     * Mixed list of Integer month headers such as 202403 and the MemorandumResult entries under
     * them; each header comes directly before its memos.
     */
    private List<Object> mList = new ArrayList<>();

    private OnItemClick onItemClick;
    private OnDeleteClickListener onDeleteClickListener;

    public MemorandumListAdapter setData(List<MemorandumResult> mList) {
        this.mList.clear();
        for (MemorandumResult result : mList) {
            addItem(result);
        }
        // One full refresh after all inserts, because addItem itself sends no notifications.
        notifyDataSetChanged();
        return this;
    }

    private static final int VIEW_TYPE_TIME = 1;

    private static final int VIEW_TYPE_ITEM = 2;

    // Keeps the list grouped by month headers (Integer), newest month and time first
    private void addItem(MemorandumResult data) {
        // Walks the list and stops at the first fitting slot: before the first header with an
        // older month (inserting the memo, then the header in front of it), before the first
        // same-month memo with an equal or earlier time, or after the month's last memo. For
        // example, [202403, A(time 5)] plus B in 202404 gives [202404, B, 202403, A]. Then C in
        // 202403 with time 3 passes A and lands after it at the end.
        int month = data.getMonth();
        for (int i = 0; i < this.mList.size(); i++) {
            if (this.mList.get(i) instanceof Integer) {
                if (month > (int) this.mList.get(i)) {
                    this.mList.add(i, data);
                    this.mList.add(i, month);
                    return;
                }
            } else if (this.mList.get(i) instanceof MemorandumResult) {
                MemorandumResult itemData = (MemorandumResult) this.mList.get(i);
                if (month == itemData.getMonth()) {
                    if (data.getTime() >= itemData.getTime()) {
                        this.mList.add(i, data);
                        return;
                    } else if (i + 1 >= this.mList.size()) {
                        this.mList.add(data);
                        return;
                    } else if (this.mList.get(i + 1) instanceof Integer) {
                        this.mList.add(i + 1, data);
                        return;
                    }
                }
            }
        }
        // Reached when the list is empty or every header is for a later month, so this month
        // starts a new group at the end.
        this.mList.add(month);
        this.mList.add(data);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    /**
     * Relies on every memo having its header before it, so position - 1 is not negative. After the
     * memo is removed, a header followed by the end of the list or by another header means the
     * month is now empty. That header is removed too and notified together with the memo as two
     * rows: deleting B from [202404, B, 202403, A] leaves [202403, A], with rows 0 and 1 removed.
     */
    public void deleteItem(MemorandumResult data) {
        int position = mList.indexOf(data);
        if (position < 0)
            return;
        mList.remove(position);
        if (this.mList.get(position - 1) instanceof Integer &&
                (position >= this.mList.size() ||
                        this.mList.get(position) instanceof Integer)) {
            this.mList.remove(position - 1);
            notifyItemRangeRemoved(position - 1, 2);
        } else {
            notifyItemRemoved(position);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext())
                .inflate(viewType == VIEW_TYPE_ITEM ? R.layout.li_memorandum : R.layout.li_memorandum_time, parent, false);
        return new ViewHolder(inflate, viewType);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object data = this.mList.get(position);
        if (data instanceof Integer) {
            int time = (Integer) data;
            try {
                // Header values are parsed as yyyyMM and shown as year, then month, with 年 and 月,
                // so 202403 becomes 2024年3月. A value that does not parse is only logged, and the
                // text is left unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM", Locale.CHINA);
                Date date = sdf.parse(Integer.toString(time));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年M月", Locale.CHINA);
                holder.txtTime.setText(formatter.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            MemorandumResult memorandum = (MemorandumResult) this.mList.get(position);
            holder.txtContent.setText(memorandum.getContent());
            holder.txtTime.setText(memorandum.getOutTime());
            // The delete and item callbacks are attached only when set, and each captures the memo
            // of this bind.
            if (onDeleteClickListener != null)
                holder.btnDelete.setOnClickListener(view -> onDeleteClickListener.deleteClick(view, memorandum));
            if (onItemClick != null)
                holder.itemView.setOnClickListener(view -> onItemClick.itemClick(view, memorandum));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return this.mList.get(position) instanceof Integer ? VIEW_TYPE_TIME : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return this.mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtTime;

        TextView txtContent;

        ImageView btnDelete;

        /**
         * Header holders bind only txtTime, so txtContent and btnDelete stay null for them; this
         * is why onBindViewHolder touches those fields only for memo rows.
         */
        ViewHolder(View itemView, int viewType) {
            super(itemView);
            txtTime = itemView.findViewById(R.id.txtTime);
            if (viewType == VIEW_TYPE_ITEM) {
                txtContent = itemView.findViewById(R.id.txtContent);
                btnDelete = itemView.findViewById(R.id.btnDelete);
            }
        }

    }

    public interface OnItemClick {
        void itemClick(View view, MemorandumResult data);
    }

    public interface OnDeleteClickListener {
        void deleteClick(View view, MemorandumResult data);
    }
}
