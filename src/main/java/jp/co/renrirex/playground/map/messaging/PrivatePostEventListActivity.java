package jp.co.renrirex.playground.map.messaging;

import android.content.Intent;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;

/**
 * The drawer's "Notices from event organizers": the events where the current user has a private
 * thread with the organizers (private posts whose targetUserId is the user), latest first, each
 * shown by its newest post and marked while the organizer's posts are unread. A row opens the
 * thread in PostListActivity.
 */
public class PrivatePostEventListActivity extends BaseActivity implements OnDocumentSelectedListener {

    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    private final List<DocumentSnapshot> mLatestPosts = new ArrayList<>();
    private final Set<String> mUnreadEventIds = new HashSet<>();
    private ThreadAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_post_list);
        mRecyclerView = findViewById(R.id.list);
        mEmptyListMessage = findViewById(R.id.emptyTextView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.notices_from_event_organizers);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mAdapter = new ThreadAdapter(mLatestPosts, new ThreadAdapter.RowBinder() {
            @Override
            public void bind(ThreadAdapter.ViewHolder holder, DocumentSnapshot latestPost) {
                bindEvent(holder, latestPost);
            }
        }, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so the marks are cleared after reading a thread.
        reloadData();
    }

    @Override
    protected void onDestroy() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void reloadData() {
        final String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            showList(new ArrayList<>(), uid);
            return;
        }
        showProgressDialog();
        FirebaseFirestore.getInstance().collectionGroup("posts")
                .whereEqualTo("type", Post.TYPE_PRIVATE)
                .whereEqualTo("targetUserId", uid)
                .orderBy("sendDate", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        dismissProgressDialog();
                        showList(snapshot.getDocuments(), uid);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dismissProgressDialog();
                        showList(new ArrayList<>(), uid);
                        Toast.makeText(PrivatePostEventListActivity.this,
                                "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Keeps the newest post of each event (the posts come newest first) and notes the events
     * with an organizer's post later than the event's private read date.
     */
    private void showList(List<DocumentSnapshot> posts, String uid) {
        Map<String, DocumentSnapshot> latestByEvent = new LinkedHashMap<>();
        mUnreadEventIds.clear();
        for (DocumentSnapshot post : posts) {
            String eventId = post.getString("eventId");
            if (eventId == null) {
                continue;
            }
            if (!latestByEvent.containsKey(eventId)) {
                latestByEvent.put(eventId, post);
            }
            boolean fromOrganizer = Post.SENDER_TYPE_ORGANIZER.equals(post.getString("senderType"))
                    && (uid == null || !uid.equals(post.getString("senderId")));
            Date sendDate = post.getDate("sendDate");
            Date readDate = MessagingUtils.getPrivatePostReadDate(eventId);
            if (fromOrganizer && (sendDate == null || readDate == null || sendDate.after(readDate))) {
                mUnreadEventIds.add(eventId);
            }
        }
        mLatestPosts.clear();
        mLatestPosts.addAll(latestByEvent.values());
        mAdapter.notifyDataSetChanged();
        mRecyclerView.setVisibility(mLatestPosts.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyListMessage.setVisibility(mLatestPosts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindEvent(final ThreadAdapter.ViewHolder holder, DocumentSnapshot latestPost) {
        final String eventId = latestPost.getString("eventId");
        holder.mNameText.setText(latestPost.getString("eventName"));
        holder.mImageView.setImageResource(R.drawable.event_default);
        holder.mBadge.setVisibility(mUnreadEventIds.contains(eventId) ? View.VISIBLE : View.GONE);
        // The event's current name and image, unless the row was rebound meanwhile.
        holder.itemView.setTag(eventId);
        FirestoreUtils.getRootCollection("events").document(eventId).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot eventSnap) {
                        if (isFinishing() || !eventSnap.exists() || !eventId.equals(holder.itemView.getTag())) {
                            return;
                        }
                        String name = eventSnap.getString("name");
                        if (name != null) {
                            holder.mNameText.setText(name);
                        }
                        FirebaseStorageUtils.loadImageCenterCrop(PrivatePostEventListActivity.this,
                                eventSnap.getString("imageUrl"), holder.mImageView, R.drawable.event_default);
                    }
                });
    }

    @Override
    public void onPostSelected(DocumentSnapshot document) {
        String eventId = document.getString("eventId");
        String eventName = document.getString("eventName");
        Intent intent = new Intent(this, PostListActivity.class);
        intent.putExtra("key_event_id", eventId);
        intent.putExtra("key_event_name", eventName);
        intent.putExtra("key_include_all_category_posts", false);
        intent.putExtra("key_is_private", true);
        intent.putExtra("key_sender_type", "spectator");
        intent.putExtra("key_target_user_id", FirebaseAuth.getInstance().getUid());
        startActivity(intent);
        MessagingUtils.updatePrivatePostReadDate(eventId);
    }

    /**
     * Rows of private threads, one per newest post: the post's message and date, the rest bound
     * by the RowBinder. A tap hands the post to the listener.
     */
    static class ThreadAdapter extends RecyclerView.Adapter<ThreadAdapter.ViewHolder> {

        interface RowBinder {
            void bind(ViewHolder holder, DocumentSnapshot latestPost);
        }

        private final List<DocumentSnapshot> mPosts;
        private final RowBinder mBinder;
        private final OnDocumentSelectedListener mListener;

        ThreadAdapter(List<DocumentSnapshot> posts, RowBinder binder, OnDocumentSelectedListener listener) {
            mPosts = posts;
            mBinder = binder;
            mListener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cell_private_post, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final DocumentSnapshot post = mPosts.get(position);
            holder.mMessageText.setText(post.getString("message"));
            Date sendDate = post.getDate("sendDate");
            holder.mDateText.setText(sendDate != null ? DateFormat.format("yyyy-MM-dd HH:mm", sendDate) : "");
            mBinder.bind(holder, post);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onPostSelected(post);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mPosts.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView mImageView;
            final TextView mNameText;
            final TextView mMessageText;
            final TextView mDateText;
            final View mBadge;

            ViewHolder(View itemView) {
                super(itemView);
                mImageView = itemView.findViewById(R.id.user_image_view);
                mNameText = itemView.findViewById(R.id.name_text);
                mMessageText = itemView.findViewById(R.id.message_text);
                mDateText = itemView.findViewById(R.id.date_text);
                mBadge = itemView.findViewById(R.id.badge);
            }
        }
    }
}
