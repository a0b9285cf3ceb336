/*
 * Imports a GPX track as a run in three asynchronous steps, each run on a TaskRunner behind a
 * non-cancellable spinner. The track points are parsed from the Uri once. They then go to an
 * ImportGpxTask dry run, whose Run status decides between a warning toast and a confirmation
 * dialog summarising the run. Confirming repeats ImportGpxTask on the same points with the dry-run
 * flag false, opens the result screen and finishes the map activity. Any task error is shown as a
 * toast with its message.
 */
package jp.co.renrirex.playground.map;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.format.DateFormat;

import com.kaopiz.kprogresshud.KProgressHUD;

import io.ticofab.androidgpxparser.parser.domain.TrackPoint;

import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.Run;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.map.task.ImportGpxTask;
import jp.co.renrirex.playground.map.task.ParseGpxTask;
import jp.co.renrirex.playground.map.task.Result;
import jp.co.renrirex.playground.map.task.TaskRunner;
import jp.co.renrirex.playground.util.UiUtils;

public class GpxImportHelper {
    public static final int MAX_GPX_SIZE_MB = 20;
    /**
     * Context for the spinners, toasts and dialogs; its isFinishing state decides whether a
     * spinner is dismissed.
     */
    private final MapActivity mMapActivity;
    /**
     * Passed unchanged to both ImportGpxTask runs, so the dry run and the real import evaluate the
     * same event, course, spots and user.
     */
    private final Event mEvent;
    private final Category mCategory;
    private final Course mCourse;
    private final Spot mStartSpot;
    private final Spot mFinishSpot;
    private final List<Spot> mAllSpots;
    private final String mUserId;
    private final boolean mIsTest;

    public GpxImportHelper(MapActivity mapActivity, Event event, Category category, Course currentCourse, Spot startSpot, Spot finishSpot, List<Spot> allSpots, String userId, boolean isTest) {
        mMapActivity = mapActivity;
        mEvent = event;
        mCategory = category;
        mCourse = currentCourse;
        mStartSpot = startSpot;
        mFinishSpot = finishSpot;
        mAllSpots = allSpots;
        mUserId = userId;
        mIsTest = isTest;
    }

