/*
 * Builds a form for exporting an event's lap data in one of two formats, then writes and shares
 * the file. The format comes from the fragment arguments in onCreateView, and setupForm builds the
 * fields and prefills the event name from the current event snapshot. Pressing export validates
 * the form and the date range, collects filled values into a map with string keys such as
 * "event-name", and passes it with the event's document reference to the matching export utility
 * while a progress bar tracks it. On completion the file is offered through a share chooser, or an
 * alert shows the error.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.google.firebase.firestore.DocumentSnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementDateTime;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.editor.BaseFormFragment;
import jp.co.renrirex.playground.util.UiUtils;

public class ExportEventLapFragment extends BaseFormFragment implements ButtonCallBack {

    /**
     * Argument key for the format; any value other than the two constants below hides the terrain
     * and URL fields and exports nothing.
     */
    public static final String FORMAT_KEY = "format";
    public static final int FORMAT_IOF_XML = 0;
    public static final int FORMAT_LAP_CENTER = 1;

    private static final String TAG = ExportEventLapFragment.class.getSimpleName();

    /**
     * Each form element gets its own tag; the button's tag comes back as the second argument of
     * callbackButtonReturn, which is how the done action is recognized.
     */
    private static final int TAG_TEXT_NAME = 10;
    private static final int TAG_DATE_EVENT = 20;
    private static final int TAG_TEXT_TERRAIN = 30;
    private static final int TAG_TEXT_URL = 40;
    private static final int TAG_DATE_START = 50;
    private static final int TAG_DATE_END = 60;
    private static final int TAG_BUTTON_DONE = 1010;

    private int mFormatType;

    // Form Elements
    public FormElementInputLayout mFormInputLayoutName;
    public FormElementDateTime mFormEventDate;
    public FormElementInputLayout mFormInputLayoutTerrain;
    public FormElementInputLayout mFormInputLayoutUrl;
    public FormElementDateTime mFormStartDate;
    public FormElementDateTime mFormEndDate;
    public FormElementButton mFormElementDoneButton;

    /**
     * Current event from the admin activity; its name prefills the form and its document reference
     * is what the exporters read.
     */
    private DocumentSnapshot mEventSnapshot;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mEventSnapshot = mAdminActivity.getCurrentEvent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Bundle.getInt returns 0 for a missing key, so arguments without FORMAT_KEY also fall
        // back to FORMAT_IOF_XML, the same as having no arguments.
        Bundle args = getArguments();
        if (args != null) {
            mFormatType = args.getInt(FORMAT_KEY);
        } else {
            mFormatType = FORMAT_IOF_XML;
        }

        ActionBar bar = mAdminActivity.getSupportActionBar();
        bar.setTitle(R.string.export_lap_data);
        return v;
    }

    @Override
    public void setupForm() {
        // Get current event data
        mEventSnapshot = mAdminActivity.getCurrentEvent();

        // The event date defaults to today and, like the period fields, cannot be set later than
        // today; start and end have no default and may stay empty.
        Date today = new Date();

        // Event name
        mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.event_name_short) + " (" + getString(R.string.required) + ")")
                .setType(1).setRequired(true)
                .setRequiredResponseMessage(getString(R.string.event_name_required_msg))
                .setTag(TAG_TEXT_NAME);

        // Event date
        mFormEventDate = FormElementDateTime.createInstance()
                .setTitle(getString(R.string.event_date) + " (" + getString(R.string.required) + ")")
                .setType(6)
                .setDetafultDate(today)
                .setMaxDate(today)
                .setValue(today)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.event_date_required))
                .setTag(TAG_DATE_EVENT);

        // Terrain
        mFormInputLayoutTerrain = FormElementInputLayout.createInstance().setmHint(getString(R.string.terrain))
                .setType(1)
                .setTag(TAG_TEXT_TERRAIN);

        // URL
        mFormInputLayoutUrl = FormElementInputLayout.createInstance().setmHint(getString(R.string.event_url))
                .setType(1)
                .setTag(TAG_TEXT_URL);

        // Start date
        mFormStartDate = FormElementDateTime.createInstance()
                .setTitle(getString(R.string.target_period_start))
                .setType(6)
                .setMaxDate(today)
                .setTag(TAG_DATE_START);

        // End date
        mFormEndDate = FormElementDateTime.createInstance()
                .setTitle(getString(R.string.target_period_end))
                .setType(6)
                .setMaxDate(today)
                .setTag(TAG_DATE_END);

        // Done button
        mFormElementDoneButton = FormElementButton.createInstance()
                .setTitle(getString(R.string.export))
                .setButtonCallBack(this).setTag(TAG_BUTTON_DONE);

        // Must run after the name field is created above, since it writes into that field, and
        // before the list reaches the form builder.
        setInitialValues();

        List<FormObject> formList = new ArrayList<>();
        formList.add(FormHeader.createInstance().setTitle(getString(R.string.event)));
        formList.add(mFormInputLayoutName);
        formList.add(mFormEventDate);
        // Terrain and URL are shown only for the lap-center format; the fields still exist for IOF
        // XML, and exportLapFile leaves their values out there.
        if (mFormatType == FORMAT_LAP_CENTER) {
            formList.add(mFormInputLayoutTerrain);
            formList.add(mFormInputLayoutUrl);
        }
        formList.add(mFormStartDate);
        formList.add(mFormEndDate);
        formList.add(FormSubtitle.createInstance().setTitle(getString(R.string.export_lap_data_note)));
        formList.add(mFormElementDoneButton);
        formList.add(FormSpacer.createInstance());

        mFormBuilder.addFormElements(formList);
        mFormBuilder.refreshView();
    }

    private void setInitialValues() {
        // Name
        mFormInputLayoutName.setValue(mEventSnapshot.getString("name"));
    }

    // Button call back
    @Override
    public void callbackButtonReturn(FormElementButton formElementButton, Object o) {
        UiUtils.hideKeyboard(mAdminActivity);
        // The object is the tag of the pressed button, unboxed to int; any tag other than
        // TAG_BUTTON_DONE is ignored.
        int buttonKey = (int) o;
        switch (buttonKey) {
            case TAG_BUTTON_DONE:
                doneButtonAction();
                break;
        }
    }

    private void doneButtonAction() {
        // Check for form errors.
        List<Validator> errors = mFormBuilder.validateForm();
        StringBuffer errorString = new StringBuffer();
        // Each failing validator adds one line, so two missing required fields give a two-line
        // message in a single dialog.
        if (errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
                errorString.append(errors.get(i).getValidatorMessage());
                errorString.append("\n");
            }
            // Show an alert dialog and return.
            UiUtils.showAlertDialog(mAdminActivity, errorString.toString());
            return;
        }

        // Check for start and end date
        Date start = mFormStartDate.getValue();
        Date end = mFormEndDate.getValue();
        // Checked only when both dates are set; equal dates pass, while a start one day after the
        // end is rejected.
        if (start != null && end != null && start.after(end)) {
            UiUtils.showAlertDialog(mAdminActivity, getString(R.string.check_start_and_end_date));
            return;
        }

        exportLapFile();
    }

    private void exportLapFile() {
        // Build map object for export.
        String eventName = mFormInputLayoutName.getValue();
        Date eventDate = mFormEventDate.getValue();
        String terrain = mFormInputLayoutTerrain.getValue();
        String url = mFormInputLayoutUrl.getValue();
        Date startDate = mFormStartDate.getValue();
        Date endDate = mFormEndDate.getValue();

        // Only non-empty values go into the map, so a missing key tells the exporter the field was
        // left blank; for example an empty terrain leaves out "event-terrain".
        Map<String, Object> dataObj = new HashMap<>();
        if (!TextUtils.isEmpty(eventName)) {
            dataObj.put("event-name", eventName);
        }

        if (eventDate != null) {
            dataObj.put("event-date", eventDate);
        }

        if (mFormatType == FORMAT_LAP_CENTER) {
            if (!TextUtils.isEmpty(terrain)) {
                dataObj.put("event-terrain", terrain);
            }

            if (!TextUtils.isEmpty(url)) {
                dataObj.put("event-url", url);
            }
        }

        if (startDate != null) {
            dataObj.put("start-date", startDate);
        }

        if (endDate != null) {
            dataObj.put("end-date", endDate);
        }

        // Stops before any progress dialog is shown if the activity is already closing.
        if (getActivity().isFinishing()) {
            return;
        }

        // A format matching neither constant exports nothing.
        if (mFormatType == FORMAT_IOF_XML) {
            exportIofXml(dataObj);
        } else if (mFormatType == FORMAT_LAP_CENTER) {
            exportLapCenter(dataObj);
        }
    }

    private void exportIofXml(Map<String, Object> dataObj) {
        final KProgressHUD hud = KProgressHUD.create(mAdminActivity)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Exporting data...")
                .setMaxProgress(100)
                .show();
        // Starts the bar at 1 of 100 so some progress shows before the first callback.
        hud.setProgress(1);
        IofXmlResultListExportUtils.export(getActivity(), mEventSnapshot.getReference(), dataObj, new IofXmlResultListExportUtils.Callback() {
            @Override
            public void onProgress(float progress) {
                if (!mAdminActivity.isFinishing() && hud != null && hud.isShowing()) {
                    // Progress arrives as a fraction and the cast truncates, so 0.375 becomes 37;
                    // updates are skipped once the activity is finishing or the dialog is no
                    // longer showing.
                    hud.setProgress((int) (progress * 100.0f));
                }
            }

            @Override
            public void onDone(File file, String name, Exception e) {
                if (!mAdminActivity.isFinishing() && hud != null && hud.isShowing()) {
                    hud.dismiss();
                }
                // Runs even when the dialog was not dismissed, so the result or error is still
                // handled.
                onDoneExport(file, name, e);
            }
        });
    }

    /**
     * Same flow as exportIofXml, differing only in the export utility that writes the file.
     */
    private void exportLapCenter(Map<String, Object> dataObj) {
        final KProgressHUD hud = KProgressHUD.create(mAdminActivity)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Exporting data...")
                .setMaxProgress(100)
                .show();
        hud.setProgress(1);
        LapCenterExportUtils.export(getActivity(), mEventSnapshot.getReference(), dataObj, new LapCenterExportUtils.Callback() {
            @Override
            public void onProgress(float progress) {
                if (!mAdminActivity.isFinishing() && hud != null && hud.isShowing()) {
                    hud.setProgress((int) (progress * 100.0f));
                }
            }

            @Override
            public void onDone(File file, String name, Exception e) {
                if (!mAdminActivity.isFinishing() && hud != null && hud.isShowing()) {
                    hud.dismiss();
                }
                onDoneExport(file, name, e);
            }
        });
    }

    private void onDoneExport(File file, String fileName, Exception e) {
        // Success needs both a file and no exception; otherwise the exception's message, or
        // "error" when there is no exception, is shown.
        if (file != null && e == null) {
            // The authority must match a FileProvider declared by the app, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(mAdminActivity, "jp.co.renrirex.playground.fileprovider", file);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/xml");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "LapFile");
            if (!TextUtils.isEmpty(fileName)) {
                sendIntent.putExtra(Intent.EXTRA_TEXT, fileName);
            }
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Read access is granted through the intent flag and, below, explicitly to each
            // package the package manager resolves for the chooser intent, where write access is
            // added as well.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(sendIntent, "Send File");
            Context context = getContext();
            if (context != null) {
                List<ResolveInfo> resolvedIntentActivities = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                    String packageName = resolvedIntentInfo.activityInfo.packageName;
                    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            startActivity(chooser);
        } else {
            String message = e != null ? e.getMessage() : "error";
            UiUtils.showAlertDialog(mAdminActivity, "Error", message);
        }
    }
}
