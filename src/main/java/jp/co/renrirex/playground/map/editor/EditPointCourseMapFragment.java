/*
 * Edits a point course on the map: it shows the start, the controls in order and the finish as a
 * list and as map symbols, and changes them by updating fields of the course's Firestore document.
 * Tapping a map spot or a list row opens a menu; each choice either fills a map of field updates
 * sent in one update call, or pushes another editor fragment. Course state inherited from the base
 * class (mCourse, mSpotsDict, mSpotSnapshotsDict) feeds updateSpots, which refreshes every spot's
 * type, numbers and options, then the list and then the map. Leg lines and the distance readout
 * both walk start, controls in order, then finish.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.GenericSpot;
import jp.co.renrirex.playground.map.symbol.LegLine;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class EditPointCourseMapFragment extends BaseEditCourseMapFragment implements
        SpotAdapter.OnSpotSelectedListener {

    /**
     * Lines currently drawn on the map, kept so that each redraw can remove them before drawing
     * new ones.
     */
    private final List<LegLine> mLegLines = new ArrayList<>();
    private CustomArrayAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View intermediateView = super.onCreateView(inflater, container, savedInstanceState);
        // A course with entries in its controls map but an empty controlList gets controlList
        // written from the sorted control ids; the write runs asynchronously and its result is not
        // awaited.
        if (mCourse != null &&
                !MapUtils.isEmpty(mCourse.getControls()) &&
                CollectionUtils.isEmpty(mCourse.getControlList())) {
            mCourseSnapshot.getReference().update("controlList", mCourse.getSortedControlIds());
        }
        return intermediateView;
    }

    @Override
    protected void setupRecyclerView(View view) {
        mRecyclerView = view.findViewById(R.id.spotList);
        // List rows report their control index, so the menu can act on the exact occurrence of a
        // spot that appears several times in the course.
        mAdapter = new CustomArrayAdapter(mCourse, new OnSpotSelectedListener() {
            @Override
            public void onSpotSelected(DocumentSnapshot snapshot, int ctrlIndex) {
                GenericSpot geoPoint = mSpotsDict.get(snapshot.getId());
                // Rows whose spot has no map symbol ignore the tap.
                if (geoPoint == null) {
                    return;
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLng(geoPoint.getLatLng()));
                showSpotAlert(geoPoint, ctrlIndex);
            }
        });
        // Divider
        RecyclerView.ItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mAdminActivity));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void showSpotAlert(final GenericSpot spot) {
        // Map taps carry no list position; -1 makes control removal fall back to the last
        // occurrence of the spot.
        showSpotAlert(spot, -1);
    }

    /**
     * Builds the menu from type-specific actions first, then the actions every spot gets, and
     * dispatches the chosen label; actions that change the course collect Firestore field updates
     * sent together at the end.
     */
    protected void showSpotAlert(final GenericSpot spot, final int ctrlIndex) {
        final String spotId = spot.getSpotId();
        final List<String> list = new ArrayList<>();
        // The type is computed once here, and the click handler below uses this value rather than
        // recomputing it.
        final Spot.Type type = getSpotType(spotId);
        if (type == Spot.Type.NONE) {
            list.add(getString(R.string.add_to_control_list));
            list.add(getString(R.string.set_as_start));
            list.add(getString(R.string.set_as_finish));
            list.add(getString(R.string.set_as_start_finish));
        } else if (type == Spot.Type.START) {
            list.add(getString(R.string.remove_from_course));
            list.add(getString(R.string.set_as_finish));
            list.add(getString(R.string.set_as_start_finish));
        } else if (type == Spot.Type.FINISH) {
            list.add(getString(R.string.remove_from_course));
            list.add(getString(R.string.set_as_start));
            list.add(getString(R.string.set_as_start_finish));
        } else if (type == Spot.Type.START_FINISH) {
            list.add(getString(R.string.remove_from_course));
        } else if (type == Spot.Type.CONTROL) {
            // Controls can also be added again, because a course may visit the same spot more than
            // once.
            list.add(getString(R.string.add_to_control_list));
            list.add(getString(R.string.remove_from_course));
            if (spot.isPauseLegStart()) {
                list.add(getString(R.string.reset_pause_control));
            } else {
                list.add(getString(R.string.pause_until_next_control));
            }
        }
        list.add(getString(R.string.reorder_controls));
        list.add(getString(R.string.edit));
        list.add(getString(R.string.move_position));
        list.add(getString(R.string.get_info));
        list.add(getString(R.string.cancel));

        final String[] items = list.toArray(new String[0]);
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(spot.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is matched by its label text, using the same resource strings
                        // the list was built from.
                        String selectedItem = items[which];
                        Map<String, Object> updates = new HashMap<>();

                        if (selectedItem.equals(getString(R.string.add_to_control_list))) {
                            // Appends to a copy of the sorted ids, so a repeated spot gains
                            // another occurrence: [A, B] plus A writes [A, B, A].
                            List<String> ctrlList = new ArrayList<>();
                            if (mCourse.getSortedControlIds() != null) {
                                ctrlList.addAll(mCourse.getSortedControlIds());
                            }
                            ctrlList.add(spotId);
                            updates.put("controlList", ctrlList);
                        } else if (selectedItem.equals(getString(R.string.remove_from_course))) {
                            if (type == Spot.Type.START) {
                                updates.put("start", FieldValue.delete());
                            } else if (type == Spot.Type.FINISH) {
                                updates.put("finish", FieldValue.delete());
                            } else if (type == Spot.Type.START_FINISH) {
                                updates.put("start", FieldValue.delete());
                                updates.put("finish", FieldValue.delete());
                            } else if (type == Spot.Type.CONTROL) {
                                // With [A, B, A], a row tap at index 0 removes the first A and
                                // writes [B, A]; a map tap (-1) removes index 2 and writes [A, B];
                                // an in-range index whose entry is not this spot removes nothing
                                // and writes nothing.
                                int idx = -1;
                                if (mCourse.getSortedControlIds() != null) {
                                    if (0 <= ctrlIndex &&
                                            ctrlIndex < mCourse.getSortedControlIds().size()) {
                                        if (mCourse.getSortedControlIds().get(ctrlIndex).equals(spotId)) {
                                            idx = ctrlIndex;
                                        }
                                    } else {
                                        idx = mCourse.getSortedControlIds().lastIndexOf(spotId);
                                    }
                                }
                                if (idx >= 0) {
                                    List<String> ctrlList = new ArrayList<>();
                                    ctrlList.addAll(mCourse.getSortedControlIds());
                                    ctrlList.remove(idx);
                                    updates.put("controlList", ctrlList);
                                }
                            }
                        } else if (selectedItem.equals(getString(R.string.pause_until_next_control))) {
                            // The dotted key updates only this spot's nested pause option inside
                            // spotOptions, leaving the other spots' options as they are.
                            updates.put("spotOptions." + spotId + ".pause", "legStart");
                        } else if (selectedItem.equals(getString(R.string.reset_pause_control))) {
                            updates.put("spotOptions." + spotId + ".pause", FieldValue.delete());
                        } else if (selectedItem.equals(getString(R.string.set_as_start))) {
                            updates.put("start", spotId);
                        } else if (selectedItem.equals(getString(R.string.set_as_finish))) {
                            updates.put("finish", spotId);
                        } else if (selectedItem.equals(getString(R.string.set_as_start_finish))) {
                            updates.put("start", spotId);
                            updates.put("finish", spotId);
                        } else if (selectedItem.equals(getString(R.string.reorder_controls))) {
                            // Reorder, edit, move, info and cancel leave updates empty, so no
                            // document write follows them.
                            reorderControls();
                        } else if (selectedItem.equals(getString(R.string.edit))) {
                            DocumentSnapshot spotSnapshot = mSpotSnapshotsDict.get(spotId);
                            if (spotSnapshot != null) {
                                showEditCourseSpotFragment(spotSnapshot);
                            }
                        } else if (selectedItem.equals(getString(R.string.move_position))) {
                            DocumentSnapshot spotSnapshot = mSpotSnapshotsDict.get(spotId);
                            // The chosen spot is handed to the next fragment through the activity
                            // before that fragment is pushed.
                            mAdminActivity.setCurrentSpot(spotSnapshot);
                            Fragment fragment = new MoveSpotFragment();
                            pushFragment(fragment);
                        } else if (selectedItem.equals(getString(R.string.get_info))) {
                            showSpotDetailFragment(spot);
                        }
                        // The progress HUD is hidden in onComplete, which runs whether the update
                        // succeeds or fails.
                        if (updates.size() > 0) {
                            showProgressHud();
                            mCourseSnapshot.getReference().update(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    hideProgressHud();
                                }
                            });
                        }
                    }
                })
                .show();
    }

    @Override
    protected void updateSpots() {
        for (final GenericSpot spot : mSpotsDict.values()) {
            spot.setType(getSpotType(spot.getSpotId()));
            spot.setNumbers(getSpotNumbers(spot.getSpotId()));
            spot.setOptions(getSpotOption(spot.getSpotId()));
        }
        updateSpotList();
        redrawCourse();
    }

    @Override
    protected void redrawCourse() {
        redrawSpots();
        redrawLegLines();
    }

    @Override
    protected void updateSpotList() {
        if (mAdapter != null) {
            mAdapter.updateCourse(mCourse);
        }
    }

    @Override
    protected Spot.Type getSpotType(final String spotId) {
        if (mCourse == null) {
            return Spot.Type.NONE;
        }
        List<String> controlList = mCourse.getSortedControlIds();
        if (controlList != null && controlList.contains(spotId)) {
            return Spot.Type.CONTROL;
        }

        if (spotId.equals(mCourse.getStart()) && spotId.equals(mCourse.getFinish())) {
            return Spot.Type.START_FINISH;
        } else if (spotId.equals(mCourse.getStart())) {
            return Spot.Type.START;
        } else if (spotId.equals(mCourse.getFinish())) {
            return Spot.Type.FINISH;
        }

        return Spot.Type.NONE;
    }

    @Override
    protected List<Integer> getSpotNumbers(final String spotId) {
        if (mCourse == null) {
            return null;
        }
        List<String> controlList = mCourse.getSortedControlIds();
        if (controlList == null) {
            return null;
        }

        List<Integer> ctrlNos = new ArrayList<>();
        for (int i = 0; i < controlList.size(); i++) {
            if (controlList.get(i).equals(spotId)) {
                ctrlNos.add(i + 1);
            }
        }
        return ctrlNos;
    }

    /**
     * Clears the previous lines, then links consecutive spots of start, controls, finish with
     * LegLine objects, passing the starting spot's pause flag.
     */
    private void redrawLegLines() {
        for (final LegLine line : mLegLines) {
            line.removeMapObjects();
        }
        mLegLines.clear();

        // Screen density and the course scale factor are passed to LegLine when it adds its map
        // objects.
        float density = DeviceUtils.getDisplayDensity();
        List<String> controlList = new ArrayList<>();
        if (mCourse.getStart() != null) {
            controlList.add(mCourse.getStart());
        }
        controlList.addAll(mCourse.getSortedControlIds());
        if (mCourse.getFinish() != null) {
            controlList.add(mCourse.getFinish());
        }

        GenericSpot prevPoint = null;
        for (final String spotId : controlList) {
            GenericSpot currentPoint = mSpotsDict.get(spotId);
            if (prevPoint != null && currentPoint != null) {
                float distance = prevPoint.getLocation().distanceTo(currentPoint.getLocation());
                // Legs no longer than scaleFactor × 120 metres get no line; at a scale factor of
                // 1.0, a 100 m leg is skipped and a 150 m leg is drawn.
                if (mCourse.getScaleFactor() * 120f < distance) {
                    LegLine line = new LegLine(prevPoint.getSpotId(), prevPoint.getType(), prevPoint.getLatLng(),
                            currentPoint.getSpotId(), currentPoint.getType(), currentPoint.getLatLng(),
                            prevPoint.isPauseLegStart());
                    line.addMapObjects(mMap, density, mCourse.getScaleFactor());
                    mLegLines.add(line);
                }
            }
            // An id with no map symbol resets prevPoint to null, so neither the leg into that spot
            // nor the leg out of it is drawn.
            prevPoint = currentPoint;
        }
    }

    @Override
    public void onSpotSelected(DocumentSnapshot snapshot) {
        GenericSpot geoPoint = mSpotsDict.get(snapshot.getId());
        if (geoPoint == null) {
            return;
        }
        mMap.animateCamera(CameraUpdateFactory.newLatLng(geoPoint.getLatLng()));
        showSpotAlert(geoPoint);
    }

    /**
     * Stores the spot on the activity and clears its current position before pushing the spot
     * editor.
     */
    private void showEditCourseSpotFragment(final DocumentSnapshot snapshot) {
        mAdminActivity.setCurrentSpot(snapshot);
        mAdminActivity.setCurrentLatLng(null);
        pushEditSpotFragment();
    }

    @Override
    protected void pushEditSpotFragment() {
        // The quiz flag reaches the spot editor as a fragment argument.
        Bundle args = new Bundle();
        args.putBoolean("key_quiz_enabled", mEventHasQuizzes);

        Fragment fragment = new EditPointCourseSpotFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    protected void moreButtonAction() {
        final String IMPORT_KML = String.format(Locale.US, "%s%s",
                getString(TextUtils.isEmpty(mCourse.getVectorFileUrl()) ? R.string.import_kml_file : R.string.replace_kml_file),
                mPaidFeatureAvailable ? "" : " \uD83D\uDD12");
        final String REMOVE_KML = getString(R.string.remove_kml_file);
        final String CIRCLE_SIZE = getString(R.string.size_of_circles);
        final String EDIT_NAME = getString(R.string.edit_course_name);
        final String REORDER = getString(R.string.reorder_controls);
        final String CANCEL = getString(R.string.cancel);
        final List<String> list = new ArrayList<>();
        list.add(IMPORT_KML);
        // Removal is offered only when a vector file is set.
        if (!TextUtils.isEmpty(mCourse.getVectorFileUrl())) {
            list.add(REMOVE_KML);
        }
        list.add(CIRCLE_SIZE);
        list.add(EDIT_NAME);
        list.add(REORDER);
        list.add(CANCEL);
        final String[] items = list.toArray(new String[0]);

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.options)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = items[which];
                        if (IMPORT_KML.equals(item)) {
                            importKmlAction();
                        } else if (REMOVE_KML.equals(item)) {
                            removeKmlAction();
                        } else if (CIRCLE_SIZE.equals(item)) {
                            changeCircleSizeAction();
                        } else if (EDIT_NAME.equals(item)) {
                            editCourseName();
                        } else if (REORDER.equals(item)) {
                            reorderControls();
                        }
                    }
                })
                .show();
    }

    private void reorderControls() {
        // With no controls there is nothing to sort, so an alert is shown instead.
        List<String> ctrlList = mCourse.getSortedControlIds();
        if (ctrlList == null || ctrlList.size() == 0) {
            UiUtils.showAlertDialog(mAdminActivity, R.string.no_controls_set);
            return;
        }
        List<DocumentSnapshot> snapshots = new ArrayList<>();
        // Snapshots are collected in the current control order and placed on the activity before
        // the sort fragment is pushed, so that fragment can read them.
        for (final String ctrl : ctrlList) {
            snapshots.add(mSpotSnapshotsDict.get(ctrl));
        }
        mAdminActivity.setCurrentControls(snapshots);
        Fragment fragment = new SortCourseSpotListFragment();
        pushFragment(fragment);
    }

    @Override
    protected void updateInfoText() {
        FragmentActivity activity = getActivity();
        // Returns early when the fragment is detached, because getString and view updates need an
        // activity.
        if (!isAdded() || activity == null) {
            return;
        }

        List<String> controlList = new ArrayList<>();
        if (!TextUtils.isEmpty(mCourse.getStart())) {
            controlList.add(mCourse.getStart());
        }
        controlList.addAll(mCourse.getSortedControlIds());
        if (!TextUtils.isEmpty(mCourse.getFinish())) {
            controlList.add(mCourse.getFinish());
        }

        double distance = 0;
        GenericSpot prevPoint = null;
        for (final String spotId : controlList) {
            GenericSpot currentPoint = mSpotsDict.get(spotId);
            if (prevPoint != null && currentPoint != null) {
                distance += prevPoint.getLocation().distanceTo(currentPoint.getLocation());
            }
            prevPoint = currentPoint;
        }
        // Converts metres to kilometres with two decimals: 1234.5 m shows "1.23 km".
        mInfoTextView.setText(String.format("%.2f km", distance * 0.001));
    }

    @Override
    protected void validateCourseAndShowAlert() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        List<String> ctrlList = mCourse.getSortedControlIds();
        if (CollectionUtils.isEmpty(ctrlList)) {
            return;
        }

        StringBuilder builder = new StringBuilder();

        // b1 is set when the first control equals the start or two adjacent controls are equal:
        // start S with [S, X] or [X, Y, Y] sets it.
        boolean b1 = false;
        String prevId = mCourse.getStart();
        for (final String ctrlId : ctrlList) {
            if (ctrlId.equals(prevId)) {
                b1 = true;
                break;
            }
            prevId = ctrlId;
        }
        // b2 is set when the last control is also the finish; the list is known to be non-empty
        // here.
        boolean b2 = ctrlList.get(ctrlList.size() - 1).equals(mCourse.getFinish());
        if (b1 || b2) {
            builder.append(context.getString(R.string.same_spots_consecutively));
        }

        if (mCourse.getControlList() != null) {
            Set<String> duplicated = mCourse.getRepeatedSpotIds();
            Set<String> pauseLegEnds = mCourse.getPauseSpotIds();
            if (duplicated != null && pauseLegEnds != null) {
                // Keeps only the ids that are both repeated and paused, so the warning appears
                // only when a repeated spot also pauses.
                duplicated.retainAll(pauseLegEnds);
                if (!duplicated.isEmpty()) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append("Pausing time at repeatedly visited controls is not supported.");
                }
            }
        }

        if (builder.length() > 0) {
            UiUtils.showAlertDialog(context, builder.toString());
        }
    }

    /**
     * Row selection callback that also passes the row's control index, or -1 for the start and
     * finish rows.
     */
    public interface OnSpotSelectedListener {
        void onSpotSelected(DocumentSnapshot snapshot, int ctrlIndex);
    }

    /**
     * Adapter for a fixed row layout: row 0 is the start, the last row is the finish, and the rows
     * between are the controls in order, with one placeholder row when there are none.
     */
    public class CustomArrayAdapter extends RecyclerView.Adapter<CustomArrayAdapter.ViewHolder> {
        Course mCourse;
        /**
         * The start, finish and control ids are taken from the course when the adapter is built or
         * updated, not read live.
         */
        String mStartId;
        String mFinishId;
        List<String> mControlIds;
        private final OnSpotSelectedListener mListener;

        public CustomArrayAdapter(final Course course, OnSpotSelectedListener listener) {
            mCourse = course;
            mStartId = mCourse.getStart();
            mFinishId = mCourse.getFinish();
            mControlIds = mCourse.getSortedControlIds();
            mListener = listener;
        }

        /**
         * Rereads the ids from the new course and redraws every row.
         */
        public void updateCourse(Course course) {
            mCourse = course;
            mStartId = mCourse.getStart();
            mFinishId = mCourse.getFinish();
            mControlIds = mCourse.getSortedControlIds();
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ViewHolder(inflater.inflate(R.layout.item_cell_course_spot, parent, false));
        }

        @Override
        public int getItemCount() {
            // The control part always has at least one row, so an empty course shows three rows
            // (S, a placeholder "1", F) and three controls give five rows.
            return Math.max(1, mControlIds.size()) + 2;
        }

        private boolean hasQuiz(String spotId) {
            return mCourse != null &&
                    mCourse.getQuizzes() != null &&
                    mCourse.getQuizzes().get(spotId) != null;
        }

        /**
         * Reads the numeric "point" entry of the spot's quiz map, truncated to int (2.7 gives 2);
         * it returns 0 when there is no quiz map or the point is not a number.
         */
        private int getQuizPoint(String spotId) {
            if (mCourse != null && mCourse.getQuizzes() != null) {
                Object quiz = mCourse.getQuizzes().get(spotId);
                if (quiz instanceof Map) {
                    Object point = ((Map) quiz).get("point");
                    if (point instanceof Number) {
                        return ((Number) point).intValue();
                    }
                }
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.bind(position, mListener);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.image_view)
            ImageView mImageView;
            @BindView(R.id.number_text)
            TextView mNumberView;
            @BindView(R.id.purple_text)
            TextView mPurpleView;
            @BindView(R.id.title_text)
            TextView mTitleView;
            @BindView(R.id.subtitle_text)
            TextView mSubtitleView;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }

            /**
             * Fills a row from its position: it resolves the spot id and number label, then either
             * the spot's snapshot data, pause colour and quiz subtitle, or a grey "not set" row.
             */
            public void bind(final int position, final OnSpotSelectedListener listener) {
                String spotId;
                String number;
                int ctrlIndex = -1;
                // Holders are recycled, so leftover state from a previous row is reset before
                // binding.
                mPurpleView.setVisibility(View.GONE);
                itemView.setOnClickListener(null);
                if (position == 0) {
                    // start
                    spotId = mStartId;
                    number = "S";
                } else if (position == getItemCount() - 1) {
                    // finish
                    spotId = mFinishId;
                    number = "F";
                } else {
                    // control
                    ctrlIndex = position - 1;
                    if (ctrlIndex < mControlIds.size()) {
                        spotId = mControlIds.get(ctrlIndex);
                        number = position + "";
                    } else {
                        // The placeholder row appears only when the control list is empty.
                        spotId = null;
                        number = "1";
                    }
                }
                setNumber(number);

                if (spotId != null) {
                    DocumentSnapshot snapshot = mSpotSnapshotsDict.get(spotId);
                    if (snapshot != null) {
                        SpotData spotData = SpotData.toObject(snapshot);
                        setImage(spotData.getImageUrl());
                        setTitle(spotData.getName());
                        // A final copy of the index is needed for the anonymous click listener.
                        final int selectedIndex = ctrlIndex;
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    // The start and finish rows pass -1, which makes removal use
                                    // the last occurrence of a spot.
                                    listener.onSpotSelected(snapshot, selectedIndex);
                                }
                            }
                        });
                    }

                    Map<String, Object> options = getSpotOption(spotId);
                    // Spots whose pause option is "legStart" or "spot" get a different number
                    // background from the other spots.
                    if (options != null &&
                            Arrays.asList("legStart", "spot").contains(options.get("pause"))) {
                        mNumberView.setBackgroundColor(getResources()
                                .getColor(R.color.flat_color_peter_river));
                    } else {
                        mNumberView.setBackgroundColor(getResources()
                                .getColor(R.color.flat_color_wet_asphalt));
                    }
                    mTitleView.setTextColor(Color.BLACK);

                    StringBuilder quizBuilder = new StringBuilder();
                    // The subtitle reads the quiz label followed by the points, e.g. "… 10pt";
                    // with no quiz, the empty string hides it.
                    if (hasQuiz(spotId)) {
                        quizBuilder.append(getResources().getString(R.string.quiz_there))
                                .append(" ").append(getQuizPoint(spotId)).append("pt");
                    }
                    setSubtitle(quizBuilder.toString());
                } else {
                    // A start, finish or control that is not set gets a grey placeholder row with
                    // no click action.
                    setImage(null);
                    setTitle(getString(R.string.not_set));
                    setSubtitle(null);
                    mNumberView.setBackgroundColor(Color.LTGRAY);
                    mTitleView.setTextColor(Color.LTGRAY);
                }
            }

            private void setImage(String imagePath) {
                // Image loading is skipped when the activity is finishing.
                if (getActivity().isFinishing()) {
                    return;
                }
                FirebaseStorageUtils.loadImageCenterCrop(getContext(), imagePath, mImageView, R.drawable.placeholder);
            }

            private void setNumber(String number) {
                mNumberView.setText(number);
            }

            private void setTitle(String title) {
                mTitleView.setText(title);
            }

            private void setSubtitle(String subtitle) {
                // Null or empty text hides the subtitle, so rows without a quiz take no extra
                // space.
                if (TextUtils.isEmpty(subtitle)) {
                    mSubtitleView.setVisibility(View.GONE);
                } else {
                    mSubtitleView.setVisibility(View.VISIBLE);
                    mSubtitleView.setText(subtitle);
                }
            }
        }
    }
}
