/*
 * Shows the spots of a Firestore query as RecyclerView rows, each styled by the role the spot
 * plays in the current course. FirestoreAdapter supplies snapshots by position, and
 * onBindViewHolder hands each one to ViewHolder.bind. bind asks the adapter's helper methods about
 * the course to pick the badge text, colors, subtitle and label. updateCourse swaps the course and
 * redraws every row; until it is called, every spot is treated as having no role. Taps on a row go
 * to the listener with that row's snapshot.
 */
package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;

import java.util.Arrays;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

public class SpotAdapter extends FirestoreAdapter<SpotAdapter.ViewHolder> {

    /**
     * Course the rows are styled against. While null, the helpers report no role, no options and
     * no quiz, so each row gets a blank badge.
     */
    private Course mCourse;
    /**
     * Used for strings, colors and image loading. Every bind overwrites it with the activity
     * passed in.
     */
    private Activity mActivity;
    private final OnSpotSelectedListener mListener;

    public SpotAdapter(Activity activity, Query query, OnSpotSelectedListener listener) {
        super(query);
        mActivity = activity;
        mListener = listener;
    }

    /**
     * A course change can alter the number, color and subtitle of any row, so all rows are redrawn
     * rather than one.
     */
    public void updateCourse(Course course) {
        mCourse = course;
        notifyDataSetChanged();
    }

    /**
     * Turns the spot's role into badge text. A control shows its order, e.g. number 3 gives "3".
     * The start gives "S", the finish "F", and "S+F" when one spot is both. Any other role gives
     * null, which setNumber shows as a blank badge.
     */
    private String getSpotNumberString(String spotId) {
        Spot.Type spotType = getSpotType(spotId);
        if (spotType == Spot.Type.CONTROL) {
            return getSpotNumber(spotId) + "";
        } else if (spotType == Spot.Type.START_FINISH) {
            return "S+F";
        } else if (spotType == Spot.Type.START) {
            return "S";
        } else if (spotType == Spot.Type.FINISH) {
            return "F";
        }

        return null;
    }

    private Spot.Type getSpotType(String spotId) {
        if (mCourse == null) return Spot.Type.NONE;

        Map<String, Integer> controls = mCourse.getControls();
        // Controls are checked before start and finish, so a spot that is both a control and the
        // start reports CONTROL.
        if (controls != null && controls.containsKey(spotId)) {
            return Spot.Type.CONTROL;
        }

        // Equal start and finish ids mean one spot opens and closes the course.
        if (spotId.equals(mCourse.getStart()) && spotId.equals(mCourse.getFinish())) {
            return Spot.Type.START_FINISH;
        } else if (spotId.equals(mCourse.getStart())) {
            return Spot.Type.START;
        } else if (spotId.equals(mCourse.getFinish())) {
            return Spot.Type.FINISH;
        }

        return Spot.Type.NONE;
    }

    /**
     * Gives 0 when the spot has no control number.
     */
    private int getSpotNumber(String spotId) {
        if (mCourse == null) return 0;
        Integer number = mCourse.getControls().get(spotId);
        return number != null ? number : 0;
    }

    /**
     * Returns the spot's settings map, or null when there is no course, no options or no entry for
     * this spot.
     */
    private Map<String, Object> getSpotOption(String spotId) {
        if (mCourse == null || mCourse.getSpotOptions() == null) return null;

        Map<String, Object> option = mCourse.getSpotOptions().get(spotId);
        return option;
    }

    private boolean hasQuiz(String spotId) {
        return mCourse != null && mCourse.getQuizzes() != null && mCourse.getQuizzes().get(spotId) != null;
    }

    /**
     * A quiz counts only when its entry is a map whose "point" is a Number. intValue truncates, so
     * 7.9 gives 7; any other shape yields 0.
     */
    private int getQuizPoint(String spotId) {
        if (mCourse == null || mCourse.getQuizzes() == null) return 0;
        Object obj = mCourse.getQuizzes().get(spotId);
        if (obj instanceof Map) {
            Object point = ((Map) obj).get("point");
            return point instanceof Number ? ((Number) point).intValue() : 0;
        }

        return 0;
    }

