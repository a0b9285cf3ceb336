/*
 * Stand-in for LovelyDialog's ViewConfigurator (com.yarolegovich:lovely-dialog, not served): lets the
 * caller set up a view the dialog creates (the text input's EditText).
 */
package com.yarolegovich.lovelydialog;

import android.view.View;

public interface ViewConfigurator<T extends View> {
    void configureView(T view);
}
