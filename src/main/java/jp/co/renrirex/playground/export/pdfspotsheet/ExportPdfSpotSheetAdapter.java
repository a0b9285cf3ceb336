/*
 * RecyclerView adapter for the export settings list, with thirteen fixed rows that each show a
 * title on the left and the current value on the right. Three parallel lists hold the titles, the
 * value text and a status string per row, all indexed by row position. The activity calls the
 * typed setters, which turn a raw setting into display text and store it through setSubtitle or a
 * setViewStatus method. Each of these notifies only that row to rebind. Taps on rows that are
 * neither hidden nor disabled are reported through OnItemSelectedListener with the row index.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.PdfUtils;

public class ExportPdfSpotSheetAdapter extends RecyclerView.Adapter<ExportPdfSpotSheetAdapter.ViewHolder> {
    
    /**
     * Row status values, compared with equals in ViewHolder.bind; any value other than hidden or
     * disabled is drawn as an enabled row.
     */
    private static final String STATUS_DEFAULT = "";
    private static final String STATUS_DISABLED = "disabled";
    private static final String STATUS_HIDDEN = "hidden";
    
    private final Context mContext;
    private final List<String> mTitles;
    private final List<String> mSubtitles;
    /**
     * Parallel to mTitles and mSubtitles: entry n of each list describes row n.
     */
    private final List<String> mViewStatuses;
    private final OnItemSelectedListener mListener;
    
    public interface OnItemSelectedListener
    {
        /**
         * Receives the position of the tapped row, 0 to 12, the same indices the setters below
         * use.
         */
        void onItemSelected(int index);
    }
    
    public ExportPdfSpotSheetAdapter(Context context, OnItemSelectedListener listener) {
        mContext = context;
        mTitles = new ArrayList<>();
        // The order here fixes the row indices the setters use: 0 course, 1 paper size, 2 rows, 3
        // columns, 4 start spot, 5 finish spot, 6 header space, 7 cell direction, 8 image crop
        // size, 9 resolution, 10 number font, 11 spot name font, 12 spot description font.
        mTitles.add(context.getString(R.string.course));
        mTitles.add(context.getString(R.string.paper_size));
        mTitles.add("\u25A4 " + context.getString(R.string.number_of_rows));
        mTitles.add("\u25A5 " + context.getString(R.string.number_of_columns));
        mTitles.add(context.getString(R.string.start_spot));
        mTitles.add(context.getString(R.string.finish_spot));
        mTitles.add(context.getString(R.string.header_space));
        mTitles.add(context.getString(R.string.cell_direction));
        mTitles.add(context.getString(R.string.image_crop_size));
        mTitles.add(context.getString(R.string.image_resolution));
        mTitles.add(context.getString(R.string.number_font_size));
        mTitles.add(context.getString(R.string.spot_name_font_size));
        mTitles.add(context.getString(R.string.spot_description_font_size));
        // Arrays.asList gives fixed-size lists of thirteen entries, matching the thirteen titles;
        // set works but add would throw, so a new row needs an entry here as well as in mTitles.
        mSubtitles = Arrays.asList("", "", "", "", "", "", "", "", "", "", "", "", "");
        // Initial statuses match neither hidden nor disabled, so every row starts visible and
        // clickable.
        mViewStatuses = Arrays.asList("", "", "", "", "", "", "", "", "", "", "", "", "");
        mListener = listener;
    }
    
    @Override
    public ExportPdfSpotSheetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cell_key_value, parent, false);
        return new ExportPdfSpotSheetAdapter.ViewHolder(itemView);
    }
    
    @Override
    public void onBindViewHolder(ExportPdfSpotSheetAdapter.ViewHolder holder, int position) {
        // All three lists are read at the same position, so they must keep the same length as
        // mTitles.
        holder.bind(position, mTitles.get(position), mSubtitles.get(position), mViewStatuses.get(position), mListener);
    }
    
    @Override
    public int getItemCount() {
        // Hidden rows still count here; bind collapses them instead of removing them from the
        // list.
        return mTitles.size();
    }
    
    public void setCourseName(String courseName)
    {
        setSubtitle(0, courseName);
    }
    
    public void hideCourse()
    {
        setViewStatusHidden(0);
    }
    
    public void setPaperSize(Consts.PaperSizeType paperSize)
    {
        setSubtitle(1, PdfUtils.getPaperSizeName(mContext, paperSize));
    }
    
    public void setNumberOfRows(int numberOfRows)
    {
        setSubtitle(2, String.valueOf(numberOfRows));
    }
    
    public void setNumberOfColumns(int numberOfColumns)
    {
        setSubtitle(3, String.valueOf(numberOfColumns));
    }
    
    public void setStartSpot(boolean include)
    {
        setSubtitle(4, mContext.getString(include ? R.string.include : R.string.exclude));
    }
    
    public void setFinishSpot(boolean include)
    {
        setSubtitle(5, mContext.getString(include ? R.string.include : R.string.exclude));
    }
    
    public void setStartSpotEnabled(boolean enabled)
    {
        if (enabled)
        {
            setViewStatusDefault(4);
        }
        else
        {
            setViewStatusDisabled(4);
        }
    }
    
    public void setFinishSpotEnabled(boolean enabled)
    {
        if (enabled)
        {
            setViewStatusDefault(5);
        }
        else
        {
            setViewStatusDisabled(5);
        }
    }
    
    public void setHeaderSpace(float headerSpaceHeight)
    {
        String headerSpaceDesc;
        // Thresholds sit just above 0, 40 and 80, so values at those points fall into the lower
        // bucket: 0 gives none, 40 small, 80 medium, 100 large.
        if (headerSpaceHeight < 0.01)
        {
            headerSpaceDesc = mContext.getString(R.string.header_space_none);
        }
        else if (headerSpaceHeight < 40.01)
        {
            headerSpaceDesc = mContext.getString(R.string.header_space_small);
        }
        else if (headerSpaceHeight < 80.01)
        {
            headerSpaceDesc = mContext.getString(R.string.header_space_medium);
        }
        else
        {
            headerSpaceDesc = mContext.getString(R.string.header_space_large);
        }
        
        setSubtitle(6, headerSpaceDesc);
    }
    
    public void hideHeaderSpace()
    {
        setViewStatusHidden(6);
    }
    
    public void setCellDirection(boolean isVertical)
    {
        setSubtitle(7, isVertical ? mContext.getString(R.string.cell_direction_vertical) : mContext.getString(R.string.cell_direction_horizontal));
    }
    
    public void setImageCropSize(float aspectRatio)
    {
        String aspectRatioDesc;
        // A negative ratio means the image is hidden. The band from 0.99 to 1.01 counts as square,
        // so ratios near 1 are not labelled portrait or landscape. For example, 0.75 gives
        // portrait, 1.0 gives square and 1.5 gives landscape.
        if (aspectRatio < 0f)
        {
            aspectRatioDesc = mContext.getString(R.string.hide);
        }
        else if (aspectRatio < 0.99)
        {
            aspectRatioDesc = mContext.getString(R.string.image_aspect_ratio_portrait);
        }
        else if (aspectRatio > 1.01)
        {
            aspectRatioDesc = mContext.getString(R.string.image_aspect_ratio_landscape);
        }
        else
        {
            aspectRatioDesc = mContext.getString(R.string.image_aspect_ratio_square);
        }
        
        setSubtitle(8, aspectRatioDesc);
    }
    
    public void setImageResolution(float pixels)
    {
        String resolutionDesc;
        // For example, 72 gives low, 150 gives medium, and 200 or more gives high.
        if (pixels < 100f)
        {
            resolutionDesc = mContext.getString(R.string.image_resolution_low);
        }
        else if (pixels < 200f)
        {
            resolutionDesc = mContext.getString(R.string.image_resolution_medium);
        }
        else
        {
            resolutionDesc = mContext.getString(R.string.image_resolution_high);
        }
        
        setSubtitle(9, resolutionDesc);
    }
    
    public void setNumberFontSize(float pt)
    {
        // The cast truncates, so 10.9 shows as 10 pt; Locale.US fixes the digit format regardless
        // of device locale.
        setSubtitle(10, String.format(Locale.US, "%d pt", (int)pt));
    }
    
    public void setSpotNameFontSize(float pt)
    {
        setSubtitle(11, String.format(Locale.US, "%d pt", (int)pt));
    }
    
    public void setSpotDescriptionFontSize(float pt)
    {
        // Sizes under 0.1 mean the description is hidden; other sizes go through the one-decimal
        // formatter, so 9.0 shows as 9 pt and 8.5 as 8.5 pt.
        if (pt < 0.1)
        {
            setSubtitle(12, mContext.getString(R.string.hide));
        }
        else
        {
            setSubtitle(12, sFloatFormatter.format(pt) + " pt");
        }
    }
    
    /**
     * Shared by all instances; prints at most one fraction digit and drops a trailing zero.
     */
    private static final DecimalFormat sFloatFormatter = new DecimalFormat("#.#");
    
    public void setSubtitle(int index, String subtitle)
    {
        // index must be 0 to 12 or set throws; notifyItemChanged rebinds only that row, so the new
        // text appears without redrawing the list.
        mSubtitles.set(index, subtitle);
        notifyItemChanged(index);
    }
    
    public void setViewStatusHidden(int index)
    {
        // The status setters overwrite each other, so a row is in exactly one state;
        // setViewStatusDefault turns a hidden or disabled row back to normal.
        mViewStatuses.set(index, STATUS_HIDDEN);
        notifyItemChanged(index);
    }
    
    public void setViewStatusDisabled(int index)
    {
        mViewStatuses.set(index, STATUS_DISABLED);
        notifyItemChanged(index);
    }
    
    public void setViewStatusDefault(int index)
    {
        mViewStatuses.set(index, STATUS_DEFAULT);
        notifyItemChanged(index);
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder {
        
        @BindView(R.id.left_text)
        TextView mLeftTextView;
        @BindView(R.id.right_text)
        TextView mRightTextView;
        
        /**
         * Kept so the click listener reports the position from the latest bind, since a holder is
         * reused for different rows.
         */
        private int mIndex;
        
        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
        
        public void bind(final int i, String title, String subtitle, String viewStatus, final OnItemSelectedListener listener) {
            mIndex = i;
            
            // A hidden row is collapsed to GONE with zero size and returns before its text, colors
            // or listener are touched.
            if (STATUS_HIDDEN.equals(viewStatus))
            {
                itemView.setVisibility(View.GONE);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                return;
            }
            
            itemView.setVisibility(View.VISIBLE);
            // Visibility and full-width params are restored on every bind because a recycled
            // holder may have been collapsed for a hidden row.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            
            mLeftTextView.setText(title);
            mRightTextView.setText(subtitle);
            
            if (STATUS_DISABLED.equals(viewStatus))
            {
                // Disabled rows are grayed out and lose their click listener, so taps on them
                // report nothing.
                mLeftTextView.setTextColor(mContext.getResources().getColor(R.color.gray_400));
                mRightTextView.setTextColor(mContext.getResources().getColor(R.color.gray_400));
                itemView.setOnClickListener(null);
            }
            else
            {
                mLeftTextView.setTextColor(mContext.getResources().getColor(R.color.black));
                mRightTextView.setTextColor(mContext.getResources().getColor(R.color.material_gray_850));
                // A new listener is set on each bind; it reads mIndex when clicked and skips the
                // call when no listener was passed to the adapter.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemSelected(mIndex);
                        }
                    }
                });
            }
        }
    }
}
