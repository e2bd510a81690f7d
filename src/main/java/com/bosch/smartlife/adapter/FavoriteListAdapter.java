/*
 * Lists favorites in a RecyclerView, each li_favorite row showing the name, an author/album line
 * and a favorite icon. Data enters an adapter-owned list through setData or addDataAll, and item
 * and favorite clicks are passed back with the bound FavoriteResult. After the caller changes an
 * entry's favorited state, it calls updateItem to rebind that row or removeItem to drop it.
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
import com.bosch.smartlife.data.FavoriteResult;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.ViewHolder> {

    private List<FavoriteResult> mList = new ArrayList<>();

    private OnItemClick onItemClick;
    private OnFavoriteClickListener onFavoriteClickListener;

    /**
     * Replaces the contents with a copy of the given entries and refreshes every row; returns this
     * for chaining.
     */
    public FavoriteListAdapter setData(List<FavoriteResult> mList) {
        this.mList.clear();
        this.mList.addAll(mList);
        notifyDataSetChanged();
        return this;
    }

    public void addDataAll(List<FavoriteResult> mList) {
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
                .inflate(R.layout.li_favorite, parent, false);
        return new ViewHolder(inflate);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FavoriteResult data = mList.get(position);
        holder.txtName.setText(data.getName());
        // Builds the second line as author and album joined by a slash, so author "X" and album
        // "Y" give "X/Y".
        holder.txtType.setText(String.format("%s/%s", data.getAuthor(),data.getAlbum()));
        // The icon is chosen again on every bind, so a row refreshed through updateItem switches
        // between collected_red and collect_red according to isFavorited.
        holder.btnFavorite.setImageResource(data.isFavorited() ? R.drawable.collected_red: R.drawable.collect_red);

        if (onItemClick != null)
            holder.itemView.setOnClickListener(view -> onItemClick.itemClick(view, data));
        if (onFavoriteClickListener != null)
            holder.btnFavorite.setOnClickListener(view -> onFavoriteClickListener.favoriteClick(view, data));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtType;
        SimpleDraweeView imgCover;
        ImageView btnFavorite;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtType = itemView.findViewById(R.id.txtType);
            imgCover = itemView.findViewById(R.id.imgCover);
            btnFavorite = itemView.findViewById(R.id.btnFavorite);
        }

    }

    public interface OnItemClick {
        void itemClick(View view, FavoriteResult data);
    }

    public interface OnFavoriteClickListener {
        void favoriteClick(View view, FavoriteResult data);
    }

    /**
     * Looks the entry up by equals and rebinds only that row; it expects the entry to be in the
     * list already, typically the same object that was changed in place.
     */
    public void updateItem(FavoriteResult favorite) {
        notifyItemChanged(mList.indexOf(favorite));
    }

    /**
     * An entry that is not found is ignored. Otherwise it is removed from the list before
     * notifyItemRemoved, so the count the RecyclerView reads already matches.
     */
    public void removeItem(FavoriteResult favorite) {
        int position = mList.indexOf(favorite);
        if (position < 0)
            return;
        mList.remove(position);
        notifyItemRemoved(position);
    }

}
