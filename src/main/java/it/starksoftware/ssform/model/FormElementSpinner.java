/*
 * Model for a drop-down field. It keeps the list of entries, the selected entry or a default
 * index, and lazily builds a FormSpinAdapter over the entries from whichever context is available.
 * setSpinnerObject, setContext and getSpinnerAdapter cooperate through the cached adapter:
 * changing the list or the context drops the cache, and the next getSpinnerAdapter call builds a
 * fresh adapter. The selection lives in two fields, mValue and mDefaultIndex, and getValue prefers
 * mValue, falling back to the index.
 */
package it.starksoftware.ssform.model;

import android.app.Activity;
import android.content.Context;

import it.starksoftware.ssform.adapter.FormSpinAdapter;
import it.starksoftware.ssform.interfaces.SpinnerCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down choice with a title in the Form is represented by an object of this class.
 */
public class FormElementSpinner implements FormObject {

    private String mTitle;
    /**
     * Never null, because it starts empty and setSpinnerObject replaces a null list with an empty
     * one.
     */
    private List<FormSpinnerObject> mSpinnerObject = new ArrayList<>();
    /**
     * Cached adapter; it stays null until the first getSpinnerAdapter call that has a context, and
     * is reset whenever the entries or the context change.
     */
    private FormSpinAdapter mSpinnerAdapter;
    /**
     * Either this field or mContext supplies the adapter's context; mContext wins when both are
     * set.
     */
    private Activity mActivity;
    private Context mContext;
    private SpinnerCallBack mCallback;
    private boolean mRequired = false;
    /**
     * Not clamped to the entries, so it can point outside them, and then getValue yields null.
     */
    private int mDefaultIndex = 0;
    /**
     * The explicit selection; through setValue it may be an object that is not in mSpinnerObject.
     */
    private FormSpinnerObject mValue;
    private int mTag;

    public static FormElementSpinner createInstance() {
        return new FormElementSpinner();
    }

    public FormElementSpinner setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Replaces the entries. A selected entry whose key is also in the new list stays selected (as
     * the new list's entry); otherwise the selection goes back to the first entry.
     */
    public FormElementSpinner setSpinnerObject(List<FormSpinnerObject> spinnerObject) {
        List<FormSpinnerObject> objects = spinnerObject != null ? spinnerObject : new ArrayList<FormSpinnerObject>();
        FormSpinnerObject kept = null;
        // Example: if mValue is keyed "b" and the new entries are a, b, c, the new b is kept and
        // mDefaultIndex becomes 1. If no key matches, mValue clears and the index resets to 0.
        if (mValue != null) {
            for (FormSpinnerObject o : objects) {
                // Null entries and null keys are skipped, so a selection whose key is null is
                // never carried over.
                if (o != null && o.getKey() != null && o.getKey().equals(mValue.getKey())) {
                    kept = o;
                    break;
                }
            }
        }
        this.mSpinnerObject = objects;
        // Dropping the cache makes the next getSpinnerAdapter wrap the new list instead of the old
        // one.
        this.mSpinnerAdapter = null;
        this.mValue = kept;
        // kept was taken from objects, so indexOf finds its first position there.
        this.mDefaultIndex = kept != null ? objects.indexOf(kept) : 0;
        return this;
    }

    public List<FormSpinnerObject> getSpinnerObject() {
        return mSpinnerObject;
    }

    /**
     * An adapter over the current entries, made once per setSpinnerObject call; null while
     * neither a context nor an activity is set.
     */
    public FormSpinAdapter getSpinnerAdapter() {
        if (mSpinnerAdapter == null) {
            // mContext takes priority, and the activity serves only as a fallback.
            Context context = mContext != null ? mContext : mActivity;
            if (context == null) {
                // Nothing is cached on this path, so a later call after a context is set still
                // builds the adapter.
                return null;
            }
            mSpinnerAdapter = new FormSpinAdapter(context, mSpinnerObject);
        }
        return mSpinnerAdapter;
    }

    public FormElementSpinner setActivity(Activity activity) {
        this.mActivity = activity;
        return this;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public FormElementSpinner setContext(Context context) {
        // Only a different context drops the adapter; setting the same context again keeps the
        // cached one.
        if (context != mContext) {
            mSpinnerAdapter = null;
        }
        this.mContext = context;
        return this;
    }

    public Context getContext() {
        return mContext;
    }

    public FormElementSpinner setCallback(SpinnerCallBack callback) {
        this.mCallback = callback;
        return this;
    }

    public SpinnerCallBack getCallback() {
        return mCallback;
    }

    public FormElementSpinner setRequired(boolean required) {
        this.mRequired = required;
        return this;
    }

    /**
     * Selects the entry at index; an index outside the entries selects nothing.
     */
    public FormElementSpinner setDefaultIndex(int index) {
        // The index is stored even when out of range. Example: with three entries,
        // setDefaultIndex(5) clears mValue, and getValue then returns null.
        this.mDefaultIndex = index;
        if (index >= 0 && index < mSpinnerObject.size()) {
            this.mValue = mSpinnerObject.get(index);
        } else {
            this.mValue = null;
        }
        return this;
    }

    public int getDefaultIndex() {
        return mDefaultIndex;
    }

    /**
     * mDefaultIndex is left unchanged here, so the value and the index may name different entries.
     * Passing null lets getValue fall back to the index.
     */
    public FormElementSpinner setValue(FormSpinnerObject value) {
        this.mValue = value;
        return this;
    }

    /**
     * The selected entry; while none is set, the entry at the default index, or null when there
     * are no entries or the default index is outside them.
     */
    public FormSpinnerObject getValue() {
        // Check order: the explicit selection first, then the empty case, then a range check on
        // the default index.
        if (mValue != null) {
            return mValue;
        }
        if (mSpinnerObject.isEmpty()) {
            return null;
        }
        if (mDefaultIndex >= 0 && mDefaultIndex < mSpinnerObject.size()) {
            return mSpinnerObject.get(mDefaultIndex);
        }
        return null;
    }

    public FormElementSpinner setTag(int tag) {
        this.mTag = tag;
        return this;
    }

    public int getTag() {
        return mTag;
    }

    @Override
    public String getElementType() {
        return "Spinner";
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public boolean isRequired() {
        return mRequired;
    }
}
