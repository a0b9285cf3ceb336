/*
 * Shows a group's memberships in a RecyclerView, one row per entry, with the role name filled in
 * at once and the user's image and display name fetched from that user's document after binding.
 * Each ViewHolder remembers the membership it was last bound to, which both the click listener and
 * the stale-result check in onBindViewHolder rely on.
 */
package jp.co.renrirex.playground.map.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UserUtils;

public class MembershipAdapter extends RecyclerView.Adapter<MembershipAdapter.ViewHolder> {

    /**
     * Replaced by setMemberships; null is allowed and counts as zero rows.
     */
    private List<Membership> mMemberships;
    private final OnSelectedListener mListener;

    public MembershipAdapter(List<Membership> memberships, OnSelectedListener listener) {
        mMemberships = memberships;
        mListener = listener;
    }

    /**
     * Only swaps the reference, so the caller has to notify the adapter for the list to redraw.
     */
    public void setMemberships(List<Membership> memberships) {
        mMemberships = memberships;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cell_manager, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Context ctx = holder.itemView.getContext();
        final Membership membership = mMemberships.get(position);
        holder.setItem(membership);

        final ImageView userImageView = holder.mView.findViewById(R.id.user_image_view);
        final TextView userNameText = holder.mView.findViewById(R.id.name_text);
        TextView roleText = holder.mView.findViewById(R.id.email_text);

        // Clears what a recycled row showed for its previous user until this user's data arrives.
        userImageView.setVisibility(View.INVISIBLE);
        userNameText.setText("");
        roleText.setText(membership.getRoleName(ctx));

        // There is no failure listener, so a failed read leaves the image hidden and the name
        // blank.
        FirestoreUtils.getRootCollection("users").document(membership.getUserId()).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // The fetch is asynchronous; if the row has been rebound to another
                        // membership meanwhile, this result belongs to the old one and is dropped.
                        if (holder.getItem() != membership) {
                            return;
                        }
                        userImageView.setVisibility(View.VISIBLE);
                        String imageUrl = documentSnapshot.getString("imageUrl");
                        FirebaseStorageUtils.loadImageCircleCrop(ctx, imageUrl, userImageView, R.drawable.profile_default);

                        final String displayName = UserUtils.getDisplayName(documentSnapshot.getData(), null);
                        userNameText.setText(displayName);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return (mMemberships != null) ? mMemberships.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View mView;
        private final OnSelectedListener mListener;
        /**
         * Set on every bind; clicks report whichever membership this row shows at that moment.
         */
        private Membership mMembership;

        public ViewHolder(View view, OnSelectedListener listener) {
            super(view);
            mView = view;
            mListener = listener;

            mView.setOnClickListener(this);
        }

        public final Membership getItem() {
            return mMembership;
        }

        public final void setItem(Membership membership) {
            mMembership = membership;
        }

        /**
         * Does nothing when the adapter was given no listener.
         */
        @Override
        public void onClick(View view) {
            if(mListener != null) {
                mListener.onSelected(mMembership);
            }
        }
    }

    public interface OnSelectedListener {
        void onSelected(Membership membership);
    }
}
