/*
 * Shows songs in a RecyclerView and keeps one play/pause icon in step with the track that is
 * currently playing. The adapter remembers the current content id and playing flag. setData and
 * addDataAll mark any incoming item with that id, and updatePlaying moves the playing mark from
 * the old current item to the new one, notifying only the rows that changed. Tapping a row first
 * marks it as playing through updatePlaying, then passes the item and its icon view to the
 * OnItemClickListener.
 */
package com.bosch.smartlife.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.data.MusicResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐 列表 适配器
 */
public class MusicListAdapter extends RecyclerView.Adapter<MusicListAdapter.ViewHolder> {

    private List<MusicResult> mList = new ArrayList<>();

    private OnItemClickListener onItemClickListener;

    /**
     * Id and playing flag from the last updatePlaying call; currentItem is the list entry that
     * last received that state.
     */
    private String  mCurAudioId;
    private boolean mIsPlaying;
    private MusicResult currentItem;

    /**
     * Clears and refills the list, giving the entry whose content id equals the remembered id the
     * remembered playing flag. Until updatePlaying has been given an id, no entry is marked.
     */
    public MusicListAdapter setData( List<MusicResult> list ) {
        mList.clear();
        for ( MusicResult result : list ) {
            if ( result.getContentID().equals( mCurAudioId ) )
                result.setPlaying( mIsPlaying );
            mList.add( result );
        }
        notifyDataSetChanged();
        return this;
    }

    /**
     * Uses the same marking as setData but appends to the existing rows instead of replacing them.
     */
    public void addDataAll( List<MusicResult> list ) {
        for ( MusicResult result : list ) {
            if ( result.getContentID().equals( mCurAudioId ) )
                result.setPlaying( mIsPlaying );
            mList.add( result );
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener( OnItemClickListener onItemClickListener ) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 更新当前正在播放的音乐 audioId 为空时只更新当前项的播放状态
     */
    public void updatePlaying( String audioId, boolean isPlaying ) {
        if ( audioId != null )
            mCurAudioId = audioId;
        this.mIsPlaying = isPlaying;
        // When a different id arrives, the old current item is switched off first. Example: A is
        // current and playing, then updatePlaying(B, true) clears A and notifies its row; the loop
        // then finds B, marks it playing, makes it current and notifies B's row.
        if ( currentItem != null && audioId != null && !currentItem.getContentID().equals( audioId ) ) {
            int position = mList.indexOf( currentItem );
            currentItem.setPlaying( false );
            notifyItemChanged( position );
        }
        if ( audioId != null )
            for ( int i = 0; i < mList.size(); i++ ) {
                MusicResult item = mList.get( i );
                if ( item.getContentID().equals( audioId ) ) {
                    currentItem = item;
                    currentItem.setPlaying( isPlaying );
                    notifyItemChanged( i );
                    break;
                }
            }
        else if ( currentItem != null ) {
            // Reached with a null id: the current item stays current and only its playing flag
            // changes, for example to show a pause.
            int position = mList.indexOf( currentItem );
            currentItem.setPlaying( isPlaying );
            notifyItemChanged( position );
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View                   view                   = LayoutInflater.from( parent.getContext() ).inflate( R.layout.li_music, parent, false );
        return new ViewHolder(view);
    }

    @SuppressLint ("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MusicResult item = mList.get( position );
        holder.txtName.setText( item.getName() );
        holder.txtSinger.setText( item.getSingers() );
        holder.imgPlay.setImageResource( item.isPlaying() ? R.drawable.pause : R.drawable.play );
        holder.flItem.setOnClickListener( v -> {
            // Marks the tapped item as playing before the listener runs, so its icon already shows
            // pause when the callback gets the view.
            updatePlaying( item.getContentID(), true );
            if ( onItemClickListener != null )
                onItemClickListener.onItemClick( item, holder.imgPlay );
        } );
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface OnItemClickListener {
        void onItemClick( MusicResult result, ImageView exchangeView );
    }

    /**
     * RecyclerView ViewHolder模式写法
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView      txtName;
        TextView      txtSinger;
        FrameLayout   flItem;
        ImageView     imgPlay;

        ViewHolder( View itemView ) {
            super( itemView );
            txtName = itemView.findViewById( R.id.txtName );
            txtSinger = itemView.findViewById( R.id.txtSinger );
            flItem = itemView.findViewById( R.id.flItem );
            imgPlay = itemView.findViewById( R.id.imgPlay );
        }
    }
}
