/*
 * Feeds a RecyclerView with voice message records and picks one of two row layouts per record from
 * its source. Records whose source is "app" get the right-hand layout and the photo URL given to
 * setPhotoImage; every other record gets the default layout and a bundled speaker drawable.
 * setData replaces the rows and addDataAll appends to them, and both refresh the whole list
 * afterwards. A tap on a row's content image is passed to the registered listener, together with
 * that row's voice image view and its record.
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
import com.bosch.smartlife.data.VoiceMessageResult;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class VoiceMessageListAdapter extends RecyclerView.Adapter<VoiceMessageListAdapter.ViewHolder> {

    /**
     * Owned by the adapter: setData and addDataAll copy the element references of the given list
     * into it, so later changes to the caller's list do not reach the rows.
     */
    private List<VoiceMessageResult> mList;

    private String mPhotoUrl;

    /**
     * View type codes returned by getItemViewType and read back in onCreateViewHolder.
     */
    private static final int TYPE_APP = 1;

    private static final int TYPE_SOUNDBOX = 2;


    public VoiceMessageListAdapter() {

        mList = new ArrayList<>();
    }

    /**
     * Returns this so calls can be chained; an empty list clears every row, while a null list
     * makes ArrayList.addAll throw after the old rows are already cleared.
     */
    public VoiceMessageListAdapter setData(List<VoiceMessageResult> list) {
        this.mList.clear();
        this.mList.addAll(list);

        this.notifyDataSetChanged();

        return this;
    }

    public void addDataAll(List<VoiceMessageResult> list) {
        this.mList.addAll(list);

        this.notifyDataSetChanged();
    }

    public interface OnContentClickListener {
        void contentClick(SimpleDraweeView voiceImgView, VoiceMessageResult result);
    }

    private OnContentClickListener onContentClickListener;

    public void setOnContentClickListener(OnContentClickListener onContentClickListener) {
        this.onContentClickListener = onContentClickListener;
    }

    /**
     * No refresh is triggered, so the URL shows up only in rows bound after this call.
     */
    public void setPhotoImage(String url) {
        mPhotoUrl = url;
    }

    /**
     * Gives the raw creation time of the last record, or "" when there are no rows; for rows [a,
     * b, c] it reads c.
     */
    public String getLastTime() {

        String time = "";
        if (mList.size() > 0)
            time = mList.get(mList.size() - 1).getRawCreateTimeString();

        return time;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View inflate;

        // App-sourced records use the right-hand layout, and every other view type falls to the
        // default one.
        if (viewType == TYPE_APP) {
            inflate = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.li_voice_message_right, viewGroup, false);
        } else {
            inflate = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.li_voice_message, viewGroup, false);
        }


        return new ViewHolder(inflate);
    }

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        VoiceMessageResult result = mList.get(i);

        viewHolder.txtTime.setText(result.getCreateTime());

        // The listener is read when the tap happens, so a listener set after binding still gets
        // taps.
        viewHolder.imgContent.setOnClickListener(v -> {
            if (onContentClickListener != null)
                onContentClickListener.contentClick(viewHolder.imgVoice, result);
        });

        if (getItemViewType(i) == TYPE_SOUNDBOX) {
            viewHolder.imgPhoto.setImageURI("res:///" + R.drawable.speaker_black);
        } else {
            viewHolder.imgPhoto.setImageURI(mPhotoUrl);
        }

    }


    @Override
    public int getItemViewType(int position) {

        // Calling equals on the literal keeps a null source from throwing; such a record counts as
        // soundbox.
        if ("app".equals(mList.get(position).getSource())) {

            return TYPE_APP;
        }

        return TYPE_SOUNDBOX;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imgContent;

        TextView txtTime;

        SimpleDraweeView imgVoice;

        SimpleDraweeView imgPhoto;

        ViewHolder(View v) {
            super(v);
            imgContent = v.findViewById(R.id.imgContent);
            txtTime = v.findViewById(R.id.txtTime);
            imgVoice = v.findViewById(R.id.imgVoice);
            imgPhoto = v.findViewById(R.id.imgPhoto);
        }
    }
}