    /**
     * Entry point of the chain; a successful parse moves on to the dry run, and a parse error ends
     * it with a toast.
     */
    public void importStep1(Uri uri) {
        KProgressHUD hud = KProgressHUD.create(mMapActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        ParseGpxTask parseTask = new ParseGpxTask(mMapActivity, uri);

        TaskRunner runner = new TaskRunner();
        runner.executeAsync(parseTask, new TaskRunner.Callback<List<TrackPoint>>() {
            @Override
            public void onComplete(Result<List<TrackPoint>> result) {
                // Skips dismissing the spinner once the activity is finishing.
                if (!mMapActivity.isFinishing()) {
                    hud.dismiss();
                }
                if (result instanceof Result.Success) {
                    List<TrackPoint> points = ((Result.Success<List<TrackPoint>>) result).data;
                    importStep2(points);
                } else {
                    Exception e = ((Result.Error) result).exception;
                    UiUtils.showToast(mMapActivity, e.getMessage());
                }
            }
        });
    }

    private void importStep2(List<TrackPoint> points) {
        KProgressHUD hud = KProgressHUD.create(mMapActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();
        // The dry run yields a Run used only to choose and fill the confirmation below; step 3
        // repeats the task with this flag false.
        final boolean isDryRun = true;
        ImportGpxTask importTask = new ImportGpxTask(mEvent, mCategory, mCourse, mStartSpot, mFinishSpot, mAllSpots, mUserId, mIsTest, points, isDryRun);

        TaskRunner runner = new TaskRunner();
        runner.executeAsync(importTask, new TaskRunner.Callback<Run>() {
            @Override
            public void onComplete(Result<Run> result) {
                if (!mMapActivity.isFinishing()) {
                    hud.dismiss();
                }
                if (result instanceof Result.Success) {
                    Run run = ((Result.Success<Run>) result).data;

                    // A null run counts as NONE, so a missing result and a run that is only READY
                    // both end in a toast with no dialog.
                    Run.Status runStatus = run != null ? run.getStatus() : Run.Status.NONE;
                    if (runStatus == Run.Status.NONE || runStatus == Run.Status.READY) {
                        // Free-type courses get a different toast message from all other courses.
                        if (mCourse.isFreeType()) {
                            UiUtils.showToast(mMapActivity, R.string.gpx_track_not_pass_any_spots);
                        } else {
                            UiUtils.showToast(mMapActivity, R.string.gpx_track_not_pass_near_start);
                        }
                    } else {
                        String message;
                        // A FINISHED run reports start and finish times, distance in km and the
                        // punched spot count; 5,234 m becomes 5.234, and Locale.US keeps the
                        // decimal point a period.
                        if (runStatus == Run.Status.FINISHED) {
                            message = String.format(Locale.US,
                                    mMapActivity.getString(R.string.importing_activity_confirm_format),
                                    DateFormat.format("yyyy-MM-dd HH:mm", run.getStartDate()),
                                    DateFormat.format("yyyy-MM-dd HH:mm", run.getFinishDate()),
                                    run.getDistanceMeters() / 1000.0,
                                    run.getNumPunchedControlSpots());
                        } else {
                            // Any other status reports only the start time and punched count, with
                            // the format chosen by whether the course is point type.
                            if (mCourse.isPointType()) {
                                message = String.format(Locale.US,
                                        mMapActivity.getString(R.string.importing_point_dnf_activity_confirm_format),
                                        DateFormat.format("yyyy-MM-dd HH:mm", run.getStartDate()),
                                        run.getNumPunchedControlSpots());
                            } else {
                                message = String.format(Locale.US,
                                        mMapActivity.getString(R.string.importing_score_dnf_activity_confirm_format),
                                        DateFormat.format("yyyy-MM-dd HH:mm", run.getStartDate()),
                                        run.getNumPunchedControlSpots());
                            }
                        }
                        UiUtils.createAlertDialogBuilder(mMapActivity)
                                .setTitle(R.string.confirmation)
                                .setMessage(message)
                                .setPositiveButton(R.string.import_string, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button continues; Cancel just closes
                                        // the dialog and nothing is imported.
                                        importStep3(points);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                } else {
                    Exception e = ((Result.Error) result).exception;
                    UiUtils.showToast(mMapActivity, e.getMessage());
                }
            }
        });
    }

    /**
     * Runs the real import with the dry-run flag false, on the same parsed points the user
     * confirmed.
     */
    private void importStep3(List<TrackPoint> points) {
        KProgressHUD hud = KProgressHUD.create(mMapActivity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        ImportGpxTask importTask = new ImportGpxTask(mEvent, mCategory, mCourse, mStartSpot, mFinishSpot, mAllSpots, mUserId, mIsTest, points, false);

        TaskRunner runner = new TaskRunner();
        runner.executeAsync(importTask, new TaskRunner.Callback<Run>() {
            @Override
            public void onComplete(Result<Run> result) {
                if (!mMapActivity.isFinishing()) {
                    hud.dismiss();
                }
                if (result instanceof Result.Success) {
                    Run run = ((Result.Success<Run>) result).data;
                    // On success the result screen opens for the new run and the map activity
                    // finishes.
                    UiUtils.showResultActivity(mMapActivity, run.getActivityId(), run.getUserId(), run.getIsTest(), false);
                    mMapActivity.finish();
                } else {
                    // On failure only a toast is shown and the map activity stays open.
                    Exception e = ((Result.Error) result).exception;
                    UiUtils.showToast(mMapActivity, e.getMessage());
                }
            }
        });
    }

}
