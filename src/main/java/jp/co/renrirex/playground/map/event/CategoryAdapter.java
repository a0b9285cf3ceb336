/*
 * Fills a RecyclerView list with one row per category snapshot of an event. Each category becomes
 * a title, a subtitle, colored tag chips, an entry button, a play count and a walking icon. The
 * snapshots and the event are fixed at construction. Packages, invoices, entries, trial and
 * invalid course ids and the translation flag arrive later through setters, and each setter
 * redraws every row. onBindViewHolder passes all of this state to ViewHolder.bind, which decodes
 * the snapshot and decides what each widget shows. Taps on the row, its chips or its entry button
 * are sent to the OnCategorySelectedListener.
 */
package jp.co.renrirex.playground.map.event;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.lujun.androidtagview.TagView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.revenuecat.purchases.Package;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.entry.Entry;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.LocalizedDocument;
import jp.co.renrirex.playground.purchase.Invoice;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.TagContainer;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final List<DocumentSnapshot> mCategoryrSnaps;
    private final Event mEvent;
    private final OnCategorySelectedListener mListener;

    /**
     * Any of these may still be null when rows are first bound. bind and its lookup helpers treat
     * null as no data and then add no tag or status from it.
     */
    private List<Invoice> mInvoices;
    private List<Package> mPackages;
    private List<Entry> mEntries;
    private Set<String> mTrialCourseIds;
    private Set<String> mInvalidCourseIds;

    /**
     * Receives the hideExtra argument; when true, every row hides its play count and walking icon.
     */
    private final boolean mIsTest;
    private final boolean mEnableEtryButton;
    /**
     * Starts false, so rows show the stored name and about text until setTranslated(true) is
     * called.
     */
    private boolean mIsTranslated = false;

    public CategoryAdapter(List<DocumentSnapshot> categorySnaps, Event event, boolean hideExtra, boolean enableEtryButton, OnCategorySelectedListener listener) {
        mCategoryrSnaps = categorySnaps;
        mEvent = event;
        mListener = listener;
        mIsTest = hideExtra;
        mEnableEtryButton = enableEtryButton;
    }

    /**
     * Both lists feed the single price tag in bind. notifyDataSetChanged rebinds every visible
     * row, not only the rows affected.
     */
    public void setPackagesAndInvoices(List<Package> packages, List<Invoice> invoices) {
        mPackages = packages;
        mInvoices = invoices;
        notifyDataSetChanged();
    }

    public void setEntries(List<Entry> entries) {
        mEntries = entries;
        notifyDataSetChanged();
    }

    // お試しのコース ID、無効なコース ID
    public void setTrialAndInvalidCourseIds(Set<String> trialCourseIds, Set<String> invalidCourseIds) {
        // A category counts as a trial only when its course is in the first set and it is also
        // marked for trial duration. A course in the second set adds a setup-incomplete tag.
        mTrialCourseIds = trialCourseIds;
        mInvalidCourseIds = invalidCourseIds;
        notifyDataSetChanged();
    }

    public void setTranslated(boolean isTranslated) {
        mIsTranslated = isTranslated;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.item_cell_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // position indexes the snapshot list directly, so the list must not change size without
        // the adapter being notified.
        DocumentSnapshot categorySnap = mCategoryrSnaps.get(position);
        viewHolder.bind(categorySnap, mEvent,
            mPackages, mInvoices,
            mEntries, mTrialCourseIds, mInvalidCourseIds,
            mEnableEtryButton, mIsTest, mIsTranslated,
            mListener);
    }

    @Override
    public int getItemCount() {
        return mCategoryrSnaps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.entry_button) Button mEntryButton;
        @BindView(R.id.walk_image_view) ImageView mWalkImageView;
        @BindView(R.id.num_plays_text) TextView mPlayCountView;
        @BindView(R.id.title_text) TextView mTitleView;
        @BindView(R.id.subtitle_text) TextView mSubtitleView;
        @BindView(R.id.tagcontainerLayout) TagContainer mTagContainer;

        private boolean mEnableEtryButton;
        /**
         * Counts calls to bind. A translation callback applies its text only if no later bind has
         * happened since it was started, so a recycled row does not show another category's
         * localized text.
         */
        private int mBindGeneration;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(DocumentSnapshot categorySnap,
                         Event event,
                         List<Package> packages, List<Invoice> invoices,
                         List<Entry> entries, Set<String> trialCourseIds, Set<String> invalidCourseIds,
                         boolean enableEntryButton,
                         boolean hideExtra, boolean isTranslated,
                         OnCategorySelectedListener listener) {
            mEnableEtryButton = enableEntryButton;
            // The pre-increment gives this bind a fresh number. For example, the third bind
            // captures 3; if the row is rebound before the callback arrives, mBindGeneration
            // becomes 4 and the late result is dropped.
            final int bindGeneration = ++mBindGeneration;
            Category category;

            // Any exception during conversion, like a null result, leads to the fallback row
            // below.
            try {
                category = Category.toObject(categorySnap);
            } catch (Exception exp) {
                category = null;
            }

            // A snapshot that cannot become a Category still shows its raw name field with an
            // error subtitle. Its tags are cleared, the entry button is gone, the play count is
            // empty and the walk icon is invisible.
            if (category == null) {
                setTitle(categorySnap.getString("name"));
                mSubtitleView.setText(R.string.data_not_set_correctly);
                mTagContainer.removeAllTags();
                mEntryButton.setVisibility(View.GONE);
                mPlayCountView.setText(null);
                mWalkImageView.setVisibility(View.INVISIBLE);
                return;
            }

            // The id comes from the snapshot. The invoice lookup, the entry lookup and the playing
            // check below all match on it.
            category.setId(categorySnap.getId());

            Resources resources = itemView.getResources();

            // If getLocalizedTextForField already returns text, that text is shown at once.
            // Otherwise the original text is shown first and replaced only if the callback later
            // reports success; a failure leaves the original in place.
            if (isTranslated) {
                if (!TextUtils.isEmpty(category.getName())) {
                    String localized = category.getLocalizedTextForField("name");
                    if (localized != null) {
                        setTitle(localized);
                    } else {
                        setTitle(category.getName());
                        category.getLocalizedTextForField("name", new LocalizedDocument.LocalizedTextCallback() {
                            @Override
                            public void onSuccess(String localizedName) {
                                if (bindGeneration == mBindGeneration) {
                                    setTitle(localizedName);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
                    }
                }

                if (!TextUtils.isEmpty(category.getAbout())) {
                    String localized = category.getLocalizedTextForField("about");
                    if (localized != null) {
                        setSubtitle(localized);
                    } else {
                        setSubtitle(category.getAbout());
                        category.getLocalizedTextForField("about", new LocalizedDocument.LocalizedTextCallback() {
                            @Override
                            public void onSuccess(String localizedAbout) {
                                if (bindGeneration == mBindGeneration) {
                                    setSubtitle(localizedAbout);
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                            }
                        });
                    }
                }
            } else {
                setTitle(category.getName());
                setSubtitle(category.getAbout());
            }

            // tags and colors are filled in step, one color resource id per tag, and their order
            // is the order in which the chips appear.
            List<String> tags = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();

            if (!category.isPublic()) {
                tags.add(resources.getString(R.string.unpublished));
                colors.add(R.color.gray_400);
            }

            // Trial status also hides the entry button further down.
            boolean isTrialCategory = category.isDurationMinutesForTrial()
                && trialCourseIds != null && trialCourseIds.contains(category.getCourse());

            if(invalidCourseIds != null && invalidCourseIds.contains(category.getCourse())) {
                tags.add(resources.getString(R.string.setup_incomplete));
                colors.add(R.color.flat_color_alizarin);
            }

            // A paid category gets at most one price tag, chosen in this order. First, an invoice
            // for this category shows its expiration status. Next, a pending paid item shows a
            // verifying tag. Last, the first package whose identifier equals the category's
            // package id shows its formatted price. If none applies, no price tag is added.
            if (category.hasPaidItem()) {
                Invoice invoice = getValidInvoice(category.getId(), invoices);

                if (invoice != null) {
                    tags.add(invoice.getExpirationStatusString(itemView.getContext()));
                    colors.add(R.color.flat_color_belize_hole);
                } else if (category.isPaidItemPending()) {
                    tags.add(resources.getString(R.string.verifying_price_setting));
                    colors.add(R.color.flat_color_pomegranate);
                } else if (packages != null) {
                    // Search for the package
                    for (Package pkg : packages) {
                        if (pkg.getIdentifier().equals(category.getPaidItemPackageId())) {
                            tags.add(pkg.getProduct().getPrice().getFormatted());
                            colors.add(R.color.flat_color_belize_hole);
                            break;
                        }
                    }
                }
            } else if (EventUtils.isNumFreePlayersLimited(event) && isTrialCategory) {
                // A category without a paid item gets the practice tag only when the event limits
                // free players and the category is a trial one.
                tags.add(resources.getString(R.string.unlimited_plays_for_practice));
                colors.add(R.color.flat_color_emerald);
            }

            if (category.hasPremiumMap()) {
                tags.add(resources.getString(R.string.pdf_map));
                colors.add(R.color.flat_color_belize_hole);
            }

            if (category.combineTeamScores()) {
                tags.add(resources.getString(R.string.team));
                colors.add(R.color.flat_color_pomegranate);
            }

            if ("continuousSaver".equals(category.getLocationTrackingMode())) {
                tags.add(resources.getString(R.string.battery_saver_mode_short));
                colors.add(R.color.flat_color_pomegranate);
            }

            // An inactive category gets only the reference-only tag from this block, with no
            // timing, route, location or punch tags. Sustained events show no-time-limit and at
            // most the always-location tag.
            if (category.isInactive()) {
                tags.add(resources.getString(R.string.reference_only));
                colors.add(R.color.gray_400);
            } else if (Event.TYPE_SUSTAINED.equals(event.getType())
                || Event.TYPE_SUSTAINED_MULTIPLE.equals(event.getType())) {
                // 時間制限なしのイベント
                tags.add(resources.getString(R.string.no_time_limit));
                colors.add(R.color.gray_600);

                if (category.isAlwaysUserLocation()) {
                    tags.add(resources.getString(R.string.always_show_current_location));
                    colors.add(R.color.gray_600);
                }
            } else {
                // The start time uses the pattern MM/dd HH:mm, so hours are on the 24-hour clock.
                if (category.isMassStart()) {
                    tags.add(resources.getString(R.string.start_button)
                        + " " + DateFormat.format("MM/dd HH:mm", category.getStartTime()));
                    colors.add(R.color.flat_color_pomegranate);
                }

                // Only the listed type values add a tag; any other value adds none. The same holds
                // for the punch type below.
                if (category.getType().equals("free")) {
                    tags.add(resources.getString(R.string.start_anywhere));
                    colors.add(R.color.gray_600);
                } else if (category.getType().equals("point")) {
                    tags.add(resources.getString(R.string.straight_ordered));
                    colors.add(R.color.gray_600);
                }

                // When both location flags are set, the no-location tag takes precedence over
                // always-location.
                if (category.isNoUserLocation()) {
                    tags.add(resources.getString(R.string.no_current_pos));
                    colors.add(R.color.gray_600);
                } else if (category.isAlwaysUserLocation()) {
                    tags.add(resources.getString(R.string.always_show_current_location));
                    colors.add(R.color.gray_600);
                }

                if (category.getPunchType().equals("camera")) {
                    tags.add(resources.getString(R.string.use_camera));
                    colors.add(R.color.gray_600);
                } else if (category.getPunchType().equals("manual")) {
                    tags.add(resources.getString(R.string.no_camera));
                    colors.add(R.color.gray_600);
                } else if (category.getPunchType().equals("auto")) {
                    tags.add(resources.getString(R.string.auto_punch));
                    colors.add(R.color.gray_600);
                } else if (category.getPunchType().equals("autoExceptFinish")) {
                    tags.add(resources.getString(R.string.auto_punch_manual_finish));
                    colors.add(R.color.gray_600);
                }
            }

            // Chips are clickable, so tapping one selects the category like tapping the row. Old
            // chips are removed first because the container is reused between rows.
            mTagContainer.setIsTagViewClickable(true);
            mTagContainer.removeAllTags();

            if (tags.isEmpty()) {
                mTagContainer.setVisibility(View.GONE);
            } else {
                List<int[]> tagColors = new ArrayList<>();
                for (int i = 0; i < tags.size(); i++) {
                    // Colors are read at the same index, with gray_600 as the fallback if the
                    // color list is shorter. Each chip gets an int array holding the color in
                    // slots one, two and four and white in slot three.
                    int colorId = i < colors.size() ? colors.get(i) : R.color.gray_600;
                    int color = resources.getColor(colorId);
                    tagColors.add(new int[]{color, color, Color.WHITE, color});
                }

                mTagContainer.setTags(tags, tagColors);
                mTagContainer.setVisibility(View.VISIBLE);

                // Subtitle visibility is updated only when the row has at least one tag.
                if (TextUtils.isEmpty(category.getAbout())) {
                    mSubtitleView.setVisibility(View.GONE);
                } else {
                    mSubtitleView.setVisibility(View.VISIBLE);
                }

                mTagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
                    @Override
                    public void onTagClick(int position, String text) {
                        if (listener != null) {
                            listener.onCategorySelected(categorySnap);
                        }
                    }

                    @Override
                    public void onTagLongClick(int position, String text) {
                    }

                    @Override
                    public void onSelectedTagDrag(int position, String text) {
                    }

                    @Override
                    public void onTagCrossClick(int position) {
                    }
                });
            }

            // The button is hidden when entry buttons are disabled for the adapter or the category
            // is a trial. Otherwise its label and colors follow the user's entry status for this
            // category.
            if (!mEnableEtryButton || isTrialCategory) {
                mEntryButton.setVisibility(View.GONE);
            } else {
                mEntryButton.setVisibility(View.VISIBLE);
                Entry entry = getEntry(category.getId(), entries);
                String status = entry != null ? entry.getStatus() : null;
                if ("pending".equals(status)) {
                    mEntryButton.setText(R.string.waiting_approval_short);
                    mEntryButton.setTextColor(Color.WHITE);
                    mEntryButton.setBackgroundResource(R.color.flat_color_orange);
                } else if ("accepted".equals(status)) {
                    mEntryButton.setText(R.string.approved);
                    mEntryButton.setTextColor(Color.WHITE);
                    mEntryButton.setBackgroundResource(R.color.flat_color_green_sea);
                } else if ("rejected".equals(status)) {
                    mEntryButton.setText(R.string.rejected);
                    mEntryButton.setTextColor(Color.WHITE);
                    mEntryButton.setBackgroundResource(R.color.flat_color_pomegranate);
                } else {
                    // With no entry or an unrecognised status, the button shows the request label,
                    // with gray text when the event is not open for entry. The button stays
                    // tappable either way, and the listener decides what happens.
                    mEntryButton.setText(R.string.submit_request_short);
                    if (event.isEntryOpen()) {
                        mEntryButton.setTextColor(Color.BLACK);
                        mEntryButton.setBackgroundResource(R.color.flat_color_clouds);
                    } else {
                        mEntryButton.setTextColor(Color.LTGRAY);
                        mEntryButton.setBackgroundResource(R.color.flat_color_clouds);
                    }
                }
                mEntryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // entry may be null, matching the @Nullable parameter of
                            // onEntryButtonTapped.
                            listener.onEntryButtonTapped(categorySnap, entry);
                        }
                    }
                });
            }

            if (hideExtra) {
                setPlayCount(-1);
                mWalkImageView.setVisibility(View.INVISIBLE);
            } else {
                // The walking icon turns yellow when ActivityListener reports this event and
                // category as playing, and gray otherwise.
                setPlayCount(category.getNumPlays());
                boolean isPlaying = ActivityListener.getInstance().playingEvent(event.getId(), category.getId());
                setPlaying(isPlaying);
            }

            // Set on every bind that reaches this point, so the listener receives the snapshot for
            // the position now shown rather than one from an earlier bind.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCategorySelected(categorySnap);
                    }
                }
            });
        }

        private void setTitle(String title) {
            mTitleView.setText(title);
        }

        private void setSubtitle(String subtitle) {
            mSubtitleView.setText(subtitle);
        }

        /**
         * A negative count clears the text, which is how hideExtra hides the number. Zero and
         * above are shown as decimal digits; for example, 12 becomes "12".
         */
        private void setPlayCount(int count) {
            if (count < 0) {
                mPlayCountView.setText("");
            } else {
                mPlayCountView.setText("" + count);
            }
        }

        /**
         * Always makes the icon visible again, undoing the INVISIBLE state left by hideExtra or
         * the fallback row when the holder is reused.
         */
        private void setPlaying(boolean playing) {
            mWalkImageView.setVisibility(View.VISIBLE);
            if (playing) {
                mWalkImageView.setImageResource(R.drawable.walking_yellow);
            } else {
                mWalkImageView.setImageResource(R.drawable.walk_gray);
            }
        }


        /**
         * Returns the first invoice whose category equals categoryId, or null for a null list or
         * no match.
         */
        @Nullable
        private static Invoice getValidInvoice(String categoryId, List<Invoice> invoices) {
            if (invoices == null) {
                return null;
            }

            for (Invoice invoice : invoices) {
                if (categoryId.equals(invoice.getCategory())) {
                    return invoice;
                }
            }
            return null;
        }

        /**
         * Returns the first entry for the category, or null when entries are missing or none
         * match; later duplicates are ignored.
         */
        @Nullable
        private static Entry getEntry(String categoryId, List<Entry> entries) {
            if (entries == null) {
                return null;
            }

            for (Entry entry : entries) {
                if (categoryId.equals(entry.getCategoryId())) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * onCategorySelected fires for taps on the row and on its chips. onEntryButtonTapped fires for
     * the entry button and carries the current entry or null.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(DocumentSnapshot categorySnap);
        void onEntryButtonTapped(DocumentSnapshot categorySnap, @Nullable Entry entry);
    }
}
