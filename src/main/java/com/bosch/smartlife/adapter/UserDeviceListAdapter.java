/*
 * Lists a user's devices in a RecyclerView. Each Device from setData is wrapped in a DeviceEX, and
 * its data type selects the row layout. Type 1 is an extra home-connect entry that addHCItem
 * appends and removeHCItem takes off the end. Type 2 rows get the speaker picture and the
 * connection, night-mode and Bluetooth status. toTop moves a device to the first row, the active
 * device is drawn with a larger picture and an in-use button, and row taps and active-button taps
 * go to separate listeners with the DeviceEX.
 */
package com.bosch.smartlife.adapter;

import galbetia.matrix.privatization.model.Device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.data.DeviceEX;
import com.bosch.smartlife.device.SoundBox;
import com.bosch.smartlife.tools.SystemTools;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户设备 列表 适配器
 */
public class UserDeviceListAdapter extends RecyclerView.Adapter<UserDeviceListAdapter.ViewHolder> {

    /**
     * Context used for string lookup and dp-to-pixel conversion.
     */
    private Activity         mActivity;
    private List<DeviceEX> mList;

    private OnActiveClick onActiveClickListener;
    private OnItemClick   onItemClickListener;

    public UserDeviceListAdapter( Activity activity ) {
        mActivity = activity;
        mList = new ArrayList<>();
    }

