/*
 * Shows an editing form for one category of an event. It fills the form from the category's
 * Firestore document, validates the input and writes changes back. It also handles the category's
 * course assignment, an optional price setting and an uploaded PDF map. setupForm creates every
 * element, calls setInitialValues to load stored values, then adds the elements in display order.
 * The snapshot fields are shared by every action and replaced after successful writes, and button
 * taps reach the save, course, PDF, payment-request and delete flows through callbackButtonReturn.
 */
package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.revenuecat.purchases.Package;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.interfaces.DateTimeCallBack;
import it.starksoftware.ssform.interfaces.SpinnerCallBack;
import it.starksoftware.ssform.interfaces.SwitchCallBack;
import it.starksoftware.ssform.model.FormElement;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementDateTime;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormElementSwitch;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PdfFileUtils;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

/**
 * The fragment is the callback target for its own buttons, spinners, switch and date pickers. Each
 * element carries an int tag, and the callbacks branch on that tag, so tags must stay distinct
 * among elements that share a callback.
 */
public class EditCategoryFragment extends BaseFormFragment implements ButtonCallBack, SpinnerCallBack, SwitchCallBack, DateTimeCallBack {
	private static final String TAG = EditCategoryFragment.class.getSimpleName();
	/**
	 * These keys are compared in getDataToSave with the spinner keys that userLocationTypeValues
	 * writes as literals, so the two places must spell them the same way.
	 */
	private static final String USER_LOCATION_ALWAYS = "always";
	private static final String USER_LOCATION_BUTTON= "button";
	private static final String USER_LOCATION_NEVER = "never";
	/**
	 * The visibility keys are used both to build the spinner and to decide which public and
	 * options.inactive values getDataToSave writes.
	 */
	private static final String VISIBILITY_PUBLIC = "public";
	private static final String VISIBILITY_VIEW_ONLY = "viewOnly";
	private static final String VISIBILITY_INVISIBLE = "invisible";
	/**
	 * Tags only need to be distinct; their numeric order does not follow display order, as the
	 * start-time switch (70) and date picker (80) show.
	 */
	private static final int TAG_TEXT_NAME = 10;
	private static final int TAG_TEXT_ABOUT = 20;
	private static final int TAG_TEXT_DESC = 30;
	private static final int TAG_TIME_DURATION = 40;
	private static final int TAG_TEXT_PENALTY = 50;
	private static final int TAG_SPINNER_LOCATION_TRACKING_MODE = 55;
	private static final int TAG_SPINNER_USER_LOCATION = 60;
	private static final int TAG_SPINNER_PUNCH_TYPE = 90;
	private static final int TAG_DATE_TIME_START = 80;
	private static final int TAG_SWITCH_ENABLE_START_TIME = 70;
	private static final int TAG_SPINNER_PUNCH_RANGE = 100;
	private static final int TAG_TEXT_TEAM_SIZE = 110;
	private static final int TAG_SPINNER_PRICE_TYPE = 120;
	private static final int TAG_SPINNER_VISIBILITY = 130;
	private static final int TAG_TEXT_COURSE_NAME = 140;
	/**
	 * Button tags live in a separate range so they cannot collide with field tags when
	 * callbackButtonReturn dispatches on them.
	 */
	private static final int TAG_BUTTON_APPLY = 1010;
	private static final int TAG_BUTTON_PDF = 1020;
	private static final int TAG_BUTTON_DONE = 1030;
	private static final int TAG_BUTTON_NEW_COURSE = 1110;
	private static final int TAG_BUTTON_EDIT_COURSE = 1120;
	private static final int TAG_BUTTON_RESET_COURSE = 1130;

	/**
	 * onActivityResult checks this request code to recognise the result of the file chooser opened
	 * by selectPdfAction.
	 */
	private static final int REQUEST_OPEN_PDF_FILE = 1001;

	/**
	 * These elements are created in setupForm. mFormTeamSize exists only in team mode, and
	 * mFormElementStartDateTime only when paid features are available; otherwise they stay null,
	 * and the code checks them before use.
	 */
	public FormElementInputLayout mFormInputLayoutName;
	public FormElementInputLayout mFormInputLayoutAbout;
	public FormElementInputLayout mFormInputLayoutDesc;
	public FormElement mFormType;
	public FormElementDateTime mFormDuration;
	public FormElement mFormPenalty;
	public FormElementSwitch mFormSwitchEnableStartTime;
	public FormElementDateTime mFormElementStartDateTime;
	public FormElementSpinner mFormSpinnerLocationTrackingMode;
	public FormElementSpinner mFormSpinnerUserLocation;
	public FormElementSpinner mFormSpinnerPunchType;
	public FormElementSpinner mFormSpinnerPunchRange;
	public FormElement mFormTeamSize;
	public FormElementSpinner mFormSpinnerPriceType;
	public FormElementSpinner mFormSpinnerVisibility;
	public FormElement mFormCourseName;

	/**
	 * The apply and PDF buttons are created only when in-app purchase is enabled; the other
	 * buttons are created on every setupForm.
	 */
	public FormElementButton mFormElementApplyButton;
	public FormElementButton mFormElementPdfButton;
	public FormElementButton mFormElementDoneButton;
	public FormElementButton mFormElementNewCourseButton;
	public FormElementButton mFormElementEditCourseButton;
	public FormElementButton mFormElementResetCourseButton;

