/*
 * Backs the editor's category list with a Firestore query and shows one row per category document.
 * Each bind maps the snapshot to a Category and builds status tags, each paired with a colour
 * resource, from its flags. The tags are then drawn in a TagContainer. The event type given at
 * construction and the store packages set later through setPackages add tags of their own, and
 * setPackages re-binds every row. Taps pass the raw snapshot to the listener, so a row whose
 * document fails to map can still be opened.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.revenuecat.purchases.Package;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.firestore.FirestoreAdapter;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.TagContainer;

/**
 * The editor's list of an event's categories, live from a Firestore query. Each row shows the
 * name, the course type, and status tags (unpublished, no course, price,
 * PDF map, team, reference only, no time limit for sustained events).
 */
public class AdminCategoryAdapter extends FirestoreAdapter<AdminCategoryAdapter.ViewHolder> {

    /**
     * Receives the snapshot as stored, including one that Category.toObject could not map.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(DocumentSnapshot categorySnapshot);
    }

    /**
     * Decides whether active categories get the no-time-limit tag; it is fixed for the adapter's
     * lifetime.
     */
    private final String mEventType;
    private final OnCategorySelectedListener mListener;
    /**
     * Null until setPackages is called, so rows show no price until then.
     */
    private List<Package> mPackages;

    public AdminCategoryAdapter(Query query, String eventType, OnCategorySelectedListener listener) {
        super(query);
        mEventType = eventType;
        mListener = listener;
    }

    /**
     * The store packages of paid courses, used to show a paid category's price. Null shows no
     * price.
     */
    public void setPackages(List<Package> packages) {
        mPackages = packages;
        // Every row is re-bound because any paid category's price tag depends on this list.
        notifyDataSetChanged();
    }

    public DocumentSnapshot getCategorySnapshot(int position) {
        return getSnapshot(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cell_admin_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(getSnapshot(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitleView;
        final TextView mSubtitleView;
        final TagContainer mTagContainer;

        ViewHolder(View itemView) {
            super(itemView);
            mTitleView = itemView.findViewById(R.id.title_text);
            mSubtitleView = itemView.findViewById(R.id.subtitle_text);
            mTagContainer = itemView.findViewById(R.id.tagcontainerLayout);
        }

        void bind(final DocumentSnapshot snapshot) {
            Context context = itemView.getContext();
            Resources resources = context.getResources();

            // Set on every bind because a recycled holder must report its current snapshot, not
            // the one it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCategorySelected(snapshot);
                    }
                }
            });

            // A malformed document still gets a row, so it can be opened and fixed.
            Category category;
            try {
                // Both a thrown mapping error and a null result lead to the fallback row below.
                category = Category.toObject(snapshot);
            } catch (Exception e) {
                category = null;
            }
            if (category == null) {
                // The title is read straight from the raw field; when it is missing the title is
                // simply left empty.
                mTitleView.setText(snapshot.getString("name"));
                mSubtitleView.setText(R.string.data_not_set_correctly);
                mTagContainer.removeAllTags();
                mTagContainer.setVisibility(View.GONE);
                return;
            }

            mTitleView.setText(category.getName());
            mSubtitleView.setText(Strings.getCourseTypeName(context, category.getType()));

            // Parallel lists: each tag has its colour at the same index.
            List<String> tags = new ArrayList<>();
            List<Integer> colors = new ArrayList<>();
            if (!category.isPublic()) {
                tags.add(resources.getString(R.string.unpublished));
                colors.add(R.color.gray_400);
            }
            // A category with no course id is tagged as set-up incomplete.
            if (TextUtils.isEmpty(category.getCourse())) {
                tags.add(resources.getString(R.string.setup_incomplete));
                colors.add(R.color.flat_color_alizarin);
            }
            if (category.hasPaidItem()) {
                // A pending price shows only the verifying tag. Otherwise a price appears only
                // when a loaded package's identifier equals the category's package id, and the
                // first match is used.
                if (category.isPaidItemPending()) {
                    tags.add(resources.getString(R.string.verifying_price_setting));
                    colors.add(R.color.flat_color_pomegranate);
                } else if (mPackages != null) {
                    for (Package pkg : mPackages) {
                        if (pkg.getIdentifier().equals(category.getPaidItemPackageId())) {
                            tags.add(pkg.getProduct().getPrice().getFormatted());
                            colors.add(R.color.flat_color_belize_hole);
                            break;
                        }
                    }
                }
            }
            if (category.hasPremiumMap()) {
                tags.add(resources.getString(R.string.pdf_map));
                colors.add(R.color.flat_color_belize_hole);
            }
            if (category.combineTeamScores()) {
                tags.add(resources.getString(R.string.team));
                colors.add(R.color.flat_color_pomegranate);
            }
            // Being inactive outranks the event type. An inactive category in a sustained event
            // shows "reference only" and never "no time limit".
            if (category.isInactive()) {
                tags.add(resources.getString(R.string.reference_only));
                colors.add(R.color.gray_400);
            } else if (Event.TYPE_SUSTAINED.equals(mEventType)
                    || Event.TYPE_SUSTAINED_MULTIPLE.equals(mEventType)) {
                tags.add(resources.getString(R.string.no_time_limit));
                colors.add(R.color.gray_600);
            }

            // A recycled row may still carry another category's tags.
            mTagContainer.removeAllTags();
            if (tags.isEmpty()) {
                mTagContainer.setVisibility(View.GONE);
            } else {
                // Each tag gets an array of four values built from its colour and white, in the
                // order TagContainer.setTags expects them.
                List<int[]> tagColors = new ArrayList<>();
                for (int colorId : colors) {
                    int color = resources.getColor(colorId);
                    tagColors.add(new int[]{color, color, Color.WHITE, color});
                }
                mTagContainer.setTags(tags, tagColors);
                mTagContainer.setVisibility(View.VISIBLE);
            }
        }
    }
}