    public UserDeviceListAdapter setData( List<Device> list ) {
        mList.clear();
        for ( Device item : list ) {
            mList.add( DeviceEX.create( item ) );
        }
        notifyDataSetChanged();
        return this;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it happen without
     * any notify call.
     */
    public List<DeviceEX> getDataList() {
        return mList;
    }

    /**
     * Moves the entry at position to index 0 and reports a single move instead of a full refresh.
     * Position 0 is left as it is.
     */
    public void toTop( int position ) {
        if ( position == 0 )
            return;
        DeviceEX deviceEx = mList.remove( position );
        mList.add( 0, deviceEx );
        notifyItemMoved( position, 0 );
    }

    public void setOnActiveClickListener (OnActiveClick onActiveClickListener ) {
        this.onActiveClickListener = onActiveClickListener;
    }

    /**
     * indexOf gives -1 for an unknown device and 0 for the first one; both are skipped, so only an
     * entry further down is moved.
     */
    public void toTop( DeviceEX deviceEx ) {
        int position = mList.indexOf( deviceEx );
        if ( position > 0 )
            toTop( position );
    }

    /**
     * Appends a type 1 entry named with the home-connect string. Its index is the new size minus
     * one.
     */
    public void addHCItem() {
        DeviceEX deviceEx = new DeviceEX();
        deviceEx.setDataType( 1 );
        deviceEx.name = mActivity.getString( R.string.home_connect_device );
        mList.add( deviceEx );
        notifyItemInserted( mList.size() - 1 );
    }

    /**
     * Removes only the last entry, and only when it is the home-connect type. The list must not be
     * empty. After removal the size equals the removed index: with 4 entries, index 3 is removed,
     * the size becomes 3, and row 3 is reported.
     */
    public void removeHCItem() {
        DeviceEX deviceEx = mList.get( mList.size() - 1 );
        if ( deviceEx.getDataType() == 1 ) {
            mList.remove( deviceEx );
            notifyItemRemoved( mList.size() );
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        // Type 1 gets the home-connect layout and every other type the device layout.
        int resID = viewType == 1 ? R.layout.li_home_connect : R.layout.li_user_device;
        View view = LayoutInflater.from( parent.getContext() ).inflate( resID, parent, false );
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType( int position )
    {
        return mList.get( position ).getDataType();
    }

    @SuppressLint ("DefaultLocale")
    @Override
    public void onBindViewHolder( @NonNull ViewHolder holder, int position )
    {
        // 设备名称 状态
        DeviceEX deviceEx = mList.get( position );

        holder.txtDeviceName.setText( deviceEx.name );

        // Only type 2 rows have their status views filled; other rows show only the name.
        if ( deviceEx.getDataType() == 2 )
            updateDeviceInfo(holder, deviceEx);

        // The position is read when the click happens, so it is still correct after toTop has
        // moved the row.
        holder.itemView.setOnClickListener( v -> {
            if ( onItemClickListener != null )
                onItemClickListener.itemClick( v, holder.getAdapterPosition(), deviceEx );
        } );
    }

    private void updateDeviceInfo( @NonNull ViewHolder holder, DeviceEX deviceEx ) {
        // Fresco resource URIs built from drawable ids pick the black or the white speaker
        // according to the SoundBox type of the physical device id.
        holder.imgDevice.setImageURI( SoundBox.getType( deviceEx.physicalDeviceId ) == SoundBox.TYPE_BLACK ? "res:///" + R.drawable.speaker_black : "res:///" + R.drawable.speaker_white );
        deviceEx.setActiveView( holder.btnActive );

        holder.txtWifi.setText( deviceEx.isOnline() ? R.string.connect : R.string.disconnect );
        holder.imgWifi.setImageResource( deviceEx.isOnline() ? R.drawable.wifi_connect : R.drawable.wifi_not_connect );
        holder.txtNightMode.setText( deviceEx.isNightMode() ? R.string.is_open : R.string.not_open );
        holder.imgNightMode.setImageResource( deviceEx.isNightMode() ? R.drawable.night_mode_on : R.drawable.night_mode_off );
        holder.txtBluetooth.setText( deviceEx.isBluetooth() ? R.string.connect : R.string.disconnect );
        holder.imgBluetooth.setImageResource( deviceEx.isBluetooth() ? R.drawable.bluetooth_on : R.drawable.bluetooth_off );

        // The casts assume both views sit in a LinearLayout. Both branches set every size and
        // margin, because a recycled holder may still carry the other state.
        LinearLayout.LayoutParams deviceLayout = (LinearLayout.LayoutParams) holder.imgDevice.getLayoutParams();
        LinearLayout.LayoutParams activeLayout = (LinearLayout.LayoutParams) holder.btnActive.getLayoutParams();
        // Active: 60dp picture and a 40x80dp in-use button with no right margin. Inactive: 48dp
        // picture and a 28dp square to-top button with a 15dp right margin.
        if ( deviceEx.isActive() ) {
            int deviceSize = SystemTools.dip2px( mActivity, 60 );
            int btnWidth = SystemTools.dip2px( mActivity, 40 );
            int btnHeight = SystemTools.dip2px( mActivity, 80 );
            deviceLayout.height = deviceSize;
            deviceLayout.width = deviceSize;
            activeLayout.height = btnHeight;
            activeLayout.width = btnWidth;
            activeLayout.rightMargin = 0;
            holder.btnActive.setImageResource( R.drawable.in_use );
        }
        else {
            int deviceSize = SystemTools.dip2px( mActivity, 48 );
            int btnSize = SystemTools.dip2px( mActivity, 28 );
            int btnMargin = SystemTools.dip2px( mActivity, 15 );
            deviceLayout.height = deviceSize;
            deviceLayout.width = deviceSize;
            activeLayout.height = btnSize;
            activeLayout.width = btnSize;
            activeLayout.rightMargin = btnMargin;
            holder.btnActive.setImageResource( R.drawable.to_top );
        }

        holder.imgDevice.setLayoutParams( deviceLayout );
        holder.btnActive.setLayoutParams( activeLayout );
        // The listener is read at click time and receives the DeviceEX captured when the row was
        // bound.
        holder.btnActive.setOnClickListener( v -> {
            if ( onActiveClickListener != null )
                onActiveClickListener.onActiveClick( v, deviceEx );
        } );
    }


    @Override
    public int getItemCount()
    {
        return mList.size();
    }


    public void setOnItemClickListener( OnItemClick onItemClickListener ) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnActiveClick {
        void onActiveClick( View v, DeviceEX deviceEx );
    }

    public interface OnItemClick {
        void itemClick( View v, int position, DeviceEX deviceEx );
    }

    /**
     * RecyclerView ViewHolder模式写法
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imgDevice;
        ImageView        imgWifi;
        ImageView        imgBluetooth;
        TextView         txtDeviceName;
        TextView         txtBluetooth;
        TextView         txtWifi;
        TextView         txtNightMode;
        ImageView        imgNightMode;
        ImageView        btnActive;

        ViewHolder( View itemView ) {
            super( itemView );
            this.imgDevice = itemView.findViewById( R.id.imgDevice );
            this.imgWifi = itemView.findViewById( R.id.imgWifi );
            this.imgBluetooth = itemView.findViewById( R.id.imgBluetooth );
            this.txtDeviceName = itemView.findViewById( R.id.txtDeviceName );
            this.txtBluetooth = itemView.findViewById( R.id.txtBluetooth );
            this.txtWifi = itemView.findViewById( R.id.txtWifi );
            this.txtNightMode = itemView.findViewById( R.id.txtNightMode );
            this.imgNightMode = itemView.findViewById( R.id.imgNightMode );
            this.btnActive = itemView.findViewById( R.id.btnActive );
        }
    }
}
