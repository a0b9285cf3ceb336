/*
 * Builds a small form screen with the form library's builder. onCreate binds the RecyclerView,
 * creates the builder around it and calls setupForm. setupForm creates each element, keeps the
 * ones it will read later in fields, and hands all of them to the builder in display order.
 * Pressing the check button calls back into callbackButtonReturn, which asks the builder to
 * validate and then puts the kept elements' values into a dialog.
 */
package jp.co.renrirex.playground.test;

import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.starksoftware.ssform.helper.FormBuildHelper;
import it.starksoftware.ssform.interfaces.ButtonCallBack;
import it.starksoftware.ssform.model.FormElementButton;
import it.starksoftware.ssform.model.FormElementDateTime;
import it.starksoftware.ssform.model.FormElementInputLayout;
import it.starksoftware.ssform.model.FormElementSpinner;
import it.starksoftware.ssform.model.FormElementSwitch;
import it.starksoftware.ssform.model.FormHeader;
import it.starksoftware.ssform.model.FormObject;
import it.starksoftware.ssform.model.FormSpinnerObject;
import it.starksoftware.ssform.model.Validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * A developer screen for trying the form library: one element of each kind (text, number,
 * switch, date and time, choice) and a button that validates the form and shows what was
 * entered. Nothing in the app opens it; it is started directly.
 */
public class TestFormActivity extends AppCompatActivity implements ButtonCallBack {

    /**
     * Tag put on the check button; the callback compares the tag it receives against this value to
     * tell which button fired.
     */
    private static final int TAG_BUTTON_CHECK = 100;

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    private FormBuildHelper mFormBuilder;
    private FormElementInputLayout mFormName;
    private FormElementInputLayout mFormNumber;
    private FormElementSwitch mFormSwitch;
    private FormElementDateTime mFormDate;
    private FormElementSpinner mFormSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_form);
        // Fills mRecyclerView from the layout; this must come before the builder is created,
        // because the builder is given that view.
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Form test");
        }

        mFormBuilder = new FormBuildHelper(this, this, mRecyclerView, getSupportFragmentManager());
        setupForm();
    }

    private void setupForm() {
        // Marked required; when the name is left empty, this message is the one validateForm can
        // report and the dialog shows.
        mFormName = FormElementInputLayout.createInstance()
                .setmHint("Name *")
                .setType(1)
                .setRequired(true)
                .setRequiredResponseMessage("Please enter a name.");
        mFormNumber = FormElementInputLayout.createInstance()
                .setmHint("Number")
                .setType(11);
        mFormSwitch = FormElementSwitch.createInstance()
                .setTitle("Switch")
                .setValue(false);
        // Starts at the current date and time.
        mFormDate = FormElementDateTime.createInstance()
                .setTitle("Date and time")
                .setType(9)
                .setValue(new Date());
        // Each choice pairs a key with the label shown; the default index below preselects the
        // first one.
        List<FormSpinnerObject> choices = new ArrayList<>();
        choices.add(new FormSpinnerObject("a", "Choice A"));
        choices.add(new FormSpinnerObject("b", "Choice B"));
        choices.add(new FormSpinnerObject("c", "Choice C"));
        mFormSpinner = FormElementSpinner.createInstance()
                .setTitle("Choice")
                .setActivity(this)
                .setContext(this)
                .setSpinnerObject(choices)
                .setDefaultIndex(0);
        FormElementButton checkButton = FormElementButton.createInstance()
                .setTitle("Check")
                .setButtonCallBack(this)
                .setTag(TAG_BUTTON_CHECK);

        // The list order is the order on screen: the header first and the check button last.
        List<FormObject> formObjects = new ArrayList<>();
        formObjects.add(FormHeader.createInstance().setTitle("Form test"));
        formObjects.add(mFormName);
        formObjects.add(mFormNumber);
        formObjects.add(mFormSwitch);
        formObjects.add(mFormDate);
        formObjects.add(mFormSpinner);
        formObjects.add(checkButton);
        mFormBuilder.addFormElements(formObjects);
        // Called once, after all elements are added, so the list is redrawn with every element in
        // it.
        mFormBuilder.refreshView();
    }

    /**
     * Shows the validation messages, or else the values the elements hold.
     */
    @Override
    public void callbackButtonReturn(FormElementButton element, Object tag) {
        // The keyboard is hidden for every button, before the tag is checked, so an open text
        // field does not sit over the dialog.
        UiUtils.hideKeyboard(this);
        // Tags are compared as Integer; any other button, or a tag that is not an integer, is
        // ignored once the keyboard is hidden.
        if (!(tag instanceof Integer) || (Integer) tag != TAG_BUTTON_CHECK) {
            return;
        }

        // An empty list means every element passed. Otherwise each failure's message goes on its
        // own line, and the values are not shown.
        List<Validator> errors = mFormBuilder.validateForm();
        StringBuilder message = new StringBuilder();
        if (!errors.isEmpty()) {
            for (Validator validator : errors) {
                message.append(validator.getValidatorMessage()).append("\n");
            }
            UiUtils.showAlertDialog(this, message.toString());
            return;
        }

        // Date and choice are checked for null below and print as empty text; the other values are
        // appended as they are, so a null one prints as "null".
        Date date = mFormDate.getValue();
        FormSpinnerObject choice = mFormSpinner.getValue();
        message.append("Name: ").append(mFormName.getValue()).append("\n");
        message.append("Number: ").append(mFormNumber.getValue()).append("\n");
        message.append("Switch: ").append(mFormSwitch.getValue()).append("\n");
        // Formatted as a four-digit year, month and day separated by slashes, then 24-hour hours
        // and minutes.
        message.append("Date: ").append(date != null ? DateFormat.format("yyyy/MM/dd HH:mm", date) : "").append("\n");
        message.append("Choice: ").append(choice != null ? choice.getValue() : "");
        UiUtils.showInfoDialog(this, message.toString());
    }
}
