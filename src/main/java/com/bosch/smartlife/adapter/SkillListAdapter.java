/*
 * Binds skill entries into RecyclerView rows showing a name, a category, sample text and an icon
 * loaded from a URL by a Fresco SimpleDraweeView. setData replaces the rows and addDataAll appends
 * more, and both refresh the whole list. Taps are passed with their SkillResult to the OnItemClick
 * that was set before the row was bound.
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
import com.bosch.smartlife.data.SkillResult;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

/**
 * 技能 适配器
 */
public class SkillListAdapter extends RecyclerView.Adapter<SkillListAdapter.ViewHolder> {

    private List<SkillResult> mList = new ArrayList<>();

    private OnItemClick onItemClick;

    /**
     * Copies the elements of list into the adapter's own list, so later changes to the caller's
     * list are not shown. Returns this for chaining.
     */
    public SkillListAdapter setData( List<SkillResult> list ) {
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
        return this;
    }

    public void addDataAll( List<SkillResult> list ) {
        mList.addAll(list);
        notifyDataSetChanged();
    }


    public void setOnItemClick( OnItemClick onItemClick ) {
        this.onItemClick = onItemClick;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.li_skill, parent, false );
        return new ViewHolder(view);
    }

    @SuppressLint ("DefaultLocale")
    @Override
    public void onBindViewHolder( @NonNull ViewHolder holder, int position )
    {
        SkillResult item = mList.get( position );
        holder.txtName.setText( item.getName() );
        holder.txtCategory.setText( item.getCategory() );
        // The string from getIconUrl is handed to Fresco, which loads the image itself.
        holder.imgIcon.setImageURI( item.getIconUrl() );
        holder.txtSample.setText( item.getSample() );
        // The click handler is attached only when a listener exists at bind time, so a listener
        // set later reaches only rows bound after that.
        if ( onItemClick != null )
            holder.itemView.setOnClickListener( v -> onItemClick.itemClick( v, item ) );
    }


    @Override
    public int getItemCount()
    {
        return mList.size();
    }

    public interface OnItemClick {
        void itemClick( View v, SkillResult result );
    }

    /**
     * RecyclerView ViewHolder模式写法
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView      txtName;
        TextView      txtCategory;
        TextView      txtSample;
        /**
         * A Fresco view, needed so that setImageURI accepts a URL string.
         */
        SimpleDraweeView imgIcon;

        ViewHolder( View itemView )
        {
            super(itemView);
            this.txtName = itemView.findViewById( R.id.txtName );
            this.txtCategory = itemView.findViewById( R.id.txtCategory );
            this.txtSample = itemView.findViewById( R.id.txtSample );
            this.imgIcon = itemView.findViewById( R.id.imgIcon );
        }
    }
}
