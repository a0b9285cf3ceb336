/*
 * Compound view that shows an event's note, its area text and its first-published date. Every
 * constructor inflates view_event_footer into this layout and binds the three text views, so the
 * setters work right after construction. setEvent fills all three views and keeps the event.
 * showTranslated can then switch the note between the original and a localized version. Before
 * setEvent, showTranslated does nothing.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.Strings;

public class EventFooterView extends RelativeLayout {

    @BindView(R.id.note_text) TextView mNoteText;
    @BindView(R.id.area_text) TextView mAreaText;
    @BindView(R.id.date_text) TextView mDateText;

    private Event mEvent;

    public EventFooterView(final Context context) {
        super(context);
        init(context);
    }

    public EventFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventFooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(final Context context) {
        inflate(context, R.layout.view_event_footer, this);
        ButterKnife.bind(this);
    }

    /**
     * The event must not be null. Line breaks in the note are reformatted before display. The date
     * text is written only when a published date exists, so otherwise it keeps its previous text.
     */
    public void setEvent(final Event event) {
        mEvent = event;
        String og = Strings.formatLineBreak(event.getNote());
        setNote(og);
        String area = Strings.getAreaDisplayText(mEvent.getCountry(), mEvent.getSubdivision());
        setArea(area);

        // First published date
        Date firstPublishedDate = mEvent.getPublishedDate();
        if (firstPublishedDate != null) {
            // The pattern yyyy/M/d prints month and day without leading zeros. The result fills
            // the placeholder in the first_published_format string resource.
            String dateStr = String.format(
                    getContext().getString(R.string.first_published_format),
                    DateFormat.format("yyyy/M/d", firstPublishedDate)
            );
            setDate(dateStr);
        }
    }

    public void setNote(final String note) {
        mNoteText.setText(note);
    }

    public void setArea(final String area) {
        mAreaText.setText(area);
    }

    public void setDate(final String date) {
        mDateText.setText(date);
    }

    public void showTranslated(boolean showsTranslated) {
        if (mEvent == null)
            return;

        // True reads the localized text stored for the "note" field, and false the original note.
        // Both pass through the same line-break formatting.
        String note = showsTranslated
                ? mEvent.getLocalizedTextForField("note")
                : mEvent.getNote();
        note = Strings.formatLineBreak(note);
        setNote(note);
    }
}
