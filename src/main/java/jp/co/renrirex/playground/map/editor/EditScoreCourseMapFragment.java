/*
 * Edits a score course on a map. A Firestore-backed spot list and the map markers open per-spot
 * actions, and each action updates the course document in place, through dotted paths under
 * spotOptions or through the controls field. updateSpots recomputes every spot's type, score and
 * label from mCourse, then refreshes the list adapter and redraws the markers. The options menu
 * runs auto-scoring, which writes the computed scores straight to controls and then enters a
 * confirmation mode. While mIsAutoScoreConfirmationMode is set, back presses, menu items, spot
 * taps and the add button are blocked, and only the toolbar's revert, retry and apply buttons end
 * it.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.symbol.GenericSpot;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Acts as its adapter's selection listener, so a row tap in the list reaches onSpotSelected and
 * from there the same per-spot dialog.
 */
public class EditScoreCourseMapFragment extends BaseEditCourseMapFragment implements SpotAdapter.OnSpotSelectedListener {

    /**
     * Null until setupRecyclerView runs, which is why onStart, onStop and updateSpotList check it
     * first.
     */
    private SpotAdapter mAdapter;

    /**
     * Set only by enterAutoScoreMode and cleared only by exitAutoScoreMode. The back callback,
     * onPrepareOptionsMenu and showSpotAlert read it to suppress input during confirmation.
     */
    private boolean mIsAutoScoreConfirmationMode;
    /**
     * Controls map from before the first auto-score run of the current confirmation session.
     * Retries reuse it and revert writes it back. exitAutoScoreMode nulls it, so the next session
     * takes a fresh snapshot.
     */
    private Map<String, Integer> mOriginalControls;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Replace the default back button behavior
        mAdminActivity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
            new OnBackPressedCallback(true) {
                // The callback is created enabled and never disabled, so it receives every back
                // press while the view exists. Returning early in confirmation mode simply
                // swallows the press.
                @Override
                public void handleOnBackPressed() {
                    if (mIsAutoScoreConfirmationMode) {
                        // Disable back button while in auto-score confirmation mode
                        return;
                    }
                    handleBackPressed();
                }
            });

        return rootView;
    }

    /**
     * Runs again after invalidateOptionsMenu in switchToolbarToCustomView and
     * restoreToolbarToDefault. The menu therefore empties when confirmation mode starts and is
     * rebuilt when it ends.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Remove all menu items while in auto-score confirmation mode
        if (mIsAutoScoreConfirmationMode) {
            menu.clear();
        }
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void setupRecyclerView(View rootView) {
        mRecyclerView = rootView.findViewById(R.id.spotList);
        // The anonymous subclass leaves onError and onDataChanged empty, so this fragment reacts
        // to neither. List contents change through updateCourse in updateSpotList.
        mAdapter = new SpotAdapter(mAdminActivity, getQuery(), this) {
            @Override
            protected void onError(FirebaseFirestoreException e) {
            }

            @Override
            protected void onDataChanged() {
            }
        };

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        // Tells RecyclerView that adapter changes never alter its own size, so it can skip
        // re-measuring itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mAdminActivity));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Ties the adapter's Firestore listener to the started state. onStop stops it, so no
        // snapshots arrive while the fragment is stopped.
        if (mAdapter != null) {
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
    }

    /**
     * Item positions depend on the spot type. A control gets six entries: info, edit, move, pause,
     * hidden settings and cancel. Any other spot gets four, with cancel at index 3. The handler
     * pairs indexes 3 and 4 with a CONTROL check, so tapping cancel on a start spot matches no
     * branch and just closes the dialog.
     */
    @Override
    protected void showSpotAlert(GenericSpot spot) {
        if (mIsAutoScoreConfirmationMode) {
            // In auto-score confirmation mode, ignore spot tap
            return;
        }
        String spotID = spot.getSpotId();
        List<String> items = new ArrayList<>();

        Spot.Type spotType = getSpotType(spotID);

        items.add(getString(R.string.get_info));    // 0
        items.add(getString(R.string.edit));        // 1
        items.add(getString(R.string.move_position));    // 2
        // Both control-only labels get an extra suffix when mPaidFeatureAvailable is false. The
        // entries still appear, and the paid check happens when they are tapped.
        if (spotType == Spot.Type.CONTROL) {
            // 3
            items.add(String.format(Locale.US, "%s%s",
                    getString(spot.isPauseSpot() ? R.string.reset_pause_control : R.string.set_to_pause_control),
                    mPaidFeatureAvailable ? "" : " \uD83D\uDD12"));
            // 4
            items.add(String.format(Locale.US, "%s%s",
                    getString(R.string.secret_settings),
                    mPaidFeatureAvailable ? "" : " \uD83D\uDD12"));
        }
        items.add(getString(R.string.cancel));     // 3 or 5

        final String[] itemList = items.toArray(new String[0]);

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(spot.getName())
                .setItems(itemList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dispatch is by position, matching the order in which items were added
                        // above.
                        if (which == 0) {
                            // Details
                            showSpotDetailFragment(spot);
                        } else if (which == 1) {
                            // Edit
                            DocumentSnapshot snapshot = mSpotSnapshotsDict.get(spot.getSpotId());
                            // The snapshot map may lack this spot; in that case edit does nothing.
                            if (snapshot != null) {
                                showEditCourseSpotFragment(snapshot);
                            }

                        } else if (which == 2) {
                            // 座標移動
                            DocumentSnapshot snapshot = mSpotSnapshotsDict.get(spot.getSpotId());
                            mAdminActivity.setCurrentSpot(snapshot);
                            MoveSpotFragment fragment = new MoveSpotFragment();
                            pushFragment(fragment);

                        } else if (which == 3 && spotType == Spot.Type.CONTROL) {
                            // Pause mode
                            if (mPaidFeatureAvailable) {
                                // A dotted path changes one nested key without replacing the rest
                                // of spotOptions; for spot ID "S7" the path is
                                // spotOptions.S7.pause. The value toggles: an already paused spot
                                // has the key deleted, and any other spot gets the string "spot".
                                String field = "spotOptions." + spotID + ".pause";
                                Object value = spot.isPauseSpot() ? FieldValue.delete() : "spot";
                                // Display a progress dialog
                                showProgressHud();
                                // The completion listener fires on both success and failure, so
                                // the progress display is always hidden. No error is reported on
                                // this path.
                                mCourseSnapshot.getReference()
                                        .update(field, value)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                // Hide the progress dialog
                                                hideProgressHud();
                                            }
                                        });

                            } else {
                                UiUtils.showInfoDialog(getContext(), R.string.info, R.string.organizer_subscription_is_necessary);
                            }

                        } else if (which == 4 && spotType == Spot.Type.CONTROL) {
                            // 非表示
                            showHideSpotDialog(spot);

                        }
                    }
                })
                .show();
    }

    /**
     * Offers the display-hiding choices for one control and writes the chosen one to
     * spotOptions.<spotId>.secret on the course document.
     */
    private void showHideSpotDialog(GenericSpot spot) {
        final String NORMAL = getString(R.string.normal_display);
        final String HIDE_SCORE = getString(R.string.hide_score);
        final String HIDE_BOTH = getString(R.string.hide_circle_and_score);
        final String CANCEL = getString(R.string.cancel);

        List<String> items = new ArrayList<>();
        items.add(NORMAL);          // 0
        items.add(HIDE_SCORE);      // 1
        items.add(HIDE_BOTH);       // 2
        items.add(CANCEL);          // 3

        final String[] itemStrings = items.toArray(new String[0]);

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.options)
                .setItems(itemStrings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The subscription check runs on every tap, Cancel included, before the
                        // chosen label is read.
                        if (!mPaidFeatureAvailable) {
                            UiUtils.showInfoDialog(getContext(), R.string.info, R.string.organizer_subscription_is_necessary);
                            return;
                        }

                        String field = String.format(Locale.US, "spotOptions.%s.%s", spot.getSpotId(), "secret");
                        // The tapped label is matched against the saved strings, not by index.
                        // Normal deletes the key, hide-score stores "number" and
                        // hide-circle-and-score stores "all". Anything else counts as cancel and
                        // writes nothing.
                        String value = itemStrings[which];
                        Map<String, Object> updates;
                        if (NORMAL.equals(value)) {
                            updates = Map.of(field, FieldValue.delete());

                        } else if (HIDE_SCORE.equals(value)) {
                            updates = Map.of(field, "number");

                        } else if (HIDE_BOTH.equals(value)) {
                            updates = Map.of(field, "all");

                        } else {
                            // Cancel
                            return;
                        }
                        // Display a progress dialog
                        showProgressHud();
                        // The map form of update applies the single dotted-path entry and leaves
                        // the document's other keys untouched.
                        mCourseSnapshot.getReference().update(updates)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // Hide the progress dialog
                                        hideProgressHud();
                                    }
                                });
                    }
                })
                .show();
    }


    /**
     * Recomputes every spot's display data from mCourse, then refreshes the list and redraws the
     * markers. Call it after mCourse changes.
     */
    @Override
    protected void updateSpots() {
        for (GenericSpot spot : mSpotsDict.values()) {
            // Type, numbers and options are all derived from the course by spot ID; see
            // getSpotType and getSpotNumbers for how.
            spot.setType(getSpotType(spot.getSpotId()));
            spot.setNumbers(getSpotNumbers(spot.getSpotId()));
            spot.setOptions(getSpotOption(spot.getSpotId()));

            Map<String, String> labels = mCourse.getControlLabels();
            // A course without a label map clears any earlier label instead of leaving a stale
            // one.
            if (labels != null) {
                String label = labels.get(spot.getSpotId());
                spot.setLabel(label);
            }
            else {
                spot.setLabel(null);
            }
        }

        // For the spot list
        updateSpotList();

        // For the course map
        redrawCourse();

    }

    /**
     * Only the spot markers are redrawn; this fragment draws no other course graphics.
     */
    @Override
    protected void redrawCourse() {
        // Redraw only the spots
        redrawSpots();
    }

    @Override
    protected void updateSpotList() {
        // The adapter receives the whole course object and refreshes itself from it.
        if (mAdapter != null) {
            mAdapter.updateCourse(mCourse);
        }
    }

    /* Utility メソッド */

    @Override
    protected Spot.Type getSpotType(String spotId) {
        // Control membership is checked first, so a spot that is in controls and is also the start
        // reports CONTROL. Otherwise, a spot that is both start and finish (for example start =
        // finish = "S1") reports START_FINISH. spotId must not be null once mCourse is set,
        // because equals is called on it.
        if (mCourse == null)
            return Spot.Type.NONE;

        Map<String, Integer> controls = mCourse.getControls();
        if (controls != null && controls.containsKey(spotId))
            return Spot.Type.CONTROL;

        if (spotId.equals(mCourse.getStart()) && spotId.equals(mCourse.getFinish()))
            return Spot.Type.START_FINISH;
        else if (spotId.equals(mCourse.getStart()))
            return Spot.Type.START;
        else if (spotId.equals(mCourse.getFinish()))
            return Spot.Type.FINISH;
        else
            return Spot.Type.NONE;
    }


    /**
     * Returns a one-element list holding the integer that controls maps this spot to, which is the
     * score auto-scoring writes. For controls {"A": 30}, spot A gives [30]. A non-control, a null
     * course or a null controls map gives null.
     */
    @Override
    protected List<Integer> getSpotNumbers(String spotId) {
        if (mCourse == null)
            return null;

        Map<String, Integer> controls = mCourse.getControls();
        if (controls == null)
            return null;

        Integer controlNumber = controls.get(spotId);
        if (controlNumber != null) {
            // Arrays.asList yields a fixed-size list, so callers cannot add elements to it.
            return Arrays.asList(controlNumber);
        }
        return null;
    }

    /**
     * Centers the map on the selected row's spot, then opens the per-spot dialog. In confirmation
     * mode the camera still moves, but showSpotAlert returns early. Spots missing from mSpotsDict
     * are ignored.
     */
    @Override
    public void onSpotSelected(DocumentSnapshot snapshot) {
        // スポットを選択した時
        GenericSpot spot = mSpotsDict.get(snapshot.getId());
        if (spot == null)
            return;

        // 選択されたスポットを中心へ
        mMap.animateCamera(CameraUpdateFactory.newLatLng(spot.getLatLng()));

        showSpotAlert(spot);
    }


    /* スポット変更時の処理 */

    private void showEditCourseSpotFragment(@NonNull DocumentSnapshot snapshot) {
        // 編集時はLatLngでなく、currentSpotを使う
        mAdminActivity.setCurrentSpot(snapshot);
        mAdminActivity.setCurrentLatLng(null);

        pushEditSpotFragment();
    }

    /**
     * Passes whether the event has quizzes under key_quiz_enabled, so the pushed spot editor
     * receives it as an argument.
     */
    @Override
    protected void pushEditSpotFragment() {
        // Push the destination fragment
        Bundle args = new Bundle();
        args.putBoolean("key_quiz_enabled", mEventHasQuizzes);
        Fragment fragment = new EditScoreCourseSpotFragment();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    /**
     * The remove-KML entry exists only when the course has a vector file URL, so the list has five
     * entries without a file and six with one. Because positions shift, the handler compares the
     * tapped label with each saved string. Cancel matches none of them and does nothing.
     */
    @Override
    protected void moreButtonAction() {
        String autoScore = String.format(Locale.US, "%s%s",
                getString(R.string.auto_scoring),
                mPaidFeatureAvailable ? "" : " \uD83D\uDD12");
        // The same entry reads as import when the course has no vector file URL and as replace
        // when it has one; both run importKmlAction.
        String importKML = String.format(Locale.US, "%s%s",
                getString(TextUtils.isEmpty(mCourse.getVectorFileUrl()) ? R.string.import_kml_file : R.string.replace_kml_file),
                mPaidFeatureAvailable ? "" : " \uD83D\uDD12");
        final String removeKML = getString(R.string.remove_kml_file);
        final String changeCircleSize = getString(R.string.size_of_circles);
        final String editCourseName = getString(R.string.edit_course_name);
        final String cancel = getString(R.string.cancel);

        List<String> items = new ArrayList<>();
        items.add(autoScore);
        items.add(importKML);
        if (!TextUtils.isEmpty(mCourse.getVectorFileUrl()))
            items.add(removeKML);
        items.add(changeCircleSize);
        items.add(editCourseName);
        items.add(cancel);

        final String[] itemStrings = items.toArray(new String[0]);

        // ダイアログ表示
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.options)
                .setItems(itemStrings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = itemStrings[which];
                        if (autoScore.equals(value)) {
                            autoScoreAction();
                        } else if (importKML.equals(value)) {
                            importKmlAction();
                        } else if (removeKML.equals(value)) {
                            removeKmlAction();
                        } else if (changeCircleSize.equals(value)) {
                            changeCircleSizeAction();
                        } else if (editCourseName.equals(value)) {
                            editCourseName();
                        }
                    }
                })
                .show();

    }

    /**
     * Left empty, so calls to it do nothing in this fragment.
     */
    @Override
    protected void validateCourseAndShowAlert() {
        // 無効
    }

    @Override
    protected void updateInfoText() {
        // Returns early when the fragment is detached, because getString needs a context. The text
        // is the total-score label followed by the course's total punch score, for example
        // "<label> 120 pt".
        Context context = getActivity();
        if (!isAdded() || context == null) {
            return;
        }

        mInfoTextView.setText(String.format(Locale.US,
                "%s %d pt",
                context.getString(R.string.total_score),
                mCourse.getTotalPunchScore()));
    }

    /**
     * Picks candidate spots, checks preconditions, snapshots the controls once, then opens the
     * input dialog. Scoring, the write to controls and entry into confirmation mode all happen in
     * the dialog's submit callback. The retry button calls this again, and the earlier snapshot is
     * then kept.
     */
    private void autoScoreAction() {
        if (mSpotsDict == null)
            return;
        // Each lookup yields null when the course has no start or finish, or when that ID is not
        // among the loaded spots.
        GenericSpot startSpot = mSpotsDict.get(mCourse.getStart());
        GenericSpot finishSpot = mSpotsDict.get(mCourse.getFinish());

        Collection<Spot> controlSpots = new ArrayList<>();
        for (GenericSpot spot : mSpotsDict.values()) {
            // The comparison is by identity. Every loaded spot except the start and finish objects
            // becomes a candidate, whether or not it is already a control.
            if (spot == startSpot || spot == finishSpot)
                continue;
            controlSpots.add(spot);
        }
        // Only non-free courses require both a start and a finish; a free course may pass null
        // ones to the scorer.
        if (!mCourse.isFreeType()) {
            if (startSpot == null) {
                UiUtils.showInfoDialog(getContext(), R.string.info, R.string.start_point_not_set);
                return;
            }
            else if (finishSpot == null) {
                UiUtils.showInfoDialog(getContext(), R.string.info, R.string.finish_point_not_set);
                return;
            }
        }
        if (controlSpots.isEmpty()) {
            UiUtils.showInfoDialog(getContext(), R.string.info, R.string.no_controls_set);
            return;
        }

        // 最初の実行でコントロールを保存
        if (!mIsAutoScoreConfirmationMode) {
            // A first run saves the current controls. A retry keeps the saved map, so revert
            // always returns to the state before auto-scoring. Example: original {A:10}, first run
            // writes {A:40}, retry writes {A:20}, revert writes {A:10} again.
            mOriginalControls = mCourse.getControls();
        }
        else {
            // 再実行時は保存済みのコントロールを使う
            if (mOriginalControls == null) {
                mOriginalControls = mCourse.getControls();
            }
        }
        // A course with no controls gets an empty map, so keySet below works and revert writes an
        // empty controls map.
        if (mOriginalControls == null) {
            mOriginalControls = new HashMap<>();
        }

        // 現在クラスへ組み込んでいるコントロールのみを対象にするためのデータをチェック

        // 現在のコントロールIDリスト
        List<String> currentControlIDs = new ArrayList<>(mOriginalControls.keySet());
        // コントロールではないスポットのID
        Set<String> newSpotIDs = new HashSet<>();
        // Splits candidates by whether they are already controls. For example, five candidates
        // with controls A, B and C give three current IDs and two new ones, and both counts go to
        // the input dialog.
        for (Spot spot : controlSpots) {
            if (!currentControlIDs.contains(spot.getSpotId())) {
                newSpotIDs.add(spot.getSpotId());
            }
        }

        // 非コントロールも考慮させるかどうかを確認する
        AutoScoreInputDialog.InputDialogListener listener = new AutoScoreInputDialog.InputDialogListener() {
            @Override
            public void onInputSubmitted(int minScore,
                                         int maxScore,
                                         int totalScore,
                                         boolean allowDuplicates,
                                         boolean assignUnits,
                                         float distanceWeight,
                                         float systematicWeight,
                                         float randomWeight) {
                Log.d("autoScore", String.format(Locale.US, "minScore=%d, maxScore=%d, totalScore=%d, " +
                                "allowDuplicates=%b, assignUnused=%b, distanceWeight=%.1f, clusterWeight=%.1f, randomWeight=%.1f",
                        minScore, maxScore, totalScore,
                        allowDuplicates, assignUnits, distanceWeight, systematicWeight, randomWeight));

                List<Spot> targetControlSpots = new ArrayList<>();

                // With assignUnits, all candidates are scored; otherwise only current controls
                // are. If there are no current controls and assignUnits is false, an empty list
                // reaches the scorer.
                if (assignUnits) {
                    // 新規コントロールも含めて再割り振り
                    targetControlSpots.addAll(controlSpots);

                } else if (!currentControlIDs.isEmpty()) {
                    // すでにあるコントロールのみを対象とする
                    for (Spot spot : controlSpots) {
                        if (currentControlIDs.contains(spot.getSpotId())) {
                            targetControlSpots.add(spot);
                        }
                    }

                }

                // Any exception from the scorer is shown as an error dialog before confirmation
                // mode is entered. A failed run therefore leaves the screen and the saved controls
                // as they were.
                try {
                    // 自動配点アルゴリズムを実行
                    Map<String, Integer> controlScoreMap = ScoreCourseUtils.autoScore(
                            targetControlSpots,
                            startSpot, finishSpot, totalScore,
                            minScore, maxScore, allowDuplicates,
                            distanceWeight, systematicWeight, randomWeight);
                    // 確認, Commit or revert
                    Log.d("autoScore", controlScoreMap.toString());
                    // The mode is entered before the write finishes. If the write fails, the error
                    // is shown but the mode stays, so revert is still available. Updating the
                    // controls field with a map replaces the whole field, so a former control
                    // missing from the returned map stops being a control.
                    enterAutoScoreMode();                   // 確認モード入る
                    // Display a progress dialog
                    showProgressHud();
                    // コントロールを変更
                    mCourseSnapshot.getReference().update("controls", controlScoreMap)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    // Hide the progress dialog
                                    hideProgressHud();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Hide the progress dialog
                                    hideProgressHud();

                                    UiUtils.showInfoDialog(getContext(), getString(R.string.error), e.getLocalizedMessage());
                                }
                            });

                } catch (Exception e) {
                    UiUtils.showInfoDialog(getContext(), getString(R.string.error), e.getLocalizedMessage());
                }
            }

            @Override
            public void onInputCancelled() {
                // Nothing to do
            }
        };

        // The dialog receives the candidate count, the counts of current and new control IDs, and
        // the paid-feature status.
        AutoScoreInputDialog.showInputDialog(getContext(), controlSpots.size(),
                currentControlIDs.size(), newSpotIDs.size(),         // コントロール以外もあるときに利用
                mPaidFeatureAvailable, listener);
    }

    /**
     * The flag is set before the toolbar switch because switchToolbarToCustomView invalidates the
     * menu, and onPrepareOptionsMenu clears items only while the flag is true.
     */
    private void enterAutoScoreMode() {
        // 自動配点の確認
        mIsAutoScoreConfirmationMode = true;
        // Switch toolbar buttons
        switchToolbarToCustomView();
        // Disable add button
        mAddButton.setEnabled(false);
    }

    /**
     * Mirrors enterAutoScoreMode. The flag is cleared before restoreToolbarToDefault invalidates
     * the menu, so the menu items return. Nulling mOriginalControls makes the next auto-score run
     * take a fresh snapshot.
     */
    private void exitAutoScoreMode() {
        // 通常モードに戻る
        mIsAutoScoreConfirmationMode = false;
        // Restore toolbar
        restoreToolbarToDefault();
        // Re-enable add button
        mAddButton.setEnabled(true);
        // Clear the saved controls
        mOriginalControls = null;
    }

    /**
     * Replaces the title and up button with revert, retry and apply buttons. With no action bar,
     * the buttons never appear, but the mode is still on and the menu is still invalidated.
     */
    private void switchToolbarToCustomView() {
        // Switch to a custom view toolbar
        ActionBar actionBar = mAdminActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            // Inflate the custom view
            View customView = LayoutInflater.from(mAdminActivity).inflate(R.layout.toolbar_auto_score, null);
            // The view is inflated without a parent, and setCustomView attaches it to the action
            // bar.
            actionBar.setCustomView(customView);
            // Setup click listeners
            Button btnRevert = customView.findViewById(R.id.btnRevert);
            Button btnRetry = customView.findViewById(R.id.btnRetry);
            Button btnApply = customView.findViewById(R.id.btnApply);
            // Revert
            btnRevert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // コントロールを復元
                    showProgressHud();
                    // The update call receives the saved map immediately, so exitAutoScoreMode can
                    // null the field right after without affecting the write. The mode ends
                    // without waiting for the result.
                    mCourseSnapshot.getReference().update("controls", mOriginalControls)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    hideProgressHud();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    hideProgressHud();
                                    UiUtils.showInfoDialog(getContext(), getString(R.string.error), e.getLocalizedMessage());
                                }
                            });
                    exitAutoScoreMode();
                }
            });
            // Retry
            btnRetry.setOnClickListener(new View.OnClickListener() {
                // The flag is still set at this point, so autoScoreAction keeps the saved original
                // controls instead of snapshotting the auto-scored ones.
                @Override
                public void onClick(View v) {
                    // Just show auto-score input dialog again
                    autoScoreAction();
                }
            });
            // Apply
            btnApply.setOnClickListener(new View.OnClickListener() {
                // There is nothing to write because each run already stored its scores. Leaving
                // the mode discards the saved originals.
                @Override
                public void onClick(View v) {
                    // Scores were already saved in autoScoreAction, just exit the mode
                    exitAutoScoreMode();
                }
            });
        }
        // Hide menu items
        mAdminActivity.invalidateOptionsMenu();
    }

    /**
     * Undoes switchToolbarToCustomView's display flags. The custom view stays set on the action
     * bar but is no longer shown.
     */
    private void restoreToolbarToDefault() {
        ActionBar actionBar = mAdminActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }
        // Show menu items
        mAdminActivity.invalidateOptionsMenu();
    }

}
