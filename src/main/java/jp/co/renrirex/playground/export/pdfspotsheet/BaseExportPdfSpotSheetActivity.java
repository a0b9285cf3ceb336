/*
 * Drives a screen that sets up and produces a PDF spot sheet for one course of an event.
 * setupViews seeds the layout defaults, loads the event document and then the subclass's course
 * list, and applies the first course. Applying a course reloads every spot document of the event,
 * builds the ordered spot list and sizes the grid. Each settings row of the adapter opens a dialog
 * whose choice updates a field, redraws the preview and pushes all settings back to the adapter.
 * The menu action hands the filtered spots and settings to SpotSheetExporter, then previews or
 * shares the resulting file. Subclasses supply the courses, export permission, disclaimer text and
 * the course picker.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.PdfUtils;
import jp.co.renrirex.playground.export.pdfmap.PreviewPdfActivity;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.SpotData;
import jp.co.renrirex.playground.map.symbol.ControlSpot;
import jp.co.renrirex.playground.map.symbol.FinishSpot;
import jp.co.renrirex.playground.map.symbol.Spot;
import jp.co.renrirex.playground.map.symbol.StartSpot;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * スポットシート作成　ベース
 */
public abstract class BaseExportPdfSpotSheetActivity
        extends AppCompatActivity
        implements ExportPdfSpotSheetAdapter.OnItemSelectedListener {

    public static final String KEY_EVENT_ID = "key_event_id";

    private static final String TAG = BaseExportPdfSpotSheetActivity.class.getSimpleName();

    /**
     * Course and spot state filled in by the async loads; mAllSpots is ordered start, controls,
     * finish, and start and finish are present only for courses that are not the free type.
     */
    protected Event mEvent;
    protected String mEventId;
    protected Course mCourse;
    protected List<Course> mCourses;
    protected List<Spot> mAllSpots;
    protected StartSpot mStartSpot;
    protected FinishSpot mFinishSpot;

    /**
     * Starts false in setupViews; while false only the preview menu action is shown and the
     * exporter is given the SAMPLE watermark text.
     */
    protected boolean mAllowsExport;

    // 体裁
    private Consts.PaperSizeType mPaperSize;
    /**
     * Layout settings, seeded in setupViews and each mirrored into an adapter row by updateList;
     * an aspect ratio of -1 and a description font size of 0 mean hidden.
     */
    private int mNumRows;
    private int mNumCols;
    private boolean mIncludeStartSpot;
    private boolean mIncludeFinishSpot;
    private boolean mIsVerticalDirection;
    private float mImageAspectRatio;
    private float mImageOutputDpi;
    private float mNumberFontSize;
    private float mNameFontSize;
    private float mDescFontSize;
    /**
     * Not reset in setupViews, so it keeps the field default of 0 unless a subclass or the header
     * space dialog sets it.
     */
    protected float mHeaderSpaceHeight;

    protected ExportPdfSpotSheetAdapter mAdapter;
    @BindView(R.id.list) RecyclerView mRecyclerView;

    @BindView(R.id.previewView) PdfSheetPreviewView mPreviewView;

    /**
     * Prints at most one decimal place, so 5.5 shows as "5.5" and 10 shows as "10" in the
     * description font list.
     */
    static private final DecimalFormat sFloatFormatter = new DecimalFormat("#.#");

    /**
     * Needs mEventId set and the views bound before it runs, since both the RecyclerView and the
     * event document reference are used right away.
     */
    protected void setupViews() {
        getSupportActionBar().setTitle(R.string.pdf_map);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Starting layout; the row and column counts are replaced by adjustNumRowsAndCols once the
        // spots of a course have loaded.
        mPaperSize = Consts.PaperSizeType.A3Landscape;
        mNumRows                = 8;
        mNumCols                = 4;
        mIncludeStartSpot       = false;
        mIncludeFinishSpot      = false;
        mIsVerticalDirection    = true;
        mImageAspectRatio       = 1.0f;
        mImageOutputDpi         = 150f;
        mNumberFontSize         = 22;
        mNameFontSize           = 16;
        mDescFontSize           = 11;

        mAllowsExport = false;

        // The activity is both the context and the row selection listener, so taps come back
        // through onItemSelected.
        mAdapter = new ExportPdfSpotSheetAdapter(this,this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setAdapter(mAdapter);

        // A non-cancellable spinner covers the whole initial load and is dismissed in always,
        // whether the chain resolves or fails.
        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // イベント情報を読み込む
        DocumentReference eventReference = FirestoreUtils.getRootCollection("events").document(mEventId);
        // Two-step chain: the event document is read first, then the subclass's course promise is
        // piped in, so mEvent is set before any course is applied.
        FirestoreUtils.getDocumentPromise(eventReference)
                .then((DonePipe<DocumentSnapshot, List<Course>, Exception, Void>) result -> {
                    mEvent = Event.toObject(result);
                    return loadCoursesPromise();
                })
                .then((DoneCallback<List<Course>>) result -> {
                    mCourses = result;
                    // With no courses the load stops here, leaving mCourse null and skipping
                    // checkExportAvailable.
                    if (mCourses.size() == 0) {
                        UiUtils.showAlertDialog(this, "No course has been set.");
                        return;
                    }
                    // force is true so the first course is applied even when it has the same id as
                    // mCourse.
                    changeCourse(mCourses.get(0), true);

                    // Runs right after the first course is applied, while the spot load that
                    // changeCourse starts may still be in flight.
                    checkExportAvailable();
                })
                .fail((FailCallback<Exception>) e -> UiUtils.showAlertDialog(this, e.getLocalizedMessage()))
                .always((state, resolved, rejected) -> hud.dismiss());
    }

    /**
     * コースリストを読み込むPromise
     */
    protected abstract Promise<List<Course>, Exception, Void> loadCoursesPromise();

    /**
     * Called once at the end of the initial load in setupViews.
     */
    protected abstract void checkExportAvailable();

    @Override
    public void onDestroy() {
        // Detaches the adapter, which holds this activity as its listener, before teardown.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_export_pdf_spot_sheet, menu);
        // Exactly one of the two actions is visible, chosen by mAllowsExport as it stands when the
        // menu is built.
        menu.findItem(R.id.preview_button).setVisible(!mAllowsExport);
        menu.findItem(R.id.export_button).setVisible(mAllowsExport);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions run exportPdf; preview is true for the preview action, so the finished file
        // opens in the viewer instead of the share sheet.
        if (item.getItemId() == R.id.preview_button) {
            exportPdf(true);
            return true;
        } else if (item.getItemId() == R.id.export_button) {
            exportPdf(false);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // The home case calls finish but still falls through to the superclass result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts grid cells: every loaded spot, minus start and finish when they are excluded on a
     * course that is not the free type, plus one more cell. Example: start, 10 controls and finish
     * with both excluded gives 12 - 2 + 1 = 11. Returns 0 until both a course and its spots exist,
     * and never less than 1 once they do.
     */
    private int getNumCellsNeeded() {
        if (mCourse != null && mAllSpots != null) {
            int numSpots = mAllSpots.size();
            if (!mCourse.isFreeType()) {
                if (!mIncludeStartSpot) {
                    numSpots -= 1;
                }
                if (!mIncludeFinishSpot) {
                    numSpots -= 1;
                }
            }
            return Math.max(1, numSpots + 1);
        }
        return 0;
    }

    /**
     * Sizes a near-square grid holding the needed cells with a floor of 3 per side; the count is a
     * double so the divisions are not truncated. Example: 11 cells gives ceil(sqrt(ceil(5.5))) =
     * ceil(2.45) = 3 columns and ceil(11 / 3) = 4 rows; 40 cells gives 5 columns and 8 rows; 0
     * cells gives 3 by 3.
     */
    private void adjustNumRowsAndCols() {
        double numSpots = getNumCellsNeeded();
        mNumCols = Math.max(3, (int) (Math.ceil(Math.sqrt(Math.ceil(numSpots / 2.0)))));
        mNumRows = Math.max(3, (int) (Math.ceil(numSpots / mNumCols)));
    }

    private void updatePreview() {
        // Nothing to draw until setupCourse has filled both the course and its spots.
        if (mAllSpots == null || mCourse == null) {
            return;
        }

        // Counts only the spots that will be printed, without the extra cell that
        // getNumCellsNeeded adds.
        int numberOfSpots = mAllSpots.size();
        if (!mCourse.isFreeType()) {
            if (!mIncludeStartSpot) {
                numberOfSpots -= 1;
            }
            if (!mIncludeFinishSpot) {
                numberOfSpots -= 1;
            }
        }
        mPreviewView.refresh(mPaperSize, mHeaderSpaceHeight, numberOfSpots,
                mNumCols, mNumRows, mIncludeStartSpot, mIncludeFinishSpot,
                mIsVerticalDirection, mImageAspectRatio,
                mNumberFontSize, mNameFontSize, mDescFontSize);

        // 必要セル数を満たしていなければ警告
        if (getNumCellsNeeded() > mNumRows * mNumCols) {
            UiUtils.showInfoDialog(this, R.string.info, R.string.please_increase_the_number_of_rows_or_columns);
        }
    }

    /**
     * Opened from the first adapter row; expected to call changeCourse with the chosen course.
     */
    abstract protected void showCourseSelectDialog();

    /**
     * Re-selecting the current course id is ignored unless force is set.
     */
    protected void changeCourse(Course course, boolean force) {
        if (course == null) {
            return;
        }
        if (!force && mCourse != null && course.getId().equals(mCourse.getId())) {
            return;
        }
        // Assigned before validation, so an invalid course still becomes mCourse, but the list and
        // spots are left as they were.
        mCourse = course;
        if (!mCourse.isValid()) {
            UiUtils.showAlertDialog(this, getString(R.string.course_not_set_correctly)+"\n"+mCourse.getValidationErrorMessage(this));
            return;
        }

        // コースの変更に伴いテーブルビューの更新
        updateList();

        // スポットデータの読み込み
        setupCourse();
    }

    /**
     * Reads every spot document of the event, not only the course's, and hands them to
     * initializeSpots keyed by document id.
     */
    private void setupCourse() {
        if (isFinishing()) {
            return;
        }
        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();
        FirestoreUtils.getRootCollection("events").document(mEventId).collection("spots").get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // Only the dismissal is guarded; the spot state below is still rebuilt when
                    // the activity is finishing.
                    if (!isFinishing()) {
                        hud.dismiss();
                    }
                    Map<String, SpotData> allSpotData = new HashMap<>();
                    for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {
                        SpotData spotData = jp.co.renrirex.playground.map.model.SpotData.toObject(document);
                        allSpotData.put(document.getId(), spotData);
                    }
                    // Order matters: spots must exist before the grid is sized, and the grid
                    // before the preview and list are refreshed.
                    initializeSpots(allSpotData);
                    adjustNumRowsAndCols();

                    // コースのスポット情報が変わったのでプレビュー更新
                    updatePreview();

                    // テーブルビューの更新
                    updateList();
                })
                .addOnFailureListener(e -> {
                    if (!isFinishing()) {
                        hud.dismiss();
                    }
                    UiUtils.showAlertDialog(this, e.getLocalizedMessage());
                });
    }

    /**
     * Builds mAllSpots in print order. Ids missing from allSpotData reach the spot constructors as
     * null data, and nothing happens when mCourse is null.
     */
    protected void initializeSpots(Map<String, SpotData> allSpotData) {
        if (mCourse != null) {
            mAllSpots = new ArrayList<>();

            // Start and finish are added only for courses that are not the free type, which is
            // also what getNumCellsNeeded and updatePreview assume when subtracting them.
            if (!mCourse.isFreeType()) {
                String startId = mCourse.getStart();
                SpotData startSpotData = allSpotData.get(startId);
                mStartSpot = new StartSpot(startId, startSpotData);
                mAllSpots.add(mStartSpot);
            }
            // コントロールPOI（到着順）
            if (mCourse.isPointType() && mCourse.getControlList() != null) {
                int cnt = 0;
                ControlSpot lastSpot = null;
                for (String spotId : mCourse.getControlList()) {
                    cnt++;
                    // Each spot gets a fresh copy of its stored options, so the pause value
                    // written below never changes the course's own option map.
                    Map<String, Object> option = new HashMap<>();
                    if (mCourse.getSpotOptions() != null && mCourse.getSpotOptions().get(spotId) != null) {
                        option.putAll(mCourse.getSpotOptions().get(spotId));
                    }
                    // 前のスポットでpause legStartの場合は伝播
                    if (lastSpot != null && lastSpot.isPauseLegStart() && !"legStart".equals(option.get("pause"))) {
                        option.put("pause", "legEnd");
                    }

                    SpotData spotData = allSpotData.get(spotId);

                    lastSpot = new ControlSpot(spotId, cnt, null, option, spotData);

                    mAllSpots.add(lastSpot);
                }
            } else {
                // Other courses use the sorted control ids, each carrying its points and optional
                // label from the course maps.
                Map<String, Integer> controlPoints = mCourse.getControls();
                Map<String, String> controlLabels = mCourse.getControlLabels();
                for (String spotId : mCourse.getSortedControlIds()) {
                    // Every sorted id needs an entry in the controls map, since the value is
                    // unboxed to int here.
                    int points = controlPoints.get(spotId);
                    // Point courses drop controls worth zero or fewer points; other course types
                    // keep them.
                    if (mCourse.isPointType() && points <= 0) {
                        continue;
                    }

                    String controlLabel = controlLabels != null ? controlLabels.get(spotId) : null;

                    Map<String, Object> option = new HashMap<>();
                    if (mCourse.getSpotOptions() != null && mCourse.getSpotOptions().get(spotId) != null) {
                        option.putAll(mCourse.getSpotOptions().get(spotId));
                    }

                    SpotData spotData = allSpotData.get(spotId);

                    ControlSpot controlSpot = new ControlSpot(spotId, points, controlLabel, option, spotData);
                    mAllSpots.add(controlSpot);
                }
            }

            if (!mCourse.isFreeType()) {
                String finishId = mCourse.getFinish();
                SpotData finishSpotData = allSpotData.get(finishId);
                mFinishSpot = new FinishSpot(finishId, finishSpotData);
                mAllSpots.add(mFinishSpot);
            }
        }
    }

    /**
     * Pushes every current setting into the adapter rows; call it after any field change so the
     * list matches the state.
     */
    protected void updateList() {
        mAdapter.setCourseName(mCourse != null ? mCourse.getName() : "");
        mAdapter.setPaperSize(mPaperSize);
        mAdapter.setNumberOfRows(mNumRows);
        mAdapter.setNumberOfColumns(mNumCols);
        mAdapter.setStartSpot(mIncludeStartSpot);
        mAdapter.setFinishSpot(mIncludeFinishSpot);
        mAdapter.setHeaderSpace(mHeaderSpaceHeight);
        mAdapter.setCellDirection(mIsVerticalDirection);
        mAdapter.setImageCropSize(mImageAspectRatio);
        mAdapter.setImageResolution(mImageOutputDpi);
        mAdapter.setNumberFontSize(mNumberFontSize);
        mAdapter.setSpotNameFontSize(mNameFontSize);
        mAdapter.setSpotDescriptionFontSize(mDescFontSize);

        // Free courses have no start or finish spot, so those two rows are disabled; with no
        // course yet they stay enabled.
        if (mCourse != null && mCourse.isFreeType()) {
            mAdapter.setStartSpotEnabled(false);
            mAdapter.setFinishSpotEnabled(false);
        } else {
            mAdapter.setStartSpotEnabled(true);
            mAdapter.setFinishSpotEnabled(true);
        }
    }

    /**
     * Positions must match the adapter's row order, 0 for the course through 12 for the
     * description font size; other positions do nothing.
     */
    @Override
    public void onItemSelected(int position) {
        if (position == 0) {
            showCourseSelectDialog();
        } else if (position == 1) {
            showPaperSizeSelectDialog();
        } else if (position == 2) {
            showNumRowsSelectDialog();
        } else if (position == 3) {
            showNumColsSelectDialog();
        } else if (position == 4) {
            showStartSpotSelectDialog();
        } else if (position == 5) {
            showFinishSpotSelectDialog();
        } else if (position == 6) {
            showHeaderSpaceSelectDialog();
        } else if (position == 7) {
            showCellDirectionSelectDialog();
        } else if (position == 8) {
            showImageCropSizeSelectDialog();
        } else if (position == 9) {
            showImageResolutionSelectDialog();
        } else if (position == 10) {
            showNumberFontSizeSelectDialog();
        } else if (position == 11) {
            showSpotNameFontSizeSelectDialog();
        } else if (position == 12) {
            showSpotDescriptionFontSizeSelectDialog();
        }
    }

    /**
     * Choosing a paper size recomputes rows and columns from the spot count, replacing any values
     * the user picked by hand.
     */
    private void showPaperSizeSelectDialog() {
        Consts.PaperSizeType[] types = {
                Consts.PaperSizeType.A3Landscape, Consts.PaperSizeType.A3Portrait,
                Consts.PaperSizeType.B4JisLandscape, Consts.PaperSizeType.B4JisPortrait,
                Consts.PaperSizeType.A4Landscape, Consts.PaperSizeType.A4Portrait
        };
        List<String> items = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            items.add(PdfUtils.getPaperSizeName(this, types[i]));
        }
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.paper_size)
                .setItems(items.toArray(new String[0]),
                        (dialog, which) -> {
                            mPaperSize = types[which];
                            adjustNumRowsAndCols();
                            updatePreview();
                            updateList();
                        })
                .show();
    }

    /**
     * Offers 3 up to max(3, spots / 3 + 1), counting all loaded spots including start and finish.
     * Example: 20 spots gives 20 / 3 + 1 = 7, so 3 to 7; with no spots only 3 is offered.
     */
    private void showNumRowsSelectDialog() {
        int maxNumber = Math.max(3, (mAllSpots != null ? mAllSpots.size() : 0) / 3 + 1);
        List<String> items = new ArrayList<>();
        for (int i = 3; i <= maxNumber; i++) {
            items.add(String.valueOf(i));
        }

        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.number_of_rows)
                .setItems(items.toArray(new String[0]),
                        (dialog, which) -> {
                            // The count is parsed back from the chosen label, which matches the
                            // value the loop put in.
                            mNumRows = Integer.parseInt(items.get(which));
                            updatePreview();
                            updateList();
                        })
                .show();
    }

    private void showNumColsSelectDialog() {
        // Same range rule as the row dialog.
        int maxNumber = Math.max(3, (mAllSpots != null ? mAllSpots.size() : 0) / 3 + 1);
        List<String> items = new ArrayList<>();
        for (int i = 3; i <= maxNumber; i++) {
            items.add(String.valueOf(i));
        }
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.number_of_columns)
                .setItems(items.toArray(new String[0]),
                        (dialog, which) -> {
                            mNumCols = Integer.parseInt(items.get(which));
                            updatePreview();
                            updateList();
                        })
                .show();
    }

    private void showStartSpotSelectDialog() {
        final String[] items = new String[]{ getString(R.string.include), getString(R.string.exclude) };
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.start_spot)
                .setItems(items, (dialog, which) -> {
                    // Index 0 is the include entry; the start spot is only filtered out at export
                    // time, and updatePreview recounts it.
                    mIncludeStartSpot = (which == 0);
                    updatePreview();
                    updateList();
                })
                .show();
    }

    private void showFinishSpotSelectDialog() {
        final String[] items = new String[]{ getString(R.string.include), getString(R.string.exclude) };
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.finish_spot)
                .setItems(items, (dialog, which) -> {
                    // Same include and exclude rule as the start spot dialog.
                    mIncludeFinishSpot = (which == 0);
                    updatePreview();
                    updateList();
                })
                .show();
    }

    private void showHeaderSpaceSelectDialog() {
        final String[] items = new String[]{
                getString(R.string.header_space_none),
                getString(R.string.header_space_small),
                getString(R.string.header_space_medium),
                getString(R.string.header_space_large)
        };
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.header_space)
                .setItems(items, (dialog, which) -> {
                    // The four entries map to heights 0, 40, 80 and 120, passed as is to the
                    // preview, adapter and exporter.
                    if(which == 0) {
                        mHeaderSpaceHeight = 0;
                    } else if(which == 1) {
                        mHeaderSpaceHeight = 40f;
                    } else if(which == 2) {
                        mHeaderSpaceHeight = 80f;
                    } else if(which == 3) {
                        mHeaderSpaceHeight = 120f;
                    }
                    updatePreview();
                    updateList();
                })
                .show();
    }

    private void showCellDirectionSelectDialog() {
        final String[] items = new String[]{
                getString(R.string.cell_direction_vertical),
                getString(R.string.cell_direction_horizontal)
        };
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.cell_direction)
                .setItems(items, (dialog, which) -> {
                    // Index 0 is the vertical entry.
                    mIsVerticalDirection = (which == 0);

                    updatePreview();
                    updateList();
                })
                .show();
    }

    private void showImageCropSizeSelectDialog() {
        final String[] items = new String[]{
                getString(R.string.image_aspect_ratio_square),
                getString(R.string.image_aspect_ratio_landscape),
                getString(R.string.image_aspect_ratio_portrait),
                getString(R.string.hide)
        };
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.image_crop_size)
                .setItems(items, (dialog, which) -> {
                    // Square is 1, landscape 4:3 and portrait 3:4; the hide entry stores -1.
                    if (which == 0) {
                        mImageAspectRatio = 1.0f;
                    } else if (which == 1) {
                        mImageAspectRatio = 4.0f / 3.0f;
                    } else if (which == 2) {
                        mImageAspectRatio = 3.0f / 4.0f;
                    } else if (which == 3) {
                        mImageAspectRatio = -1f;
                    }

                    updatePreview();
                    updateList();
                })
                .show();
    }

    private void showImageResolutionSelectDialog() {
        final String[] items = new String[]{
                getString(R.string.image_resolution_high),
                getString(R.string.image_resolution_medium),
                getString(R.string.image_resolution_low)
        };
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.image_resolution)
                .setItems(items, (dialog, which) -> {
                    // Dpi is not a preview parameter, so this dialog refreshes only the list, not
                    // the preview.
                    if (which == 0) {
                        mImageOutputDpi = 300f;
                    } else if (which == 1) {
                        mImageOutputDpi = 150f;
                    } else if (which == 2) {
                        mImageOutputDpi = 75f;
                    }
                    updateList();
                })
                .show();
    }

    private void showNumberFontSizeSelectDialog() {
        // The chosen index reads the same array the labels were built from, so the order of the
        // two always lines up.
        int[] fontSizes = new int[]{30, 28, 26, 24, 22, 20, 18, 16, 14, 12, 11, 10};
        List<String> items = new ArrayList<>();
        for (int i = 0; i < fontSizes.length; i++) {
            items.add(String.format(Locale.US, "%d pt", fontSizes[i]));
        }
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.number_font_size)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                            mNumberFontSize = fontSizes[which];
                            updatePreview();
                            updateList();
                        }
                ).show();
    }

    private void showSpotNameFontSizeSelectDialog() {
        // Same index mapping as the number font dialog, with a smaller range of sizes.
        int[] fontSizes = new int[]{24, 22, 20, 18, 16, 14, 12, 11, 10, 9, 8, 7};
        List<String> items = new ArrayList<>();
        for (int i = 0; i < fontSizes.length; i++) {
            items.add(String.format(Locale.US, "%d pt", fontSizes[i]));
        }
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.spot_name_font_size)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                            mNameFontSize = fontSizes[which];
                            updatePreview();
                            updateList();
                        }
                ).show();
    }

    private void showSpotDescriptionFontSizeSelectDialog() {
        // The leading 0 shows as the hide entry because it is below 0.1; the rest show as points
        // with at most one decimal.
        float[] fontSizes = new float[]{0, 18, 16, 14, 12, 11, 10f, 9f, 8f, 7f, 6f, 5.5f, 5f};
        List<String> items = new ArrayList<>();
        for (float fontSize : fontSizes) {
            if (fontSize < 0.1) {
                items.add(getString(R.string.hide));
            } else {
                items.add(sFloatFormatter.format(fontSize) + " pt");
            }
        }
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.spot_description_font_size)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    mDescFontSize = fontSizes[which];
                    updatePreview();
                    updateList();
                }).show();
    }

    /**
     * Guards run in order: a loaded course with spots, a signed-in user, then enough grid cells,
     * each stopping with a dialog.
     */
    private void exportPdf(boolean preview) {
        if (mCourse == null || mAllSpots == null || mAllSpots.isEmpty()) {
            UiUtils.showAlertDialog(this, getString(R.string.info), getString(R.string.course_not_set));
            return;
        }
        if (!CurrentUserInfo.getInstance().isIdentified()) {
            UiUtils.showInfoDialog(this, getString(R.string.info), getString(R.string.login_required));
            return;
        }

        if (getNumCellsNeeded() > mNumRows * mNumCols) {
            UiUtils.showInfoDialog(this, getString(R.string.info), getString(R.string.please_increase_the_number_of_rows_or_columns));
            return;
        }

        // Start and finish spots are dropped unless included; the control spots always stay.
        List<Spot> spotList = new ArrayList<>();
        for (Spot spot : mAllSpots) {
            if (spot.getType() == Spot.Type.START && !mIncludeStartSpot) {
                continue;
            }
            if (spot.getType() == Spot.Type.FINISH && !mIncludeFinishSpot) {
                continue;
            }
            spotList.add(spot);
        }

        String urlText = "https://app.orienteering-maps.example/events/" + mEventId;
        // The credit line combines the app version, the current time, the event and course names
        // and the short paper name, so mEvent must already be loaded.
        String creditText = "Created by " + Strings.getAppVersionString(this) + " on " +
                DateFormat.format("yyyy-MM-dd 'at' HH:mm", new Date()) +
                ". " + mEvent.getName() + " " + mCourse.getName() + " [" + PdfUtils.getPaperSizeShortName(mPaperSize) + "]";

        // A 0 to 100 progress bar, started at 1 so it shows movement before the first callback.
        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Creating PDF...")
                .setMaxProgress(100)
                .show();
        hud.setProgress(1);

        String baseName = "";
        // mAllowsExport picks the watermark: null when export is allowed, SAMPLE otherwise.
        new SpotSheetExporter(this, mPaperSize, mNumCols, mNumRows, mIsVerticalDirection, mCourse, spotList)
                .createPdf(baseName, mHeaderSpaceHeight, mImageAspectRatio, mImageOutputDpi, mNumberFontSize, mNameFontSize, mDescFontSize, urlText, getDisclaimerText(), creditText, mAllowsExport ? null : "SAMPLE", allowsModification(), new SpotSheetExporter.Callback() {

                    // Progress arrives as a fraction and is scaled, so 0.42 shows as 42; updates
                    // stop once the activity is finishing or the bar is gone.
                    @Override
                    public void onProgress(float progress) {
                        if (!isFinishing() && hud.isShowing()) {
                            hud.setProgress((int) (progress * 100));
                        }
                    }

                    @Override
                    public void onDone(File file, Exception e) {
                        if (!isFinishing() && hud.isShowing()) {
                            hud.dismiss();
                        }
                        // A null file or any exception counts as failure, and the message falls
                        // back to "error" when there is no exception text.
                        if (file == null || e != null) {
                            String errorText = e != null ? e.getMessage() : "error";
                            UiUtils.showAlertDialog(BaseExportPdfSpotSheetActivity.this, "Error", errorText);
                            return;
                        }
                        if (preview) {
                            previewPdf(file);
                        } else {
                            sharePdf(file);
                        }
                    }
                });
    }

    /**
     * Passed to the exporter on every run, preview or export.
     */
    protected abstract String getDisclaimerText();

    /**
     * Passed to the exporter as its modification flag.
     */
    protected abstract boolean allowsModification();

    private void sharePdf(File file) {
        Context context = BaseExportPdfSpotSheetActivity.this;
        // A content URI from the app's FileProvider, so other apps read the file through a granted
        // URI instead of a raw path.
        Uri uri = FileProvider.getUriForFile(context, "jp.co.renrirex.playground.fileprovider", file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/pdf");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "PdfFile");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(shareIntent, "Send File");
        // Each package that resolves the chooser intent is given read and write access to the URI
        // on top of the read flag on the intent.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
        startActivity(chooser);
    }


    private void previewPdf(File file) {
        Intent intent = new Intent(this, PreviewPdfActivity.class);
        // The viewer receives the file's absolute path under the key_pdf_path extra.
        intent.putExtra("key_pdf_path", file.getAbsolutePath());
        startActivity(intent);
    }
}
