/*
 * Builds a form for starting a new event: a required name, a country spinner preselected from the
 * device country when it matches a key, and a subdivision spinner whose choices follow the chosen
 * country. Both buttons first validate the form. "Create" writes a new document to the events
 * collection, reads it back, makes it the activity's current event and moves on to the event
 * editor. "Import" opens a file picker and, after a confirmation dialog, passes the chosen file
 * and the same form values to ImportIofXmlUtils. Whether a group id is present decides the title
 * and whether the group or the signed-in user owns the event.
 */
package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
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

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import it.starksoftware.ssform.adapter.FormSpinAdapter;
import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.interfaces.SpinnerCallBack;
import it.starksoftware.ssform.model.FormDivider;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RegionUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

public class CreateEventFragment extends BaseFormFragment implements ButtonCallBack, SpinnerCallBack {

	private static final String TAG = "CreateEventFragment";


	// callback tag
	private static final int TAG_TEXT_NAME = 10;
	private static final int TAG_BUTTON_DONE = 20;
	private static final int TAG_BUTTON_IMPORT = 30;
	/**
	 * The spinner tags let callbackSpinnerReturn tell the country spinner from the subdivision
	 * one, because both report through the same method.
	 */
	private static final int TAG_SPINNER_COUNTRY = 50;
	private static final int TAG_SPINNER_SUBDIVISION = 60;
	/**
	 * Request code matched in onActivityResult to recognise the result of the file chooser started
	 * by createChooser.
	 */
	private static final int REQUEST_OPEN_XML_FILE = 1001;

	// form elements
	public FormElementInputLayout mFormInputLayout;
	public FormElementButton mFormDoneButton;
	public FormElementButton mFormImportButton;
	public FormElementSpinner mFormSpinnerCountry;
	public FormElementSpinner mFormSpinnerSubdivision;

	/**
	 * Filled once by countryValues and reused afterwards, so the Locale scan and sort run only on
	 * the first call.
	 */
	private ArrayList<FormSpinnerObject> mCountryValues = null;

