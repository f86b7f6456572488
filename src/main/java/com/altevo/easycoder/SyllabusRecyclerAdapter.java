/*
 * Shows each Lesson in the list as a card row with its title, description, a completed or
 * uncompleted tick and an icon for its type. Each bind sets every view property it can change,
 * because RecyclerView reuses the same holder for different positions. A lesson is dimmed when
 * neither it nor the one before it is completed. Runs of consecutive lessons whose type contains
 * "activity" are drawn as overlapping cards through negative margins and extra padding. Row clicks
 * reach the listener given to setClickListener as an adapter position.
 */
package com.altevo.easycoder;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SyllabusRecyclerAdapter extends RecyclerView.Adapter<SyllabusRecyclerAdapter.ViewHolder> {

    /**
     * Holds the caller's list itself, not a copy, and reads it on every bind and count.
     */
    private final ArrayList<Lesson> lessons;
    private final LayoutInflater mInflater;
    /**
     * Stays null until setClickListener runs, and clicks are ignored while it is null.
     */
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    SyllabusRecyclerAdapter(Context context, ArrayList<Lesson> lessons) {
        this.mInflater = LayoutInflater.from(context);
        this.lessons = lessons;
    }

    // inflates the cell layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.syllabus_row, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String title = lessons.get(position).title;
        String description = lessons.get(position).description;
        boolean completed = lessons.get(position).completed;
        holder.myTitleView.setText(title);
        holder.myDescriptionView.setText(description);

        // Both branches set an image, so a recycled row never keeps the previous lesson's tick.
        if (completed) {
            holder.myStatusView.setImageResource(R.drawable.checked);
        }
        else {
            holder.myStatusView.setImageResource(R.drawable.unchecked);
        }

        //dim the lesson if the previous one is not completed
        if( position != 0 ){
            if(!lessons.get(position).completed &&
                            !lessons.get(position-1).completed &&
                                lessons.get(position).id != 0){
                holder.myCardView.setAlpha(0.5f);
                holder.myCardView.setElevation(4);
            }
            else{
                // Alpha and elevation are reset here because a recycled card may still carry the
                // dimmed values.
                holder.myCardView.setAlpha(1f);
                holder.myCardView.setElevation(2);
            }
        }
        else{
            holder.myCardView.setAlpha(1f);
            holder.myCardView.setElevation(2);
        }

        //adjust the listing for activities
        DisplayMetrics metrics = mInflater.getContext().getResources().getDisplayMetrics();
        // The gap is 13dp converted to pixels and truncated. At density 2.0 this is 26px, and
        // activityCardPadding is (int)(0.6 * 26) = 15px.
        int defaultCardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13,metrics);
        int activityCardPadding = (int) (0.6 * defaultCardPadding);

        // The card's own params object is changed in place, so requestLayout below is needed for
        // the new margins to apply.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.myCardView.getLayoutParams();
        // A lesson at position 0 never takes part in an activity group, even when it is an
        // activity. It falls through to the default branch.
        if(lessons.get(position).type.contains("activity") && position > 0){

            //if currently isActivity, previous is activity, next is not activity
            if( lessons.get(position-1).type.contains("activity") &&
                    (position == lessons.size()-1 || !lessons.get(position + 1).type.contains("activity")) ){
                params.setMargins(defaultCardPadding, -defaultCardPadding, defaultCardPadding, defaultCardPadding);
                holder.myCardView.setContentPadding(defaultCardPadding, defaultCardPadding+defaultCardPadding, defaultCardPadding, defaultCardPadding);
                holder.myTypeIcon.setVisibility(View.INVISIBLE);
            }
            else if( !lessons.get(position-1).type.contains("activity") && position != lessons.size()-1 && lessons.get(position + 1).type.contains("activity") ){
                    params.setMargins(defaultCardPadding, defaultCardPadding, defaultCardPadding, -defaultCardPadding);
                holder.myCardView.setContentPadding(defaultCardPadding, defaultCardPadding, defaultCardPadding, defaultCardPadding+defaultCardPadding);
                holder.myTypeIcon.setVisibility(View.VISIBLE);
            }
            else if( lessons.get(position-1).type.contains("activity") && position != lessons.size()-1 && lessons.get(position + 1).type.contains("activity") ){
                params.setMargins(defaultCardPadding, -defaultCardPadding, defaultCardPadding, -defaultCardPadding);
                holder.myCardView.setContentPadding(defaultCardPadding, defaultCardPadding+defaultCardPadding, defaultCardPadding, defaultCardPadding+defaultCardPadding);
                holder.myTypeIcon.setVisibility(View.INVISIBLE);
            }
            else{
                params.setMargins(defaultCardPadding, defaultCardPadding, defaultCardPadding, defaultCardPadding);
                holder.myCardView.setContentPadding(activityCardPadding, activityCardPadding, activityCardPadding, activityCardPadding);
                holder.myTypeIcon.setVisibility(View.VISIBLE);
            }

        }
        else{
            params.setMargins(defaultCardPadding, defaultCardPadding, defaultCardPadding, defaultCardPadding);
            holder.myCardView.setContentPadding(activityCardPadding, activityCardPadding, activityCardPadding, activityCardPadding);
            holder.myTypeIcon.setVisibility(View.VISIBLE);
        }

        holder.myCardView.requestLayout();

        //add icon based on lesson type
        switch(lessons.get(position).type){
            case "document":
                holder.myTypeIcon.setImageResource(R.drawable.information);
                break;
            case "project":
                holder.myTypeIcon.setImageResource(R.drawable.project);
                break;
            case "program":
                holder.myTypeIcon.setImageResource(R.drawable.file);
                break;
            case "video":
                holder.myTypeIcon.setImageResource(R.drawable.play);
                break;
            case "activity":
            case "activity2":
                holder.myTypeIcon.setImageResource(R.drawable.examination);
                break;
        }

        //display bonus message if attached
        if(lessons.get(position).metadata.contains("bonus")){
            holder.myDescriptionView.setText("[BONUS] "+description);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return lessons.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myDescriptionView;
        TextView myTitleView;
        ImageView myStatusView;
        CardView myCardView;
        ImageView myTypeIcon;

        ViewHolder(View itemView) {
            super(itemView);
            myDescriptionView = itemView.findViewById(R.id.sylDescText);
            myTitleView = itemView.findViewById(R.id.sylTitleText);
            myStatusView = itemView.findViewById(R.id.sylStatusImg);
            myCardView = itemView.findViewById(R.id.sylCardView);
            myTypeIcon = itemView.findViewById(R.id.lessonTypeIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getBindingAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is
            // being removed, and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getBindingAdapterPosition());
        }
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


}
