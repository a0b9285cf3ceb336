package jp.co.renrirex.playground.map.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.KmzUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Implements ButtonCallBack so the replace and save buttons report back through
 * callbackButtonReturn with their tags.
 */
public class EditMapFragment extends BaseFormFragment implements ButtonCallBack {

    public static final String TAG = "EditMapFragment";

    private static final int TAG_TEXT_NAME = 10;
    private static final int TAG_TEXT_COPYRIGHT = 20;
    /**
     * The two button tags are the values callbackButtonReturn dispatches on; the text tags are set
     * but never compared.
     */
    private static final int TAG_BUTTON_REPLACE = 1010;
    private static final int TAG_BUTTON_DONE = 1020;

    public FormElementInputLayout mFormInputLayoutName;
    public FormElementInputLayout mFormInputLayoutCopyright;
    public FormElementButton mFormElementReplaceButton;
    public FormElementButton mFormElementDoneButton;
    /**
     * The map document being edited; setInitialValues and the three delete methods return early
     * when it is null.
     */
    private DocumentSnapshot mMapSnapshot;

    /**
     * Request code for the file chooser, matched again in onActivityResult.
     */
    private static final int REQUEST_OPEN_KMZ_FILE = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu(true), onCreateOptionsMenu would not be called and the delete
        // item would not appear.
        setHasOptionsMenu(true);

        mMapSnapshot = mAdminActivity.getCurrentMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = super.onCreateView( inflater, container, savedInstanceState);