	/**
	 * The live Spinner view of the subdivision element. It stays null until that spinner first
	 * reports a selection, and it is needed to swap in a new adapter when the country changes.
	 */
	private Spinner mSubdivisionSpinner = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The title depends on whether the event will belong to a group.
		if (hasGroupId()) {
			mAdminActivity.getSupportActionBar().setTitle(R.string.create_new_group_event);
		} else {
			mAdminActivity.getSupportActionBar().setTitle(R.string.create_new_event);
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_create_event, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem info = menu.findItem(R.id.info_button);
		if (info != null) {
			// The info item is shown only when remote config supplies non-empty help content, the
			// same value onOptionsItemSelected opens as a URL.
			info.setVisible(!TextUtils.isEmpty(RemoteConfigUtils.getEventCreateHelpContent()));
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.info_button) {
			String url = RemoteConfigUtils.getEventCreateHelpContent();
			UiUtils.openBrowserOrAlertDialog(getActivity(), url);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setupForm() {
		// name
		mFormInputLayout = FormElementInputLayout.createInstance()
				.setmHint(getString(R.string.event_name_short) + " (" + getString(R.string.can_be_later_edited) + ") *")
				.setType(InputType.TYPE_CLASS_TEXT)
				.setRequired(true)
				.setRequiredResponseMessage(getString(R.string.event_name_required_msg))
				.setCallback(this)
				.setTag(TAG_TEXT_NAME);

		// buttons
		mFormDoneButton = FormElementButton.createInstance()
				.setTitle(getString(R.string.create))
				.setButtonCallBack(this)
				.setTag(TAG_BUTTON_DONE);
		mFormImportButton = FormElementButton.createInstance()
				.setTitle(getString(R.string.import_iof_xml))
				.setButtonCallBack(this)
				.setTag(TAG_BUTTON_IMPORT);

		// country
		mFormSpinnerCountry = FormElementSpinner.createInstance()
				.setTitle(getString(R.string.country) + " *")
				.setSpinnerObject(countryValues())
				.setActivity(mAdminActivity)
				.setContext(mAdminActivity)
				.setTag(TAG_SPINNER_COUNTRY)
				.setCallback(this);
		// Subdivision choices start from the device country, the same code setInitialValues uses
		// to preselect the country.
		String countryCode = DeviceUtils.getCountryCode(getContext());

		// subdivision
		mFormSpinnerSubdivision = FormElementSpinner.createInstance()
				.setTitle(getString(R.string.subdivision) + " *")
				.setSpinnerObject(subdivisionValues(countryCode))
				.setActivity(mAdminActivity)
				.setContext(mAdminActivity)
				.setTag(TAG_SPINNER_SUBDIVISION)
				.setCallback(this);

		// Must run after mFormSpinnerCountry is built, since it sets that spinner's default index.
		setInitialValues();

		// form elements
		List<FormObject> items = new ArrayList<>();
		items.add(mFormInputLayout);
		items.add(mFormSpinnerCountry);
		items.add(mFormSpinnerSubdivision);
		items.add(FormSubtitle.createInstance().setTitle(getString(R.string.create_event_note)));
		items.add(mFormDoneButton);
		items.add(FormSubtitle.createInstance().setTitle(getString(R.string.import_event_note)));
		items.add(mFormImportButton);
		items.add(FormDivider.createInstance());

		// add form elements to builder
		mFormBuilder.addFormElements(items);
		mFormBuilder.refreshView();
	}

	private void setInitialValues() {
		String countryCode = DeviceUtils.getCountryCode(getContext());
		// The match uses case-sensitive equals against the lower-case keys from countryValues. If
		// no key matches, no default index is set.
		for (int i = 0; i < countryValues().size(); i++) {
			if (countryValues().get(i).getKey().equals(countryCode)) {
				mFormSpinnerCountry.setDefaultIndex(i);
				break;
			}
		}
	}

	@Override
	public void callbackSpinnerReturn(FormSpinnerObject o, Object tag, Spinner spinner) {
		Integer tagNum = (Integer) tag;
		// Choosing a country rebuilds the subdivision list for that code. If the subdivision view
		// is already known, its adapter is replaced so the new choices show at once.
		if (tagNum == TAG_SPINNER_COUNTRY) {
			String code = o.getKey(); // country code
			Log.d(TAG, "callbackSpinnerReturn code:" + code);
			List<FormSpinnerObject> values = subdivisionValues(code);
			mFormSpinnerSubdivision.setSpinnerObject(values);
			if (mSubdivisionSpinner != null) {
				Log.d(TAG, "mSubdivisionSpinner.setAdapter");
				FormSpinAdapter adapter = mFormSpinnerSubdivision.getSpinnerAdapter();
				mSubdivisionSpinner.setAdapter(adapter);
			}
		} else if (tagNum == TAG_SPINNER_SUBDIVISION) {
			// Only the first subdivision callback stores the view; later callbacks keep the same
			// reference.
			if (mSubdivisionSpinner == null) {
				Log.d(TAG, "mSubdivisionSpinner set");
				mSubdivisionSpinner = spinner;
			}
		}
		// Every selection is still passed on to the base class after this handling.
		super.callbackSpinnerReturn(o, tag, spinner);
	}

	@Override
	public void callbackButtonReturn(FormElementButton formElementButton, Object tag) {
		UiUtils.hideKeyboard(mAdminActivity);

		// validation
		List<Validator> validator = mFormBuilder.validateForm();
		StringBuffer sb = new StringBuffer();
		if (validator.size() > 0) {
			for (int i = 0; i < validator.size(); i++) {
				sb.append(validator.get(i).getValidatorMessage());
				sb.append("\n");
			}
			UiUtils.showAlertDialog(mAdminActivity, sb.toString());
			return;
		}

		Integer i = (Integer) tag;
		if (i == TAG_BUTTON_DONE) {
			createEvent();
		} else if (i == TAG_BUTTON_IMPORT) {
			createChooser();
		}
	}

	/**
	 * Each ISO country code gets its display name in the default locale. Blank names are skipped,
	 * and for a repeated name only the first code is kept. The names are then sorted, and each
	 * becomes a spinner entry whose key is the lower-cased code, e.g. "JP" gives key "jp" with the
	 * localized name as label. The result is cached in mCountryValues.
	 */
	public List<FormSpinnerObject> countryValues() {
		if (mCountryValues != null) {
			return mCountryValues;
		}
		mCountryValues = new ArrayList<>();

		ArrayList<String> countries = new ArrayList<>();
		Map<String, String> countryMap = new HashMap<>();
		String[] locales = Locale.getISOCountries();

		for (String iso : locales) {
			Locale l = new Locale("", iso);
			String country = l.getDisplayCountry();
			// The list's contains check keeps the display names unique, and countryMap relies on
			// that to map each name back to a single code.
			if (country.trim().length() > 0 && !countries.contains(country)) {
				countries.add(country);
				countryMap.put(country, iso.toLowerCase(Locale.ROOT));
			}
		}

		Collections.sort(countries);
		for (String country : countries) {
			String iso = countryMap.get(country); // 2 letters
			FormSpinnerObject fso = new FormSpinnerObject(iso, country);
			mCountryValues.add(fso);
		}

		return mCountryValues;
	}

	/**
	 * An empty code yields one blank entry. Otherwise the list is looked up by the upper-cased
	 * code, with each map's "admin" value as key and "name" as label. For Japan under a
	 * Japanese-language setting, the label comes from "name_ja" instead.
	 */
	public List<FormSpinnerObject> subdivisionValues(String countryCode) {
		List<FormSpinnerObject> values = new ArrayList<>();
		if (TextUtils.isEmpty(countryCode)) {
			values.add(new FormSpinnerObject("", ""));
			return values;
		}
		List<Map<String, String>> subdivisions = (List) RegionUtils.getSubdivisionList(getActivity(), countryCode.toUpperCase(Locale.ROOT));
		Map<String, String> subd;
		for (int i = 0; i < subdivisions.size(); i++) {
			subd = subdivisions.get(i);
			String code = subd.get("admin");
			String name = subd.get("name");
			if (countryCode.equalsIgnoreCase("jp")) {
				if (CommonUtils.isJapaneseLanguage()) {
					name = subd.get("name_ja");
				}
			}

			FormSpinnerObject fso = new FormSpinnerObject(code, name);
			values.add(fso);
		}
		// An empty lookup also yields one blank entry, so the spinner always has an item and its
		// selected key can be "".
		if (values.size() == 0) {
			values.add(new FormSpinnerObject("", ""));
		}
		return values;
	}

	private void createEvent() {
		// Besides form validation, createEvent returns without feedback on an empty name, an empty
		// country key or no signed-in user.
		String eventName = mFormInputLayout.getValue().trim();
		if (eventName.length() == 0) {
			return;
		}

		String countryCode = mFormSpinnerCountry.getValue().getKey();
		if (Strings.isEmpty(countryCode)) {
			return;
		}

		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if (user == null) {
			return;
		}

		final String curUid = user.getUid();
		final Date curTime = new Date();

		Map<String, Object> data = new HashMap<>();
		data.put("name", eventName);
		data.put("country", countryCode);
		data.put("public", false);

		// A group event stores the group id and a member-only flag, and copies the group's
		// unlimited-users and paid-feature flags only when they are set. A personal event stores
		// the user as owner and in a managers map from uid to creation time in milliseconds.
		if (hasGroupId()) {
			// group owned event
			data.put("groupId", getGroupId()); // set group id
			data.put("groupMemberOnly", true); // allow only group member usage
			if (isGroupUnlimitedUsers()) {
				data.put("unlimitedUsers", true); // allow unlimited users
			}
			if (isGroupPaidFeatureUnlocked()) {
				data.put("paidFeatureUnlocked", true); // unlock paid features
			}
		} else {
			data.put("owner", curUid);
			data.put("managers", new HashMap<String, Long>() {
				{
					put(curUid, curTime.getTime());
				}
			});
		}

		data.put("displayOrder", 99999999);
		data.put("numLikes", 0);
		data.put("createdDate", curTime);

		// The subdivision field is always written: the trimmed key, or "" when none is selected.
		String subdivision = mFormSpinnerSubdivision.getValue().getKey();
		if (!Strings.isEmpty(subdivision)) {
			data.put("subdivision", subdivision.trim());
		} else {
			data.put("subdivision", "");
		}

		data.put("entryRequired", false);
		data.put("entryOpen", true);
		data.put("entryPermission", "play");

		// These extra fields are added only when CommonUtils.isItadakiApp() is true.
		if (CommonUtils.isItadakiApp()) {
			data.put("closed", false);
			data.put("app", "itadaki");
			data.put("quizSettingEnabled", true);
		}

		showProgressHud();
		// The add and the read-back are chained so the activity receives a full snapshot of the
		// new document. A failure in either step only hides the progress HUD and logs the error.
		FirestoreUtils.getRootCollection("events")
				.add(data)
				.onSuccessTask(new SuccessContinuation<DocumentReference, DocumentSnapshot>() {
					@NonNull
					@Override
					public Task<DocumentSnapshot> then(DocumentReference documentReference) {
						return documentReference.get();
					}
				})
				.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
					@Override
					public void onSuccess(DocumentSnapshot documentSnapshot) {
						hideProgressHud();
						mAdminActivity.setCurrentEvent(documentSnapshot);
						// Pops the top back-stack entry, then pushes the editor, which works on
						// the event just set as current.
						mAdminActivity.getSupportFragmentManager().popBackStack();
						EditEventFragment fragment = new EditEventFragment();
						pushFragment(fragment, "EditEventFragment");
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						hideProgressHud();
						Log.e("TAG", "Error writing document: " + e);
					}
				});
	}

