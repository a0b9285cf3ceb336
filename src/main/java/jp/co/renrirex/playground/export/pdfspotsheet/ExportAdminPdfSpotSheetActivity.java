/*
 * Export screen for a whole event. It loads every course of the event from Firestore, sorted by
 * name, and lets the user switch between courses in a dialog. Export is allowed only when the
 * event's paid feature check passes. It fills in the hooks of BaseExportPdfSpotSheetActivity:
 * onCreate reads the event id and calls setupViews, and loadCoursesPromise wraps the Firestore
 * query in a jdeferred promise. checkExportAvailable stores the result in mAllowsExport and
 * refreshes the options menu. allowsModification returns true and no disclaimer text is supplied.
 */
package jp.co.renrirex.playground.export.pdfspotsheet;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class ExportAdminPdfSpotSheetActivity extends BaseExportPdfSpotSheetActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before ButterKnife.bind, because binding looks up previewView and
        // list in it.
        setContentView(R.layout.activity_export_pdf_spot_sheet);
        ButterKnife.bind(this);
        
        // The event id extra is required; a null value throws here, before setupViews runs.
        mEventId = getIntent().getExtras().getString("key_event_id");
        if (mEventId == null)
        {
            throw new IllegalArgumentException("Must pass extras");
        }
        
        setupViews();
        
        // With 80 the adapter's setHeaderSpace picks the medium label, since 80 is below its 80.01
        // threshold.
        mHeaderSpaceHeight = 80f;
    }
    
    @Override
    protected Promise<List<Course>, Exception, Void> loadCoursesPromise() {
        // The Firestore success and failure callbacks settle this deferred, so the returned
        // promise resolves with the course list or rejects with the Firestore exception.
        Deferred<List<Course>, Exception, Void> deferred = new DeferredObject<>();
        
        FirestoreUtils.getRootCollection("events")
                .document(mEventId).collection("courses")
                .orderBy("name")
                .get()
                .addOnSuccessListener(
                        new OnSuccessListener<QuerySnapshot>()
                        {
                            @Override
                            public void onSuccess(QuerySnapshot querySnapshot) {
                                List<Course> courses = new ArrayList<>();
                                List<DocumentSnapshot> courseDocuments = querySnapshot.getDocuments();
                                for (DocumentSnapshot courseDocument : courseDocuments) {
                                    // Documents that Course.toObject maps to null are skipped, so
                                    // the list can be shorter than the query result or empty; the
                                    // name ordering of the rest is kept.
                                    Course course = Course.toObject(courseDocument);
                                    if (course != null)
                                    {
                                        courses.add(course);
                                    }
                                }
                                
                                deferred.resolve(courses);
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
        // On error only an alert is shown and mAllowsExport keeps its earlier value; otherwise the
        // result is stored and invalidateOptionsMenu makes the menu reflect it.
        EventUtils.checkPaidFeatureAvailable(mEvent, new BooleanCallback() {
            @Override
            public void done(boolean isAvailable, Exception error) {
                if (error != null)
                {
                    UiUtils.showAlertDialog(ExportAdminPdfSpotSheetActivity.this, error.getLocalizedMessage());
                    return;
                }
                
                mAllowsExport = isAvailable;
                invalidateOptionsMenu();
                
                if (!isAvailable) {
                    UiUtils.showInfoDialog(ExportAdminPdfSpotSheetActivity.this, R.string.organizer_subscription_is_necessary_for_pdf_sheet);
                }
            }
        });
    }
    
    @Override
    protected boolean allowsModification() {
        return true;
    }
    
    @Override
    protected String getDisclaimerText() {
        return null;
    }
    
    @Override
    protected void showCourseSelectDialog() {
        // With no list, or with one course or none, there is nothing to pick, so no dialog is
        // shown.
        if (mCourses == null || mCourses.size() <= 1)
        {
            return;
        }
        
        String[] courseNames = new String[mCourses.size()];
        for (int i = 0; i < mCourses.size(); i++) {
            courseNames[i] = mCourses.get(i).getName();
        }
        
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.select_course)
                .setItems(courseNames, (dialogInterface, i) -> changeCourse(mCourses.get(i), false))
                .show();
    }
}
