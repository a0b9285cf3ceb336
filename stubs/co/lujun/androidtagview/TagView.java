/*
 * Stand-in for AndroidTagView (co.lujun:androidtagview, not served): one tag, a TextView on a
 * rounded background with a border, and the listener interface for tag taps.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This stub extends TextView, so text, padding and background follow TextView rules; the library's
 * TagView extends View and draws itself.
 */
public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }

    public TagView(Context context, String text) {
        super(context);
        setText(text);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int h = dp(10);
        int v = dp(4);
        setPadding(h, v, h, v);
    }

    public String getTagText() {
        return getText().toString();
    }

    /** Colours: background, border, text. */
    public void setTagColors(int backgroundColor, int borderColor, int textColor) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setStroke(Math.max(1, dp(1) / 2), borderColor);
        background.setCornerRadius(dp(15));
        setBackground(background);
        setTextColor(textColor);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
