/*
 * Wraps the given list for a spinner, with one stock layout for the closed spinner and another for
 * its open list.
 */
package it.starksoftware.ssform.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import it.starksoftware.ssform.model.FormSpinnerObject;

import java.util.List;

/**
 * Spinner adapter over FormSpinnerObjects, showing each entry's value (its toString) in the
 * platform's plain spinner rows.
 */
public class FormSpinAdapter extends ArrayAdapter<FormSpinnerObject> {

    public FormSpinAdapter(Context context, List<FormSpinnerObject> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        // Without this call the open list would reuse the closed-state row layout.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
