/*
 * Lists schedule entries grouped by day in a RecyclerView. A single backing list mixes Long day
 * numbers, which render as header rows, with the ScheduleResult entries that follow each header.
 * setData builds this list by inserting each entry through addItem, which keeps headers in
 * ascending day order and entries in time order within a day. deleteItem removes an entry, and
 * also its header when the group becomes empty. The class of each element decides its view type,
 * its layout and how it is bound.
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
import com.bosch.smartlife.data.ScheduleResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 日程列表 适配器
 */
public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder> {

    private static final int VIEW_TYPE_TIME = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    private List<Object> mList = new ArrayList<>();

    private OnItemClick       onItemClick;
    private OnDeleteClickListener onDeleteClickListener;

    public ScheduleListAdapter setData( List<ScheduleResult> list ) {
        mList.clear();
        for ( ScheduleResult result : list )
            addItem( result );
        notifyDataSetChanged();
        return this;
    }

    /**
     * 按日期分组插入 日期(Long)作为组头 组内按时间排序
     */
    private void addItem( ScheduleResult result ) {
        // Walks the list to find the first slot that keeps the order. Example: adding B (day 7,
        // time 50) to [7, A(time 100)]: header 7 is not greater than 7, then B's time is not later
        // than A's, so the list becomes [7, B, A]. Adding C of day 5 then stops at header 7 and
        // gives [5, C, 7, B, A].
        long day = result.getDays();
        for ( int i = 0; i < mList.size(); i++ ) {
            if ( mList.get( i ) instanceof Long ) {
                if ( day < (long) mList.get( i ) ) {
                    // Inserting the item and then the day at the same index leaves the header
                    // first.
                    mList.add( i, result );
                    mList.add( i, day );
                    return;
                }
            }
            else if ( mList.get( i ) instanceof ScheduleResult ) {
                ScheduleResult inner = (ScheduleResult) mList.get( i );
                if ( day == inner.getDays() ) {
                    // Within the matching day, an equal or earlier time goes before inner. A later
                    // time goes after inner only at the end of the group (end of list or next
                    // header); otherwise the loop moves on to the next item of that day.
                    if ( result.getTime() <= inner.getTime() ) {
                        mList.add( i, result );
                        return;
                    }
                    else if ( i + 1 >= mList.size() ) {
                        mList.add( result );
                        return;
                    }
                    else if ( mList.get( i + 1 ) instanceof Long ) {
                        mList.add( i + 1, result );
                        return;
                    }
                }
            }
        }
        // No larger day and no matching group was found, so a new group is appended at the end.
        mList.add( day );
        mList.add( result );
    }

    public void setOnItemClick( OnItemClick onItemClick ) {
        this.onItemClick = onItemClick;
    }

    public void setOnDeleteClickListener( OnDeleteClickListener onDeleteClickListener ) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    /**
     * Expects result to be in the list with its header before it. Example: in [5, C, 7, B, A],
     * deleting C removes index 1 and leaves header 5 directly before header 7. Header 5 is then
     * removed too, and rows 0 and 1 are reported removed together.
     */
    public void deleteItem( ScheduleResult result ) {
        int position = mList.indexOf( result );
        mList.remove( position );
        if ( mList.get( position - 1 ) instanceof Long && ( position >= mList.size() || mList.get( position ) instanceof Long ) ) {
            mList.remove( position - 1 );
            notifyItemRangeRemoved( position - 1, 2 );
        }
        else
            notifyItemRemoved( position );
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType )
    {
        View view = LayoutInflater.from( parent.getContext() ).inflate(
                viewType == VIEW_TYPE_ITEM ? R.layout.li_schedule : R.layout.li_memorandum_time, parent, false );
        return new ViewHolder(view, viewType);
    }

    @SuppressLint ("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Object itemData = mList.get( position );
        if ( itemData instanceof Long ) {
            long dayNumber = (long) itemData;
            holder.txtTime.setText( getDayText(dayNumber) );
        }
        else {
            ScheduleResult item = (ScheduleResult) mList.get( position );
            holder.txtTopic.setText( item.getTopic() );
            holder.txtTime.setText( item.getRemindTime() );
            // Click handlers are attached only if the matching listener is set when the row is
            // bound.
            if ( onDeleteClickListener != null ) {
                holder.btnDelete.setOnClickListener( v ->  onDeleteClickListener.deleteClick( v, item ) );
            }
            if ( onItemClick != null ) {
                holder.itemView.setOnClickListener( v -> onItemClick.itemClick( v, item ) );
            }
        }
    }

    /**
     * Compares yyyyMMdd numbers. Today's number gives 今天, a number one higher gives 明天 and two
     * higher gives 后天. Any other value is parsed back and shown as MM-dd, and a parse failure
     * gives an empty string.
     */
    private String getDayText( long dayNumber )
    {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd", Locale.CHINA );
            String currentDate = sdf.format( new Date() );
            long currentDateNumber = Long.parseLong( currentDate );
            if ( currentDateNumber == dayNumber )
                return "今天";
            else if ( currentDateNumber == dayNumber - 1 )
                return "明天";
            else if ( currentDateNumber == dayNumber - 2 )
                return "后天";
            else {
                Date date = sdf.parse( Long.toString( dayNumber ) );
                return new SimpleDateFormat( "MM-dd", Locale.CHINA ).format( date );
            }
        } catch ( ParseException e ) {
            e.printStackTrace();
        }
        return "";
    }


    @Override
    public int getItemViewType( int position )
    {
        if ( mList.get( position ) instanceof Long )
            return VIEW_TYPE_TIME;
        else
            return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface OnDeleteClickListener {
        void deleteClick( View v, ScheduleResult schedule );
    }

    public interface OnItemClick {
        void itemClick( View v, ScheduleResult schedule );
    }

    /**
     * RecyclerView ViewHolder模式写法
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView      txtTime;
        TextView      txtTopic;
        ImageView     btnDelete;

        /**
         * Header rows have only txtTime, so txtTopic and btnDelete stay null for them.
         */
        ViewHolder( View itemView, int viewType )
        {
            super( itemView );
            txtTime = itemView.findViewById( R.id.txtTime );
            if ( viewType == VIEW_TYPE_ITEM ) {
                txtTopic = itemView.findViewById( R.id.txtTopic );
                btnDelete = itemView.findViewById( R.id.btnDelete );
            }
        }
    }
}
