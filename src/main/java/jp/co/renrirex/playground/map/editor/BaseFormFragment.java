/*
 * Base for the admin form screens, which hosts a form in a RecyclerView. onCreateView inflates the
 * layout, binds the RecyclerView, wraps it in a FormBuildHelper and only then calls the subclass's
 * setupForm, so subclasses can add their elements to mFormBuilder. Every edit-text, switch,
 * date-time and spinner callback from the form goes to setValueUpdated. Back presses go to
 * handleBackPressed while the view exists. Helpers read Firestore fields with defaults and turn
 * empty text into a field deletion.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import it.starksoftware.ssform.helper.FormBuildHelper;
import it.starksoftware.ssform.interfaces.DateTimeCallBack;
import it.starksoftware.ssform.interfaces.EditTextCallBack;
import it.starksoftware.ssform.interfaces.SpinnerCallBack;
import it.starksoftware.ssform.interfaces.SwitchCallBack;
import it.starksoftware.ssform.model.FormElementDateTime;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSwitch;
import it.starksoftware.ssform.model.FormSpinnerObject;

import java.util.Date;

import jp.co.renrirex.playground.R;

public abstract class BaseFormFragment extends BaseAdminFragment implements EditTextCallBack, SpinnerCallBack, SwitchCallBack,
        DateTimeCallBack {

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Null until onCreateView runs; it is assigned just before setupForm is called, so setupForm
     * can rely on it.
     */
    protected FormBuildHelper mFormBuilder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_admin_form, container, false);

        ButterKnife.bind(this, rootView);

        // Must come after ButterKnife.bind, which is what sets mRecyclerView.
        mFormBuilder = new FormBuildHelper(mAdminActivity, mAdminActivity, mRecyclerView, mAdminActivity.getSupportFragmentManager());

        setupForm();

        // The callback is tied to the view lifecycle owner, so it is removed when the view is
        // destroyed. Because it is created enabled, each back press while the view exists goes to
        // handleBackPressed instead of the default handling.
        mAdminActivity.getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPressed();
            }
        });

        mViewCreatedTimestamp = System.currentTimeMillis();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and clearing the field drop the references to the destroyed view
        // hierarchy. The null check lets this run when the field is already cleared.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }

        super.onDestroyView();
    }

    protected abstract void setupForm();

    /**
     * The four form callbacks ignore their arguments and only mark the form as changed.
     */
    @Override
    public void callbackEditTextReturn(FormElementInputLayout obj, Object dataverified) {
        setValueUpdated();
    }

    @Override
    public void callbackSwitchReturn(FormElementSwitch obj, Object dataverified, boolean isChecked) {
        setValueUpdated();
    }

    @Override
    public void callbackDateTimeReturn(Date date, FormElementDateTime obj, Object dataverified) {
        setValueUpdated();
    }

    @Override
    public void callbackSpinnerReturn(FormSpinnerObject obj, Object dataverified, Spinner widget) {
        setValueUpdated();
    }

    /**
     * A missing field yields 0. intValue keeps only the low 32 bits, so a stored 4294967301 (2^32
     * + 5) comes back as 5.
     */
    protected int getIntValue(DocumentSnapshot documentSnapshot, String attribute) {
        Long value = documentSnapshot.getLong(attribute);
        if (value == null) {
            return 0;
        }
        else {
            return value.intValue();
        }
    }

    /**
     * A missing field yields false.
     */
    protected boolean getBooleanValue(DocumentSnapshot documentSnapshot, String attribute) {
        Boolean value = documentSnapshot.getBoolean(attribute);
        if (value == null) {
            return false;
        }
        else {
            return value;
        }
    }

    /**
     * null or "" becomes FieldValue.delete(), so an update removes the field instead of storing
     * empty text. Other text is trimmed: "  Red " gives "Red", and "   " passes the empty check
     * and is stored as "".
     */
    protected Object getStringOrFieldValueForDelete(String value) {
        if (TextUtils.isEmpty(value)) {
            return FieldValue.delete();
        }
        else {
            return value.trim();
        }
    }
}
