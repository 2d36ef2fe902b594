/*
 * Feeds a RecyclerView of photo filters. Each row shows a preview image decoded from the app's
 * assets and the filter's enum name, and a tap on a row reports that filter to the listener. The
 * list of (asset path, filter) pairs is filled once in the constructor and then only read, by
 * binding and by click handling, so a row's position is its list index.
 */
package dradelia.jakvid.screenshotcapture.photoeditor.filters;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dradelia.jakvid.screenshotcapture.R;

import ja.burhanrashid52.photoeditor.PhotoFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class JAKVID_FilterViewAdapter extends RecyclerView.Adapter<JAKVID_FilterViewAdapter.ViewHolder> {

    /**
     * first is the preview image's path inside assets and second is the filter to apply; the order
     * of insertion is the order of the rows.
     */
    private List<Pair<String, PhotoFilter>> mPairList = new ArrayList<>();
    private JAKVID_FilterListener mFilterListener;

    public JAKVID_FilterViewAdapter(JAKVID_FilterListener filterListener) {
        this.mFilterListener = filterListener;
        // Fills the list before any binding happens, since getItemCount and onBindViewHolder read
        // it.
        setupFilters();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.jakvid_row_filter_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Pair<String, PhotoFilter> filterPair = mPairList.get(position);
        // The preview is decoded from assets again on every bind, with no caching; a null result
        // from a missing or unreadable asset leaves the ImageView empty.
        Bitmap bitmap = getBitmapFromAsset(holder.itemView.getContext(), filterPair.first);
        holder.mImageFilterView.setImageBitmap(bitmap);
        // Underscores become spaces while the enum's casing stays, so GRAY_SCALE is shown as "GRAY
        // SCALE".
        holder.mTxtFilterName.setText(filterPair.second.name().replace("_", " "));
    }

    @Override
    public int getItemCount() {
        return mPairList.size();
    }

    /**
     * @param context used to access to assets
     * @param strName path of the preview image inside the assets
     * @return the decoded preview image, or null if the asset can't be read
     */
    private Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        // If opening or reading the asset throws IOException, the trace is printed and bitmap
        // stays null. BitmapFactory.decodeStream also returns null, without throwing, for data it
        // can't decode.
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * filters list with their preview image and related filter type to apply
     */
    private void setupFilters() {
        // The link between a numbered preview file and a filter exists only in this pairing, so a
        // new filter needs both an asset at its path and a line here.
        mPairList.add(new Pair<>("filters/00.png", PhotoFilter.NONE));
        mPairList.add(new Pair<>("filters/01.png", PhotoFilter.AUTO_FIX));
        mPairList.add(new Pair<>("filters/02.png", PhotoFilter.BRIGHTNESS));
        mPairList.add(new Pair<>("filters/03.png", PhotoFilter.CONTRAST));
        mPairList.add(new Pair<>("filters/04.png", PhotoFilter.DOCUMENTARY));
        mPairList.add(new Pair<>("filters/05.png", PhotoFilter.DUE_TONE));
        mPairList.add(new Pair<>("filters/06.png", PhotoFilter.FILL_LIGHT));
        mPairList.add(new Pair<>("filters/07.png", PhotoFilter.FISH_EYE));
        mPairList.add(new Pair<>("filters/08.png", PhotoFilter.GRAIN));
        mPairList.add(new Pair<>("filters/09.png", PhotoFilter.GRAY_SCALE));
        mPairList.add(new Pair<>("filters/10.png", PhotoFilter.LOMISH));
        mPairList.add(new Pair<>("filters/11.png", PhotoFilter.NEGATIVE));
        mPairList.add(new Pair<>("filters/12.png", PhotoFilter.POSTERIZE));
        mPairList.add(new Pair<>("filters/13.png", PhotoFilter.SATURATE));
        mPairList.add(new Pair<>("filters/14.png", PhotoFilter.SEPIA));
        mPairList.add(new Pair<>("filters/15.png", PhotoFilter.SHARPEN));
        mPairList.add(new Pair<>("filters/16.png", PhotoFilter.TEMPERATURE));
        mPairList.add(new Pair<>("filters/17.png", PhotoFilter.TINT));
        mPairList.add(new Pair<>("filters/18.png", PhotoFilter.VIGNETTE));
        mPairList.add(new Pair<>("filters/19.png", PhotoFilter.CROSS_PROCESS));
        mPairList.add(new Pair<>("filters/20.png", PhotoFilter.BLACK_WHITE));
        mPairList.add(new Pair<>("filters/21.png", PhotoFilter.FLIP_HORIZONTAL));
        mPairList.add(new Pair<>("filters/22.png", PhotoFilter.FLIP_VERTICAL));
        mPairList.add(new Pair<>("filters/23.png", PhotoFilter.ROTATE));
    }

    /**
     * Inner rather than static so the click handler can reach the adapter's list and listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImageFilterView;
        TextView mTxtFilterName;

        ViewHolder(View itemView) {
            super(itemView);
            mImageFilterView = itemView.findViewById(R.id.imgFilterView);
            mTxtFilterName = itemView.findViewById(R.id.txtFilterName);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition turns the tapped row back into a list index, so the
                    // listener gets the same filter that row displays.
                    mFilterListener.onFilterSelected(mPairList.get(getLayoutPosition()).second);
                }
            });
        }
    }
}
