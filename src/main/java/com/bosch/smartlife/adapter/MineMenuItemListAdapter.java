/*
 * Feeds a RecyclerView with a menu list in which items of type 0 become thin blank separator rows
 * and every other item becomes a clickable row with a name string and an icon. The caller builds
 * the adapter with a Context, fills it through setData and registers an OnMenuItemClick. Clicks on
 * menu rows are passed on together with the clicked MineMenuItem. View types follow the same
 * separator rule, so the two row shapes are never recycled into each other.
 */
package com.bosch.smartlife.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.data.MineMenuItem;
import com.bosch.smartlife.tools.SystemTools;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的 菜单 列表 适配器
 */
public class MineMenuItemListAdapter extends RecyclerView.Adapter<MineMenuItemListAdapter.ViewHolder> {

    private List<MineMenuItem> mData = new ArrayList<>();

    private OnMenuItemClick onMenuItemClick;


    /**
     * Replaces the contents with the elements of list and returns this for chaining. It makes no
     * notify call, so rows already on screen change only when the caller notifies the adapter.
     */
    public MineMenuItemListAdapter setData( List<MineMenuItem> list ) {
        mData.clear();
        mData.addAll(list);
        return this;
    }

    public void setOnMenuItemClick( OnMenuItemClick onMenuItemClick ) {
        this.onMenuItemClick = onMenuItemClick;
    }


    /**
     * Used to convert dp to pixels and to read the separator background colour.
     */
    private final Context mContext;

    public MineMenuItemListAdapter( Context context )
    {
        mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.li_mine_menu_item, parent, false );
        return new ViewHolder(view);
    }

    @SuppressLint ("DefaultLocale")
    @Override
    public void onBindViewHolder( @NonNull ViewHolder holder, int position )
    {
        MineMenuItem menuItem = mData.get( position );

        // 类型 0 为空白分隔行
        if ( menuItem.getItemType() == 0 ) {
            holder.txtName.setVisibility( View.GONE );
            holder.imgIcon.setVisibility( View.GONE );
            holder.imgRight.setVisibility( View.GONE );
            // The separator height is fixed at 9dp, converted to pixels for the screen density,
            // and overrides the height given in the row layout.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            layoutParams.height = SystemTools.dip2px( mContext, 9 );
            holder.itemView.setLayoutParams( layoutParams );
            holder.itemView.setBackgroundColor( mContext.getResources().getColor( R.color.background ) );
        }
        else {
            // getNameID and getIconID hold resource ids, so they go straight into the int
            // overloads of setText and setImageResource.
            holder.txtName.setText( menuItem.getNameID() );
            holder.imgIcon.setImageResource( menuItem.getIconID() );
            // The listener is read when the click happens, so a listener registered after binding
            // still gets clicks from rows bound earlier.
            holder.itemView.setOnClickListener( v -> {
                if ( onMenuItemClick != null )
                    onMenuItemClick.menuItemClick( v, menuItem );
            } );
        }
    }


    @Override
    public int getItemCount()
    {
        return mData.size();
    }

    // 分隔行与菜单项各用一种视图类型, 复用时不会互相沾染
    @Override
    public int getItemViewType( int position )
    {
        return mData.get( position ).getItemType() == 0 ? 0 : 1;
    }


    public interface OnMenuItemClick {
        void menuItemClick( View v, MineMenuItem mineMenuItem );
    }


    /**
     * RecyclerView ViewHolder模式写法
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgIcon;
        TextView  txtName;
        ImageView imgRight;

        ViewHolder( View itemView )
        {
            super(itemView);
            this.imgIcon = itemView.findViewById( R.id.imgIcon );
            this.txtName = itemView.findViewById( R.id.txtName );
            this.imgRight = itemView.findViewById( R.id.imgRight );
        }
    }
}
