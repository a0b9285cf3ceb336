/*
 * Export screen limited to one course of an event. It requires both an event id and a course id,
 * loads just that course document, and hides the course and header-space rows of the settings
 * list, since the course cannot be changed here. Export is allowed when
 * SubscriptionUtils.checkLiteOrProPlanActive reports active. allowsModification returns false. The
 * disclaimer text carries a personal-use notice with the current user's display name and email.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.SubscriptionUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ExportCoursePdfSpotSheetActivity extends BaseExportPdfSpotSheetActivity {
    /**
     * Intent extra key for the single course to export; read together with the event id in
     * onCreate.
     */
    public static final String KEY_COURSE_ID = "key_course_id";
    
    private String mCourseId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.activity_export_pdf_spot_sheet);
        ButterKnife.bind(this);
        
        // Both ids are required; either one being null throws before setupViews runs.
        Bundle extras = getIntent().getExtras();
        mEventId = extras.getString("key_event_id");
        mCourseId = extras.getString(KEY_COURSE_ID);
        if (mEventId == null || mCourseId == null)
        {
            throw new IllegalArgumentException("Must pass extras");
        }
    
        setupViews();
    
        mHeaderSpaceHeight = 80f;
    }
    
    @Override
    protected void updateList() {
        // The base list update runs first, then row 0 (course) and row 6 (header space) are marked
        // hidden; every updateList call applies this again on top of the base rows.
        super.updateList();
    
        mAdapter.hideCourse();
        mAdapter.hideHeaderSpace();
    }
    
    @Override
    protected Promise<List<Course>, Exception, Void> loadCoursesPromise() {
        // Resolves with a one-element list holding the requested course, or rejects with the
        // Firestore error or with a load failure.
        Deferred<List<Course>, Exception, Void> deferred = new DeferredObject<>();
    
        FirestoreUtils.getRootCollection("events")
                .document(mEventId).collection("courses")
                .document(mCourseId)
                .get()
                .addOnSuccessListener(
                        new OnSuccessListener<DocumentSnapshot>()
                        {
                            @Override
                            public void onSuccess(DocumentSnapshot courseDoc) {
                                // Unlike the whole-event query, a document that Course.toObject
                                // maps to null rejects the promise instead of being skipped, so
                                // success always means exactly one course.
                                Course course = Course.toObject(courseDoc);
                                if (course != null)
                                {
                                    // List.of returns an unmodifiable list, so callers cannot add
                                    // courses to it.
                                    List<Course> courses = List.of(course);
                                    deferred.resolve(courses);
                                }
                                else
                                {
                                    deferred.reject(new Exception("Failed to load course"));
                                }
                            }
                        }
                )
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });
    
        return deferred.promise();
    }
    
    @Override
    protected void checkExportAvailable() {
        // On error only an alert is shown and mAllowsExport is left unchanged; otherwise the
        // active flag gates the menu, and an info dialog tells the player a subscription is
        // needed.
        SubscriptionUtils.checkLiteOrProPlanActive(new BooleanCallback() {
            @Override
            public void done(boolean isActive, Exception error) {
                if (error != null)
                {
                    UiUtils.showAlertDialog(ExportCoursePdfSpotSheetActivity.this, error.getLocalizedMessage());
                    return;
                }
                
                mAllowsExport = isActive;
                invalidateOptionsMenu();
                
                if (!isActive) {
                    UiUtils.showInfoDialog(ExportCoursePdfSpotSheetActivity.this, R.string.player_subscription_is_necessary_for_pdf_map);
                }
            }
        });
    }
    
    @Override
    protected boolean allowsModification() {
        return false;
    }
    
    @Override
    protected String getDisclaimerText() {
        // Line breaks in the localized notice are turned into pipes, then the current user's
        // display name and email are appended, each after a single space.
        return Strings.formatLineBreakToPipe(getString(R.string.export_pdf_sheet_for_personal_use))
                + " "
                + CurrentUserInfo.getInstance().getDisplayName()
                + " "
                + CurrentUserInfo.getInstance().getEmail();
    }
    
    @Override
    protected void showCourseSelectDialog() {
        // NOP
        // コースは１つだけ選択される状態なので変更不可能
    }
}
