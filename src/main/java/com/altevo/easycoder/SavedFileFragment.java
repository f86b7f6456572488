package com.altevo.easycoder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A dialog listing the files saved in the app's external files directory. The host activity adds
 * it with a tag and no container, receives the chosen file (to open or to delete) through
 * {@link OnListFragmentInteractionListener}, and removes the fragment itself afterwards.
 * <p>
 * Both IDEs save into the same directory: the code IDE saves .py (or .java) files and the web IDE
 * saves .web projects, so only the kind the host can open is listed.
 */
public class SavedFileFragment extends DialogFragment {

    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SavedFileFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has its own title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_savedfile_list, container, false);

        ArrayList<File> files = getSavedFiles();

        RecyclerView recyclerView = view.findViewById(R.id.savedFileList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(new MySavedFileRecyclerViewAdapter(files, mListener));

        TextView emptyText = view.findViewById(R.id.noSavedFilesText);
        emptyText.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Use the screen width, so file names and dates have room.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The saved files the host can open, newest first.
     */
    public ArrayList<File> getSavedFiles() {
        ArrayList<File> files = new ArrayList<>();
        File dir = requireContext().getExternalFilesDir(null);
        // No external storage gives null, and an empty list.
        if (dir == null) return files;
        File[] dirFiles = dir.listFiles();
        if (dirFiles == null) return files;

        String extension = getFileExtension();
        for (File file : dirFiles) {
            if (file.isFile() && file.getName().endsWith(extension)) files.add(file);
        }
        Collections.sort(files, (a, b) -> {
            int byDate = Long.compare(b.lastModified(), a.lastModified());
            return byDate != 0 ? byDate : a.getName().compareTo(b.getName());
        });
        return files;
    }

    /**
     * The web IDE opens its .web projects; the code IDE opens files of its language.
     */
    private String getFileExtension() {
        // IDECreateWebCodeActivity extends IDECreateCodeActivity, so it is tested first.
        if (getActivity() instanceof IDECreateWebCodeActivity) return ".web";
        if (getActivity() instanceof IDECreateCodeActivity
                && "java".equals(((IDECreateCodeActivity) getActivity()).codeLanguage)) return ".java";
        return ".py";
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment, to receive the chosen file: toDelete is false to open it, true to delete it.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(File item, boolean toDelete);
    }
}