	/**
	 * Filled asynchronously in onCreateView. It stays null until the packages arrive, and also if
	 * loading fails, in which case setupPaidPackages does nothing.
	 */
	private List<Package> mPackages;
	/**
	 * Category and event snapshots are replaced after each successful write, so later actions read
	 * the stored state rather than the state the form was built from.
	 */
	private DocumentSnapshot mEventSnapshot;
	private DocumentSnapshot mCategorySnapshot;
	private DocumentSnapshot mCourseSnapshot;
	/**
	 * Read from the fragment arguments in onCreateView before super.onCreateView runs. It gates
	 * the start-time picker, the PDF upload and which price options are offered.
	 */
	private boolean mPaidFeatureAvailable = false;
	/**
	 * Derived in setupForm from teamSize greater than 1. It decides whether punchTypeValues offers
	 * "auto" and whether the team size field is created.
	 */
	private boolean mIsTeamScoreMode = false;
	/**
	 * Captured by selectPdfAction when the chooser opens, so onActivityResult can hand the
	 * existing premiumMaps document to the upload; null means the category had no PDF.
	 */
	private String mCurrentPremiumMapId = null;
	/**
	 * The category's stored paidItem map. While it is non-null, setupPaidPackages lists the paid
	 * options even without paid features, so an existing price can still be shown.
	 */
	private Map<String, Object> mCurrentPaidItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Taken from the hosting activity here and again in setupForm, so the form is built from
		// the activity's current category.
		mEventSnapshot = mAdminActivity.getCurrentEvent();
		mCategorySnapshot = mAdminActivity.getCurrentCategory();
		// Set only once the assigned course document has loaded in setInitialValues;
		// editCourseButtonAction does nothing until then.
		mCourseSnapshot = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			// The same key is put into the arguments by editCourseButtonAction when it opens a
			// course editor; missing arguments leave the flag false.
			mPaidFeatureAvailable = args.getBoolean("key_paid_feature_available");
		}

		View view = super.onCreateView(inflater, container, savedInstanceState);

		mAdminActivity.getSupportActionBar().setTitle(R.string.category_setup);

		// The package list is fetched only when in-app purchase is enabled, matching the condition
		// under which setupForm creates the price spinner.
		if (CommonUtils.isInAppPurchaseEnabled()) {
			PurchaseUtils.getPackagesPromise("courses")
				.then(new DoneCallback<List<Package>>() {
					@Override
					public void onDone(List<Package> result) {
						mPackages = result;
						// setupPaidPackages needs both the packages and the price spinner, and
						// returns early if either is still missing.
						setupPaidPackages();
					}
				}).fail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception e) {
						// A failed fetch only shows the exception message; mPackages stays null
						// and the price spinner keeps its unfilled state.
						UiUtils.showToast(getContext(), e.getLocalizedMessage());
					}
				});
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit_category, menu);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.info_button);
		if (menuItem != null) {
			// The help item is shown only when remote config returns non-empty help content, so
			// the menu never offers an empty help page.
			menuItem.setVisible(!TextUtils.isEmpty(RemoteConfigUtils.getCategoryEditHelpContent()));
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == R.id.delete_button) {
			deleteButtonAction();
			return true;
		} else if (item.getItemId() == R.id.info_button) {
			// The same remote-config string that decided visibility is passed on, so tapping help
			// shows exactly the content that made the item visible.
			UiUtils.openBrowserOrAlertDialog(getActivity(), RemoteConfigUtils.getCategoryEditHelpContent());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setupPaidPackages() {
		// The method returns early when either input is missing; neither the packages nor the
		// spinner is guaranteed to exist first.
		if (mPackages == null || mFormSpinnerPriceType == null) {
			return;
		}

		// "free" is always the first entry, so index 0 is the fallback selection whenever no
		// stored package matches.
		List<FormSpinnerObject> priceValues = new ArrayList<>();
		priceValues.add(new FormSpinnerObject("free", getString(R.string.free)));

		// Paid entries appear with paid features, or when the category already has a paid item, so
		// an existing price stays selectable after paid features lapse.
		if (mPaidFeatureAvailable || mCurrentPaidItem != null) {
			for (String packageId : PurchaseUtils.getPaidCoursePackageIds()) {
				Package p = getPackage(packageId);
				// A configured package id with no loaded package is skipped, so every listed entry
				// has a price label to show.
				if (p == null) {
					continue;
				}
				FormSpinnerObject v = new FormSpinnerObject(packageId, p.getProduct().getPrice().getFormatted());
				priceValues.add(v);
			}
		}

		mFormSpinnerPriceType.setSpinnerObject(priceValues);
		// The selection is reset to "free" first, so a missing, empty or unknown packageId ends on
		// index 0.
		mFormSpinnerPriceType.setDefaultIndex(0);

		if (mCurrentPaidItem == null) {
			return;
		}
		// The cast assumes packageId is stored as a string; any other type throws
		// ClassCastException.
		String selectedPackageId = (String)mCurrentPaidItem.get("packageId");
		if (TextUtils.isEmpty(selectedPackageId)) {
			return;
		}

		// For example, entries [free, A, B] with a stored packageId of B give position 2; with a
		// stored id of C the loop finds nothing and "free" stays selected.
		int position = -1;
		for (int i = 0; i < priceValues.size(); ++i) {
			FormSpinnerObject priceValue = priceValues.get(i);
			String packageId = priceValue.getKey();
			if (packageId.equals(selectedPackageId)) {
				position = i;
				break;
			}
		}
		if (position >= 0) {
			mFormSpinnerPriceType.setDefaultIndex(position);
		}
	}

	/**
	 * A linear search by identifier. It returns null when the packages are not loaded yet or when
	 * no package has that id.
	 */
	private @Nullable Package getPackage(String identifier) {
		if (mPackages == null) {
			return null;
		}
		for (Package p :  mPackages) {
			if (p.getIdentifier().equals(identifier)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The keys are what gets stored in locationTrackingMode. setInitialValues maps a stored key
	 * back to its index in this list, so the keys must match stored values exactly.
	 */
	public ArrayList<FormSpinnerObject> locationTrackingModeValues() {
		ArrayList<FormSpinnerObject> result = new ArrayList<>();
		result.add(new FormSpinnerObject("standard", getString(R.string.location_tracking_mode_standard)));
		result.add(new FormSpinnerObject("smart1", getString(R.string.location_tracking_mode_smart1)));
		result.add(new FormSpinnerObject("smart2", getString(R.string.location_tracking_mode_smart2)));
		result.add(new FormSpinnerObject("continuousSaver", getString(R.string.location_tracking_mode_continuous_saver)));
		return result;
	}

	/**
	 * The order matters: setInitialValues selects 0 for always, 1 for button and 2 for never by
	 * hard-coded index rather than by key.
	 */
	public ArrayList<FormSpinnerObject> userLocationTypeValues() {
		ArrayList<FormSpinnerObject> result = new ArrayList<>();
		result.add(new FormSpinnerObject("always", getString(R.string.always_show_current_location)));
		result.add(new FormSpinnerObject("button", getString(R.string.only_when_location_button_is_tapped)));
		result.add(new FormSpinnerObject("never", getString(R.string.deactivate_location_button)));
		return result;
	}

	/**
	 * The list is rebuilt on each call, so its contents depend on mIsTeamScoreMode at that moment.
	 */
	public ArrayList<FormSpinnerObject> punchTypeValues() {
		ArrayList<FormSpinnerObject> result = new ArrayList<>();
		result.add(new FormSpinnerObject("camera", getString(R.string.punch_type_item_camera)));
		result.add(new FormSpinnerObject("manual", getString(R.string.punch_type_item_manual)));

		// In team mode "auto" is left out, moving "autoExceptFinish" from index 3 to 2.
		// setInitialValues searches by key, so a stored "auto" in team mode finds no match and
		// "camera" remains selected.
		if (!mIsTeamScoreMode) {
			result.add(new FormSpinnerObject("auto", getString(R.string.punch_type_item_auto)));
		}

		result.add(new FormSpinnerObject("autoExceptFinish", getString(R.string.punch_type_item_auto_except_finish)));
		return result;
	}

	/**
	 * Keys are distances in metres, written as text. "0" stands for the default, and getDataToSave
	 * deletes the stored field for it. A stored value not in this list, such as 25, matches
	 * nothing and leaves the default selected.
	 */
	public ArrayList<FormSpinnerObject> punchRangeValues() {
		ArrayList<FormSpinnerObject> result = new ArrayList<>();
		result.add(new FormSpinnerObject("0", getString(R.string.punch_range_item_default)));
		result.add(new FormSpinnerObject("10", "10m (" + getString(R.string.not_recommended) + ")"));
		result.add(new FormSpinnerObject("15", "15m (" + getString(R.string.not_recommended) + ")"));
		result.add(new FormSpinnerObject("20", "20m"));
		result.add(new FormSpinnerObject("30", "30m"));
		result.add(new FormSpinnerObject("40", "40m"));
		result.add(new FormSpinnerObject("60", "60m"));
		return result;
	}

	/**
	 * setInitialValues picks indexes 0, 1 and 2 directly, so this order must stay in step with it.
	 */
	public ArrayList<FormSpinnerObject> visibilityValues() {
		ArrayList<FormSpinnerObject> result = new ArrayList<>();
		result.add(new FormSpinnerObject(VISIBILITY_PUBLIC, getString(R.string.category_visibility_public)));
		result.add(new FormSpinnerObject(VISIBILITY_VIEW_ONLY, getString(R.string.category_visibility_view_only)));
		result.add(new FormSpinnerObject(VISIBILITY_INVISIBLE, getString(R.string.category_visibility_invisible)));
		return result;
	}

	@Override
	public void setupForm() {
		// The snapshots are read again from the activity. mCategorySnapshot must be non-null,
		// because it is dereferenced below without a check.
		mEventSnapshot = mAdminActivity.getCurrentEvent();
		mCategorySnapshot = mAdminActivity.getCurrentCategory();
		int teamSize = getIntValue(mCategorySnapshot, "teamSize");
		// For example, a stored teamSize of 3 turns on team mode, while 1 does not.
		mIsTeamScoreMode = teamSize > 1;
		// The category type picks the duration defaults and titles, hides the penalty field for
		// "point", and selects the course editor later.
		String categoryType = mCategorySnapshot.getString("type");

		mFormInputLayoutName = FormElementInputLayout.createInstance()
			.setmHint(getString(R.string.category_name) + " *")
			.setType(1)
			.setRequired(true)
			.setRequiredResponseMessage(getString(R.string.category_name_required_msg))
			.setCallback(this)
			.setTag(TAG_TEXT_NAME);
		mFormInputLayoutAbout = FormElementInputLayout.createInstance()
			.setmHint(getString(R.string.subtitle))
			.setType(1)
			.setCallback(this)
			.setTag(TAG_TEXT_ABOUT);
		mFormInputLayoutDesc = FormElementInputLayout.createInstance()
			.setmHint(getString(R.string.instructions_and_notifications))
			.setType(2)
			.setCallback(this).setTag(TAG_TEXT_DESC);

		mFormType = FormElement.createInstance()
			.setTitle(getString(R.string.course_type))
			.setType(1)
			.setEnabled(false);

		// 時間(HH:mm)
		String durationTitle;
		Date duration;
		// A "point" category defaults to 8:00 and other categories to 1:00. setInitialValues
		// replaces these defaults whenever the stored durationMinutes is positive.
		if (mCategorySnapshot != null && "point".equals(categoryType)) {
			duration = CalendarUtils.timeOnlyDate(8, 0, 0);
			durationTitle = getString(R.string.maximum_play_duration_minutes);
		} else {
			duration = CalendarUtils.timeOnlyDate(1, 0, 0);
			durationTitle = getString(R.string.competition_duration_minutes);
		}
		mFormDuration = FormElementDateTime.createInstance()
			.setTitle(durationTitle + " *")
			.setType(7)
			.setRequired(true)
			.setRequiredResponseMessage(getString(R.string.competition_duration_required))
			.setTag(TAG_TIME_DURATION)
			.setDetafultDate(duration)
			.setValue(duration)
			.setCallback(this);

		// The penalty element is always created and filled, but it is added to the form only for
		// categories other than "point". saveButtonAction and getDataToSave read it in both cases.
		mFormPenalty = FormElement.createInstance()
				.setTitle(getString(R.string.overtime_penalty_per_minute) + " *")
				.setType(11)
				.setRequired(true)
				.setRequiredResponseMessage(getString(R.string.overtime_penalty_required))
				.setTag(TAG_TEXT_PENALTY);

		mFormSpinnerLocationTrackingMode = FormElementSpinner.createInstance()
			.setTitle(getString(R.string.location_tracking_mode))
			.setSpinnerObject(locationTrackingModeValues())
			.setActivity(mAdminActivity)
			.setContext(mAdminActivity)
			.setCallback(this)
			.setTag(TAG_SPINNER_LOCATION_TRACKING_MODE);
		mFormSpinnerUserLocation = FormElementSpinner.createInstance()
			.setTitle(getString(R.string.show_current_location))
			.setSpinnerObject(userLocationTypeValues())
			.setActivity(mAdminActivity)
			.setContext(mAdminActivity)
			.setCallback(this)
			.setTag(TAG_SPINNER_USER_LOCATION);

		// When paid features are unavailable, a marker character is added to the title and the
		// switch is disabled, so the option is visible but cannot be turned on.
		StringBuilder msg = new StringBuilder();
		msg.append(getString(R.string.set_mass_start_time));
		if (!mPaidFeatureAvailable) {
			msg.append(" \uD83D\uDD12");
		}
		mFormSwitchEnableStartTime = FormElementSwitch.createInstance()
				.setTitle(msg.toString())
				.setEnabled(mPaidFeatureAvailable)
				.setTag(TAG_SWITCH_ENABLE_START_TIME)
				.setCallBack(this);

		// The start-time picker exists only with paid features. Its initial value is the current
		// time with seconds removed, and a stored startTime replaces it in setInitialValues.
		if (mPaidFeatureAvailable) {
			Date today = new Date();
			// 設定画面では秒を無視
			today = CalendarUtils.truncateSeconds(today);
			// The title shows the device's default time zone id next to the picker. The earliest
			// date that can be picked is fixed by setMinDate.
			mFormElementStartDateTime = FormElementDateTime.createInstance()
					.setTitle("  [" + TimeZone.getDefault().getID() + "]")
					.setType(9)
					.setMinDate(new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime())
					.setDetafultDate(today)
					.setValue(today)
					.setTag(TAG_DATE_TIME_START)
					.setCallback(this);
		}

		mFormSpinnerPunchType = FormElementSpinner.createInstance()
			.setTitle(getString(R.string.settings_around_checkpoints))
			.setSpinnerObject(punchTypeValues())
			.setActivity(mAdminActivity)
			.setContext(mAdminActivity)
			.setCallback(this)
			.setTag(TAG_SPINNER_PUNCH_TYPE);
		mFormSpinnerPunchRange = FormElementSpinner.createInstance()
			.setTitle(getString(R.string.punch_range))
			.setSpinnerObject(punchRangeValues())
			.setActivity(mAdminActivity)
			.setContext(mAdminActivity)
			.setCallback(this)
			.setTag(TAG_SPINNER_PUNCH_RANGE);

		// The team size field is created only in team mode, so every later use checks
		// mFormTeamSize for null.
		if (mIsTeamScoreMode) {
			mFormTeamSize = FormElement.createInstance()
					.setTitle(getString(R.string.maximum_team_size) + " *")
					.setType(11)
					.setRequired(true)
					.setRequiredResponseMessage(getString(R.string.team_size_alert_message))
					.setTag(TAG_TEXT_TEAM_SIZE);
		}

		// 有料オプション
		if (CommonUtils.isInAppPurchaseEnabled()) {
			StringBuilder msg2 = new StringBuilder();
			msg2.append(getString(R.string.price_type));
			if (!mPaidFeatureAvailable) {
				msg2.append(" \uD83D\uDD12");
			}

			// The price spinner is created without options; setupPaidPackages fills and preselects
			// it once packages have arrived.
			mFormSpinnerPriceType = FormElementSpinner.createInstance()
					.setTitle(msg2.toString())
					.setActivity(mAdminActivity)
					.setContext(mAdminActivity)
					.setTag(TAG_SPINNER_PRICE_TYPE)
					.setCallback(this);

			// The payment-request button is created only together with the price spinner;
			// callbackButtonReturn relies on this when it reads the spinner for this tag.
			mFormElementApplyButton = FormElementButton.createInstance()
					.setTitle(getString(R.string.apply_for_payment))
					.setButtonCallBack(this)
					.setTag(TAG_BUTTON_APPLY);

			// PDFをアップロード
			mFormElementPdfButton = FormElementButton.createInstance()
					.setTitle(getString(R.string.upload_pdf))
					.setButtonCallBack(this)
					.setTag(TAG_BUTTON_PDF);
		}

        // 公開・非公開
        mFormSpinnerVisibility = FormElementSpinner.createInstance()
                .setTitle(getString(R.string.category_visibility))
                .setSpinnerObject(visibilityValues())
                .setActivity(mAdminActivity)
                .setContext(mAdminActivity)
                .setCallback(this)
                .setTag(TAG_SPINNER_VISIBILITY);

		mFormElementDoneButton = FormElementButton.createInstance()
				.setTitle(getString(R.string.save))
				.setButtonCallBack(this)
				.setTag(TAG_BUTTON_DONE);

		// 関連付け
		mFormCourseName = FormElement.createInstance()
				.setTitle(getString(R.string.course_name))
				.setType(1)
				.setEnabled(false)
				.setTag(TAG_TEXT_COURSE_NAME);

		mFormElementNewCourseButton = FormElementButton.createInstance()
			.setTitle(getString(R.string.create_new_course))
			.setButtonCallBack(this)
			.setTag(TAG_BUTTON_NEW_COURSE);
		mFormElementEditCourseButton = FormElementButton.createInstance()
				.setTitle(getString(R.string.edit_course))
				.setButtonCallBack(this)
				.setTag(TAG_BUTTON_EDIT_COURSE);
		mFormElementResetCourseButton = FormElementButton.createInstance()
			.setTitle(getString(R.string.reset))
			.setButtonCallBack(this)
			.setTag(TAG_BUTTON_RESET_COURSE);

		// This must run after every element above is created, because it writes stored values into
		// them and dereferences them without checks.
		setInitialValues();

		// The order of the adds is the display order. Optional elements are added only under the
		// same conditions that created them.
		List<FormObject> formItemList = new ArrayList<>();

		formItemList.add(FormHeader.createInstance().setTitle(getString(R.string.category)));
		formItemList.add(mFormInputLayoutName);
		formItemList.add(mFormInputLayoutAbout);
		formItemList.add(mFormInputLayoutDesc);
		formItemList.add(mFormType);
		formItemList.add(mFormDuration);
		// The penalty field is not shown for "point" categories, but it still exists.
		if (!"point".equals(categoryType)) {
			formItemList.add(mFormPenalty);
		}
		formItemList.add(mFormSpinnerLocationTrackingMode);
		formItemList.add(FormSubtitle.createInstance().setTitle(getString(R.string.location_tracking_mode_note)));
		formItemList.add(mFormSpinnerUserLocation);
		formItemList.add(mFormSwitchEnableStartTime);
		if (mPaidFeatureAvailable) {
			formItemList.add(mFormElementStartDateTime);
		}
		formItemList.add(mFormSpinnerPunchType);
		formItemList.add(mFormSpinnerPunchRange);
		if (mFormTeamSize != null) {
			formItemList.add(mFormTeamSize);
		}
		// The whole payment section depends on the price spinner existing, which happens only when
		// in-app purchase is enabled.
		if (mFormSpinnerPriceType != null) {
			formItemList.add(mFormSpinnerPriceType);
			formItemList.add(FormSubtitle.createInstance()
					.setTitle(Strings.formatLineBreak(RemoteConfigUtils.getCoursePriceSettingNote())));
			formItemList.add(mFormElementApplyButton);
			formItemList.add(FormSpacer.createInstance());
			formItemList.add(mFormElementPdfButton);
			formItemList.add(FormSubtitle.createInstance().setTitle(getString(R.string.button_pdf_note)));
		}
        formItemList.add(mFormSpinnerVisibility);
        formItemList.add(FormSubtitle.createInstance().setTitle(getString(R.string.edit_category_note)));
		formItemList.add(mFormElementDoneButton);

		formItemList.add(FormSpacer.createInstance());
		formItemList.add(FormHeader.createInstance().setTitle(getString(R.string.course)));

		// With no course assigned, only the new-course button is shown; otherwise the form shows
		// the course name, an edit button and a reset button. Reset runs the same flow as new
		// course.
		String courseId = mCategorySnapshot.getString("course");
		if (TextUtils.isEmpty(courseId)) {
			formItemList.add(mFormElementNewCourseButton);
		} else {
			formItemList.add(mFormCourseName);
			formItemList.add(mFormElementEditCourseButton);
			formItemList.add(FormSpacer.createInstance());
			formItemList.add(mFormElementResetCourseButton);
		}

		formItemList.add(FormSubtitle.createInstance().setTitle(getString(R.string.assign_course_note)));

		// The builder receives the complete list at once, and the view is refreshed immediately
		// afterwards.
		mFormBuilder.addFormElements(formItemList);
		mFormBuilder.refreshView();
	}

	private void setInitialValues() {
		// An unchecked cast: a paidItem value that is not a map throws ClassCastException, and a
		// missing value gives null, which means no paid item.
		mCurrentPaidItem = (Map<String, Object>)mCategorySnapshot.get("paidItem");

		mFormInputLayoutName.setValue(mCategorySnapshot.getString("name"));
		mFormInputLayoutAbout.setValue(mCategorySnapshot.getString("about"));
		mFormInputLayoutDesc.setValue(Strings.formatLineBreak(mCategorySnapshot.getString("description")));
		mFormType.setValue(Strings.getCourseTypeName(mAdminActivity, mCategorySnapshot.getString("type")));

		// For example, 90 stored minutes become a time of 1 h 30 min. Zero or a negative value
		// keeps the default chosen in setupForm.
		int duration = getIntValue(mCategorySnapshot, "durationMinutes");
		if (duration > 0) {
			Date date = CalendarUtils.timeOnlyDate(duration / 60, duration % 60, 0);
			mFormDuration.setValue(date);
			mFormDuration.setDetafultDate(date);
		}

		int penaltyCount = getIntValue(mCategorySnapshot, "penaltyPerMinute");
		// The stored integer is converted to text because the element holds a string that
		// getDataToSave later turns into a Long.
		mFormPenalty.setValue("" + penaltyCount);

		// Each spinner starts at index 0 and moves only when a stored key matches an entry; an
		// unknown stored key leaves the first option selected.
		mFormSpinnerLocationTrackingMode.setDefaultIndex(0);
		List<FormSpinnerObject> locationTrackingModeValues = locationTrackingModeValues();
		String trackingMode = mCategorySnapshot.getString("locationTrackingMode");
		if (trackingMode != null) {
			int position = -1;
			for (int i = 0; i < locationTrackingModeValues.size(); i++) {
				FormSpinnerObject o = locationTrackingModeValues.get(i);
				if (o.getKey().equals(trackingMode)) {
					position = i;
					break;
				}
			}
			if (position >= 0) mFormSpinnerLocationTrackingMode.setDefaultIndex(position);
		}

		// デフォルトはボタンタップ時のみ表示
		mFormSpinnerUserLocation.setDefaultIndex(1);
		Map<String, Object> options = (Map<String, Object>) mCategorySnapshot.get("options");
		if (options != null) {
			// When both flags are true, alwaysUserLocation wins. When neither is set, or options
			// is missing, the "button" default at index 1 remains.
			Boolean alwaysUserLocation = (Boolean) options.get("alwaysUserLocation");
			Boolean noUserLocation = (Boolean) options.get("noUserLocation");
			if (alwaysUserLocation != null && alwaysUserLocation) {
				mFormSpinnerUserLocation.setDefaultIndex(0);
			} else if (noUserLocation != null && noUserLocation) {
				mFormSpinnerUserLocation.setDefaultIndex(2);
			}
		}

		// A stored startTime turns the switch on and shows the picker with that time; otherwise
		// the switch is off and the picker is hidden. The switch value is set even when the picker
		// does not exist.
		Date startTime = mCategorySnapshot.getDate("startTime");
		if (startTime != null) {
			mFormSwitchEnableStartTime.setValue(true);
			if (mFormElementStartDateTime != null) {
				mFormElementStartDateTime.setVisibility(true);
				mFormElementStartDateTime.setDetafultDate(startTime);
				mFormElementStartDateTime.setValue(startTime);
			}
		} else {
			mFormSwitchEnableStartTime.setValue(false);
			if (mFormElementStartDateTime != null) {
				mFormElementStartDateTime.setVisibility(false);
			}
		}

		mFormSpinnerPunchType.setDefaultIndex(0);
		List<FormSpinnerObject> punchTypeValues = punchTypeValues();
		String punchType = mCategorySnapshot.getString("punchType");
		// A stored punchType takes priority. Only when it is empty does the options.noCamera flag
		// select "manual" at index 1.
		if (!TextUtils.isEmpty(punchType)) {
			int position = -1;
			for (int i = 0; i < punchTypeValues.size(); i++) {
				FormSpinnerObject o = punchTypeValues.get(i);
				if (o.getKey().equals(punchType)) {
					position = i;
					break;
				}
			}
			if (position >= 0) {
				mFormSpinnerPunchType.setDefaultIndex(position);
			}
		} else if (options != null) {
			// noCamera is read only as a fallback; getDataToSave never writes it.
			Boolean noCamera = (Boolean) options.get("noCamera");
			if (noCamera != null && noCamera) {
				mFormSpinnerPunchType.setDefaultIndex(1);
			}
		}

		mFormSpinnerPunchRange.setDefaultIndex(0);
		List<FormSpinnerObject> punchRangeValues = punchRangeValues();
		// For example, a stored punchRange of 30 becomes "30", which matches index 4.
		Long punchRange = mCategorySnapshot.getLong("punchRange");
		if (punchRange != null) {
			int position = -1;
			for (int i = 0; i < punchRangeValues.size(); i++) {
				FormSpinnerObject o = punchRangeValues.get(i);
				// The stored number is compared as text, so only whole values that appear in
				// punchRangeValues can match.
				if (o.getKey().equals("" + punchRange)) {
					position = i;
					break;
				}
			}
			if (position >= 0) {
				mFormSpinnerPunchRange.setDefaultIndex(position);
			}
		}

		// The team size is loaded again from the snapshot rather than reused from setupForm, and
		// it is written as text for the numeric field.
		if (mFormTeamSize != null) {
			int teamSize = getIntValue(mCategorySnapshot, "teamSize");
			mFormTeamSize.setValue("" + teamSize);
		}

		// The title reflects whether the category has a premiumMap; refreshPdfButton repeats this
		// logic after an upload or a delete.
		if (mFormElementPdfButton != null) {
			String fileId = mCategorySnapshot.getString("premiumMap");
			if (fileId != null) {
				mFormElementPdfButton.setTitle(getString(R.string.pdf_uploaded));
			} else {
				StringBuilder msg = new StringBuilder();
				msg.append(getString(R.string.upload_pdf));
				if (!mPaidFeatureAvailable) {
					msg.append(" \uD83D\uDD12");
				}
				mFormElementPdfButton.setTitle(msg.toString());
			}
		}

        // 公開・非公開(view only)
        Boolean isPublic = mCategorySnapshot.getBoolean("public");
        // public true with options.inactive true selects view-only (1). public true otherwise
        // selects public (0). false or missing selects invisible (2). This is the reverse of the
        // mapping in getDataToSave.
        if (Boolean.TRUE.equals(isPublic)) {
            if (options != null && Boolean.TRUE.equals(options.get("inactive"))) {
	            // 閲覧のみ
                mFormSpinnerVisibility.setDefaultIndex(1);
            } else {
	            // 公開
	            mFormSpinnerVisibility.setDefaultIndex(0);
            }
        } else {
	        // 非公開
            mFormSpinnerVisibility.setDefaultIndex(2);
        }

		// コース
		String courseId = mCategorySnapshot.getString("course");
		if (TextUtils.isEmpty(courseId)) {
			return;
		}

		// The course is read from the event's courses subcollection using the id stored on the
		// category.
		DocumentReference course = mEventSnapshot.getReference().collection("courses").document(courseId);
		showProgressHud();
		course.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
			@Override
			public void onSuccess(DocumentSnapshot snapshot) {
				hideProgressHud();
				// Storing the snapshot here is what enables editCourseButtonAction.
				mCourseSnapshot = snapshot;
				mFormCourseName.setValue(snapshot.getString("name"));
				mFormBuilder.refreshView();
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// On failure only the progress indicator is hidden; the course name stays empty
				// and the edit button does nothing.
				hideProgressHud();
			}
		});
	}

	@Override
	public void callbackSwitchReturn(FormElementSwitch formElementSwitch, Object tag, boolean value) {
		// The switch only shows or hides the picker. getDataToSave reads the switch value when
		// saving and ignores the picker while the switch is off.
		int requestTag = (int) tag;

		if (requestTag == TAG_SWITCH_ENABLE_START_TIME) {
			if (mFormElementStartDateTime != null) {
				mFormElementStartDateTime.setVisibility(value);
				mFormBuilder.refreshView();
			}
		}

		super.callbackSwitchReturn(formElementSwitch, tag, value);
	}

	@Override
	public void callbackDateTimeReturn(Date date, FormElementDateTime formElementDateTime, Object tag) {
		int requestTag = (int) tag;

		// The value and the default date are kept in step, as setInitialValues does, for both the
		// start-time and duration pickers.
		if (requestTag == TAG_DATE_TIME_START) {
			if (mFormElementStartDateTime != null) {
				mFormElementStartDateTime.setValue(date);
				mFormElementStartDateTime.setDetafultDate(date);
			}
		} else if (requestTag == TAG_TIME_DURATION) {
			if (mFormDuration != null) {
				mFormDuration.setValue(date);
				mFormDuration.setDetafultDate(date);
			}
		}

		super.callbackDateTimeReturn(date, formElementDateTime, tag);
	}

	@Override
	public void callbackSpinnerReturn(FormSpinnerObject formSpinnerObject, Object tag, Spinner spinner) {
		int requestTag = (int) tag;

		super.callbackSpinnerReturn(formSpinnerObject, tag, spinner);
	}

	/**
	 * Called after an upload or delete has reloaded mCategorySnapshot, so the button title follows
	 * the stored premiumMap field; it also refreshes the form.
	 */
	private void refreshPdfButton() {
		if (mFormElementPdfButton == null) return;

		String fileId = mCategorySnapshot.getString("premiumMap");
		if (fileId != null) {
			mFormElementPdfButton.setTitle(getString(R.string.pdf_uploaded));
		} else {
			StringBuilder msg = new StringBuilder();
			msg.append(getString(R.string.upload_pdf));
			if (!mPaidFeatureAvailable) {
				msg.append(" \uD83D\uDD12");
			}
			mFormElementPdfButton.setTitle(msg.toString());
		}
		mFormBuilder.refreshView();
	}

	@Override
	public void callbackButtonReturn(FormElementButton formElementButton, Object tag) {
		// The keyboard is hidden before any action, because each branch may open a dialog or push
		// a fragment.
		UiUtils.hideKeyboard(mAdminActivity);
		int requestTag = (int) tag;

		if (requestTag == TAG_BUTTON_DONE) {
			saveButtonAction();
		} else if (requestTag == TAG_BUTTON_NEW_COURSE || requestTag == TAG_BUTTON_RESET_COURSE) {
			setCourseButtonAction();
		} else if (requestTag == TAG_BUTTON_EDIT_COURSE) {
			editCourseButtonAction();
		} else if (requestTag == TAG_BUTTON_PDF) {
			pdfButtonAction();
		} else if (requestTag == TAG_BUTTON_APPLY) {
		    // mFormSpinnerPriceType is non-null here, because the apply button exists only when
		    // the spinner was created.
		    FormSpinnerObject selectedObj = mFormSpinnerPriceType.getValue();
		    // The check uses the current spinner choice, not the saved paidItem, so a paid price
		    // can be applied for before it is saved.
		    if (selectedObj == null || "free".equals(selectedObj.getKey())) {
                UiUtils.showToast(mAdminActivity, R.string.application_not_required_message);
                return;
            }

		    // 申請フォームをブラウザで開いていいですか？
			UiUtils.createAlertDialogBuilder(mAdminActivity)
					.setTitle(R.string.confirmation)
					.setMessage(R.string.open_in_browser)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							applyAction();
						}
					}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * Builds the payment-request URL from the remote-config base URL plus app=android. It then
	 * adds a user token and the email under parameter names read from remote config, and opens the
	 * URL with ACTION_VIEW. It returns silently if no user is signed in.
	 */
	private void applyAction() {
		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		if (firebaseUser == null) {
			return;
		}

		String baseUrl = RemoteConfigUtils.getPaymentRequestFormUrl();
		if (TextUtils.isEmpty(baseUrl)) {
			UiUtils.showAlertDialog(mAdminActivity, "Error", "Could not get form url.");
			return;
		}

		// The parameter names come from a remote-config JSON object rather than being fixed in
		// code.
		JSONObject params = RemoteConfigUtils.getPaymentRequestParameters();
		String uidKey = null;
		String emailKey = null;
		// "uid" is read first. If it is missing, getString throws before "email" is read, so
		// neither parameter is added even if an email key exists. A null params object is also
		// caught here.
		try {
			uidKey = params.getString("uid");
			emailKey = params.getString("email");
		} catch (Exception e) {
			e.printStackTrace();
		}

		StringBuilder url = new StringBuilder();
		url.append(baseUrl).append("?app=android");
		if (uidKey != null) {
			String salt = "PAYMENT_FORM_SALT";
			// The token is the uid, an underscore, and the hex-encoded MD5 of the uid followed by
			// a fixed salt, which gives 32 hex characters after the underscore.
			byte[] digest = DigestUtils.md5(firebaseUser.getUid() + salt);
			char[] hexChars = Hex.encodeHex(digest);
			String idToken = firebaseUser.getUid() + "_" + new String(hexChars);
			url.append("&").append(uidKey).append("=").append(idToken);
		}
		if (emailKey != null) {
			// The email is appended exactly as returned by getEmail.
			url.append("&").append(emailKey).append("=").append(firebaseUser.getEmail());
		}

		// The assembled string is parsed as it is and handed to whatever app handles ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		mAdminActivity.startActivity(intent);
	}

	/**
	 * PDF upload requires paid features. With no stored file the picker opens directly; otherwise
	 * a menu offers preview, replace or delete.
	 */
	private void pdfButtonAction() {
		if (!mPaidFeatureAvailable) {
			UiUtils.showToast(mAdminActivity, R.string.organizer_subscription_is_necessary);
			return;
		}

		String fileId = mCategorySnapshot.getString("premiumMap");
		if (TextUtils.isEmpty(fileId)) {
			selectPdfAction();
			return;
		}

		// The item order fixes the indexes handled below. Index 3 is cancel and falls through,
		// doing nothing.
		String[] items = {getString(R.string.test_download), getString(R.string.replace_file), getString(R.string.delete_file), getString(R.string.cancel)};
		UiUtils.createAlertDialogBuilder(mAdminActivity)
				.setTitle(R.string.pdf_uploaded)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						if (i == 0) {
							previewPdfAction();
						} else if (i == 1) {
							selectPdfAction();
						} else if (i == 2) {
							UiUtils.createAlertDialogBuilder(mAdminActivity)
									.setTitle(R.string.confirmation)
									.setMessage(R.string.delete_file)
									.setPositiveButton(R.string.delete, (dialog1, which) -> deletePdfAction())
									.setNegativeButton(R.string.cancel, null)
									.show();
						}
					}
				}).show();
	}

	/**
	 * Records the current premiumMap id before opening the chooser, because the result arrives
	 * later in onActivityResult.
	 */
	private void selectPdfAction() {
		if (mCategorySnapshot == null) {
			return;
		}
		// This is re-read on every selection, so a replacement refers to the PDF stored at the
		// time of the tap.
		mCurrentPremiumMapId = mCategorySnapshot.getString("premiumMap");

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// The chooser accepts any content type; nothing in this method restricts the choice to
		// PDFs.
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_pdf_file)), REQUEST_OPEN_PDF_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// Only successful results that carry data continue; cancelling the chooser does nothing.
		if (requestCode == REQUEST_OPEN_PDF_FILE && resultCode == Activity.RESULT_OK && resultData != null) {
			DocumentReference doc = null;
			// When a PDF already existed, its premiumMaps document reference is passed to the
			// upload. A new upload passes null.
			if (mCurrentPremiumMapId != null) {
				doc = FirestoreUtils.getRootCollection("premiumMaps").document(mCurrentPremiumMapId);
			}

			Uri uri = resultData.getData();
			if (uri == null) {
				return;
			}

			// These copies are effectively final so the dialog and upload callbacks can capture
			// them.
			DocumentReference finalDoc = doc;
			final Uri finalUri = uri;
			UiUtils.createAlertDialogBuilder(mAdminActivity)
					.setTitle(R.string.confirmation)
					.setMessage(R.string.upload_pdf)
					.setPositiveButton(R.string.import_string, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									showProgressHud("Uploading...");

									PdfFileUtils.uploadFile(EditCategoryFragment.this, finalDoc, finalUri, mEventSnapshot.getId(), mCategorySnapshot.getId(), new ObjectCallback<String>() {
										@Override
										public void done(String o, Exception e) {
											hideProgressHud();
											if (e != null) {
												UiUtils.showToast(mAdminActivity, e.getMessage());
												return;
											}

											String documentId = o;
											// The callback's string is taken to be a premiumMaps
											// document id and is written to the category.
											updateCategory(documentId);
										}
									});
								}
							}
					).setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * Writes premiumMap, then re-reads the category so mCategorySnapshot and the PDF button
	 * reflect the stored state. The progress indicator is hidden whether the chain succeeds or
	 * fails.
	 */
	private void updateCategory(String documentId) {
		showProgressHud();

		Map<String, Object> data = Collections.singletonMap("premiumMap", documentId);
		FirestoreUtils.updateDocumentPromise(mCategorySnapshot.getReference(), data)
				.then(new DonePipe<Boolean, DocumentSnapshot, Exception, Void>() {
					@Override
					public Promise<DocumentSnapshot, Exception, Void> pipeDone(Boolean aBoolean) {
						// Reading the document back after the update gives the snapshot that the
						// done callback stores.
						return FirestoreUtils.getDocumentPromise(mCategorySnapshot.getReference());
					}
				}).then(new DoneCallback<DocumentSnapshot>() {
					@Override
					public void onDone(DocumentSnapshot snapshot) {
						mCategorySnapshot = snapshot;
						refreshPdfButton();
						UiUtils.showToast(mAdminActivity, R.string.upload_completed);
					}
				}).fail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception e) {
						UiUtils.showToast(mAdminActivity, e.getMessage());
					}
				}).always(new AlwaysCallback<DocumentSnapshot, Exception>() {
					@Override
					public void onAlways(Promise.State state, DocumentSnapshot resolved, Exception rejected) {
						hideProgressHud();
					}
				});
	}

	private void previewPdfAction() {
		if (mCategorySnapshot == null) {
			return;
		}

		String fileId = mCategorySnapshot.getString("premiumMap");
		if (fileId == null) {
			return;
		}

		showProgressHud();

		// A one-element array lets the anonymous callbacks share and overwrite the resolved URL.
		final Uri[] uris = {null};
		FirestoreUtils.getDocumentPromise(FirestoreUtils.getRootCollection("premiumMaps").document(fileId))
				.then(new DonePipe<DocumentSnapshot, Uri, Exception, Void>() {
					@Override
					public Promise<Uri, Exception, Void> pipeDone(DocumentSnapshot snapshot) {
						String url = snapshot.getString("url");
						if (url != null && url.startsWith("gs://")) {
							StorageReference ref = FirebaseStorage.getInstance().getReferenceFromUrl(url);
							return FirebaseStorageUtils.getDownloadUrlPromise(ref);
						} else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
							uris[0] = Uri.parse(url);
						}
						// For http addresses the resolved value is the parsed URI. For anything
						// else it is null, which the next step treats as failure.
						return new DeferredObject<Uri, Exception, Void>().resolve(uris[0]);
					}
				}).then(new DoneCallback<Uri>() {
					@Override
					public void onDone(Uri uri) {
						// A URI from the Storage lookup replaces the stored value; a null keeps
						// whatever the http branch stored.
						if (uri != null) {
							uris[0] = uri;
						}
						if (uris[0] == null) {
							UiUtils.showAlertDialog(mAdminActivity, "Could not get url");
							return;
						}
						UiUtils.createAlertDialogBuilder(mAdminActivity)
								.setTitle(R.string.confirmation)
								.setMessage(R.string.download_map_message)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										UiUtils.openBrowser(mAdminActivity, uris[0].toString());
									}
								}).setNegativeButton(R.string.cancel, null).show();
					}
				}).always(new AlwaysCallback<Uri, Exception>() {
					// The progress indicator is hidden on every outcome, while failures are
					// reported separately in the fail callback.
					@Override
					public void onAlways(Promise.State state, Uri resolved, Exception rejected) {
						hideProgressHud();
					}
				}).fail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception e) {
						UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
					}
				});
	}

	/**
	 * Removes only the category's premiumMap field, then reloads the category and updates the
	 * button title; failures are shown in an alert.
	 */
	private void deletePdfAction() {
		if (mCategorySnapshot == null) {
			return;
		}

		String fileId = mCategorySnapshot.getString("premiumMap");
		if (fileId == null) {
			return;
		}

		DocumentReference docRef = FirestoreUtils.getRootCollection("premiumMaps").document(fileId);
		showProgressHud();

		// FieldValue.delete removes the field in the update instead of storing a null.
		Map<String, Object> data = Collections.singletonMap("premiumMap", FieldValue.delete());
		FirestoreUtils.updateDocumentPromise(mCategorySnapshot.getReference(), data)
				.then(new DonePipe<Boolean, DocumentSnapshot, Exception, Void>() {
					@Override
					public Promise<DocumentSnapshot, Exception, Void> pipeDone(Boolean aBoolean) {
						// The category is re-read so refreshPdfButton sees the field gone and
						// resets the title.
						return FirestoreUtils.getDocumentPromise(mCategorySnapshot.getReference());
					}
				}).then(new DoneCallback<DocumentSnapshot>() {
					@Override
					public void onDone(DocumentSnapshot snapshot) {
						mCategorySnapshot = snapshot;
						refreshPdfButton();
					}
				}).fail(new FailCallback<Exception>() {
			@Override
			public void onFail(Exception e) {
				UiUtils.showAlertDialog(mAdminActivity, "Error", e.getLocalizedMessage());
			}
		}).always(new AlwaysCallback<DocumentSnapshot, Exception>() {
			@Override
			public void onAlways(Promise.State state, DocumentSnapshot resolved, Exception rejected) {
				hideProgressHud();
			}
		});
	}

	/**
	 * Checks run in a fixed order: form validators, duration range, penalty length,
	 * location-tracking conflicts, then team size. The first failure shows an alert and stops;
	 * only when all pass is the category saved and the fragment popped.
	 */
	private void saveButtonAction() {
		List<Validator> invalidValidatorList = mFormBuilder.validateForm();
		if (!invalidValidatorList.isEmpty()) {
			StringBuilder message = new StringBuilder();
			for (int i = 0; i < invalidValidatorList.size(); i++) {
				Validator v = invalidValidatorList.get(i);
				message.append(v.getValidatorMessage()).append("\n");
			}
			UiUtils.showAlertDialog(mAdminActivity, message.toString());
			return;
		}

		Date date = mFormDuration.getValue();
		// For example, a duration of 1:30 gives 5400 seconds, which is 90 minutes. A missing value
		// counts as 0 and fails both ranges.
		int totalSeconds = date != null ? CalendarUtils.getTimeInSeconds(date) : 0;
		int durationMinutes = totalSeconds / 60;
		String categoryType = mCategorySnapshot.getString("type");
		if ("point".equals(categoryType)) {
			// "point" categories allow 10 to 720 minutes; other types allow 1 to 720.
			if (durationMinutes < 10 || 720 < durationMinutes) {
				UiUtils.showAlertDialog(mAdminActivity, R.string.max_play_duration_alert_message);
				return;
			}
		} else {
			if (durationMinutes < 1 || 720 < durationMinutes) {
				UiUtils.showAlertDialog(mAdminActivity, R.string.time_limit_alert_message);
				return;
			}
		}

		// 4桁以上はエラー
		String penaltyStr = mFormPenalty.getValue();
		// A penalty longer than three characters, such as "1000", clears the field and is
		// rejected, so the user has to enter it again.
		if (!Strings.isEmpty(penaltyStr)) {
			if (penaltyStr.length() > 3) {
				mFormPenalty.setValue(null);
				UiUtils.showAlertDialog(mAdminActivity, R.string.overtime_penalty_required);
				return;
			}
		}

		// The "continuousSaver" mode is rejected when the current-location display is "never", or
		// when punching is "auto" or "autoExceptFinish".
		FormSpinnerObject trackingMode =  mFormSpinnerLocationTrackingMode.getValue();
		if (trackingMode != null && "continuousSaver".equals(trackingMode.getKey())) {
			FormSpinnerObject userLocation = mFormSpinnerUserLocation.getValue();
			if (userLocation != null && "never".equals(userLocation.getKey())) {
				UiUtils.showAlertDialog(mAdminActivity, R.string.location_tracking_mode_continuous_saver_requires_user_location);
				return;
			}

			// Both automatic punch keys are rejected, even though "auto" is not offered in team
			// mode.
			FormSpinnerObject p2 = mFormSpinnerPunchType.getValue();
			if (p2 != null) {
				String key = p2.getKey();
				if ("auto".equals(key) ||"autoExceptFinish".equals(key)) {
					UiUtils.showAlertDialog(mAdminActivity, R.string.location_tracking_mode_continuous_saver_cannot_use_auto_punch);
					return;
				}
			}
		}

		// The team size is checked only when the field exists, that is, in team mode.
		if (mFormTeamSize != null) {
			String teamSizeStr = mFormTeamSize.getValue();
			// An empty field counts as 0 and fails the 2 to 999 range. Non-numeric text makes
			// Integer.parseInt throw.
			int teamSize = !Strings.isEmpty(teamSizeStr) ? Integer.parseInt(teamSizeStr) : 0;
			if (teamSize < 2 || 999 < teamSize) {
				UiUtils.showAlertDialog(mAdminActivity, R.string.team_size_alert_message);
				return;
			}
		}

		// The save passes goBack true, so a successful write leaves this screen.
		Map<String, Object> data = getDataToSave();
		saveCategory(data, true);
	}

	/**
	 * Builds the Firestore update map. Dotted keys such as options.noUserLocation update nested
	 * fields without replacing the whole options or paidItem map, and FieldValue.delete entries
	 * remove fields.
	 */
	private Map<String, Object> getDataToSave() {
		String name = mFormInputLayoutName.getValue();
		String about = mFormInputLayoutAbout.getValue();
		String description = mFormInputLayoutDesc.getValue();
		String penalty = mFormPenalty.getValue();

		final Map<String, Object> data = new HashMap<>();
		// An empty name is left out, so the stored name stays unchanged. Otherwise it is trimmed
		// before saving.
		if (!Strings.isEmpty(name)) {
			data.put("name", name.trim());
		}
		data.put("about", getStringOrFieldValueForDelete(about));
		data.put("description", getStringOrFieldValueForDelete(description));

		// The penalty is stored as a Long. saveButtonAction has already limited it to three
		// characters.
		if (!Strings.isEmpty(penalty)) {
			data.put("penaltyPerMinute", Long.valueOf(penalty));
		}

		Date duration = mFormDuration.getValue();
		// The same seconds-to-minutes conversion is used as in saveButtonAction, so the saved
		// value equals the validated one.
		int durationMinutes = duration != null ? CalendarUtils.getTimeInSeconds(duration) / 60 : 0;
		data.put("durationMinutes", durationMinutes);

		Date startTime = null;
		// A start time is saved only when the switch is on and the picker exists. Otherwise
		// startTime is deleted, so turning the switch off clears a stored mass start.
		if (mFormSwitchEnableStartTime.getValue() && mFormElementStartDateTime != null) {
			startTime = mFormElementStartDateTime.getValue();
		}
		if (startTime != null) {
			startTime = CalendarUtils.truncateSeconds(startTime);
			data.put("startTime", startTime);
		} else {
			// Paid-feature loss therefore also removes a stored start time on the next save,
			// because the picker is not created.
			data.put("startTime", FieldValue.delete());
		}

		// Only a non-empty key is written; without a selection the stored mode is left alone.
		if (mFormSpinnerLocationTrackingMode.getValue() != null) {
			String trackingMode = mFormSpinnerLocationTrackingMode.getValue().getKey();
			if (!Strings.isEmpty(trackingMode)) {
				data.put("locationTrackingMode", trackingMode);
			}
		}

		if (mFormSpinnerUserLocation.getValue() != null) {
			String userLocation = mFormSpinnerUserLocation.getValue().getKey();
			// 両方消す
			Object alwaysValue = FieldValue.delete();
			Object noValue = FieldValue.delete();
			if (USER_LOCATION_ALWAYS.equals(userLocation)) {
				// alwaysにtrueが入る
				alwaysValue = Boolean.TRUE;
			} else if (USER_LOCATION_NEVER.equals(userLocation)) {
				// neverにtrueが入る
				noValue = Boolean.TRUE;
			}
			// For example, "button" leaves both delete markers, removing both flags. "always" sets
			// only alwaysUserLocation and "never" sets only noUserLocation.
			data.put("options.alwaysUserLocation", alwaysValue);
			data.put("options.noUserLocation", noValue);
		}

		if (mFormSpinnerPunchType.getValue() != null) {
			String punchType = mFormSpinnerPunchType.getValue().getKey();
			if (!Strings.isEmpty(punchType)) {
				data.put("punchType", punchType);
			}
		}

		// "0" maps to deleting punchRange, so the default range is stored as an absent field. For
		// example, "20" stores the number 20.
		if (mFormSpinnerPunchRange.getValue() != null) {
			String punchRange = mFormSpinnerPunchRange.getValue().getKey();
			if (!Strings.isEmpty(punchRange)) {
				// Keys come from punchRangeValues, so parseInt receives only the fixed numeric
				// strings listed there.
				int p = Integer.parseInt(punchRange);
				if (p > 0) {
					data.put("punchRange", p);
				} else {
					data.put("punchRange", FieldValue.delete());
				}
			}
		}

		// The text was already range-checked by saveButtonAction before this runs.
		if (mFormTeamSize != null) {
			String teamSizeStr = mFormTeamSize.getValue();
			if (!Strings.isEmpty(teamSizeStr)) {
				int teamSize = Integer.parseInt(teamSizeStr);
				data.put("teamSize", teamSize);
			}
		}

		// "free" or an empty key deletes the whole paidItem. A paid package sets its id, type and
		// approved flag as nested fields, keeping any other paidItem fields.
		if (mFormSpinnerPriceType != null && mFormSpinnerPriceType.getValue() != null) {
			String packageId = mFormSpinnerPriceType.getValue().getKey();
			if (TextUtils.isEmpty(packageId) || "free".equals(packageId)) {
				data.put("paidItem", FieldValue.delete());
			} else {
				// Writing nested fields keeps other stored paidItem fields, which a whole-map
				// write would replace.
				data.put("paidItem.packageId", packageId);
				data.put("paidItem.type", "configurable");
				data.put("paidItem.approved", true);
			}
		}

        // The public and options.inactive values written here are the pair that setInitialValues
        // reads back to pick the visibility index.
        if (mFormSpinnerVisibility.getValue() != null) {
            String visibility = mFormSpinnerVisibility.getValue().getKey();
            if (VISIBILITY_PUBLIC.equals(visibility)) {
                // 公開
                data.put("public", true);
                data.put("options.inactive", FieldValue.delete());
            } else if (VISIBILITY_VIEW_ONLY.equals(visibility)) {
                // 閲覧のみ
	            data.put("public", true);
	            data.put("options.inactive", true);
            } else if (VISIBILITY_INVISIBLE.equals(visibility)) {
                // 非公開
	            data.put("public", false);
	            data.put("options.inactive", FieldValue.delete());
            }
        }

		return data;
	}

	/**
	 * Updates the category, then reads it back through onSuccessTask so the listener receives the
	 * stored state. With no signed-in user nothing happens and no progress is shown.
	 */
	private void saveCategory(final Map<String, Object> data, final boolean goBack) {
		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) return;

		showProgressHud();
		final DocumentReference docRef = mCategorySnapshot.getReference();

		// onSuccessTask runs the read only after the update succeeds; a failed update goes
		// straight to the failure listener.
		docRef.update(data).onSuccessTask(new SuccessContinuation<Void, DocumentSnapshot>() {
			@Override
			public Task<DocumentSnapshot> then(Void unused) {
				return docRef.get();
			}
		}).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
			@Override
			public void onSuccess(DocumentSnapshot snapshot) {
				// If the activity is finishing or destroyed, the result is dropped and the
				// progress indicator is not hidden.
				if (mAdminActivity.isFinishing()) {
					return;
				}
				if (mAdminActivity.isDestroyed()) {
					return;
				}

				hideProgressHud();
				// The activity's current category is updated first, so other screens and later
				// setupForm calls see the saved version.
				mAdminActivity.setCurrentCategory(snapshot);

				// When goBack is true the fragment is popped; otherwise the local snapshot is
				// replaced and the form refreshed. Assigning a course uses the second path.
				if (goBack) {
					// 戻る
					mAdminActivity.getSupportFragmentManager().popBackStack();
				} else {
					mCategorySnapshot = snapshot;
					mFormBuilder.refreshView();
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				hideProgressHud();
				// A failure is only logged, and the user sees the progress indicator disappear.
				Log.e("TAG", "Error writing document: " + e);
			}
		});
	}

	/**
	 * Queries the event's courses with the same type as this category. If none exist, it goes
	 * straight to course creation; otherwise it offers create, assign or cancel.
	 */
	private void setCourseButtonAction() {
		showProgressHud();

		mEventSnapshot.getReference().collection("courses")
				.whereEqualTo("type", mCategorySnapshot.getString("type"))
				.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
					@Override
					public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
						hideProgressHud();

						// With no matching courses, assigning is impossible, so the menu is
						// skipped.
						if (queryDocumentSnapshots.isEmpty()) {
							createCourse();
							return;
						}

						List<String> items = new ArrayList<>();
						items.add(getString(R.string.create_new_course));
						items.add(getString(R.string.assign_course));
						items.add(getString(R.string.cancel));

						String[] itemArray = items.toArray(new String[0]);

						UiUtils.createAlertDialogBuilder(mAdminActivity)
								.setTitle(R.string.course_setting_button)
								.setItems(itemArray, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										if (i == 0) {
											createCourse();
										} else if (i == 1) {
											// The query result is reused, so the assignment list
											// contains only courses of the category's type.
											selectCourse(queryDocumentSnapshots.getDocuments());
										}
									}
								}).show();
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						hideProgressHud();
					}
				});
	}

	/**
	 * Needs the course snapshot loaded by setInitialValues. It opens the point course editor for
	 * "point" categories and the score editor for everything else, passing the paid flag under the
	 * same argument key.
	 */
	private void editCourseButtonAction() {
		if (mCourseSnapshot == null) return;
		mAdminActivity.setCurrentCourse(mCourseSnapshot);

		Fragment fragment = null;
		// Any type other than "point", including a missing one, opens the score editor.
		String type = mCategorySnapshot.getString("type");
		if ("point".equals(type)) {
			fragment = new EditPointCourseMapFragment();
		} else {
			fragment = new EditScoreCourseMapFragment();
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean("key_paid_feature_available", mPaidFeatureAvailable);
		fragment.setArguments(bundle);
		pushFragment(fragment);
	}

	/**
	 * Sorts the courses by name with null names last, then shows one item per course plus a
	 * trailing cancel. Item i maps to courses.get(i), so cancel, at index courses.size(), is
	 * ignored.
	 */
	private void selectCourse(List<DocumentSnapshot> courses) {
		// The sort reorders the list passed in, and the click handler depends on this order to map
		// indexes to courses.
		courses.sort(new Comparator<DocumentSnapshot>() {
			@Override
			public int compare(DocumentSnapshot o1, DocumentSnapshot o2) {
				String name1 = o1.getString("name");
				String name2 = o2.getString("name");
				if (name1 == null) {
					return 1;
				} else if (name2 == null) {
					return -1;
				} else {
					return name1.compareTo(name2);
				}
			}
		});

		List<String> items = new ArrayList<>();
		for (DocumentSnapshot course : courses) {
			items.add(course.getString("name"));
		}
		items.add(getString(R.string.cancel));

		String[] itemArray = items.toArray(new String[0]);

		UiUtils.createAlertDialogBuilder(mAdminActivity)
				.setTitle(R.string.assign_course)
				.setItems(itemArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Only indexes below courses.size() refer to a course; the last index is
						// the cancel item.
						if (i < courses.size()) {
							DocumentSnapshot selectedCourse = courses.get(i);
							final Map<String, Object> data = new HashMap<>();
							data.put("course", selectedCourse.getId());
							// Only the course field is written, and goBack is false, so the
							// fragment stays open with a refreshed snapshot.
							saveCategory(data, false);
						}
					}
				}).show();
	}

	/**
	 * Course creation is a separate fragment; this screen rebuilds only when it is shown again.
	 */
	private void createCourse() {
		pushFragment(new CreateCourseFragment());
	}

	/**
	 * Deletion needs two confirmations: this dialog calls confirmDelete, whose dialog calls
	 * doDelete. Each step re-checks both snapshots.
	 */
	private void deleteButtonAction() {
		if (mEventSnapshot == null) return;
		if (mCategorySnapshot == null) return;

		UiUtils.createAlertDialogBuilder(mAdminActivity)
				.setTitle(R.string.delete_category)
				.setMessage(R.string.confirm_delete_category)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						confirmDelete();
					}
				}).setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * The second confirmation repeats the null checks, because the snapshots may change while the
	 * first dialog is open.
	 */
	private void confirmDelete() {
		if (mEventSnapshot == null) return;
		if (mCategorySnapshot == null) return;

		UiUtils.createAlertDialogBuilder(mAdminActivity)
				.setTitle(R.string.delete_category)
				.setMessage(R.string.confirm_delete)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						doDelete();
					}
				}).setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Refuses to delete when any activity refers to this event and category; otherwise it deletes
	 * the category document and pops the fragment.
	 */
	private void doDelete() {
		if (mEventSnapshot == null) return;
		if (mCategorySnapshot == null) return;
		if (FirebaseAuth.getInstance().getCurrentUser() == null) return;

		showProgressHud();

		// limit(1) is enough, because one matching activity already blocks deletion.
		FirestoreUtils.getRootCollection("activities")
				.whereEqualTo("event", mEventSnapshot.getId())
				.whereEqualTo("category", mCategorySnapshot.getId())
				.limit(1)
				.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
					@Override
					public void onSuccess(QuerySnapshot querySnapshot) {
						// The progress indicator is hidden before the alert, because this branch
						// stops without deleting.
						if (!querySnapshot.isEmpty()) {
							hideProgressHud();
							UiUtils.showAlertDialog(mAdminActivity, R.string.can_not_delete_category);
							return;
						}

						// onComplete fires on both success and failure, so the screen is popped
						// even if the delete did not succeed.
						mCategorySnapshot.getReference().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(@NonNull Task<Void> task) {
								hideProgressHud();
								// 戻る
								mAdminActivity.getSupportFragmentManager().popBackStack();
							}
						});
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						hideProgressHud();

						UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
					}
				});
	}
}
