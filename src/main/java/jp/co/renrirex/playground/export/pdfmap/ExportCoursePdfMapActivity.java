/*
 * Single-course form of the PDF map export screen. It needs both an event id and a course id,
 * loads just that course document and hides the course row of the settings list. Export is gated
 * on the current user's Lite or Pro plan rather than on the event. Course switching does nothing
 * and modification is reported as not allowed. The disclaimer names the current user by display
 * name and email.
 */
package jp.co.renrirex.playground.export.pdfmap;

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

public class ExportCoursePdfMapActivity extends BaseExportPdfMapActivity
{
    /**
     * Intent extra key under which callers pass the course id; the event id uses the literal
     * "key_event_id".
     */
    public static final String KEY_COURSE_ID = "key_course_id";

    private String mCourseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_pdf_map);

        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        mEventId = extras.getString("key_event_id");
        mCourseId = extras.getString(KEY_COURSE_ID);

        // Both ids are required, since the load below addresses the course document directly.
        if (mEventId == null || mCourseId == null) {
            throw new IllegalArgumentException("Must pass extras");
        }

        setupViews();
    }

    @Override
    protected void updateList() {
        // hideCourse runs after the base refresh, so the course row is collapsed again each time
        // the list is updated.
        super.updateList();
        mAdapter.hideCourse();
    }

    @Override
    protected Promise<List<Course>, Exception, Void> loadCoursesPromise() {
        Deferred<List<Course>, Exception, Void> deferred = new DeferredObject<>();

        FirestoreUtils.getRootCollection("events")
                .document(mEventId)
                .collection("courses")
                .document(mCourseId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        // A snapshot that Course.toObject cannot map is rejected, so the promise
                        // never resolves empty. The resolved List.of is immutable.
                        Course course = Course.toObject(snapshot);
                        if (course != null) {
                            List<Course> courses = List.of(course);
                            deferred.resolve(courses);
                        } else {
                            deferred.reject(new Exception("Failed to load course"));
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        deferred.reject(e);
                    }
                });

        return deferred.promise();
    }

    @Override
    protected void checkExportAvailable()
    {
        // Same handling as the admin screen: on error only an alert is shown, otherwise
        // mAllowsExport is set, the menu is rebuilt and a dialog explains the player subscription
        // when export is refused.
        SubscriptionUtils.checkLiteOrProPlanActive(new BooleanCallback() {
            @Override
            public void done(boolean allows, Exception error) {
                if (error != null) {
                    UiUtils.showAlertDialog(ExportCoursePdfMapActivity.this, error.getLocalizedMessage());
                    return;
                }
                mAllowsExport = allows;
                invalidateOptionsMenu();
                if (!allows) {
                    UiUtils.showInfoDialog(ExportCoursePdfMapActivity.this, R.string.player_subscription_is_necessary_for_pdf_map);
                }
            }
        });
    }

    @Override
    protected boolean allowsModification()
    {
        return false;
    }

    /**
     * Empty on purpose: this screen only ever holds one course.
     */
    @Override
    protected void showCourseSelectDialog() {
    }

    @Override
    protected String getDisclaimerText()
    {
        // The disclaimer passes through Strings.formatLineBreakToPipe, then gets the display name
        // and email joined by spaces; a null name or email is written as the text "null" by string
        // concatenation.
        String disclaimer = getString(R.string.export_pdf_map_for_personal_use);
        return Strings.formatLineBreakToPipe(disclaimer)
                + " " + CurrentUserInfo.getInstance().getDisplayName()
                + " " + CurrentUserInfo.getInstance().getEmail();
    }
}
