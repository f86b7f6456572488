/*
 * Binds a list of saved source files to rows that show a shortened name and the last-modified
 * time, each row with open and delete actions. The adapter keeps the caller's list and a listener.
 * A row click reports the file with false, a delete-button click reports it with true, and the
 * listener decides what happens next. codeLanguage chooses which extension is stripped from the
 * displayed names.
 */
package com.altevo.easycoder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * {@link RecyclerView.Adapter} that displays saved {@link File}s and makes a call to the
 * specified {@link SavedFileFragment.OnListFragmentInteractionListener}.
 */
public class MySavedFileRecyclerViewAdapter extends RecyclerView.Adapter<MySavedFileRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list reference is kept, so the caller changes the rows by editing that list and
     * notifying the adapter.
     */
    private final ArrayList<File> mValues;
    private final SavedFileFragment.OnListFragmentInteractionListener mListener;
    /**
     * Any value other than python makes displayed names lose .java instead of .py.
     */
    String codeLanguage ="python";

    public MySavedFileRecyclerViewAdapter(ArrayList<File> items, SavedFileFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_savedfile, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        String fn = mValues.get(position).getName();
        if (codeLanguage.equals("python")){
            // String.replace removes every occurrence, not just a trailing one; e.g. hello.py
            // becomes hello.
            fn = fn.replace(".py","");

        }else{
            fn = fn.replace(".java","");
        }

        // Names longer than 18 characters are cut to 18 and given a trailing ...; e.g. a
        // 25-character name displays as 21 characters.
        if (fn.length()>18){
            fn=fn.substring(0,18)+"...";
        }

        // The pattern gives a two-digit day, month and year with 24-hour time, using the device's
        // default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yy HH:mm");
        String dateModified =  formatter.format(new Date(mValues.get(position).lastModified()));

        // Stored on the holder so the click handlers, created on each bind, report the file this
        // recycled holder currently shows.
        holder.file = mValues.get(position);

        holder.dateModified.setText("Modified: "+dateModified);
        holder.name.setText(fn);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.

                    mListener.onListFragmentInteraction(holder.file,false);
                }
            }
        });

        holder.deleteBtn.setOnClickListener(view -> {
            if (null != mListener) {
                // Notify the active callbacks interface that deletion of an item was requested.
                mListener.onListFragmentInteraction(holder.file,true);
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up the row's views once, at creation, so that each bind reuses them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView name, dateModified;
        public final ImageButton deleteBtn;
        public File file;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            name =  view.findViewById(R.id.fileNameText);
            dateModified =  view.findViewById(R.id.fileDateText);
            deleteBtn = view.findViewById(R.id.deleteIcon);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + name.getText() + "'";
        }
    }
}
