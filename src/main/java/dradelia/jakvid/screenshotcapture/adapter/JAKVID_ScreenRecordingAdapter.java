/*
 * Binds a list of recording files into RecyclerView rows. Each row inflates
 * jakvid_row_screen_recording, shows the file name, and on a tap passes the file's absolute path
 * as the "path" extra to JAKVID_VideoViewActivity. The list is held by reference rather than
 * copied, so whoever changes it must call the adapter's notify methods afterwards.
 */
package dradelia.jakvid.screenshotcapture.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_VideoViewActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * One row per recording, showing its name. A tap plays it in the video screen.
 */
public class JAKVID_ScreenRecordingAdapter extends RecyclerView.Adapter<JAKVID_ScreenRecordingAdapter.ViewHolder> {
    private final ArrayList<File> fileArrayList;
    private final Activity activity;

    public JAKVID_ScreenRecordingAdapter(ArrayList<File> fileArrayList, Activity activity) {
        this.fileArrayList = fileArrayList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent and false takes the parent's layout params without attaching
        // the row, which is what RecyclerView needs.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.jakvid_row_screen_recording, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The file is captured for each bind, so when a row is recycled its new listener replaces
        // the old one and opens the file now shown.
        final File file = fileArrayList.get(position);
        holder.name.setText(file.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, JAKVID_VideoViewActivity.class).putExtra("path", file.getAbsolutePath()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return fileArrayList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            // The view is looked up once per holder, so binding does not search the view tree
            // again.
            name = itemView.findViewById(R.id.name);
        }
    }
}