        mAdminActivity.getSupportActionBar().setTitle(R.string.edit_info);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The delete item is consumed here by returning true, and every other item goes to the
        // superclass.
        if (id == R.id.delete_button) {
            deleteButtonAction();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupForm() {
        // The name is required and reuses the spot's required-name message string.
        mFormInputLayoutName = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.map_name))
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage(getString(R.string.spot_name_required_msg))
                .setCallback(this).setTag(TAG_TEXT_NAME);
        mFormInputLayoutCopyright = FormElementInputLayout.createInstance()
                .setmHint(getString(R.string.copyright_on_map))
                .setType(1)
                .setCallback(this).setTag(TAG_TEXT_COPYRIGHT);
        mFormElementReplaceButton= FormElementButton.createInstance()
                .setTitle(getString(R.string.replace_kmz_file))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_REPLACE);
        mFormElementDoneButton= FormElementButton.createInstance()
                .setTitle(getString(R.string.save))
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_DONE);

        setInitialValues();

        List<FormObject> formObjects = new ArrayList<>();
        formObjects.add(FormHeader.createInstance().setTitle(getString(R.string.background_map)));
        formObjects.add(mFormInputLayoutName);
        formObjects.add(mFormInputLayoutCopyright);
        formObjects.add(mFormElementReplaceButton);
        formObjects.add(FormSpacer.createInstance());
        formObjects.add(mFormElementDoneButton);

        mFormBuilder.addFormElements(formObjects);
        mFormBuilder.refreshView();
    }

    private void setInitialValues() {
        if (mMapSnapshot == null) {
            return;
        }

        String mapId = mMapSnapshot.getId();

        mFormInputLayoutName.setValue(mMapSnapshot.getString("name"));
        mFormInputLayoutCopyright.setValue(mMapSnapshot.getString("copyright"));
    }

    @Override
    public void callbackButtonReturn(FormElementButton element, Object tag) {
        UiUtils.hideKeyboard(mAdminActivity);

        int tagValue = (int)tag;
        if (tagValue == TAG_BUTTON_REPLACE) {
            replaceButtonAction();
        } else if (tagValue == TAG_BUTTON_DONE) {
            doneButtonAction();
        }
    }

    /**
     * Shows an explanation of the KMZ import first; only its positive button opens the chooser,
     * and the null negative listener just closes the dialog.
     */
    private void replaceButtonAction() {

        LovelyStandardDialog dialog = new LovelyStandardDialog(getActivity())
                .setIcon(R.drawable.ic_info_outline_white_36dp)
                .setTopColorRes(R.color.flat_color_peter_river)
                .setTitle(R.string.import_kmz_raster)
                .setMessage(R.string.import_kmz_note);
        dialog.setPositiveButton(R.string.select_kmz_file, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChooser();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    private void createChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // The picked file comes back in onActivityResult under REQUEST_OPEN_KMZ_FILE.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_kmz_file)), REQUEST_OPEN_KMZ_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result carrying a non-null Uri goes on to the confirmation; a cancelled pick
        // or an empty result is dropped without a message.
        switch (requestCode) {
            case REQUEST_OPEN_KMZ_FILE:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        UiUtils.createAlertDialogBuilder(mAdminActivity)
                                .setTitle(R.string.confirmation)
                                .setMessage(R.string.import_kmz_raster)
                                .setPositiveButton(R.string.import_string, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The actual import is handed to KmzUtils along with this
                                        // fragment, the map's document reference and the picked
                                        // Uri.
                                        KmzUtils.uploadKmz(EditMapFragment.this, mMapSnapshot.getReference(), uri);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    private void doneButtonAction() {
       // Every validation message is joined one per line into a single alert, and nothing is saved
       // while any remain.
       List<Validator> errors = mFormBuilder.validateForm();
        StringBuffer stringBuffer = new StringBuffer();
        if (errors.size() > 0) {
            for (int i = 0; i < errors.size(); i++) {
                Validator validator = errors.get(i);
                stringBuffer.append(validator.getValidatorMessage());
                stringBuffer.append("\n");
            }
            UiUtils.showAlertDialog(mAdminActivity, stringBuffer.toString());

            return;
        }

        saveMap();
    }

    private void saveMap() {

        showProgressHud();

        Map<String, Object> dataToSave = getDataToSave();

        mMapSnapshot.getReference().update(dataToSave).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // The HUD is hidden on both the success and the failure paths before leaving the
                // screen or showing the error.
                hideProgressHud();
                mAdminActivity.getSupportFragmentManager().popBackStack();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                hideProgressHud();
                UiUtils.showAlertDialog(mAdminActivity, "Failed to save map.\n" + e);
            }
        });
    }

    private Map<String, Object> getDataToSave() {

        String name = mFormInputLayoutName.getValue();
        String copyright = mFormInputLayoutCopyright.getValue();

        Map<String, Object> dataToSave = new HashMap<>();

        if (!Strings.isEmpty(name)) {
            dataToSave.put("name", name.trim());
        }

        if (!Strings.isEmpty(copyright)) {
            dataToSave.put("copyright", copyright.trim());
        }

        return dataToSave;
    }

    /**
     * Deletion needs two confirmations, delete_this_map here and confirm_delete in confirmDelete,
     * before doDelete runs.
     */
    private void deleteButtonAction() {
        if (mMapSnapshot == null) {
            return;
        }

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.delete_map)
                .setMessage(R.string.delete_this_map)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        confirmDelete();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Second confirmation; it checks for a null map again because it is reached only through the
     * first dialog's button.
     */
    private void confirmDelete() {
        if (mMapSnapshot == null) {
            return;
        }

        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(R.string.delete_map)
                .setMessage(R.string.confirm_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doDelete();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Deletes only when a map is loaded and a user is signed in; otherwise it returns before
     * showing the HUD, without any message.
     */
    private void doDelete() {
        if (mMapSnapshot == null) {
            return;
        }

        FirebaseUser myUser = FirebaseAuth.getInstance().getCurrentUser();
        if (myUser == null) {
            return;
        }

        showProgressHud();

        // A map that is still referenced by an event cannot be deleted
        FirestoreUtils.getRootCollection("events").whereEqualTo("map", mMapSnapshot.getId()).limit(1).get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // The query asks for at most one matching event because only whether one
                        // exists matters; any match stops the delete with can_not_delete_maps.
                        if (!queryDocumentSnapshots.isEmpty()) {
                            hideProgressHud();
                            UiUtils.showAlertDialog(mAdminActivity, R.string.can_not_delete_maps);
                            return;
                        }

                        DocumentReference delRef = mMapSnapshot.getReference();
                        // The completion listener hides the HUD and pops the back stack whether or
                        // not the delete succeeded.
                        delRef.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                hideProgressHud();
                                mAdminActivity.getSupportFragmentManager().popBackStack();
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // If the query fails, the error's localized message is shown and the
                        // screen stays open.
                        hideProgressHud();
                        UiUtils.showAlertDialog(mAdminActivity, e.getLocalizedMessage());
                    }
                });
    }
}
