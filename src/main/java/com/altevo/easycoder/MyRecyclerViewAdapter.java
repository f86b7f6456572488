package com.altevo.easycoder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Binds the module picker (the horizontal DiscreteScrollView of the lesson menu): one image and
 * one title per module. Names and images are paired by index. Selection is reported by the scroll
 * view's item-changed listener, so the items take no clicks.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    private final ArrayList<String> moduleNames;
    private final ArrayList<Drawable> moduleImages;
    private final LayoutInflater mInflater;

    // data is passed into the constructor
    public MyRecyclerViewAdapter(Context context, ArrayList<String> names, ArrayList<Drawable> images) {
        this.mInflater = LayoutInflater.from(context);
        this.moduleNames = names;
        this.moduleImages = images;
    }

    // inflates the item layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.module_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the image and title of each module
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.moduleTitle.setText(moduleNames.get(position));
        // A missing image leaves the title alone on the card.
        holder.moduleImage.setImageDrawable(position < moduleImages.size() ? moduleImages.get(position) : null);
    }

    // total number of modules
    @Override
    public int getItemCount() {
        return moduleNames.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView moduleImage;
        TextView moduleTitle;

        ViewHolder(View itemView) {
            super(itemView);
            moduleImage = itemView.findViewById(R.id.moduleImage);
            moduleTitle = itemView.findViewById(R.id.moduleTitleText);
        }
    }
}
