/*
 * Lists HCDeviceResult devices in li_hc_device rows showing the name, the getEnumber value and a
 * cover picture chosen by device type. Entries are loaded with setData or appended with addDataAll
 * into an adapter-owned list. Row clicks are reported with the bound device when a callback is
 * set, and updateItem rebinds one device's row after it changes.
 */
package com.bosch.smartlife.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.data.HCDeviceResult;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class HCDeviceListAdapter extends RecyclerView.Adapter<HCDeviceListAdapter.ViewHolder> {

    private List<HCDeviceResult> mList = new ArrayList<>();

    private OnItemClick onItemClick;
    private OnFavoriteClickListener onFavoriteClickListener;

    /**
     * Replaces the contents with a copy of the given devices and refreshes every row; returns this
     * for chaining.
     */
    public HCDeviceListAdapter setData(List<HCDeviceResult> mList) {
        this.mList.clear();
        this.mList.addAll(mList);
        notifyDataSetChanged();
        return this;
    }

    public void addDataAll(List<HCDeviceResult> mList) {
        this.mList.addAll(mList);
        notifyDataSetChanged();
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    public void setOnFavoriteClickListener(OnFavoriteClickListener onFavoriteClickListener) {
        this.onFavoriteClickListener = onFavoriteClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.li_hc_device, parent, false);
        return new ViewHolder(inflate);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HCDeviceResult data = mList.get(position);
        holder.txtName.setText(data.getName());
        holder.txtType.setText(data.getEnumber());
        // The click callback is attached only if it is set at bind time, and the lambda captures
        // this row's device.
        if (onItemClick != null)
            holder.itemView.setOnClickListener(view -> onItemClick.itemClick(view, data));
        // Device cover images are referenced as Fresco resource URIs
        if (data.getType() == 3) {
            // Types 1 to 7 each map to their own hc_device_type drawable, and at most one branch
            // matches because each compares the same type. Any other type sets no cover, so the
            // view keeps what it showed before, including a previous row's cover when the holder
            // is recycled.
            holder.imgCover.setImageURI("res:///" + R.drawable.hc_device_type3);
        }
        if (data.getType() == 1) {
            holder.imgCover.setImageURI("res:///" + R.drawable.hc_device_type1);
        }
        if (data.getType() == 2) {
            holder.imgCover.setImageURI("res:///" + R.drawable.hc_device_type2);
        }
        if (data.getType() == 4) {
            holder.imgCover.setImageURI("res:///" + R.drawable.hc_device_type4);
        }
        if (data.getType() == 5) {
            holder.imgCover.setImageURI("res:///" + R.drawable.hc_device_type5);
        }
        if (data.getType() == 7) {
            holder.imgCover.setImageURI("res:///" + R.drawable.hc_device_type7);
        }
        if (data.getType() == 6) {
            holder.imgCover.setImageURI("res:///" + R.drawable.hc_device_type6);
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtType;
        SimpleDraweeView imgCover;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtType = itemView.findViewById(R.id.txtType);
            imgCover = itemView.findViewById(R.id.imgCover);
        }

    }

    public interface OnItemClick {
        void itemClick(View view, HCDeviceResult data);
    }

    public interface OnFavoriteClickListener {
        void favoriteClick(View view, HCDeviceResult data);
    }

    /**
     * Finds the device by equals and rebinds that row, so the name, number and cover are read
     * again.
     */
    public void updateItem(HCDeviceResult favorite) {
        notifyItemChanged(mList.indexOf(favorite));
    }

}
