/*
 * Admin form of the PDF map export screen: it takes an event id from the intent, loads every
 * course of that event from Firestore, gates export on a paid-feature check for the event and lets
 * the user switch between courses. It fills the hooks of BaseExportPdfMapActivity.
 * loadCoursesPromise wraps the Firestore callbacks in a jdeferred promise. checkExportAvailable
 * writes the shared mAllowsExport flag and refreshes the options menu. The course dialog hands the
 * picked course to changeCourse. mEventId is assigned before setupViews is called.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Comparator;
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

public class ExportAdminPdfMapActivity extends BaseExportPdfMapActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_pdf_map);

        // Must follow setContentView: the generated binding looks up R.id.list in the decor view
        // and throws if the view is not there yet.
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        mEventId = extras.getString("key_event_id");

        // A missing event id stops creation at once with an exception instead of a later query on
        // a null document id.
        if (mEventId == null) {
            throw new IllegalArgumentException("Must pass extras");
        }

        setupViews();
    }

    @Override
    protected Promise<List<Course>, Exception, Void> loadCoursesPromise() {
        Deferred<List<Course>, Exception, Void> deferred = new DeferredObject<>();

        // The server orders by name, and the results are sorted again on the client below so that
        // courses without a name go last.
        FirestoreUtils.getRootCollection("events")
                .document(mEventId)
                .collection("courses")
                .orderBy("name")
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        List<Course> courses = new ArrayList<>();
                        // Documents for which Course.toObject returns null are skipped rather than
                        // failing the whole load.
                        for (DocumentSnapshot snapshot : queryDocumentSnapshots.getDocuments()) {
                            Course course = Course.toObject(snapshot);
                            if (course != null) {
                                courses.add(course);
                            }
                        }

                        // Nulls sort after every name, and other names use String.compareTo, which
                        // is case-sensitive: "B", null and "A" give "A", "B", null, and "Z" sorts
                        // before "a".
                        courses.sort(new Comparator<Course>() {
                            @Override
                            public int compare(Course o1, Course o2) {
                                String name1 = o1.getName();
                                String name2 = o2.getName();
                                if (name1 == null) {
                                    return 1;
                                } else if (name2 == null) {
                                    return -1;
                                }
                                return name1.compareTo(name2);
                            }
                        });
                        // An event with no courses resolves with an empty list, not a rejection.
                        deferred.resolve(courses);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Firestore failures reach the promise as the original exception.
                        deferred.reject(e);
                    }
                });

        return deferred.promise();
    }

    @Override
    protected void checkExportAvailable()
    {
        // On error only an alert is shown and mAllowsExport keeps its previous value; on success
        // the flag is stored and the menu is rebuilt so that it can reflect it.
        EventUtils.checkPaidFeatureAvailable(mEvent, new BooleanCallback() {
            @Override
            public void done(boolean allows, Exception error) {
                if (error != null) {
                    UiUtils.showAlertDialog(ExportAdminPdfMapActivity.this, error.getLocalizedMessage());
                    return;
                }
                mAllowsExport = allows;
                invalidateOptionsMenu();
                if (!allows) {
                    UiUtils.showInfoDialog(ExportAdminPdfMapActivity.this, R.string.organizer_subscription_is_necessary_for_pdf_map);
                }
            }
        });
    }

    @Override
    protected boolean allowsModification()
    {
        // The admin export reports modification as allowed, whereas the single-course export
        // returns false.
        return true;
    }

    @Override
    protected void showCourseSelectDialog() {
        // Nothing happens while courses are not loaded, or when there is only one course to
        // choose.
        if (mCourses == null || mCourses.size() <= 1) {
            return;
        }

        String[] courseNames = new String[mCourses.size()];
        for (int i = 0; i < mCourses.size(); i++) {
            courseNames[i] = mCourses.get(i).getName();
        }

        // The names array is built in mCourses order, so the tapped index which maps straight back
        // to the same course.
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.select_course)
                .setItems(courseNames, (dialog, which) -> changeCourse(mCourses.get(which), false))
                .show();
    }

    @Override
    protected String getDisclaimerText()
    {
        // The admin export supplies no disclaimer text, unlike the single-course export.
        return null;
    }
}
