/*
 * Shows image files in RecyclerView rows. Each row inflates jakvid_row_screenshot, and Glide loads
 * the file into the row's ImageView. The list is held by reference, so any change to it needs the
 * adapter's notify calls.
 */
package dradelia.jakvid.screenshotcapture.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import dradelia.jakvid.screenshotcapture.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One row per saved image, loaded with Glide.
 */
public class JAKVID_ScreenShotAdapter extends RecyclerView.Adapter<JAKVID_ScreenShotAdapter.ViewHolder> {
    private final ArrayList<File> fileArrayList;
    private final Activity activity;

    public JAKVID_ScreenShotAdapter(ArrayList<File> fileArrayList, Activity activity) {
        this.fileArrayList = fileArrayList;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.jakvid_row_screenshot, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Glide ties the request to the activity's lifecycle, and a new load into a recycled view
        // cancels that view's earlier request, so a quick scroll does not leave a stale image.
        Glide.with(activity).load(fileArrayList.get(position)).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return fileArrayList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
