/*
 * Renders FeedResult entries whose layout depends on getType: types 1, 3, 9 and 11 show the
 * content text with an optional picture, type 2 shows only the query text, and every other type
 * shows the query block, the reply and the user photo from setPhotoUrl. Pictures load through
 * Fresco with a controller listener that resizes the picture view to the image's aspect ratio once
 * it arrives. Paging works by reading getLastKey for the id of the last loaded entry and then
 * appending the next page with addDataAll. Long presses are reported through an optional callback.
 */
package com.bosch.smartlife.adapter;

import android.annotation.SuppressLint;
import android.graphics.drawable.Animatable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.smartlife.R;
import com.bosch.smartlife.data.FeedResult;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.ViewHolder> {

    private List<FeedResult> mList = new ArrayList<>();

    private OnLongItemClickListener onLongItemClickListener;
    /**
     * Photo URL shown in query-and-reply rows; while it is null, imgPhoto is left as it was.
     */
    private String mPhotoUrl;

    public FeedListAdapter setData(List<FeedResult> mList) {
        this.mList.clear();
        this.mList.addAll(mList);
        notifyDataSetChanged();
        return this;
    }

    public void addDataAll(List<FeedResult> mList) {
        this.mList.addAll(mList);
        notifyDataSetChanged();
    }

    public void setPhotoUrl(String photo) {
        this.mPhotoUrl = photo;
    }

    /**
     * Returns null when nothing is loaded, otherwise the id of the last entry in list order, so
     * entries with ids a, b and c give c.
     */
    public String getLastKey() {
        if (mList == null || mList.size() == 0){
            return null;
        }
        return mList.get(mList.size() - 1).getId();
    }

    public void setOnLongItemClickListener(OnLongItemClickListener onLongItemClickListener) {
        this.onLongItemClickListener = onLongItemClickListener;
    }

    public void removeFeed(FeedResult feed) {
        int position = mList.indexOf(feed);
        if (position >= 0) {
            mList.remove(position);
            notifyItemRemoved(position);
        }
    }

    @NonNull
    @Override
    public FeedListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.li_feed, parent, false);
        return new FeedListAdapter.ViewHolder(inflate);
    }

    @Override
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FeedResult data = mList.get(position);
        int type = data.getType();
        // These four types put getContent into txtReply and hide the query block.
        if (type == 1 || type == 3 || type == 9 || type == 11) {
            holder.llQuery.setVisibility(View.GONE);
            holder.txtReply.setText(data.getContent());
            // A missing picture hides imgContent, so a recycled row does not keep showing an
            // earlier row's picture.
            if (data.getPic() != null) {
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(getControllerListener(holder.imgContent))
                        .setUri(data.getPic()).build();
                holder.imgContent.setVisibility(View.VISIBLE);
                holder.imgContent.setController(controller);
            } else {
                holder.imgContent.setVisibility(View.GONE);
            }
        } else if (type == 2) {
            // Type 2 hides both the query block and the picture and sets only the query text.
            holder.llQuery.setVisibility(View.GONE);
            holder.imgContent.setVisibility(View.GONE);
            holder.txtQuery.setText(data.getQuery());
        } else {
            holder.llQuery.setVisibility(View.VISIBLE);
            holder.imgContent.setVisibility(View.GONE);
            holder.txtQuery.setText(data.getQuery());
            holder.txtReply.setText(data.getReply());
            if (mPhotoUrl != null) {
                holder.imgPhoto.setImageURI(mPhotoUrl);
            }
        }
        // Set for every type, after the type-specific fields.
        holder.txtTypeAndTime.setText(data.getQueryTime());
        // The listener is attached on every bind and checks the field at press time, so a callback
        // set after binding still fires. Returning false reports the long press as not consumed.
        holder.itemView.setOnLongClickListener(view -> {
            if (onLongItemClickListener != null) onLongItemClickListener.onLongItemClick(view, data);
            return false;
        });

    }

    /**
     * The returned listener captures the view's LayoutParams at bind time. Once the final image is
     * set, it scales the height to the image's aspect ratio using the current width: a width of
     * 600 with an 800×400 image gives 600 * 400 / 800 = 300. Multiplying before the integer
     * division keeps ratios below one from truncating to zero.
     */
    private ControllerListener<? super ImageInfo> getControllerListener(SimpleDraweeView draweeView) {

        ViewGroup.LayoutParams layoutParams = draweeView.getLayoutParams();
        return new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);

                //这个函数执行的时候，说明网络图片已经加载完毕，可以操作计算尺寸了
                layoutParams.height = layoutParams.width * imageInfo.getHeight() / imageInfo.getWidth();
                draweeView.setLayoutParams(layoutParams);
            }
        };
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtQuery;

        TextView txtTypeAndTime;

        TextView txtReply;
        SimpleDraweeView imgPhoto;
        SimpleDraweeView imgContent;
        LinearLayout llQuery;

        ViewHolder(View itemView) {
            super(itemView);
            txtQuery = itemView.findViewById(R.id.txtQuery);
            txtTypeAndTime = itemView.findViewById(R.id.txtTypeAndTime);
            txtReply = itemView.findViewById(R.id.txtReply);
            imgPhoto = itemView.findViewById(R.id.imgPhoto);
            imgContent = itemView.findViewById(R.id.imgContent);
            llQuery = itemView.findViewById(R.id.llQuery);
        }

    }

    public interface OnLongItemClickListener {
        void onLongItemClick(View view, FeedResult data);
    }

}
