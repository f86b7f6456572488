package com.altevo.easycoder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Binds the home feed cards: text items (tips, reminders, jokes), image items and the special
 * announcement card, which is styled apart. Every visual property is set on each branch because
 * recycled holders keep whatever a previous card left behind.
 */
public class ActivityFeedRecyclerViewAdapter extends RecyclerView.Adapter<ActivityFeedRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<ActivityFeedItem> feedItems;
    private final LayoutInflater mInflater;

    public ActivityFeedRecyclerViewAdapter(Context context, ArrayList<ActivityFeedItem> feedItems) {
        this.mInflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied: the home menu clears and refills it, then
        // calls notifyDataSetChanged().
        this.feedItems = feedItems;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.feed_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ActivityFeedItem item = feedItems.get(position);

        if (item.image != null) {
            holder.feedImage.setImageDrawable(item.image);
            holder.feedImage.setVisibility(View.VISIBLE);
            holder.feedText.setVisibility(View.GONE);
            holder.feedTitle.setVisibility(View.GONE);
            holder.feedCard.setCardBackgroundColor(Color.WHITE);
        } else {
            holder.feedImage.setImageDrawable(null);
            holder.feedImage.setVisibility(View.GONE);
            holder.feedText.setText(item.text);
            holder.feedText.setVisibility(View.VISIBLE);

            if (item.isAnnouncement) {
                // An empty title gives the default heading.
                if (item.title == null || item.title.isEmpty())
                    holder.feedTitle.setText("Announcement");
                else
                    holder.feedTitle.setText(item.title);
                holder.feedTitle.setVisibility(View.VISIBLE);
                holder.feedCard.setCardBackgroundColor(Color.parseColor("#303f9f"));
                holder.feedTitle.setTextColor(Color.WHITE);
                holder.feedText.setTextColor(Color.WHITE);
            } else {
                holder.feedTitle.setVisibility(View.GONE);
                holder.feedCard.setCardBackgroundColor(Color.WHITE);
                holder.feedText.setTextColor(Color.parseColor("#212121"));
            }
        }
    }

    // total number of cards
    @Override
    public int getItemCount() {
        return feedItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView feedCard;
        TextView feedTitle;
        TextView feedText;
        ImageView feedImage;

        ViewHolder(View itemView) {
            super(itemView);
            feedCard = itemView.findViewById(R.id.feedCardView);
            feedTitle = itemView.findViewById(R.id.feedTitleText);
            feedText = itemView.findViewById(R.id.feedText);
            feedImage = itemView.findViewById(R.id.feedImage);
        }
    }
}
