/*
 * Loads one event's like documents on every resume and lists them, newest first. onCreate builds
 * the adapter over mLikes, a list the activity keeps and refills in place. reloadData runs the
 * query from getLikesQuery, a hook that subclasses replace, behind a progress dialog. showList
 * copies into mLikes the documents that name a likedUser, notifies the adapter and switches
 * between the list and the empty message. Each row fills in the user's name and image through
 * UiUtils.setUserInfo and opens the user's page when tapped.
 */
package jp.co.renrirex.playground.map.like;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * The users who liked an event (extra key_event_id), newest like first. Likes are the
 * "eventLikes" documents that EventUtils.likeEvent writes (event, likedUser, likedDate). A row
 * opens the user's page.
 */
public class EventLikeUserListActivity extends BaseActivity {

    public static final String KEY_EVENT_ID = "key_event_id";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    /**
     * The adapter holds this same list object, so showList must clear and refill it; assigning a
     * new list would leave the adapter showing the old one.
     */
    private final List<DocumentSnapshot> mLikes = new ArrayList<>();
    private LikeUserAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_user_list);
        mRecyclerView = findViewById(R.id.list);
        mEmptyListMessage = findViewById(R.id.emptyTextView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.liked_by);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // getDisplayNameEventId is called only here, once, so its result cannot change after
        // onCreate.
        mAdapter = new LikeUserAdapter(this, mLikes, getDisplayNameEventId());
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means that returning from a user's page shows the current
        // likes.
        reloadData();
    }

    @Override
    protected void onDestroy() {
        if (mRecyclerView != null) {
            // Detaching the adapter lets the RecyclerView drop its view holders before the
            // activity goes away.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button just finishes, returning to whatever started this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The like documents to list, newest first; null when the extras name nothing.
     */
    protected Query getLikesQuery() {
        String eventId = getIntent().getStringExtra(KEY_EVENT_ID);
        if (eventId == null) {
            return null;
        }
        return FirestoreUtils.getRootCollection("eventLikes")
                .whereEqualTo("event", eventId)
                .orderBy("likedDate", Query.Direction.DESCENDING);
    }

    /**
     * The event whose display names the rows show (UserUtils.getDisplayName), or null.
     */
    protected String getDisplayNameEventId() {
        return getIntent().getStringExtra(KEY_EVENT_ID);
    }

    private void reloadData() {
        Query query = getLikesQuery();
        // Without a query, an empty list is shown at once and no progress dialog is opened.
        if (query == null) {
            showList(new ArrayList<>());
            return;
        }
        // Both listeners below dismiss this dialog, so it is closed on success and on failure
        // alike.
        showProgressDialog();
        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        dismissProgressDialog();
                        // The documents come in query order, newest like first, and showList keeps
                        // that order.
                        showList(snapshot.getDocuments());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dismissProgressDialog();
                        // On failure the old rows are cleared, so the empty message shows
                        // alongside the toast.
                        showList(new ArrayList<>());
                        Toast.makeText(EventLikeUserListActivity.this,
                                "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showList(List<DocumentSnapshot> likes) {
        // Clearing first keeps a reload from appending duplicates of the rows already shown.
        mLikes.clear();
        for (DocumentSnapshot like : likes) {
            // A like without a user cannot be shown.
            if (like.getString("likedUser") != null) {
                mLikes.add(like);
            }
        }
        mAdapter.notifyDataSetChanged();
        // Visibility is decided after filtering, so a result holding only likes without a user
        // shows the empty message.
        mRecyclerView.setVisibility(mLikes.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyListMessage.setVisibility(mLikes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One row per like document: the user's image and name (from users/{likedUser}) and the date
     * of the like.
     */
    static class LikeUserAdapter extends RecyclerView.Adapter<LikeUserAdapter.ViewHolder> {

        private final Activity mActivity;
        private final List<DocumentSnapshot> mLikes;
        private final String mEventId;

        /**
         * Keeps the caller's list by reference and reads it on every bind and count.
         */
        LikeUserAdapter(Activity activity, List<DocumentSnapshot> likes, String eventId) {
            mActivity = activity;
            mLikes = likes;
            mEventId = eventId;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cell_like_user, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Never null here, because showList kept only likes with a likedUser.
            final String userId = mLikes.get(position).getString("likedUser");
            Date likedDate = mLikes.get(position).getDate("likedDate");
            UiUtils.setUserInfo(mActivity, userId, holder.mNameText, null, holder.mUserImageView, mEventId);
            holder.mDateText.setText(likedDate != null
                    ? DateFormat.format("yyyy-MM-dd HH:mm", likedDate) : "");
            // Holders are recycled, so the listener is set again on every bind and captures this
            // row's user id.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.showUserActivity(mActivity, userId);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mLikes.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView mUserImageView;
            final TextView mNameText;
            final TextView mDateText;

            ViewHolder(View itemView) {
                super(itemView);
                mUserImageView = itemView.findViewById(R.id.user_image_view);
                mNameText = itemView.findViewById(R.id.name_text);
                mDateText = itemView.findViewById(R.id.date_text);
            }
        }
    }
}
