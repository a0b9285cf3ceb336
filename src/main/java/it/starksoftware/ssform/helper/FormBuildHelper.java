/*
 * Turns a list of form objects into RecyclerView rows and keeps the two in step. addFormElements
 * puts objects into mRows with a lasting id, but nothing shows until refreshView copies the
 * visible ones into mShownRows and notifies FormAdapter, which picks a holder class per object
 * class. Holders write user input straight into the bound object, drop its entry in mErrors and
 * then call its callback; the date and image pickers do the same through dialogs and a headless
 * fragment. validateForm fills mErrors from mRows and redraws, so the errors appear on the next
 * bind.
 */
package it.starksoftware.ssform.helper;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.starksoftware.ssform.adapter.FormSpinAdapter;
import it.starksoftware.ssform.model.FormDivider;
import it.starksoftware.ssform.model.FormElement;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementDateTime;
import it.starksoftware.ssform.model.FormElementImageView;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormElementSquareImageView;
import it.starksoftware.ssform.model.FormElementSwitch;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpacer;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.FormSubtitle;
import it.starksoftware.ssform.model.Validator;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a form inside a RecyclerView from a list of FormObjects: one row per visible object and
 * one kind of row per element class, all built in code. What the user types, switches, selects or
 * picks is stored straight into the element objects, and then the element's callback is told.
 */
public class FormBuildHelper {

    /**
     * Row view types returned by viewTypeOf; VIEW_EMPTY covers any object class not listed and
     * becomes a blank row of zero height.
     */
    private static final int VIEW_EMPTY = 0;
    private static final int VIEW_HEADER = 1;
    private static final int VIEW_SUBTITLE = 2;
    private static final int VIEW_SPACER = 3;
    private static final int VIEW_DIVIDER = 4;
    private static final int VIEW_ELEMENT = 5;
    private static final int VIEW_INPUT_LAYOUT = 6;
    private static final int VIEW_BUTTON = 7;
    private static final int VIEW_DATE_TIME = 8;
    private static final int VIEW_IMAGE = 9;
    private static final int VIEW_SQUARE_IMAGE = 10;
    private static final int VIEW_SPINNER = 11;
    private static final int VIEW_SWITCH = 12;

    /**
     * Input type codes of FormElement and FormElementInputLayout; any other code is plain text.
     */
    private static final int INPUT_MULTI_LINE_TEXT = 2;
    private static final int INPUT_NUMBER = 11;
    private static final int INPUT_SIGNED_NUMBER = 12;

    /**
     * Picker modes of FormElementDateTime; any other mode picks a date only.
     */
    private static final int PICK_TIME = 7;
    private static final int PICK_DATE_TIME = 9;

    /**
     * Text colour of the error lines under spinner and date rows; text rows show their errors
     * through TextInputLayout instead.
     */
    private static final int ERROR_COLOR = 0xFFD32F2F;
    /**
     * Tag the picker fragment is added under; each pickImage call adds a fresh fragment with it.
     */
    private static final String IMAGE_PICKER_TAG = "it.starksoftware.ssform.ImagePicker";

    /**
     * Fallback context for dialogs when no activity was given; rows take their context from the
     * RecyclerView instead.
     */
    private final Context mContext;
    private final Activity mActivity;
    /**
     * May be null: the form data is still kept and validated, but no adapter is attached, so
     * nothing is drawn.
     */
    private final RecyclerView mRecyclerView;
    /**
     * Hosts the image picker fragment; when null, tapping an image does nothing.
     */
    private final FragmentManager mFragmentManager;
    /**
     * Reads mShownRows directly, so that list may only change together with a notify call, as
     * refreshView does.
     */
    private final FormAdapter mAdapter = new FormAdapter();

    /**
     * Every added object with its row id; the id stays with the object so rows keep their views
     * (and a focused field its focus) across refreshes.
     */
    private final List<Row> mRows = new ArrayList<>();
    /**
     * The visible subset of mRows in the same order, rebuilt only by refreshView; adapter
     * positions index into it.
     */
    private final List<Row> mShownRows = new ArrayList<>();
    /**
     * Keyed by identity, so two elements that are equal by equals still carry separate errors.
     * validateForm sets the entries, and they are removed when the user edits, selects or picks on
     * that element.
     */
    private final Map<FormObject, String> mErrors = new IdentityHashMap<>();
    /**
     * Grows by one per added object and is not reset by removeAllElements, so no id is given to
     * two objects. For example, after three objects are added and the form is cleared, the next
     * object gets id 4.
     */
    private long mNextRowId = 1;

