/*
 * Shows the people who liked a whiteboard post, one row each, with a name and a photo loaded by
 * the shared ImageLoader.
 */
package com.drasabex.mdtext.views.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasabex.mdtext.R;
import com.drasabex.mdtext.models.whiteboard.LikePost;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LikeAdapter extends RecyclerView.Adapter<LikeAdapter.LikeViewHolder> {

    private ArrayList<LikePost> likes;
    private Context context;
    private ImageLoader imageLoader;

    public LikeAdapter(ArrayList<LikePost> likes, Context context) {
        // Keeps the caller's list itself, not a copy, so the caller's changes appear once the
        // adapter is notified.
        this.likes = likes;
        this.context = context;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public LikeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_like, parent, false);
        return new LikeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LikeViewHolder holder, int position) {
        // Binds only the image and name; the row has no click handling.
        final LikePost like = likes.get(position);

        imageLoader.displayImage(like.getImagen(), holder.photo);
        holder.name.setText(like.getNombre());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return likes == null ? 0 : likes.size();
    }

    public class LikeViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView name;

        public LikeViewHolder(View itemView) {
            super(itemView);

            // Lookups happen once per holder, so binding a recycled row does no findViewById work.
            this.photo = (ImageView) itemView.findViewById(R.id.photo_person_like);
            this.name = (TextView) itemView.findViewById(R.id.name_person_like);
        }
    }
}
