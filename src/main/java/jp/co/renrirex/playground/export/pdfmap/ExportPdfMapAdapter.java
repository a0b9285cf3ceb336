/*
 * Backs a fixed ten-row settings list for PDF export. Each row shows a title on the left and the
 * current value on the right, and a tap reports the row's position to the listener. Row slots are
 * fixed: 0 course, 1 paper size, 2 scale, 3 map, 4 north reference, 5 course opacity, 6 circle
 * radius, 7 center dots, 8 control numbers, 9 magnetic line distance. Each setter formats its
 * value into its slot through setSubtitle, which redraws only that row. A row with an empty title
 * is collapsed, which hideCourse uses for row 0.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.PdfUtils;

public class ExportPdfMapAdapter extends RecyclerView.Adapter<ExportPdfMapAdapter.ViewHolder>
{
    public interface OnItemSelectedListener {
        /**
         * position is the fixed slot index 0 to 9 described above.
         */
        void onItemSelected(int position);
    }

    private final Context mContext;
    /**
     * An ArrayList, so hideCourse can blank a title in place; its size sets getItemCount.
     */
    private final List<String> mTitles;
    private final List<String> mSubtitles;
    private final OnItemSelectedListener mListener;

    public ExportPdfMapAdapter(Context context, OnItemSelectedListener listener) {
        mContext = context;
        List<String> titles = new ArrayList<>();
        titles.add(context.getString(R.string.course));
        titles.add(context.getString(R.string.paper_size));
        titles.add(context.getString(R.string.scale));
        titles.add(context.getString(R.string.map));
        titles.add(context.getString(R.string.north_reference));
        titles.add(context.getString(R.string.course_opacity));
        titles.add(context.getString(R.string.radius_of_control_circles));
        titles.add(context.getString(R.string.circle_center_dots));
        titles.add(context.getString(R.string.control_numbers));
        titles.add(context.getString(R.string.distance_between_magnetic_north_lines));

        mTitles = titles;
        // Fixed-size list, so set works but add or remove throws; it must keep the same length as
        // mTitles or onBindViewHolder goes out of range.
        mSubtitles = Arrays.asList("", "", "", "", "", "", "", "", "", "");
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = R.layout.item_cell_key_value;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position, mTitles.get(position), mSubtitles.get(position), mListener);
    }

    @Override
    public int getItemCount() {
        return mTitles.size();
    }

    public void setCourseName(String courseName) {
        setSubtitle(0, courseName);
    }

    public void hideCourse() {
        // Only the title is blanked, and that makes the holder collapse the row; the stored course
        // subtitle stays in place.
        mTitles.set(0, "");
        notifyItemChanged(0);
    }

    public void setPaperSize(Consts.PaperSizeType paperSizeType) {
        setSubtitle(1, PdfUtils.getPaperSizeName(mContext, paperSizeType));
    }

    public void setReciprocalScale(double scale) {
        // The cast truncates before grouping with US separators: 15000.7 gives "1 : 15,000".
        setSubtitle(2, "1 : " + NumberFormat.getNumberInstance(Locale.US).format((int)scale));
    }

    public void setMapName(String name) {
        setSubtitle(3, name);
    }

    public void setMagneticNorthUp(boolean isMagneticNorthUp) {
        setSubtitle(4, isMagneticNorthUp ? mContext.getString(R.string.magnetic_north)
                : mContext.getString(R.string.true_north));
    }

    public void setCourseOpacity(float opacity) {
        // Truncated to a whole percent: 0.75f gives "75 %" and 0.289f gives "28 %".
        setSubtitle(5, (int)(opacity * 100.0f) + " %");
    }

    public void setCircleRadius(float radius) {
        // Truncated toward zero: 12.7f gives "12 m".
        setSubtitle(6, (int)radius + " m");
    }

    public void setShowCenterDots(boolean isShown) {
        setSubtitle(7, isShown ? mContext.getString(R.string.show) : mContext.getString(R.string.hide));
    }

    public void setShowNumbers(boolean isShown) {
        setSubtitle(8, isShown ? mContext.getString(R.string.show) : mContext.getString(R.string.hide));
    }

    public void setMagneticLineInterval(int interval) {
        // Zero or negative intervals show the hide label; 250 gives "250 m".
        if (interval > 0) {
            setSubtitle(9, interval + " m");
        } else {
            setSubtitle(9, mContext.getString(R.string.hide));
        }
    }

    public void setSubtitle(int position, String subtitle) {
        mSubtitles.set(position, subtitle);
        notifyItemChanged(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private int mIndex;

        @BindView(R.id.left_text) TextView mLeftTextView;
        @BindView(R.id.right_text) TextView mRightTextView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(int position, String title, String subtitle, OnItemSelectedListener listener) {
            // Kept so that the click listener reports the position this recycled holder was last
            // bound to.
            mIndex = position;

            if (TextUtils.isEmpty(title)) {
                // GONE alone still leaves the row's space in the list, so the layout params are
                // set to 0 by 0 as well.
                itemView.setVisibility(View.GONE);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                return;
            }

            // Restores the visibility and size, because a recycled holder may have been collapsed
            // for row 0 before.
            itemView.setVisibility(View.VISIBLE);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            mLeftTextView.setText(title);
            mRightTextView.setText(subtitle);

            // A new listener is attached on every bind; with a null listener, taps do nothing.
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