    @Override
    public SpotAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new SpotAdapter.ViewHolder(inflater.inflate(R.layout.item_cell_course_spot, parent, false));
    }

    @Override
    public void onBindViewHolder(SpotAdapter.ViewHolder holder, int position) {
        holder.bind(mActivity, getSnapshot(position), mListener);
    }

    public interface OnSpotSelectedListener {
        void onSpotSelected(DocumentSnapshot spot);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.image_view) ImageView mImageView;
        @BindView(R.id.number_text) TextView mNumberView;
        @BindView(R.id.purple_text) TextView mPurpleView;
        @BindView(R.id.title_text) TextView mTitleView;
        @BindView(R.id.subtitle_text) TextView mSubtitleView;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final Activity activity, final DocumentSnapshot snapshot,
                         final OnSpotSelectedListener listener) {
            // Writes the outer adapter's field, which setImage and setNumber below then read.
            mActivity = activity;

            String spotId = snapshot.getId();
            SpotData spotData = SpotData.toObject(snapshot);

            String number = getSpotNumberString(spotId);
            Map<String, Object> options = getSpotOption(spotId);
            // Only a "pause" value of "legStart" or "spot" switches the badge to the alternative
            // background color.
            boolean pause = options != null && Arrays.asList("legStart",
                    "spot").contains(options.get("pause"));
            // "number" hides the control number and "all" hides circle and score; both change the
            // badge colors and add a subtitle tag.
            String secret = options != null ? (String) options.get("secret") : null;

            setNumber(number, pause, secret);
            setImage(spotData.getImageUrl());
            setTitle(spotData.getName());
            // Example: secret "all" with a 10-point quiz gives "[hide circle and score] " followed
            // by the quiz string and " 10pt". With neither, the text is empty and setSubtitle
            // hides the view.
            StringBuilder subtitleBuilder = new StringBuilder();
            if ("number".equals(secret)) {
                subtitleBuilder.append("[hide number] ");
            }
            else if ("all".equals(secret)) {
                subtitleBuilder.append("[hide circle and score] ");
            }

            if (hasQuiz(spotId)) {
                subtitleBuilder
                        .append(mActivity.getString(R.string.quiz_there))
                        .append(" ")
                        .append(getQuizPoint(spotId))
                        .append("pt");
            }
            setSubtitle(subtitleBuilder.toString());

            // Reset to GONE first because holders are recycled. The label shows only when the
            // course has any control labels, and then every row shows its own entry, which may be
            // absent.
            mPurpleView.setVisibility(View.GONE);
            if (mCourse != null) {
                Map<String, String> controlLabels = mCourse.getControlLabels();
                if (controlLabels != null && controlLabels.size() > 0) {
                    mPurpleView.setVisibility(View.VISIBLE);
                    mPurpleView.setText(controlLabels.get(spotId));
                }
            }

            // Click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSpotSelected(snapshot);
                    }
                }
            });
        }

        private void setImage(String imageUrl) {
            // Skips loading into a finishing activity, leaving the image view as it was.
            if (mActivity.isFinishing()) {
                return;
            }
            FirebaseStorageUtils.loadImageCenterCrop(mActivity, imageUrl, mImageView, R.drawable.placeholder);
        }

        private void setNumber(String number, boolean purple, String secret) {
            // Null or empty text means the spot has no role: blank white badge and light gray
            // title.
            if (TextUtils.isEmpty(number)) {
                mNumberView.setText("");
                mNumberView.setBackgroundColor(Color.WHITE);
                mTitleView.setTextColor(Color.LTGRAY);
                return;
            }

            mNumberView.setText(number);
            mNumberView.setTextColor(Color.WHITE);
            mNumberView.setBackgroundColor(mActivity.getResources().getColor(R.color.flat_color_wet_asphalt));
            mTitleView.setTextColor(Color.BLACK);

            // Set after the default background so the pause color overrides it; the "all" branch
            // below can override it again.
            if (purple) {
                mNumberView.setBackgroundColor(mActivity.getResources().getColor(R.color.flat_color_peter_river));
            }

            if ("number".equals(secret)) {
                // invisible number
                mNumberView.setTextColor(Color.GRAY);
            }
            else if ("all".equals(secret)) {
                // invisible circle and score
                mNumberView.setTextColor(Color.LTGRAY);
                mNumberView.setBackgroundColor(mActivity.getResources().getColor(R.color.flat_color_asbestos));
            }
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
        }

        private void setSubtitle(String subtitle) {
            if (TextUtils.isEmpty(subtitle)) {
                mSubtitleView.setVisibility(View.GONE);
            } else {
                mSubtitleView.setVisibility(View.VISIBLE);
                mSubtitleView.setText(subtitle);
            }
        }

    }
}
