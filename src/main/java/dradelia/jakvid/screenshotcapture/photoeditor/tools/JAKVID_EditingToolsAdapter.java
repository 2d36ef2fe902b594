/*
 * Backs the editor's tool strip. The constructor builds a fixed list in which each tool has a
 * label, a drawable icon and a tool type. Rows are inflated and bound from that list, and a tap on
 * a row passes that row's tool type to the OnItemSelected callback. The list never changes after
 * construction, so row positions index straight into it.
 */
package dradelia.jakvid.screenshotcapture.photoeditor.tools;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dradelia.jakvid.screenshotcapture.R;

import java.util.ArrayList;
import java.util.List;

public class JAKVID_EditingToolsAdapter extends RecyclerView.Adapter<JAKVID_EditingToolsAdapter.ViewHolder> {

    /**
     * Final and filled only in the constructor, so its size and order, which are also the display
     * order, are fixed for the adapter's life.
     */
    private final List<ToolModel> mToolList = new ArrayList<>();
    private final OnItemSelected mOnItemSelected;

    public JAKVID_EditingToolsAdapter(OnItemSelected onItemSelected) {
        mOnItemSelected = onItemSelected;
        // Labels are literal strings rather than string resources, and they are shown exactly as
        // written.
        mToolList.add(new ToolModel("Brush", R.drawable.btn_brus, JAKVID_ToolType.BRUSH));
        mToolList.add(new ToolModel("Text", R.drawable.btn_text, JAKVID_ToolType.TEXT));
        mToolList.add(new ToolModel("Eraser", R.drawable.btn_eraser, JAKVID_ToolType.ERASER));
        mToolList.add(new ToolModel("Emoji", R.drawable.btn_emoji, JAKVID_ToolType.EMOJI));
        mToolList.add(new ToolModel("Sticker", R.drawable.btn_sticker, JAKVID_ToolType.STICKER));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.jakvid_row_editing_tools, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ToolModel item = mToolList.get(position);
        holder.txtTool.setText(item.mToolName);
        // mToolIcon is a drawable resource id, applied directly to the icon view.
        holder.imgToolIcon.setImageResource(item.mToolIcon);
    }

    @Override
    public int getItemCount() {
        return mToolList.size();
    }

    /**
     * Implemented by whoever creates the adapter. It receives only the tool type, not the label or
     * the icon.
     */
    public interface OnItemSelected {
        void onToolSelected(JAKVID_ToolType toolType);
    }

    /**
     * Its private fields are read directly by onBindViewHolder and the click handler, which the
     * enclosing class may do in Java.
     */
    class ToolModel {
        private String mToolName;
        private int mToolIcon;
        private JAKVID_ToolType mToolType;


        ToolModel(String toolName, int toolIcon, JAKVID_ToolType toolType) {
            mToolName = toolName;
            mToolIcon = toolIcon;
            mToolType = toolType;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgToolIcon;
        TextView txtTool;

        ViewHolder(View itemView) {
            super(itemView);
            imgToolIcon = itemView.findViewById(R.id.imgToolIcon);
            txtTool = itemView.findViewById(R.id.txtTool);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Maps the tapped row's layout position back to its list entry and reports
                    // that entry's tool type.
                    mOnItemSelected.onToolSelected(mToolList.get(getLayoutPosition()).mToolType);
                }
            });
        }
    }
}