    /**
     * A null RecyclerView leaves the form undrawn, a null activity makes dialogs use the context,
     * and a null fragment manager turns image picking off.
     */
    public FormBuildHelper(Context context, Activity activity, RecyclerView recyclerView, FragmentManager fragmentManager) {
        this.mContext = context;
        this.mActivity = activity;
        this.mRecyclerView = recyclerView;
        this.mFragmentManager = fragmentManager;

        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Changed rows are rebound in place, so a Spinner handed to a callback stays on screen.
            if (mRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }
            // Until the first refreshView the attached adapter reports no rows, since mShownRows
            // starts empty.
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Appends the objects, in order, after those already added. They are shown on the next
     * refreshView.
     */
    public void addFormElements(List<? extends FormObject> formObjects) {
        // A null list adds nothing, and null entries inside a list are skipped, so no row ever
        // holds a null object.
        if (formObjects == null) {
            return;
        }
        for (FormObject formObject : formObjects) {
            if (formObject != null) {
                // Each object gets its id once, here; adding the same object twice gives it two
                // rows with different ids.
                mRows.add(new Row(formObject, mNextRowId++));
            }
        }
    }

    /**
     * Removes every object, with any errors shown for them, and empties the form.
     */
    public void removeAllElements() {
        // Clears the pending errors too, so elements added again later start without an error;
        // mNextRowId keeps counting.
        mRows.clear();
        mErrors.clear();
        refreshView();
    }

    /**
     * Redraws the form from the objects: their current values, titles and visibility.
     */
    public void refreshView() {
        // RecyclerView refuses adapter notifications while it computes a layout, for example when
        // an element callback fired during that pass calls back into this helper. In that case the
        // redraw is posted to run after the pass.
        if (mRecyclerView != null && mRecyclerView.isComputingLayout()) {
            mRecyclerView.post(this::refreshView);
            return;
        }
        // Visibility is read from the objects at this moment, so changing an element's visibility
        // takes effect only on the next refreshView.
        mShownRows.clear();
        for (Row row : mRows) {
            if (isShown(row.formObject)) {
                mShownRows.add(row);
            }
        }
        // A full change notice; with stable ids the RecyclerView can match old and new rows by id
        // and keep the views of rows that stayed.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws only the spinner rows whose element has this tag, e.g. after its entries were
     * replaced.
     */
    public void refreshSpinnerByTag(int tag) {
        // Deferred during layout for the same reason as in refreshView.
        if (mRecyclerView != null && mRecyclerView.isComputingLayout()) {
            mRecyclerView.post(() -> refreshSpinnerByTag(tag));
            return;
        }
        // Positions in mShownRows are the adapter positions, so a spinner with this tag is found
        // only if it was shown at the last refreshView. Several spinners that share the tag are
        // all redrawn.
        for (int i = 0; i < mShownRows.size(); i++) {
            FormObject formObject = mShownRows.get(i).formObject;
            if (formObject instanceof FormElementSpinner && ((FormElementSpinner) formObject).getTag() == tag) {
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Checks every shown required element and returns one Validator per element without a value
     * (blank text, no date, no selection), in form order; empty when the form is valid. Each
     * failing element shows the message as its error until the user changes it.
     */
    public List<Validator> validateForm() {
        List<Validator> invalids = new ArrayList<>();
        // Old errors are dropped first, so a field fixed since the last call loses its error even
        // if nobody edited it afterwards.
        mErrors.clear();
        for (Row row : mRows) {
            FormObject formObject = row.formObject;
            // Walks mRows but asks isShown afresh, so an element hidden since the last redraw is
            // not reported. For example, a required FormElement whose value is three spaces has no
            // value and is reported.
            if (!isShown(formObject) || !formObject.isRequired() || hasValue(formObject)) {
                continue;
            }
            // Stored by element identity, so the matching row shows this text on its next bind.
            String message = requiredMessage(formObject);
            mErrors.put(formObject, message);
            invalids.add(new Validator(formObject, message));
        }
        // Redraws so the rows pick up the new error texts before the caller sees the list.
        refreshView();
        return invalids;
    }

    /**
     * Only these four classes carry a visibility flag; every other object is always shown.
     */
    private static boolean isShown(FormObject formObject) {
        if (formObject instanceof FormSubtitle) {
            return ((FormSubtitle) formObject).getCustomVisibility();
        } else if (formObject instanceof FormSpacer) {
            return ((FormSpacer) formObject).getVisibility();
        } else if (formObject instanceof FormElementButton) {
            return ((FormElementButton) formObject).getVisibility();
        } else if (formObject instanceof FormElementDateTime) {
            return ((FormElementDateTime) formObject).getVisibility();
        }
        return true;
    }

    /**
     * Objects with nothing to fill in, such as headers, buttons and switches, count as filled, so
     * being required never makes them fail.
     */
    private static boolean hasValue(FormObject formObject) {
        if (formObject instanceof FormElementInputLayout) {
            return !isBlank(((FormElementInputLayout) formObject).getValue());
        } else if (formObject instanceof FormElement) {
            return !isBlank(((FormElement) formObject).getValue());
        } else if (formObject instanceof FormElementDateTime) {
            return ((FormElementDateTime) formObject).getValue() != null;
        } else if (formObject instanceof FormElementSpinner) {
            return ((FormElementSpinner) formObject).getValue() != null;
        } else if (formObject instanceof FormElementImageView) {
            return ((FormElementImageView) formObject).getValue() != null;
        }
        return true;
    }

    /**
     * Whitespace counts as empty: null, "" and "  " are all blank, " a " is not.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The element's required response message, or else its title or hint.
     */
    private static String requiredMessage(FormObject formObject) {
        String message = null;
        String title = null;
        if (formObject instanceof FormElementInputLayout) {
            message = ((FormElementInputLayout) formObject).getRequiredResponseMessage();
            title = ((FormElementInputLayout) formObject).getmHint();
        } else if (formObject instanceof FormElement) {
            message = ((FormElement) formObject).getRequiredResponseMessage();
            title = ((FormElement) formObject).getTitle();
        } else if (formObject instanceof FormElementDateTime) {
            message = ((FormElementDateTime) formObject).getRequiredResponseMessage();
            title = ((FormElementDateTime) formObject).getTitle();
        } else if (formObject instanceof FormElementSpinner) {
            // Spinner and image elements have no required message getter, so their message is the
            // title, or "Required" when that is empty too.
            title = ((FormElementSpinner) formObject).getTitle();
        } else if (formObject instanceof FormElementImageView) {
            title = ((FormElementImageView) formObject).getTitle();
        }
        // TextUtils.isEmpty treats null and "" alike; a message of only spaces is still used as it
        // is.
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        return TextUtils.isEmpty(title) ? "Required" : title;
    }

    /**
     * Maps the element's type code to Android input type flags. For example, 12 gives a number
     * keyboard that allows a minus sign, and an unknown code such as 0 gives plain text.
     */
    private static int inputTypeOf(int type) {
        switch (type) {
            case INPUT_MULTI_LINE_TEXT:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            case INPUT_NUMBER:
                return InputType.TYPE_CLASS_NUMBER;
            case INPUT_SIGNED_NUMBER:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * The first matching test wins, which is why the square image test comes before the plain
     * image one; an object of no listed class gets VIEW_EMPTY and a zero-height row.
     */
    private static int viewTypeOf(FormObject formObject) {
        if (formObject instanceof FormHeader) {
            return VIEW_HEADER;
        } else if (formObject instanceof FormSubtitle) {
            return VIEW_SUBTITLE;
        } else if (formObject instanceof FormSpacer) {
            return VIEW_SPACER;
        } else if (formObject instanceof FormDivider) {
            return VIEW_DIVIDER;
        } else if (formObject instanceof FormElement) {
            return VIEW_ELEMENT;
        } else if (formObject instanceof FormElementInputLayout) {
            return VIEW_INPUT_LAYOUT;
        } else if (formObject instanceof FormElementButton) {
            return VIEW_BUTTON;
        } else if (formObject instanceof FormElementDateTime) {
            return VIEW_DATE_TIME;
        } else if (formObject instanceof FormElementSquareImageView) {
            return VIEW_SQUARE_IMAGE;
        } else if (formObject instanceof FormElementImageView) {
            return VIEW_IMAGE;
        } else if (formObject instanceof FormElementSpinner) {
            return VIEW_SPINNER;
        } else if (formObject instanceof FormElementSwitch) {
            return VIEW_SWITCH;
        }
        return VIEW_EMPTY;
    }

    /**
     * Dialogs need an activity; the plain context is used only when none was given.
     */
    private Context dialogContext() {
        return mActivity != null ? mActivity : mContext;
    }

    //region date and time pickers

    private void showPicker(final FormElementDateTime element) {
        final Context context = dialogContext();
        final Calendar calendar = Calendar.getInstance();
        // The pickers open on the current value, else on the element's default date, else on the
        // current time when both are null.
        Date start = element.getValue() != null ? element.getValue() : element.getDetafultDate();
        if (start != null) {
            calendar.setTime(start);
        }

        if (element.getType() == PICK_TIME) {
            // Time of day (or a duration) on a 24-hour clock; the date part of the start is kept.
            showTimePicker(context, element, calendar, true);
            return;
        }

        // The picker's month is zero-based like Calendar.MONTH, so it is stored unchanged.
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // In date-and-time mode the chosen date stays in the calendar and the time picker
            // follows, using the device's 12- or 24-hour setting.
            if (element.getType() == PICK_DATE_TIME) {
                showTimePicker(context, element, calendar,
                        android.text.format.DateFormat.is24HourFormat(context));
            } else {
                // A picked date stands for its whole day, starting at midnight.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                onDatePicked(element, calendar.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Bounds are passed in epoch milliseconds; without them the picker allows any date.
        if (element.getMinDate() != null) {
            dialog.getDatePicker().setMinDate(element.getMinDate().getTime());
        }
        if (element.getMaxDate() != null) {
            dialog.getDatePicker().setMaxDate(element.getMaxDate().getTime());
        }
        dialog.show();
    }

    /**
     * Writes hour and minute into the shared calendar and keeps its date part. Seconds and
     * milliseconds are zeroed, so picking 14:30 stores exactly 14:30:00.000.
     */
    private void showTimePicker(Context context, final FormElementDateTime element, final Calendar calendar, boolean is24Hour) {
        new TimePickerDialog(context, (view, hourOfDay, minute) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            onDatePicked(element, calendar.getTime());
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), is24Hour).show();
    }

    /**
     * The value is stored and the error removed before the redraw, and the callback runs last, so
     * it already sees the new value and the form already shows it.
     */
    private void onDatePicked(FormElementDateTime element, Date date) {
        element.setValue(date);
        mErrors.remove(element);
        refreshView();
        if (element.getCallback() != null) {
            element.getCallback().callbackDateTimeReturn(date, element, element.getTag());
        }
    }

    private String formatDate(Context context, FormElementDateTime element) {
        Date date = element.getValue();
        // An unset date shows as an empty string, which lets the row's "-" hint appear.
        if (date == null) {
            return "";
        }
        String dateText = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
        // Time mode always shows a 24-hour HH:mm such as 09:05, matching its 24-hour picker;
        // date-and-time mode follows the device's time format.
        if (element.getType() == PICK_TIME) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        } else if (element.getType() == PICK_DATE_TIME) {
            return dateText + " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
        }
        return dateText;
    }

    //endregion

    //region image picking

    /**
     * Asks the user for an image through a headless fragment; a picked image becomes the
     * element's value and the form is redrawn.
     */
    private void pickImage(final FormElementImageView element) {
        // Adding a fragment after the state was saved would throw, so in that case, and with a
        // destroyed or missing manager, the tap is ignored.
        if (mFragmentManager == null || mFragmentManager.isStateSaved() || mFragmentManager.isDestroyed()) {
            return;
        }
        ImagePickerFragment fragment = new ImagePickerFragment();
        // The listener holds the element itself, not its row, so the image lands on the right
        // element even if the row's view was reused meanwhile; image elements get no callback.
        fragment.setListener(bitmap -> {
            element.setValue(bitmap);
            mErrors.remove(element);
            refreshView();
        });
        // The commit runs later on the main thread; the fragment's onCreate then starts the system
        // picker.
        mFragmentManager.beginTransaction().add(fragment, IMAGE_PICKER_TAG).commit();
    }

    /**
     * Opens the system picker for one image and hands the decoded bitmap to its listener, then
     * removes itself. A fragment recreated by the system has no listener and just goes away.
     */
    public static class ImagePickerFragment extends Fragment {

        /**
         * Identifies this fragment's own request in onActivityResult.
         */
        private static final int REQUEST_PICK_IMAGE = 4801;
        /**
         * Edge limit in pixels that decode uses when choosing a sample size.
         */
        private static final int MAX_IMAGE_SIZE = 2048;

        interface Listener {
            void onImagePicked(Bitmap bitmap);
        }

        private Listener mListener;

        /**
         * The system needs a public no-argument constructor to recreate the fragment.
         */
        public ImagePickerFragment() {
        }

        void setListener(Listener listener) {
            this.mListener = listener;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A saved state means the fragment was recreated after its picker had already started,
            // and starting another would open a second picker. The result still arrives, but with
            // no listener it is dropped.
            if (savedInstanceState != null) {
                return;
            }
            // Any app offering openable image content can answer, and the returned content URI is
            // read through the content resolver.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                removeSelf();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PICK_IMAGE) {
                return;
            }
            // A cancelled pick, an empty result, a missing listener or a detached fragment all
            // skip decoding, and a failed decode skips the listener.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    && mListener != null && getContext() != null) {
                Bitmap bitmap = decode(getContext().getContentResolver(), data.getData());
                if (bitmap != null) {
                    mListener.onImagePicked(bitmap);
                }
            }
            // Removed after every result, so no finished picker fragment stays in the manager.
            removeSelf();
        }

        private void removeSelf() {
            if (isAdded()) {
                // State loss is allowed because the result can arrive around the time the activity
                // saves its state, when a plain commit would throw; isAdded skips a fragment that
                // is no longer attached.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        /**
         * Decodes the image, halving its size while both sides stay above MAX_IMAGE_SIZE; null when
         * it cannot be read.
         */
        private static Bitmap decode(ContentResolver resolver, Uri uri) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The bounds pass uses up the first stream, so the image is opened again below for
                // the real decode; try-with-resources closes both streams.
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) {
                        return null;
                    }
                    BitmapFactory.decodeStream(in, null, bounds);
                }
                // Doubles the sample size while halving once more would keep both sides at or
                // above MAX_IMAGE_SIZE. For 8192 by 6000 pixels: at 1 the halves are 4096 and
                // 3000, so it becomes 2; at 2 the quarters are 2048 and 1500, so it stops, and the
                // decode gives about 4096 by 3000. A 5000 by 4000 image stays at 1.
                int sampleSize = 1;
                while (bounds.outWidth / (sampleSize * 2) >= MAX_IMAGE_SIZE
                        && bounds.outHeight / (sampleSize * 2) >= MAX_IMAGE_SIZE) {
                    sampleSize *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                try (InputStream in = resolver.openInputStream(uri)) {
                    return in == null ? null : BitmapFactory.decodeStream(in, null, options);
                }
            } catch (IOException | SecurityException e) {
                return null;
            }
        }
    }

    //endregion

    //region rows

    private static class Row {
        final FormObject formObject;
        final long id;

        Row(FormObject formObject, long id) {
            this.formObject = formObject;
            this.id = id;
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates; at a density of 2.625, 16 gives
     * 42 and 6 gives 15 (from 15.75).
     */
    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Every row except the blank ones is a vertical LinearLayout; its layout params are
     * RecyclerView ones because it is the item view itself.
     */
    private static LinearLayout newRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(dp(context, 16), dp(context, 6), dp(context, 16), dp(context, 6));
        return row;
    }

    private static TextView newCaption(Context context) {
        TextView caption = new TextView(context);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        caption.setTextColor(Color.GRAY);
        return caption;
    }

    /**
     * Hidden until showError gives it a message.
     */
    private static TextView newErrorText(Context context) {
        TextView error = new TextView(context);
        error.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        error.setTextColor(ERROR_COLOR);
        error.setVisibility(View.GONE);
        return error;
    }

    /**
     * Layout params for the children of a row: full width, content height.
     */
    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A null message also clears the text and hides the line, so rows without an error take no
     * space.
     */
    private void showError(TextView errorView, FormObject formObject) {
        String error = mErrors.get(formObject);
        errorView.setText(error);
        errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Serves rows straight from mShownRows and never copies that list.
     */
    private class FormAdapter extends RecyclerView.Adapter<RowHolder> {

        FormAdapter() {
            // Stable ids come from Row.id, so RecyclerView can keep a row's view, and a focused
            // field its focus, across the full notifications of refreshView.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return mShownRows.size();
        }

        @Override
        public long getItemId(int position) {
            return mShownRows.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends only on the object's class, so a holder is rebound only to
            // objects of the type it was built for.
            return viewTypeOf(mShownRows.get(position).formObject);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            switch (viewType) {
                case VIEW_HEADER:
                    return new HeaderHolder(context);
                case VIEW_SUBTITLE:
                    return new SubtitleHolder(context);
                case VIEW_SPACER:
                    // Spacers are 16dp empty bands, dividers 1dp lines, and unknown objects
                    // zero-height rows.
                    return new BlankHolder(context, 16, false);
                case VIEW_DIVIDER:
                    return new BlankHolder(context, 1, true);
                case VIEW_ELEMENT:
                // Both kinds of text element share one holder, which tells them apart in bind.
                case VIEW_INPUT_LAYOUT:
                    return new TextHolder(context);
                case VIEW_BUTTON:
                    return new ButtonHolder(context);
                case VIEW_DATE_TIME:
                    return new DateTimeHolder(context);
                case VIEW_IMAGE:
                    return new ImageHolder(context, false);
                case VIEW_SQUARE_IMAGE:
                    return new ImageHolder(context, true);
                case VIEW_SPINNER:
                    return new SpinnerHolder(context);
                case VIEW_SWITCH:
                    return new SwitchHolder(context);
                default:
                    return new BlankHolder(context, 0, false);
            }
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            // A holder is reused for other objects of the same type, so bind must set every piece
            // of view state it owns.
            holder.bind(mShownRows.get(position).formObject);
        }
    }

    /**
     * Base of all row holders; each subclass builds its views once in its constructor and only
     * updates them in bind.
     */
    private abstract static class RowHolder extends RecyclerView.ViewHolder {

        RowHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(FormObject formObject);
    }

    private static class HeaderHolder extends RowHolder {
        private final TextView mTitle;

        HeaderHolder(Context context) {
            super(newRow(context));
            LinearLayout row = (LinearLayout) itemView;
            // Headers get more space above them than other rows, to set off a new section.
            row.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 4));
            mTitle = new TextView(context);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            mTitle.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(mTitle, matchWidth());
        }

        @Override
        void bind(FormObject formObject) {
            mTitle.setText(((FormHeader) formObject).getTitle());
        }
    }

    private static class SubtitleHolder extends RowHolder {
        private final TextView mTitle;

        SubtitleHolder(Context context) {
            super(newRow(context));
            mTitle = new TextView(context);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            mTitle.setTextColor(Color.GRAY);
            ((LinearLayout) itemView).addView(mTitle, matchWidth());
        }

        @Override
        void bind(FormObject formObject) {
            mTitle.setText(((FormSubtitle) formObject).getTitle());
        }
    }

    /**
     * Spacers, dividers and rows of unknown objects: an empty band of the given height.
     */
    private static class BlankHolder extends RowHolder {

        /**
         * The band's height is fixed at creation from heightDp, and bind leaves it untouched since
         * these rows show no data.
         */
        BlankHolder(Context context, int heightDp, boolean line) {
            super(new View(context));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(context, heightDp));
            // Only dividers get side and vertical margins and a background colour; spacers stay
            // transparent.
            if (line) {
                params.setMargins(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
                itemView.setBackgroundColor(0x1F000000);
            }
            itemView.setLayoutParams(params);
        }

        @Override
        void bind(FormObject formObject) {
        }
    }

    /**
     * FormElementInputLayout (hint floating over the text) and FormElement (title as the hint,
     * read-only when disabled).
     */
    private class TextHolder extends RowHolder {
        private final TextInputLayout mLayout;
        private final TextInputEditText mEditText;
        /**
         * The object last bound; the text listener, added once, writes into whichever object this
         * is at the time of an edit.
         */
        private FormObject mElement;
        /**
         * True while bind runs, so the text that bind itself sets is not taken for user input.
         */
        private boolean mBinding = false;

        TextHolder(Context context) {
            super(newRow(context));
            mLayout = new TextInputLayout(context);
            mEditText = new TextInputEditText(mLayout.getContext());
            mLayout.addView(mEditText, matchWidth());
            ((LinearLayout) itemView).addView(mLayout, matchWidth());
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onTextEdited(s.toString());
                }
            });
        }

        @Override
        void bind(FormObject formObject) {
            mBinding = true;
            mElement = formObject;
            String hint;
            String value;
            int type;
            // Input layouts are always enabled; only FormElement rows read an enabled flag.
            boolean enabled = true;
            if (formObject instanceof FormElementInputLayout) {
                FormElementInputLayout element = (FormElementInputLayout) formObject;
                hint = element.getmHint();
                value = element.getValue();
                type = element.getType();
            } else {
                FormElement element = (FormElement) formObject;
                hint = element.getTitle();
                value = element.getValue();
                type = element.getType();
                enabled = element.isEnabled();
            }
            mLayout.setHint(hint);
            int inputType = inputTypeOf(type);
            // A reused holder gets a new input type only when the bound element's type code
            // differs from the one it shows.
            if (mEditText.getInputType() != inputType) {
                mEditText.setInputType(inputType);
            }
            mLayout.setEnabled(enabled);
            mEditText.setEnabled(enabled);
            String text = value == null ? "" : value;
            // Text is replaced only when it differs from what is shown, so a redraw while the user
            // types keeps the cursor. When it is replaced, the cursor goes to the end, e.g. after
            // position 5 for "hello".
            if (!text.contentEquals(mEditText.getText())) {
                mEditText.setText(text);
                mEditText.setSelection(text.length());
            }
            String error = mErrors.get(formObject);
            if (error == null) {
                // Turning the error off as well as clearing it lets the layout drop the space its
                // error line took.
                mLayout.setError(null);
                mLayout.setErrorEnabled(false);
            } else {
                mLayout.setError(error);
            }
            mBinding = false;
        }

        private void onTextEdited(String text) {
            // Ignores text set during bind, and edits made before any object was bound.
            if (mBinding || mElement == null) {
                return;
            }
            // The first edit after a failed validation removes the error from the map and from the
            // field at once, without a redraw.
            if (mErrors.remove(mElement) != null) {
                mLayout.setError(null);
                mLayout.setErrorEnabled(false);
            }
            // Input layouts store the text and report it through their callback; plain
            // FormElements only store it.
            if (mElement instanceof FormElementInputLayout) {
                FormElementInputLayout element = (FormElementInputLayout) mElement;
                element.setValue(text);
                if (element.getCallback() != null) {
                    element.getCallback().callbackEditTextReturn(element, element.getTag());
                }
            } else if (mElement instanceof FormElement) {
                ((FormElement) mElement).setValue(text);
            }
        }
    }

