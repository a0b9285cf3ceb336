/*
 * Lets an organizer edit one event document that the admin activity holds as a Firestore snapshot.
 * setupForm builds the form elements and fills them from the snapshot through setInitialValues. It
 * then asks EventUtils whether paid features apply and locks the matching fields when they do not.
 * The form library reports back through callbacks carrying the TAG_ integers, which the handlers
 * below use to route each event. Every navigation button first writes the whole form through
 * getDataToSave and saveEvent; Save also validates and may upload a new image first, and Delete
 * needs two confirmations.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import it.starksoftware.ssform.adapter.FormSpinAdapter;
import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.interfaces.DateTimeCallBack;
import it.starksoftware.ssform.interfaces.EditTextCallBack;
import it.starksoftware.ssform.interfaces.SpinnerCallBack;
import it.starksoftware.ssform.interfaces.SwitchCallBack;
import it.starksoftware.ssform.model.FormElement;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementDateTime;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormElementSwitch;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ImageUtils;
import jp.co.renrirex.playground.util.RegionUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Receives every button, spinner, date, switch and text callback from its own form elements and
 * tells them apart only by the tag each element was built with.
 */
public class EditEventFragment extends BaseFormFragment
        implements ButtonCallBack, SpinnerCallBack, DateTimeCallBack, SwitchCallBack, EditTextCallBack {
    public static final String TAG = "EditEventFragment";

    /**
     * Tag ids passed to setTag and handed back as boxed Integers in callbacks; each handler
     * unboxes and compares them, so two elements reporting through the same callback type must
     * never share a value.
     */
    private static final int TAG_TEXT_NAME = 10;
    private static final int TAG_TEXT_ABOUT = 20;
    private static final int TAG_TEXT_DESC = 30;
    private static final int TAG_TEXT_NOTE = 40;
    private static final int TAG_COUNTRY = 50;
    private static final int TAG_SPINNER_SUBDIVISION = 60;
    private static final int TAG_SPINNER_LV2DIVISION = 61;
    private static final int TAG_IMAGE = 70;
    private static final int TAG_BUTTON_MAP = 80;
    private static final int TAG_SUBTITLE_MAP = 90;
    private static final int TAG_BUTTON_TAGS = 100;
    private static final int TAG_SUBTITLE_TAGS = 110;
    private static final int TAG_BUTTON_LOCATION = 120;
    private static final int TAG_SUBTITLE_LOCATION = 130;
    private static final int TAG_SWITCH_ENTRY_REQUIRED = 140;
    private static final int TAG_TEXT_MEET_CODE = 141;
    private static final int TAG_TEXT_COMPLETION_URL = 142;
    private static final int TAG_SWITCH_AUTO_PHOTO_CHECK_ENABLED = 145;
    private static final int TAG_SWITCH_FORCE_LIVE_TRACK = 146;
    private static final int TAG_SWITCH_DISABLE_DISPLAY_OTHER_PLAYERS = 150;
    private static final int TAG_SWITCH_ENTRY_NUMBER_REQUIRED = 160;
    private static final int TAG_ORGANIZER_MESSAGING_ENABLED = 170;
    private static final int TAG_SWITCH_PUBLIC = 180;
    private static final int TAG_DATE_START = 190;
    private static final int TAG_DATE_END = 200;
    private static final int TAG_SWITCH_CLOSED = 210;
    /**
     * Tags for the save and navigation buttons, dispatched by callbackButtonReturn.
     */
    private static final int TAG_BUTTON_DONE = 1010;
    private static final int TAG_BUTTON_CATEGORY = 3010;
    private static final int TAG_BUTTON_SPOT = 4010;
    private static final int TAG_BUTTON_QUIZ = 5010;

    /**
     * References to the live form elements, reassigned on every setupForm run, so that handlers
     * and getDataToSave read the values currently shown rather than the snapshot.
     */
    public FormElementInputLayout mFormInputLayoutName;
    public FormElementInputLayout mFormInputLayoutAbout;
    public FormElementInputLayout mFormInputLayoutDesc;
    public FormElementInputLayout mFormInputLayoutNote;
    public FormElement mFormCountry;
    public FormElementSpinner mFormSpinnerSubdivision;
    public FormElementSpinner mFormSpinnerLv2division;
    public FormElementImageView mFormImageView;
    public FormElementButton mFormElementMapButton;
    public FormElementButton mFormElementTagsButton;
    public FormElementButton mFormElementLocationButton;
    public FormElementSwitch mFormSwitchEntryRequired;
    public FormElementInputLayout mFormInputLayoutMeetCode;
    public FormElementInputLayout mFormInputLayoutCompletionUrl;
    public FormElementSwitch mFormSwitchAutoPhotoCheck;
    public FormElementSwitch mFormSwitchForceLiveTrack;
    public FormElementSwitch mFormSwitchDisableDisplayOtherPlayers;
    public FormElementSwitch mFormSwitchEntryNumberRequired;
    public FormElementSwitch mFormSwitchOrganizerMessaging;
    public FormElementSwitch mFormSwitchPublic;
    public FormElementSwitch mFormSwitchClosed;
    public FormElementDateTime mFormElementStartDate;
    public FormElementDateTime mFormElementEndDate;
    public FormSubtitle mFormSubtitleMap;
    public FormSubtitle mFormSubtitleTags;
    public FormSubtitle mFormSubtitleLocation;
    public FormElementButton mFormElementDoneButton;
    public FormElementButton mFormElementCategoryButton;
    public FormElementButton mFormElementSpotButton;
    public FormElementButton mFormElementQuizButton;

    /**
     * Taken from the admin activity in onCreate and replaced in refresh; supplies the initial
     * values and the document reference used for update and delete. While it is null, setupForm,
     * refresh and the delete steps all return without doing anything.
     */
    private DocumentSnapshot mEventSnapshot;
    /**
     * The bitmap that loadImage last placed in the image element; saveButtonAction compares the
     * element's current bitmap to it by identity to decide whether an upload is needed.
     */
    private Bitmap mOriginalBitmap = null;
    /**
     * Starts false and is set only by the checkPaidFeatureAvailable callback; it gates edits to
     * the completion URL and is passed on to the category and spot screens.
     */
    private boolean mPaidFeatureAvailable = false;
    private ArrayList<FormSpinnerObject> mCountryValues = null;
    /**
     * The Spinner widget behind the lv2division element, captured the first time that spinner
     * reports a selection; it is needed to swap in a new adapter when the subdivision changes.
     */
    private Spinner mLv2divisionSpinner = null;

    public EditEventFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);

        // The event must already be set on the activity before this fragment is created; otherwise
        // the snapshot is null and the form stays empty.
        this.mEventSnapshot = mAdminActivity.getCurrentEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the form view; only the action bar title is changed here.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mAdminActivity.getSupportActionBar().setTitle(R.string.edit_event);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu supplies the delete_button and info_button items that
        // onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_edit_event, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.info_button);
        if (item != null) {
            // The help item is hidden whenever remote config returns an empty or null help content
            // string, because there would be nothing to open.
            item.setVisible(!TextUtils.isEmpty(RemoteConfigUtils.getEventEditHelpContent()));
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Delete only opens the first of two confirmation dialogs; the document is removed later
        // in doDelete.
        if (id == R.id.delete_button) {
            deleteButtonAction();
            return true;
        } else if (id == R.id.info_button) {
            // Passes the remote config help content straight to UiUtils, which decides between
            // opening a browser and showing an alert.
            UiUtils.openBrowserOrAlertDialog(getActivity(), RemoteConfigUtils.getEventEditHelpContent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the event document, stores the result both on the activity and in this fragment,
     * and rebuilds the form from it so that changes made on other screens appear here.
     */
    public void refresh() {
        if (this.mEventSnapshot == null) {
            return;
        }
        this.mEventSnapshot.getReference().get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        mAdminActivity.setCurrentEvent(documentSnapshot);
                        EditEventFragment.this.mEventSnapshot = documentSnapshot;
                        // setupForm adds a fresh element list, so the old elements must be removed
                        // first or every field would appear twice.
                        EditEventFragment.this.mFormBuilder.removeAllElements();
                        EditEventFragment.this.setupForm();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the old snapshot and form stay in place and only an alert is
                        // shown.
                        UiUtils.showAlertDialog(mAdminActivity, "Failed to refresh event data.");
                    }
                });
    }

    @Override
    public void setupForm() {
        // With no event there is nothing to edit, so no elements are created.
        if (this.mEventSnapshot == null) {
            return;
        }

        // Name is the only element marked required, so its message is the one validateForm reports
        // when it is left empty.
        this.mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(this.mAdminActivity.getString(R.string.event_name) + " *")
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage(mAdminActivity.getString(R.string.event_name_required_msg))
                .setCallback(this)
                .setTag(TAG_TEXT_NAME);

        this.mFormInputLayoutAbout = FormElementInputLayout.createInstance()
                .setmHint(this.mAdminActivity.getString(R.string.subtitle))
                .setType(1)
                .setCallback(this)
                .setTag(TAG_TEXT_ABOUT);

        this.mFormInputLayoutDesc = FormElementInputLayout.createInstance()
                .setmHint(this.mAdminActivity.getString(R.string.description))
                .setType(2)
                .setCallback(this)
                .setTag(TAG_TEXT_DESC);

        this.mFormInputLayoutNote = FormElementInputLayout.createInstance()
                .setmHint(this.mAdminActivity.getString(R.string.notes))
                .setType(2)
                .setCallback(this)
                .setTag(TAG_TEXT_NOTE);

        // Display-only and disabled; its text is filled from the stored country code in
        // setInitialValues and is never written back by getDataToSave.
        this.mFormCountry = FormElement.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.country))
                .setType(1)
                .setEnabled(false);

        // Falls back to the device country only for building the subdivision list; the country
        // element stays empty in that case, and callbackSpinnerReturn does not rebuild the
        // lv2division list because it reads the stored country, which is null.
        String country = mEventSnapshot.getString("country");
        if (TextUtils.isEmpty(country)) {
            country = DeviceUtils.getCountryCode(mAdminActivity);
        }
        String subdivision = mEventSnapshot.getString("subdivision");
        this.mFormSpinnerSubdivision = FormElementSpinner.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.subdivision) + " *")
                .setSpinnerObject(subdivisionValues(country))
                .setActivity(this.mAdminActivity)
                .setContext(this.mAdminActivity)
                .setTag(TAG_SPINNER_SUBDIVISION)
                .setCallback(this);

        // Built from the stored subdivision; when that is empty the list holds a single blank
        // entry, which callbackSpinnerReturn replaces once a subdivision is picked.
        this.mFormSpinnerLv2division = FormElementSpinner.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.lv2division))
                .setSpinnerObject(lv2divisionValues(country, subdivision))
                .setActivity(this.mAdminActivity)
                .setContext(this.mAdminActivity)
                .setTag(TAG_SPINNER_LV2DIVISION)
                .setCallback(this);

        this.mFormImageView = FormElementImageView.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.image))
                .setTag(TAG_IMAGE);

        this.mFormElementMapButton = FormElementButton.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.background_map))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_MAP);
        // Subtitles start with empty titles and are filled by setInitialValues, or later by
        // loadMap for the map name.
        this.mFormSubtitleMap = FormSubtitle.createInstance()
                .setTitle("")
                .setTag(TAG_SUBTITLE_MAP);

        this.mFormElementTagsButton = FormElementButton.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.tags))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_TAGS);
        this.mFormSubtitleTags = FormSubtitle.createInstance()
                .setTitle("")
                .setTag(TAG_SUBTITLE_TAGS);

        this.mFormElementLocationButton = FormElementButton.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.event_location))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_LOCATION);
        this.mFormSubtitleLocation = FormSubtitle.createInstance()
                .setTitle("")
                .setTag(TAG_SUBTITLE_LOCATION);

        // Enabling this switch is what allows a meet code to be kept; callbackEditTextReturn and
        // callbackSwitchReturn enforce that pairing.
        this.mFormSwitchEntryRequired = FormElementSwitch.createInstance()
                .setTitle(getString(R.string.required_approval_to_join))
                .setCallBack(this)
                .setTag(TAG_SWITCH_ENTRY_REQUIRED);

        this.mFormInputLayoutMeetCode = FormElementInputLayout.createInstance()
                .setmHint(this.mAdminActivity.getString(R.string.event_number))
                .setType(11)
                .setCallback(this)
                .setTag(TAG_TEXT_MEET_CODE);

        this.mFormSwitchAutoPhotoCheck = FormElementSwitch.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.auto_photo_check_enabled))
                .setCallBack(this)
                .setTag(TAG_SWITCH_AUTO_PHOTO_CHECK_ENABLED);

        this.mFormSwitchForceLiveTrack = FormElementSwitch.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.always_activate_live_tracking))
                .setCallBack(this)
                .setTag(TAG_SWITCH_FORCE_LIVE_TRACK);

        this.mFormSwitchDisableDisplayOtherPlayers = FormElementSwitch.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.do_not_show_other_players_during_play))
                .setCallBack(this)
                .setTag(TAG_SWITCH_DISABLE_DISPLAY_OTHER_PLAYERS);

        this.mFormSwitchEntryNumberRequired = FormElementSwitch.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.require_entry_number_input))
                .setCallBack(this)
                .setTag(TAG_SWITCH_ENTRY_NUMBER_REQUIRED);

        this.mFormInputLayoutCompletionUrl = FormElementInputLayout.createInstance()
                .setmHint(this.mAdminActivity.getString(R.string.url_to_open_after_play))
                .setType(1)
                .setCallback(this)
                .setTag(TAG_TEXT_COMPLETION_URL);

        this.mFormElementStartDate = FormElementDateTime.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.event_date_or_start_date))
                .setType(6)
                .setTag(TAG_DATE_START)
                .setCallback(this);

        this.mFormElementEndDate = FormElementDateTime.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.end_date))
                .setType(6)
                .setTag(TAG_DATE_END)
                .setCallback(this);

        this.mFormSwitchOrganizerMessaging = FormElementSwitch.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.enable_direct_contact_with_organizer))
                .setCallBack(this)
                .setTag(TAG_ORGANIZER_MESSAGING_ENABLED);

        this.mFormSwitchPublic = FormElementSwitch.createInstance()
                .setTitle(mAdminActivity.getString(R.string.publish))
                .setCallBack(this)
                .setTag(TAG_SWITCH_PUBLIC);

        // The closed switch is created only when CommonUtils.isItadakiApp returns true; elsewhere
        // the field is not assigned here, and the list below and getDataToSave both skip it while
        // it is null.
        if (CommonUtils.isItadakiApp()) {
            this.mFormSwitchClosed = FormElementSwitch.createInstance()
                    .setTitle(mAdminActivity.getString(R.string.event_closed))
                    .setCallBack(this)
                    .setTag(TAG_SWITCH_CLOSED);
        }

        this.mFormElementDoneButton = FormElementButton.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.save))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_DONE);

        this.mFormElementCategoryButton = FormElementButton.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.category_setup))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_CATEGORY);

        this.mFormElementSpotButton = FormElementButton.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.all_spots))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_SPOT);

        this.mFormElementQuizButton = FormElementButton.createInstance()
                .setTitle(this.mAdminActivity.getString(R.string.quiz_setting))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_QUIZ);

        // Must run after every element above exists, because it writes values into all of them,
        // and before the list is handed to the builder.
        setInitialValues();

        // The order of additions is the order in which the rows are displayed.
        List<FormObject> formItems = new ArrayList<>();
        formItems.add(FormHeader.createInstance().setTitle(this.mAdminActivity.getString(R.string.event)));
        formItems.add(this.mFormInputLayoutName);
        formItems.add(this.mFormInputLayoutAbout);
        formItems.add(this.mFormInputLayoutDesc);
        formItems.add(this.mFormInputLayoutNote);
        formItems.add(this.mFormCountry);
        formItems.add(this.mFormSpinnerSubdivision);
        formItems.add(this.mFormSpinnerLv2division);
        formItems.add(this.mFormImageView);
        formItems.add(this.mFormElementMapButton);
        formItems.add(this.mFormSubtitleMap);
        formItems.add(this.mFormElementTagsButton);
        formItems.add(this.mFormSubtitleTags);
        formItems.add(this.mFormElementLocationButton);
        formItems.add(this.mFormSubtitleLocation);
        formItems.add(this.mFormSwitchEntryRequired);
        formItems.add(this.mFormInputLayoutMeetCode);
        formItems.add(FormSubtitle.createInstance().setTitle(mAdminActivity.getString(R.string.event_number_input_note)));
        formItems.add(this.mFormSwitchAutoPhotoCheck);
        formItems.add(this.mFormSwitchForceLiveTrack);
        formItems.add(this.mFormSwitchDisableDisplayOtherPlayers);
        formItems.add(this.mFormSwitchEntryNumberRequired);
        formItems.add(FormSubtitle.createInstance().setTitle(mAdminActivity.getString(R.string.require_entry_number_input_note)));
        formItems.add(this.mFormInputLayoutCompletionUrl);
        formItems.add(this.mFormElementStartDate);
        formItems.add(this.mFormElementEndDate);
        formItems.add(FormSubtitle.createInstance().setTitle(mAdminActivity.getString(R.string.edit_event_date_note)));
        if (this.mFormSwitchOrganizerMessaging != null) {
            formItems.add(this.mFormSwitchOrganizerMessaging);
        }
        formItems.add(this.mFormSwitchPublic);
        if (this.mFormSwitchClosed != null) {
            formItems.add(this.mFormSwitchClosed);
        }
        formItems.add(FormSubtitle.createInstance().setTitle(mAdminActivity.getString(R.string.edit_event_note)));
        formItems.add(this.mFormElementDoneButton);
        formItems.add(FormSpacer.createInstance());
        formItems.add(FormHeader.createInstance().setTitle(this.mAdminActivity.getString(R.string.categories_and_spots)));
        formItems.add(this.mFormElementCategoryButton);
        formItems.add(FormSubtitle.createInstance().setTitle(this.mAdminActivity.getString(R.string.set_up_categories_note)));
        formItems.add(FormSpacer.createInstance());
        formItems.add(this.mFormElementSpotButton);
        formItems.add(FormSubtitle.createInstance().setTitle(this.mAdminActivity.getString(R.string.set_up_spots_note)));
        formItems.add(FormHeader.createInstance().setTitle(this.mAdminActivity.getString(R.string.quiz_setting)));
        formItems.add(FormSubtitle.createInstance().setTitle(this.mAdminActivity.getString(R.string.set_up_quizzes_note)));
        formItems.add(this.mFormElementQuizButton);
        formItems.add(FormSpacer.createInstance());

        mFormBuilder.addFormElements(formItems);

        // Draws the form with the stored values before the paid feature check answers, so the
        // fields appear first unlocked and are updated later.
        mFormBuilder.refreshView();

        // check paid features usable
        EventUtils.checkPaidFeatureAvailable(Event.toObject(mEventSnapshot), new BooleanCallback() {
            @Override
            public void done(boolean success, Exception e) {
                // On error the paid fields keep their plain titles and enabled state, and
                // mPaidFeatureAvailable keeps whatever value it already had.
                if (e != null) {
                    UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    return;
                }
                mPaidFeatureAvailable = success;

                // For each paid field, a fixed marker suffix is appended to the title when the
                // feature is unavailable, and switches are disabled with setEnabled(success).
                String title = mAdminActivity.getString(R.string.required_approval_to_join);
                if (!success) {
                    title = title + " \ud83d\udd12";
                }
                mFormSwitchEntryRequired.setTitle(title);
                mFormSwitchEntryRequired.setEnabled(success);

                title = mAdminActivity.getString(R.string.event_number);
                if (!success) {
                    title = title + " \ud83d\udd12";
                }
                // The meet code input is not disabled, only relabelled; callbackEditTextReturn
                // clears any code typed while the entry switch is off.
                mFormInputLayoutMeetCode.setmHint(title);

                title = mAdminActivity.getString(R.string.auto_photo_check_enabled);
                if (!success) {
                    title = title + " \ud83d\udd12";
                }
                mFormSwitchAutoPhotoCheck.setTitle(title);
                mFormSwitchAutoPhotoCheck.setEnabled(success);

                title = mAdminActivity.getString(R.string.always_activate_live_tracking);
                if (!success) {
                    title = title + " \ud83d\udd12";
                }
                mFormSwitchForceLiveTrack.setTitle(title);
                mFormSwitchForceLiveTrack.setEnabled(success);

                title = mAdminActivity.getString(R.string.do_not_show_other_players_during_play);
                if (!success) {
                    title = title + " \ud83d\udd12";
                }
                mFormSwitchDisableDisplayOtherPlayers.setTitle(title);
                mFormSwitchDisableDisplayOtherPlayers.setEnabled(success);

                title = mAdminActivity.getString(R.string.require_entry_number_input);
                if (!success) {
                    title = title + " \ud83d\udd12";
                }
                mFormSwitchEntryNumberRequired.setTitle(title);
                mFormSwitchEntryNumberRequired.setEnabled(success);

                title = mAdminActivity.getString(R.string.url_to_open_after_play);
                if (!success) {
                    title = title + " \ud83d\udd12";
                }
                // The completion URL input also stays editable; callbackEditTextReturn reverts any
                // new non-empty value while mPaidFeatureAvailable is false.
                mFormInputLayoutCompletionUrl.setmHint(title);

                // A second redraw is needed because the titles and enabled states changed after
                // the first refreshView.
                mFormBuilder.refreshView();
            }
        });
        Log.d(EditEventFragment.TAG, "setupForm end");
    }

    /**
     * Copies every stored event field into its form element; a field missing from the document
     * leaves the element at its default value or sets it to null.
     */
    private void setInitialValues() {
        mFormInputLayoutName.setValue(mEventSnapshot.getString("name"));
        mFormInputLayoutAbout.setValue(mEventSnapshot.getString("about"));
        // Description and note are shown through Strings.formatLineBreak, while getDataToSave
        // writes the edited text back without that call.
        mFormInputLayoutDesc.setValue(Strings.formatLineBreak(mEventSnapshot.getString("description")));
        mFormInputLayoutNote.setValue(Strings.formatLineBreak(mEventSnapshot.getString("note")));
        String country = mEventSnapshot.getString("country");
        if (country != null) {
            // A Locale built from an empty language and the country code yields the country's
            // display name in the device's default locale, for example "JP" becomes "Japan" on an
            // English device.
            Locale loc = new Locale( "" , country);
            String countryName = loc.getDisplayCountry();
            mFormCountry.setValue(countryName);
        }
        String subdivision = mEventSnapshot.getString("subdivision");
        if (subdivision != null && mFormSpinnerSubdivision.getSpinnerObject() != null) {
            // Linear search for the entry whose key equals the stored code; when none matches, the
            // spinner keeps its default selection.
            for (int i = 0; i < mFormSpinnerSubdivision.getSpinnerObject().size(); i++) {
                FormSpinnerObject fso = mFormSpinnerSubdivision.getSpinnerObject().get(i);
                if (fso.getKey().equals(subdivision)) {
                    mFormSpinnerSubdivision.setValue(fso);
                    break;
                }
            }
        }
        String lv2division = mEventSnapshot.getString("lv2division");
        // The lv2division list was built from the stored subdivision, so a match is only looked
        // for when that subdivision exists as well.
        if (subdivision != null && lv2division != null && mFormSpinnerLv2division.getSpinnerObject() != null) {
            for (int i = 0; i < mFormSpinnerLv2division.getSpinnerObject().size(); i++) {
                FormSpinnerObject fso = mFormSpinnerLv2division.getSpinnerObject().get(i);
                if (fso.getKey().equals(lv2division)) {
                    mFormSpinnerLv2division.setValue(fso);
                    break;
                }
            }
        }
        String imageUrl = mEventSnapshot.getString("imageUrl");
        if (imageUrl != null) {
            // Loads asynchronously; mOriginalBitmap and the image element are set later, when the
            // download completes.
            loadImage(imageUrl);
        }
        String tileUrlTemplate = mEventSnapshot.getString("tileUrlTemplate");
        boolean customMap = !TextUtils.isEmpty(tileUrlTemplate);
        String mapId = mEventSnapshot.getString("map");
        // A non-empty tile URL template means the event uses its own map, so the map picker button
        // and its subtitle are hidden.
        if (customMap) {
            this.mFormElementMapButton.setVisibility(false);
            this.mFormSubtitleMap.setCustomVisibility(false);
        } else {
            this.mFormElementMapButton.setVisibility(true);
            this.mFormSubtitleMap.setCustomVisibility(true);
            String mapName = "";
            // An empty map id shows the default map name, the literal "none" shows the smartphone
            // default, and any other id is looked up by loadMap.
            if (TextUtils.isEmpty(mapId)) {
                mapName = getString(R.string.default_map);
            } else if ("none".equals(mapId)) {
                mapName = getString(R.string.default_smartphone_map);
            } else {
                // loadMap answers asynchronously on a later callback, so the empty title set just
                // below is shown first and then replaced by the fetched name.
                loadMap(mapId);
            }
            this.mFormSubtitleMap.setTitle(mapName);
        }
        // Unchecked cast of the stored array; entries are joined with single spaces, so ["a", "b"]
        // is shown as "a b".
        List<String> tags = (List<String>) mEventSnapshot.get("tags");
        if (tags != null) {
            mFormSubtitleTags.setTitle(TextUtils.join(" ", tags));
        } else {
            mFormSubtitleTags.setTitle(getString(R.string.not_set));
        }
        GeoPoint location = mEventSnapshot.getGeoPoint("location");
        if (location != null) {
            // A missing radius is shown as 0.00km; the stored value is divided by 1000 for
            // display, so 2500 appears as 2.50km. For a centre of 12.345, 67.891 the line reads
            // "center: 12.35, 67.89  radius: 2.50km", with the decimal separator taken from the
            // default locale.
            Double radius = mEventSnapshot.getDouble("radius");
            double value = 0.0;
            if (radius != null) {
                value = radius.doubleValue();
            }
            String subtitle = String.format("center: %.2f, %.2f  radius: %.2fkm",
                    location.getLatitude(),
                    location.getLongitude(),
                    value / 1000.0);
            mFormSubtitleLocation.setTitle(subtitle);
        } else {
            mFormSubtitleLocation.setTitle(getString(R.string.need_to_set_event_location));
        }
        // Each optional flag is copied only when present; getDataToSave removes false flags from
        // the document, so an absent field means off.
        if (mEventSnapshot.getBoolean("entryRequired") != null) {
            mFormSwitchEntryRequired.setValue(mEventSnapshot.getBoolean("entryRequired"));
        }
        // The meet code is copied even when null, which clears the input.
        mFormInputLayoutMeetCode.setValue(mEventSnapshot.getString("meetCode"));

        if (mEventSnapshot.getBoolean("autoPhotoCheckEnabled") != null) {
            mFormSwitchAutoPhotoCheck.setValue(mEventSnapshot.getBoolean("autoPhotoCheckEnabled"));
        }

        if (mEventSnapshot.getBoolean("forceLiveTrack") != null) {
            mFormSwitchForceLiveTrack.setValue(mEventSnapshot.getBoolean("forceLiveTrack"));
        }

        if (mEventSnapshot.getBoolean("disableDisplayOtherPlayers") != null) {
            mFormSwitchDisableDisplayOtherPlayers.setValue(mEventSnapshot.getBoolean("disableDisplayOtherPlayers"));
        }

        if (mEventSnapshot.getBoolean("entryNumberRequired") != null) {
            mFormSwitchEntryNumberRequired.setValue(mEventSnapshot.getBoolean("entryNumberRequired"));
        }
        mFormInputLayoutCompletionUrl.setValue(mEventSnapshot.getString("completionUrl"));

        // The date is stored as a yyyymmdd integer: dividing by 10000 gives the year, taking the
        // remainder by 10000 and dividing by 100 gives the month, and the remainder by 100 gives
        // the day.
        Long ymdStartLong = mEventSnapshot.getLong("ymdStart");
        if (ymdStartLong != null) {
            Date dateStart = CalendarUtils.date(
                    ymdStartLong.intValue() / 10000,
                    ymdStartLong.intValue() % 10000 / 100,
                    ymdStartLong.intValue() % 100);
            mFormElementStartDate.setValue(dateStart);
            Long ymdEndLong = mEventSnapshot.getLong("ymdEnd");
            // The end date is shown only when it is strictly after the start; getDataToSave stores
            // an end equal to the start for one-day events, so those come back with the end field
            // empty.
            if (ymdEndLong != null && ymdStartLong.intValue() < ymdEndLong.intValue()) {
                Date dateEnd = CalendarUtils.date(
                        ymdEndLong.intValue() / 10000,
                        ymdEndLong.intValue() % 10000 / 100,
                        ymdEndLong.intValue() % 100);
                mFormElementEndDate.setValue(dateEnd);
            }
        }
        if (mFormSwitchOrganizerMessaging != null &&
                mEventSnapshot.getBoolean("organizerMessagingEnabled") != null) {
            mFormSwitchOrganizerMessaging.setValue(mEventSnapshot.getBoolean("organizerMessagingEnabled"));
        }

        mFormSwitchPublic.setValue(mEventSnapshot.getBoolean("public"));

        // The stored closed value is applied only when the closed switch was created in setupForm.
        if (mFormSwitchClosed != null && mEventSnapshot.getBoolean("closed") != null) {
            mFormSwitchClosed.setValue(mEventSnapshot.getBoolean("closed"));
        }

        Log.d(EditEventFragment.TAG, "setInitialValues end");
    }

    /**
     * Fetches the map document only to show its name in the map subtitle; the empty and "none" ids
     * never reach the lookup because setInitialValues handles them.
     */
    private void loadMap(String mapId) {
        if (mapId == null || "none".equals(mapId)) {
            return;
        }
        FirestoreUtils.getRootCollection("maps").document(mapId).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // Redraws the form because the title changes after the form has already
                        // been shown.
                        mFormSubtitleMap.setTitle(documentSnapshot.getString("name"));
                        mFormBuilder.refreshView();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failure leaves the subtitle empty and reports the error with a long
                        // toast.
                        Toast.makeText(getActivity(),
                                "Failed to get map data. " + e.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void loadImage(final String urlStr) {
        if (TextUtils.isEmpty(urlStr)) {
            return;
        }
        if (urlStr.startsWith("gs://sample-app.example")) {
            File localFile = null;
            try {
                // The temp file receives the download; if it cannot be created, localFile stays
                // null and nothing is fetched.
                localFile = File.createTempFile("image", ".jpg");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (localFile != null) {
                final File file = localFile;
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference ref  = storage.getReferenceFromUrl(urlStr);
                ref.getFile(file)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // Runs on the main thread after the download completes; the
                                // decoded bitmap becomes both the displayed image and the
                                // reference value that saveButtonAction compares against.
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                mOriginalBitmap = bitmap;
                                mFormImageView.setValue(bitmap);
                                mFormBuilder.refreshView();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            // A failed download is not reported and leaves the image element
                            // empty.
                            @Override
                            public void onFailure(@NonNull Exception e) {
                            }
                        });
                return;
            }
        } else if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
            new AsyncTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bitmap = null;
                    try {
                        // FirebasePerfUrlConnection.openStream opens the URL the same way a plain
                        // URL stream would, while recording the request for Performance
                        // Monitoring.
                        InputStream in = FirebasePerfUrlConnection.openStream(new URL(urlStr));
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception e) {
                        // Any failure, whether a bad URL, a network error or a decode error, is
                        // logged and turns into a null bitmap.
                        Log.d(EditEventFragment.TAG, "Exception 1, Something went wrong!");
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // onPostExecute runs on the main thread, so the element can be updated here; a
                    // null result sets the element to null.
                    mOriginalBitmap = result;
                    mFormImageView.setValue(result);
                    mFormBuilder.refreshView();
                }
            }.execute();
        }
    }

    /**
     * Turns RegionUtils data into spinner entries, using the "admin" value as the key and "name"
     * as the label; "name_ja" is used instead when the country is jp and the app language is
     * Japanese. An empty country code or an empty data list yields a single blank entry, so the
     * spinner is never given an empty list.
     */
    public List<FormSpinnerObject> subdivisionValues(String countryCode) {
        List<FormSpinnerObject> results = new ArrayList<>();
        if (TextUtils.isEmpty(countryCode)) {
            results.add(new FormSpinnerObject("", ""));
            return results;
        }

        List<Map> dataList = RegionUtils.getSubdivisionList(
                getActivity(),
                countryCode.toUpperCase());
        for (Map m : dataList) {
            String admin = (String) m.get("admin");
            String subdivisionName = (String) m.get("name");
            if (countryCode.equalsIgnoreCase("jp")
                    && CommonUtils.isJapaneseLanguage()) {
                subdivisionName = (String) m.get("name_ja");
            }
            results.add(new FormSpinnerObject(admin, subdivisionName));
        }
        if (results.size() == 0) {
            results.add(new FormSpinnerObject("", ""));
        }
        return results;
    }

    /**
     * Same pairing as subdivisionValues, but for the second administrative level under one
     * subdivision. A missing country or subdivision, a null data list or no matches all yield a
     * single blank entry.
     */
    public List<FormSpinnerObject> lv2divisionValues(String countryCode, String subdivisionCode) {
        List<FormSpinnerObject> results = new ArrayList<>();
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(subdivisionCode)) {
            List<Map> dataList = RegionUtils.getLv2divisionList(
                    getActivity(),
                    countryCode.toUpperCase(),
                    subdivisionCode);
            if (dataList != null) {
                for (Map m : dataList) {
                    String admin = (String) m.get("admin");
                    String lv2divisionName = (String) m.get("name");
                    if (countryCode.equalsIgnoreCase("jp")
                            && CommonUtils.isJapaneseLanguage()) {
                        lv2divisionName = (String) m.get("name_ja");
                    }
                    results.add(new FormSpinnerObject(admin, lv2divisionName));
                }
            }
            if (results.size() == 0) {
                results.add(new FormSpinnerObject("", ""));
            }
            return results;
        } else {
            results.add(new FormSpinnerObject("", ""));
            return results;
        }
    }


    /**
     * Keeps the lv2division spinner consistent with the chosen subdivision: a subdivision pick
     * rebuilds the lv2 list, and the first lv2 callback captures the Spinner widget that later
     * adapter swaps need.
     */
    @Override
    public void callbackSpinnerReturn(FormSpinnerObject item, Object tag, Spinner holder) {
        Integer tagInt = (Integer) tag;
        Log.d("FormAdapter", "callbackSpinnerReturn: " + tagInt);
        if (tagInt == TAG_SPINNER_SUBDIVISION) {
            String country = mEventSnapshot.getString("country");
            String code = item.getKey();
            // Uses the stored country, not the device fallback; when the event has no country it
            // returns before reaching the base handler.
            if (country == null) {
                return;
            }
            Log.d(EditEventFragment.TAG, "callbackSpinnerReturn code:" + code);
            // The element's object list is replaced first, so getSpinnerAdapter returns an adapter
            // built over the new entries.
            List<FormSpinnerObject> objects = lv2divisionValues(country, code);
            mFormSpinnerLv2division.setSpinnerObject(objects);
            if (mLv2divisionSpinner != null) {
                Log.d(EditEventFragment.TAG, "mLv2divisionSpinner.setAdapter");
                FormSpinAdapter adapter = mFormSpinnerLv2division.getSpinnerAdapter();
                // The on-screen Spinner was created with the old list, so it is given the new
                // adapter directly.
                mLv2divisionSpinner.setAdapter(adapter);
                String countryData = mEventSnapshot.getString("country");
                String subdivision = mEventSnapshot.getString("subdivision");
                String lv2division = mEventSnapshot.getString("lv2division");
                // Reselects the stored lv2division only when one is stored; when the new list
                // lacks the stored key, no selection is made.
                if (country.equalsIgnoreCase(countryData)
                        && !Strings.isEmpty(subdivision)
                        && !Strings.isEmpty(lv2division)) {
                    for (FormSpinnerObject obj : objects) {
                        if (obj.getKey().equals(lv2division)) {
                            Log.d(EditEventFragment.TAG,
                                    "set default value:" + obj.getValue() + " key:" + obj.getKey());
                            int position = adapter.getPosition(obj);
                            mLv2divisionSpinner.setSelection(position);
                            break;
                        }
                    }
                }
            }
            // Redraws only the lv2division row instead of the whole form.
            mFormBuilder.refreshSpinnerByTag(TAG_SPINNER_LV2DIVISION);
        } else if (tagInt == TAG_SPINNER_LV2DIVISION) {
            // The widget is captured only once; before the lv2 spinner has ever reported, the
            // adapter swap above is skipped and only refreshSpinnerByTag updates the row.
            if (mLv2divisionSpinner == null) {
                Log.d(EditEventFragment.TAG, "mLv2divisionSpinner set");
                mLv2divisionSpinner = holder;
            }
        }
        super.callbackSpinnerReturn(item, tag, holder);
    }

    @Override
    public void callbackButtonReturn(FormElementButton element, Object tag) {
        // The keyboard is hidden first so that an open text field does not stay over the next
        // screen or dialog.
        UiUtils.hideKeyboard(mAdminActivity);

        Integer tagInt = (Integer) tag;

        // Every branch except Done saves the form and then navigates; a tag that matches none of
        // the branches is ignored.
        if (tagInt == TAG_BUTTON_DONE) {
            saveButtonAction();
        } else if (tagInt == TAG_BUTTON_CATEGORY) {
            categoryButtonAction();
        } else if (tagInt == TAG_BUTTON_SPOT) {
            spotButtonAction();
        } else if (tagInt == TAG_BUTTON_MAP) {
            mapButtonAction();
        } else if (tagInt == TAG_BUTTON_TAGS) {
            tagsButtonAction();
        } else if (tagInt == TAG_BUTTON_LOCATION) {
            locationButtonAction();
        } else if (tagInt == TAG_BUTTON_QUIZ) {
            quizButtonAction();
        }
    }

    @Override
    public void callbackDateTimeReturn(Date date, FormElementDateTime holder, Object object) {
        // Stores the picked date both as the element's value and through setDetafultDate, then
        // lets the base class handle it too.
        int tag = (Integer) object;
        if (tag == TAG_DATE_START) {
            if (mFormElementStartDate != null) {
                mFormElementStartDate.setValue(date);
                mFormElementStartDate.setDetafultDate(date);
            }
        } else if (tag == TAG_DATE_END) {
            if (mFormElementEndDate != null) {
                mFormElementEndDate.setValue(date);
                mFormElementEndDate.setDetafultDate(date);
            }
        }
        super.callbackDateTimeReturn(date, holder, object);
    }

    /**
     * Applies the meet code and completion URL rules on each text change; other text fields go
     * straight to the base handler.
     */
    @Override
    public void callbackEditTextReturn(FormElementInputLayout element, Object tag) {
        int tagInt = (Integer) tag;
        if (tagInt == TAG_TEXT_MEET_CODE) {
            if (mFormSwitchEntryRequired != null && mFormInputLayoutMeetCode != null) {
                // With approval required, a code longer than four characters is cut to its first
                // four, so "123456" becomes "1234". With approval off, any typed code is cleared
                // and an alert explains why.
                if (mFormSwitchEntryRequired.getValue()) {
                    String code = mFormInputLayoutMeetCode.getValue();
                    if (code != null && code.length() > 4) {
                        code = code.substring(0,4);
                        mFormInputLayoutMeetCode.setValue(code);
                        mFormBuilder.refreshView();
                    }
                } else {
                    mFormInputLayoutMeetCode.setValue(null);
                    mFormBuilder.refreshView();
                    UiUtils.showAlertDialog(mAdminActivity,
                            "Enable 'Require approval to join' to set the Event Number.");
                }
            }
        } else if (tagInt == TAG_TEXT_COMPLETION_URL) {
            // Without the paid feature, the completion URL may only be left empty or kept at its
            // stored value; anything else is cleared and a subscription alert is shown.
            if (!mPaidFeatureAvailable) {
                String originalValue = mEventSnapshot.getString("completionUrl");
                String inputValue = mFormInputLayoutCompletionUrl.getValue();
                if (!TextUtils.isEmpty(inputValue) && !inputValue.equals(originalValue)) {
                    // a changed URL requires the paid feature
                    mFormInputLayoutCompletionUrl.setValue(null);
                    mFormBuilder.refreshView();
                    UiUtils.showAlertDialog(mAdminActivity, R.string.organizer_subscription_is_necessary);
                }
            }
            // The completion URL branch returns without calling the base handler, while the meet
            // code branch falls through to it.
            return;
        }

        super.callbackEditTextReturn(element, tag);
    }

    @Override
    public void callbackSwitchReturn(FormElementSwitch element, Object tag, boolean value) {
        int tagInt = (Integer) tag;
        if (tagInt == TAG_SWITCH_ENTRY_REQUIRED) {
            if (mFormSwitchEntryRequired != null && mFormInputLayoutMeetCode != null) {
                // Turning approval off clears the meet code, so getDataToSave then removes the
                // meetCode field, matching the rule that a code requires approval.
                if (!value) {
                    mFormInputLayoutMeetCode.setValue(null);
                    mFormBuilder.refreshView();
                }
            }
        }

        super.callbackSwitchReturn(element, tag, value);
    }

    /**
     * Saves first so edits made here are not lost, then refreshes and opens the map picker. The
     * callback runs on failure as well as success, so navigation happens either way; with no
     * signed-in user saveEvent never calls back and nothing happens.
     */
    private void mapButtonAction() {
        saveEvent(getDataToSave(), new BooleanCallback() {
            @Override
            public void done(boolean success, Exception e) {
                refresh();
                Fragment fragment = new SelectMapFragment();
                pushFragment(fragment);
            }
        });
    }

    private void tagsButtonAction() {
        saveEvent(getDataToSave(), new BooleanCallback() {
            @Override
            public void done(boolean success, Exception e) {
                refresh();
                Fragment fragment = new EditTagsFragment();
                pushFragment(fragment);
            }
        });
    }

    private void locationButtonAction() {
        saveEvent(getDataToSave(), new BooleanCallback() {
            @Override
            public void done(boolean success, Exception e) {
                refresh();
                Fragment fragment = new EditEventLocationFragment();
                pushFragment(fragment);
            }
        });
    }

    /**
     * Checks, in order, the form validators, the date range, the meet code length and the
     * completion URL, stopping at the first failure with an alert. It then saves directly or
     * uploads a new image first, and pops back once the update callback runs.
     */
    private void saveButtonAction() {
        List<Validator> errors = mFormBuilder.validateForm();
        StringBuffer sb = new StringBuffer();
        if (errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
                // All validator messages are joined, one per line, into a single alert.
                sb.append(errors.get(i).getValidatorMessage());
                sb.append("\n");
            }
            UiUtils.showAlertDialog(mAdminActivity, sb.toString());
            return;
        }
        Date date1 = mFormElementStartDate.getValue();
        Date date2 = mFormElementEndDate.getValue();
        if (date2 != null) {
            // An end date without a start date is rejected, as is an end date before the start.
            if (date1 == null) {
                UiUtils.showAlertDialog(mAdminActivity, "Please enter a valid date range.");
                return;
            }
            if (date2.before(date1)) {
                UiUtils.showAlertDialog(mAdminActivity, "Please enter a valid date range.");
                return;
            }
            // at most 90 days
            if (date2.getTime() - date1.getTime() > 7776000000L) {
                UiUtils.showAlertDialog(mAdminActivity, "Please shorten the event's date range.");
                return;
            }
        }
        String meetCode = mFormInputLayoutMeetCode.getValue();
        // The edit handler already caps the code at four characters, so this catches shorter codes
        // such as "12"; an empty code is allowed.
        if (!TextUtils.isEmpty(meetCode) && meetCode.length() != 4) {
            UiUtils.showAlertDialog(mAdminActivity, "Please enter a 4-digit Event Number.");
            return;
        }
        String completionUrl = mFormInputLayoutCompletionUrl.getValue();
        if (!TextUtils.isEmpty(completionUrl)) {
            Uri uri = Uri.parse(completionUrl);
            if (uri == null
                    || (!"http".equalsIgnoreCase(uri.getScheme())
                    && !"https".equalsIgnoreCase(uri.getScheme()))
                    || uri.getHost() == null) {
                UiUtils.showAlertDialog(mAdminActivity, "Please enter a valid URL for the after-play link.");
                return;
            }
        }
        Bitmap bitmap = mFormImageView.getValue();
        // No image, or the same bitmap object that loadImage placed in the element, means nothing
        // new to upload, so only the form fields are saved and imageUrl is left as it is.
        if (bitmap == null || bitmap == mOriginalBitmap) {
            saveEvent(getDataToSave(), new BooleanCallback() {
                @Override
                public void done(boolean success, Exception e) {
                    mAdminActivity.getSupportFragmentManager().popBackStack();
                }
            });
            return;
        }

        showProgressHud();
        // The picked image is passed to ImageUtils.resize with 1000 by 1000 and compressed as JPEG
        // at quality 60 before upload.
        final Bitmap scaledBitmap = ImageUtils.resize(bitmap, 1000, 1000);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
        byte[] data = baos.toByteArray();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        // The object name contains the event id and a timestamp, so each upload creates a new
        // object instead of replacing the previous image.
        StorageReference photoRef = storageRef.child("events/" + mEventSnapshot.getId() + "/event_"
                + Strings.getTimestampString() + ".jpg");

        UploadTask uploadTask = photoRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                hideProgressHud();
                // On upload failure the event is not saved at all, and the progress HUD is hidden
                // before the alert appears.
                UiUtils.showAlertDialog(mAdminActivity, R.string.failed_to_upload_photo_short);
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot task) {
                String imageUrl = task.getMetadata().getReference().toString();
                // A fresh map is built here so that it includes any edits made while the upload
                // was running; imageUrl is added to it before saving.
                Map<String, Object> data = getDataToSave();
                data.put("imageUrl", imageUrl);
                saveEvent(data, new BooleanCallback() {
                    @Override
                    public void done(boolean success, Exception e) {
                        mAdminActivity.getSupportFragmentManager().popBackStack();
                    }
                });
            }
        });
    }

    /**
     * Collects every form value into a Firestore update map. Text and spinner keys pass through
     * getStringOrFieldValueForDelete, true flags are stored as true and false flags become
     * FieldValue.delete(), and public is always written as a plain boolean.
     */
    private Map<String, Object> getDataToSave() {
        String name = this.mFormInputLayoutName.getValue();
        String about = this.mFormInputLayoutAbout.getValue();
        String description = this.mFormInputLayoutDesc.getValue();
        String note = this.mFormInputLayoutNote.getValue();
        String subdivision = null;
        // A spinner with no selection gives a null key, which is then passed through the same
        // helper as the text fields.
        if (this.mFormSpinnerSubdivision.getValue() != null) {
            subdivision = this.mFormSpinnerSubdivision.getValue().getKey();
        }
        String lv2division = null;
        if (this.mFormSpinnerLv2division.getValue() != null) {
            lv2division = this.mFormSpinnerLv2division.getValue().getKey();
        }
        boolean entryRequired = this.mFormSwitchEntryRequired.getValue();
        String meetCode = this.mFormInputLayoutMeetCode.getValue();
        String completionUrl = this.mFormInputLayoutCompletionUrl.getValue();
        boolean autoPhotoCheckEnabled = this.mFormSwitchAutoPhotoCheck.getValue();
        boolean forceLiveTrack = this.mFormSwitchForceLiveTrack.getValue();
        boolean disableDisplayOtherPlayers = this.mFormSwitchDisableDisplayOtherPlayers.getValue();
        boolean entryNumberRequired = this.mFormSwitchEntryNumberRequired.getValue();
        boolean isPublic = this.mFormSwitchPublic.getValue();

        Map<String,Object> data = new HashMap<>();
        data.put("name", getStringOrFieldValueForDelete(name));
        data.put("about", getStringOrFieldValueForDelete(about));
        data.put("description", getStringOrFieldValueForDelete(description));
        data.put("note", getStringOrFieldValueForDelete(note));
        data.put("subdivision", getStringOrFieldValueForDelete(subdivision));
        data.put("lv2division", getStringOrFieldValueForDelete(lv2division));
        // Removing false flags keeps the document in step with setInitialValues, which treats an
        // absent field as off.
        data.put("entryRequired", entryRequired ? entryRequired : FieldValue.delete());
        data.put("meetCode", getStringOrFieldValueForDelete(meetCode));
        data.put("completionUrl", getStringOrFieldValueForDelete(completionUrl));
        data.put("autoPhotoCheckEnabled", autoPhotoCheckEnabled ? autoPhotoCheckEnabled : FieldValue.delete());
        data.put("forceLiveTrack", forceLiveTrack ? forceLiveTrack : FieldValue.delete());
        data.put("disableDisplayOtherPlayers", disableDisplayOtherPlayers ? disableDisplayOtherPlayers : FieldValue.delete());
        data.put("entryNumberRequired", entryNumberRequired ? entryNumberRequired : FieldValue.delete());
        data.put("public", isPublic);

        Date date1 = this.mFormElementStartDate.getValue();
        Date date2 = this.mFormElementEndDate.getValue();
        // A start value above zero writes ymdStart, and ymdEnd becomes the end value only when it
        // is greater; otherwise the end equals the start, so a one-day event stores the same
        // integer twice. With no start, both fields are deleted even if an end date was picked.
        int i1 = CalendarUtils.getYmdIntegerValue(date1);
        int i2 = CalendarUtils.getYmdIntegerValue(date2);
        if (i1 > 0) {
            data.put("ymdStart", i1);
            if (i1 < i2) {
                data.put("ymdEnd", i2);
            } else {
                data.put("ymdEnd", i1);
            }
        } else {
            data.put("ymdStart", FieldValue.delete());
            data.put("ymdEnd", FieldValue.delete());
        }
        // These keys are written only when their switch exists, so an event edited without the
        // closed switch keeps its stored closed value.
        if (mFormSwitchOrganizerMessaging != null) {
            data.put("organizerMessagingEnabled", mFormSwitchOrganizerMessaging.getValue());
        }

        if (mFormSwitchClosed != null) {
            data.put("closed", mFormSwitchClosed.getValue());
        }

        return data;
    }

    /**
     * Sends the map as a Firestore update, which changes only the listed keys and fails if the
     * document no longer exists. With no signed-in user it returns without showing the progress
     * HUD or calling the callback.
     */
    private void saveEvent(final Map<String, Object> data, final BooleanCallback callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        showProgressHud();
        mEventSnapshot.getReference()
                .update(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressHud();
                        if (callback != null) {
                            // The callback receives true on success, or false with the exception
                            // on failure; the callers in this class run the same step in both
                            // cases.
                            callback.done(true, null);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        Log.e("TAG", "Error writing document: " + e);
                        if (callback != null) {
                            callback.done(false, e);
                        }
                    }
                });
    }

    private void categoryButtonAction() {
        saveEvent(getDataToSave(), new BooleanCallback() {
            @Override
            public void done(boolean success, Exception e) {
                refresh();
                Bundle bundle =  new Bundle();
                // The category and spot screens receive the paid feature flag as it stood when the
                // button was pressed; if the check has not answered yet, they receive false.
                bundle.putBoolean("key_paid_feature_available", mPaidFeatureAvailable);
                Fragment fragment = new AdminCategoryListFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment);
            }
        });
    }

    private void spotButtonAction() {
        saveEvent(getDataToSave(), new BooleanCallback() {
            @Override
            public void done(boolean success, Exception e) {
                refresh();
                Bundle bundle =  new Bundle();
                bundle.putBoolean("key_paid_feature_available", mPaidFeatureAvailable);
                Fragment fragment = new AllSpotsMapFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment);
            }
        });
    }

    private void quizButtonAction() {
        saveEvent(getDataToSave(), new BooleanCallback() {
            @Override
            public void done(boolean success, Exception e) {
                refresh();
                Bundle bundle =  new Bundle();
                // The quiz screen is given only the event id, read from the snapshot that was
                // current when the save finished.
                bundle.putString("key_event_id", mEventSnapshot.getId());
                Fragment fragment = new QuizListFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment);
            }
        });
    }

    /**
     * The first of two confirmation dialogs; choosing No closes the dialog and does nothing else.
     */
    private void deleteButtonAction() {
        if (mEventSnapshot == null) {
            return;
        }
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.delete_event)
                .setMessage(R.string.delete_this_event)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDelete();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void confirmDelete() {
        if (mEventSnapshot == null) {
            return;
        }
        // A second confirmation is shown before anything is deleted.
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.delete_event)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Refuses to delete an event that any activity document references, and otherwise deletes the
     * event document and returns to the previous screen.
     */
    private void doDelete() {
        if (mEventSnapshot == null) {
            return;
        }
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        showProgressHud();
        FirestoreUtils.getRootCollection("activities")
                .whereEqualTo("event", mEventSnapshot.getId())
                .limit(1)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            hideProgressHud();
                            UiUtils.showAlertDialog(mAdminActivity, R.string.can_not_delete_events);
                            return;
                        }
                        // Only the event document itself is deleted here.
                        mEventSnapshot.getReference().delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        hideProgressHud();
                                        // Pops back once the delete completes, whether it
                                        // succeeded or failed, because onComplete does not check
                                        // the task result.
                                        mAdminActivity.getSupportFragmentManager().popBackStack();
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        // A failed activity query hides the progress HUD and shows the error
                        // message without deleting anything.
                        UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    }
                });
    }
}
