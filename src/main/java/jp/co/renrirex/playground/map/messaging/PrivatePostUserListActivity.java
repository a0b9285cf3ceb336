package jp.co.renrirex.playground.map.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * For an event's organizer (extras key_event_id, key_event_name): the participants who have a
 * private thread with the organizers, one row per participant (the thread's targetUserId) shown
 * by its newest post, latest first, and marked while the participant's posts are later than the
 * thread's read date. A row opens the thread in PostListActivity to read and answer.
 */
public class PrivatePostUserListActivity extends BaseActivity implements OnDocumentSelectedListener {

    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_EVENT_NAME = "key_event_name";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    private final List<DocumentSnapshot> mLatestPosts = new ArrayList<>();
    private final Set<String> mUnreadUserIds = new HashSet<>();
    private PrivatePostEventListActivity.ThreadAdapter mAdapter;

    private String mEventId;
    private String mEventName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_post_list);
        mRecyclerView = findViewById(R.id.list);
        mEmptyListMessage = findViewById(R.id.emptyTextView);

        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getString(KEY_EVENT_ID) == null) {
            throw new IllegalArgumentException("Must pass key_event_id");
        }
        mEventId = extras.getString(KEY_EVENT_ID);
        mEventName = extras.getString(KEY_EVENT_NAME);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.messages_from_participants);
        getSupportActionBar().setSubtitle(mEventName);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mAdapter = new PrivatePostEventListActivity.ThreadAdapter(mLatestPosts,
                new PrivatePostEventListActivity.ThreadAdapter.RowBinder() {
                    @Override
                    public void bind(PrivatePostEventListActivity.ThreadAdapter.ViewHolder holder,
                                     DocumentSnapshot latestPost) {
                        String userId = latestPost.getString("targetUserId");
                        UiUtils.setUserInfo(PrivatePostUserListActivity.this, userId,
                                holder.mNameText, null, holder.mImageView, mEventId);
                        holder.mBadge.setVisibility(
                                mUnreadUserIds.contains(userId) ? View.VISIBLE : View.GONE);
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
        showProgressDialog();
        FirestoreUtils.getRootCollection("events")
                .document(mEventId)
                .collection("posts")
                .whereEqualTo("type", Post.TYPE_PRIVATE)
                .orderBy("sendDate", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshot) {
                        dismissProgressDialog();
                        showList(snapshot.getDocuments());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dismissProgressDialog();
                        showList(new ArrayList<>());
                        Toast.makeText(PrivatePostUserListActivity.this,
                                "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Keeps the newest post of each participant's thread (the posts come newest first) and notes
     * the threads with a participant's post later than the thread's read date.
     */
    private void showList(List<DocumentSnapshot> posts) {
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, DocumentSnapshot> latestByUser = new LinkedHashMap<>();
        mUnreadUserIds.clear();
        for (DocumentSnapshot post : posts) {
            String userId = post.getString("targetUserId");
            // Private posts to everyone belong to no participant's thread.
            if (userId == null || Post.ALL.equals(userId)) {
                continue;
            }
            if (!latestByUser.containsKey(userId)) {
                latestByUser.put(userId, post);
            }
            boolean fromParticipant = !Post.SENDER_TYPE_ORGANIZER.equals(post.getString("senderType"))
                    && (uid == null || !uid.equals(post.getString("senderId")));
            Date sendDate = post.getDate("sendDate");
            Date readDate = MessagingUtils.getPrivatePostReadDate(mEventId, userId);
            if (fromParticipant && (sendDate == null || readDate == null || sendDate.after(readDate))) {
                mUnreadUserIds.add(userId);
            }
        }
        mLatestPosts.clear();
        mLatestPosts.addAll(latestByUser.values());
        mAdapter.notifyDataSetChanged();
        mRecyclerView.setVisibility(mLatestPosts.isEmpty() ? View.GONE : View.VISIBLE);
        mEmptyListMessage.setVisibility(mLatestPosts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPostSelected(DocumentSnapshot document) {
        String userId = document.getString("targetUserId");
        Intent intent = new Intent(this, PostListActivity.class);
        intent.putExtra("key_event_id", mEventId);
        intent.putExtra("key_event_name", mEventName);
        intent.putExtra("key_include_all_category_posts", true);
        intent.putExtra("key_is_private", true);
        intent.putExtra("key_sender_type", "organizer");
        intent.putExtra("key_target_user_id", userId);
        startActivity(intent);
        MessagingUtils.updatePrivatePostReadDate(mEventId, userId);
    }
}