    /**
     * The click listener is set once and reads mElement at click time, so it always acts on the
     * button element currently bound.
     */
    private static class ButtonHolder extends RowHolder {
        private final AppCompatButton mButton;
        private FormElementButton mElement;

        ButtonHolder(Context context) {
            super(newRow(context));
            mButton = new AppCompatButton(context);
            ((LinearLayout) itemView).addView(mButton, matchWidth());
            mButton.setOnClickListener(v -> {
                FormElementButton element = mElement;
                if (element != null && element.getButtonCallBack() != null) {
                    element.getButtonCallBack().callbackButtonReturn(element, element.getTag());
                }
            });
        }

        @Override
        void bind(FormObject formObject) {
            mElement = (FormElementButton) formObject;
            mButton.setText(mElement.getTitle());
        }
    }

    private class SwitchHolder extends RowHolder {
        private final SwitchCompat mSwitch;
        private FormElementSwitch mElement;

        SwitchHolder(Context context) {
            super(newRow(context));
            mSwitch = new SwitchCompat(context);
            ((LinearLayout) itemView).addView(mSwitch, matchWidth());
        }

        @Override
        void bind(FormObject formObject) {
            mElement = (FormElementSwitch) formObject;
            // The old listener is removed first, so setting the checked state of a reused switch
            // does not report a change to the element just bound. The new listener stores the
            // value and then calls back.
            mSwitch.setOnCheckedChangeListener(null);
            mSwitch.setText(mElement.getTitle());
            mSwitch.setChecked(mElement.getValue());
            mSwitch.setEnabled(mElement.isEnabled());
            mSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                FormElementSwitch element = mElement;
                if (element == null) {
                    return;
                }
                element.setValue(isChecked);
                if (element.getCallBack() != null) {
                    element.getCallBack().callbackSwitchReturn(element, element.getTag(), isChecked);
                }
            });
        }
    }

    private class SpinnerHolder extends RowHolder {
        private final TextView mTitle;
        private final AppCompatSpinner mSpinner;
        private final TextView mError;
        private FormElementSpinner mElement;
        /**
         * The last element and item passed on, used to drop a repeated report of the same
         * selection.
         */
        private FormElementSpinner mReportedElement;
        private FormSpinnerObject mReportedItem;

        SpinnerHolder(Context context) {
            super(newRow(context));
            LinearLayout row = (LinearLayout) itemView;
            mTitle = newCaption(context);
            mSpinner = new AppCompatSpinner(context);
            mError = newErrorText(context);
            row.addView(mTitle, matchWidth());
            row.addView(mSpinner, matchWidth());
            row.addView(mError, matchWidth());
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onSelected(parent.getItemAtPosition(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        @Override
        void bind(FormObject formObject) {
            mElement = (FormElementSpinner) formObject;
            mTitle.setText(mElement.getTitle());
            // An element with neither a context nor an activity is given the row's context before
            // its adapter is fetched.
            if (mElement.getContext() == null && mElement.getActivity() == null) {
                mElement.setContext(itemView.getContext());
            }
            FormSpinAdapter adapter = mElement.getSpinnerAdapter();
            // The adapter is set again only when the entries changed, so a redraw does not reset
            // the selection the user made.
            if (mSpinner.getAdapter() != adapter) {
                mSpinner.setAdapter(adapter);
            }
            FormSpinnerObject value = mElement.getValue();
            // indexOf finds the value by equals; a null value, or one not in the list, leaves the
            // spinner's current position as it is.
            int index = value != null ? mElement.getSpinnerObject().indexOf(value) : -1;
            if (index >= 0 && index != mSpinner.getSelectedItemPosition()) {
                mSpinner.setSelection(index);
            }
            showError(mError, mElement);
        }

        private void onSelected(Object item) {
            FormElementSpinner element = mElement;
            // Ignores reports that come before any bind or that carry something other than a
            // FormSpinnerObject.
            if (element == null || !(item instanceof FormSpinnerObject)) {
                return;
            }
            FormSpinnerObject selected = (FormSpinnerObject) item;
            // The same selection can be reported twice (at once and again after layout); it is
            // passed on once.
            if (element == mReportedElement && selected == mReportedItem) {
                return;
            }
            // Compared by identity. After binding to another element, or after another entry is
            // chosen, the next report passes; a repeat report of the entry just passed on, for the
            // same element, is dropped.
            mReportedElement = element;
            mReportedItem = selected;
            element.setValue(selected);
            // The error line is redrawn only when an error was actually removed.
            if (mErrors.remove(element) != null) {
                showError(mError, element);
            }
            if (element.getCallback() != null) {
                // The callback gets this row's live spinner.
                element.getCallback().callbackSpinnerReturn(selected, element.getTag(), mSpinner);
            }
        }
    }

    /**
     * Shows the formatted date under the title; the date itself changes only through the picker.
     */
    private class DateTimeHolder extends RowHolder {
        private final TextView mTitle;
        private final TextView mValue;
        private final TextView mError;
        private FormElementDateTime mElement;

        DateTimeHolder(Context context) {
            super(newRow(context));
            LinearLayout row = (LinearLayout) itemView;
            mTitle = newCaption(context);
            mValue = new TextView(context);
            mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mValue.setMinHeight(dp(context, 40));
            mValue.setPadding(0, dp(context, 8), 0, dp(context, 8));
            mValue.setHint("-");
            mError = newErrorText(context);
            row.addView(mTitle, matchWidth());
            row.addView(mValue, matchWidth());
            row.addView(mError, matchWidth());
            // The same listener goes on the row and on the value text, so a tap on the title, the
            // padding or the value opens the picker for the element bound at that moment.
            View.OnClickListener listener = v -> {
                if (mElement != null) {
                    showPicker(mElement);
                }
            };
            row.setOnClickListener(listener);
            mValue.setOnClickListener(listener);
        }

        @Override
        void bind(FormObject formObject) {
            mElement = (FormElementDateTime) formObject;
            mTitle.setText(mElement.getTitle());
            mValue.setText(formatDate(itemView.getContext(), mElement));
            showError(mError, mElement);
        }
    }

    private class ImageHolder extends RowHolder {
        private final TextView mTitle;
        private final ImageView mImage;
        private FormElementImageView mElement;

        /**
         * Square rows show a 120dp cropped thumbnail; other image rows are full width and 200dp
         * high, with the whole image fitted in.
         */
        ImageHolder(Context context, boolean square) {
            super(newRow(context));
            LinearLayout row = (LinearLayout) itemView;
            mTitle = newCaption(context);
            mImage = new ImageView(context);
            mImage.setBackgroundColor(0xFFEEEEEE);
            LinearLayout.LayoutParams params;
            if (square) {
                params = new LinearLayout.LayoutParams(dp(context, 120), dp(context, 120));
                mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 200));
                mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            params.topMargin = dp(context, 4);
            row.addView(mTitle, matchWidth());
            row.addView(mImage, params);
            // A tap starts picking for the element bound at that moment.
            mImage.setOnClickListener(v -> {
                if (mElement != null) {
                    pickImage(mElement);
                }
            });
        }

        @Override
        void bind(FormObject formObject) {
            mElement = (FormElementImageView) formObject;
            mTitle.setText(mElement.getTitle());
            // A null value clears the image, leaving only the background colour.
            mImage.setImageBitmap(mElement.getValue());
        }
    }

    //endregion
}
