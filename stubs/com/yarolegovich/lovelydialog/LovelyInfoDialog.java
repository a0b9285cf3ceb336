/*
 * Stand-in for LovelyDialog's LovelyInfoDialog (com.yarolegovich:lovely-dialog, not served): an
 * information dialog with icon, title and message and a single OK button that closes it.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;

public class LovelyInfoDialog extends AbsLovelyDialog<LovelyInfoDialog> {

    public LovelyInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void fillButtons() {
        addButton(context.getString(android.R.string.ok), null);
    }
}