	// IOF XML
	private void createChooser() {
		// Any openable content type is accepted; the chooser does not limit the picker to XML
		// files.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Open an xml file"), REQUEST_OPEN_XML_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other request codes are ignored.
		if (requestCode == REQUEST_OPEN_XML_FILE && resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return;
			}
			final Uri uri = data.getData();
			if (uri != null) {
				// Nothing is imported until the user confirms; the negative button only dismisses
				// the dialog.
				UiUtils.createAlertDialogBuilder(mAdminActivity)
						.setTitle(R.string.confirmation)
						.setMessage("Import IOF XML file")
						.setPositiveButton("Import", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								importXml(uri);
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();
			}
		}
	}

	/**
	 * The form is read again when the dialog is confirmed, with the same silent returns as
	 * createEvent. The subdivision is trimmed only when non-empty, and the group id and group
	 * flags are passed through as they stand.
	 */
	private void importXml(Uri uri) {
		if (uri == null) {
			return;
		}

		String eventName = mFormInputLayout.getValue().trim();
		if (Strings.isEmpty(eventName)) {
			return;
		}

		String countryCode = mFormSpinnerCountry.getValue().getKey();
		if (Strings.isEmpty(countryCode)) {
			return;
		}

		String subdivision = mFormSpinnerSubdivision.getValue().getKey();
		if (!Strings.isEmpty(subdivision)) {
			subdivision = subdivision.trim();
		}

		ImportIofXmlUtils.importXml(this, uri, eventName, countryCode, subdivision,
				getGroupId(), isGroupUnlimitedUsers(), isGroupPaidFeatureUnlocked());
	}

}
