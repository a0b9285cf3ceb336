/*
 * Sets up the board once from the intent extras and shows it while the activity is started. The
 * extras fix the mode (public or private, organizer or participant) and the query from getQuery.
 * PostFirestoreAdapter listens to that query between onStart and onStop. Every data change toggles
 * the empty message and calls markRead, which updates the read date that fits the mode. sendPost
 * builds the post map from the same mode fields and the spinner choice, adds it to
 * events/{eventId}/posts, and does not add it to the list itself. onPostSelected, the adapter's
 * tap callback, deletes a post after confirmation, but only for its sender.
 */
package jp.co.renrirex.playground.map.messaging;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;

/**
 * The posts of an event (events/{eventId}/posts), newest first, with an input to send one.
 * <ul>
 * <li>key_is_private false: the public posts. The organizer (key_sender_type "organizer") sees
 * them all and may address a post to one category (key_category_ids / key_category_names);
 * participants see those to everyone and, unless key_include_all_category_posts, those to their
 * category (key_category_id).</li>
 * <li>key_is_private true: the private thread between the organizers and the participant
 * key_target_user_id (MessagingUtils.getQueryPrivatePosts).</li>
 * </ul>
 * A sent post carries type, eventId, eventName, categoryId (and categoryName), senderId,
 * senderType, targetUserId ("__all__" for public posts, the participant for private ones),
 * message and sendDate. While the list is shown its posts are marked read. A tap on one's own
 * post offers to delete it.
 */
public class PostListActivity extends BaseActivity implements OnPostSelectedListener {

    private static final String TAG = "PostListActivity";

    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_EVENT_NAME = "key_event_name";
    public static final String KEY_INCLUDE_ALL_CATEGORY_POSTS = "key_include_all_category_posts";
    public static final String KEY_IS_PRIVATE = "key_is_private";
    public static final String KEY_SENDER_TYPE = "key_sender_type";
    public static final String KEY_TARGET_USER_ID = "key_target_user_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_CATEGORY_IDS = "key_category_ids";
    public static final String KEY_CATEGORY_NAMES = "key_category_names";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListMessage;
    private Spinner mCategorySpinner;
    private EditText mMessageEdit;
    private Button mSendButton;

    private PostFirestoreAdapter mAdapter;

    private String mEventId;
    private String mEventName;
    private boolean mIncludeAllCategoryPosts;
    private boolean mIsPrivate;
    private String mSenderType;
    private String mTargetUserId;
    private String mCategoryId;
    private List<String> mCategoryIds;
    private List<String> mCategoryNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_list);
        mRecyclerView = findViewById(R.id.messagesList);
        mEmptyListMessage = findViewById(R.id.emptyTextView);
        mCategorySpinner = findViewById(R.id.category_spinner);
        mMessageEdit = findViewById(R.id.messageEdit);
        mSendButton = findViewById(R.id.sendButton);

        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getString(KEY_EVENT_ID) == null) {
            // The event id is required: without it the activity fails while it is being created.
            throw new IllegalArgumentException("Must pass key_event_id");
        }
        mEventId = extras.getString(KEY_EVENT_ID);
        mEventName = extras.getString(KEY_EVENT_NAME);
        // Both flags default to false, that is, public posts filtered by the participant's
        // category.
        mIncludeAllCategoryPosts = extras.getBoolean(KEY_INCLUDE_ALL_CATEGORY_POSTS, false);
        mIsPrivate = extras.getBoolean(KEY_IS_PRIVATE, false);
        mSenderType = extras.getString(KEY_SENDER_TYPE);
        mTargetUserId = extras.getString(KEY_TARGET_USER_ID);
        mCategoryId = extras.getString(KEY_CATEGORY_ID);
        // The two lists run in parallel: name i labels id i. The names list may be missing or
        // shorter than the ids.
        mCategoryIds = extras.getStringArrayList(KEY_CATEGORY_IDS);
        mCategoryNames = extras.getStringArrayList(KEY_CATEGORY_NAMES);
        // A participant's private thread is their own.
        if (mIsPrivate && mTargetUserId == null && !isOrganizer()) {
            mTargetUserId = FirebaseAuth.getInstance().getUid();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(mEventName != null ? mEventName : "");
        setupSubtitle();

        // The query is fixed here, so a different mode or category needs a new activity. The last
        // argument routes taps to onPostSelected.
        mAdapter = new PostFirestoreAdapter(this, getQuery(), this) {
            @Override
            protected void onDataChanged() {
                if (getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyListMessage.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyListMessage.setVisibility(View.GONE);
                }
                // The posts on screen count as read.
                markRead();
            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
                Toast.makeText(PostListActivity.this, "Error:" + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        };
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        setupCategorySpinner();

        mMessageEdit.setHint(isOrganizer() ? R.string.input_message_from_organizer : R.string.enter_message);
        // Sending needs a signed-in, non-anonymous user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Anonymous or signed-out users can read but not type or send.
        boolean canSend = user != null && !user.isAnonymous();
        mMessageEdit.setEnabled(canSend);
        mSendButton.setEnabled(canSend);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPost();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The adapter listens only between onStart and onStop, so a stopped screen gets no updates
        // and marks nothing read.
        mAdapter.startListening();
    }

    @Override
    protected void onStop() {
        mAdapter.stopListening();
        super.onStop();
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
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isOrganizer() {
        // Any sender type other than "organizer", null included, counts as a participant.
        return Post.SENDER_TYPE_ORGANIZER.equals(mSenderType);
    }

    private void setupSubtitle() {
        // Organizers on a private thread without a target user get no subtitle; the other cases
        // are covered below.
        if (!mIsPrivate) {
            getSupportActionBar().setSubtitle(R.string.public_messages);
        } else if (!isOrganizer()) {
            getSupportActionBar().setSubtitle(R.string.private_messages);
        } else if (mTargetUserId != null) {
            // The organizer sees whose thread this is.
            FirestoreUtils.getRootCollection("users").document(mTargetUserId).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot snapshot) {
                            // The reply may arrive after the activity started finishing, or name
                            // no user; in both cases the subtitle stays unset.
                            if (isFinishing() || !snapshot.exists()) {
                                return;
                            }
                            getSupportActionBar().setSubtitle(
                                    UserUtils.getDisplayName(snapshot.getData(), mEventId));
                        }
                    });
        }
    }

    /**
     * The organizer addressing a public post picks "All categories" or one category.
     */
    private void setupCategorySpinner() {
        // The spinner appears only on an organizer's public board that has at least one category.
        if (mIsPrivate || !isOrganizer() || mCategoryIds == null || mCategoryIds.isEmpty()) {
            mCategorySpinner.setVisibility(View.GONE);
            return;
        }
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.all_categories));
        for (int i = 0; i < mCategoryIds.size(); i++) {
            // Example: ids [c1, c2] and names [Kids] give labels [All categories, Kids, c2]; a
            // missing name falls back to its id.
            String name = mCategoryNames != null && i < mCategoryNames.size() ? mCategoryNames.get(i) : null;
            labels.add(name != null ? name : mCategoryIds.get(i));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCategorySpinner.setAdapter(adapter);
        mCategorySpinner.setVisibility(View.VISIBLE);
    }

    private Query getQuery() {
        if (mIsPrivate) {
            return MessagingUtils.getQueryPrivatePosts(mEventId, mTargetUserId, 0);
        }
        // The organizer reads every public post; a participant those addressed to them.
        String userId = isOrganizer() ? null : FirebaseAuth.getInstance().getUid();
        return MessagingUtils.getQueryPublicPosts(mEventId, mCategoryId,
                mIncludeAllCategoryPosts || isOrganizer(), userId, 0);
    }

    private void markRead() {
        // The public board, the organizer's view of one participant's thread and a participant's
        // own thread each update a different read date.
        if (!mIsPrivate) {
            MessagingUtils.updatePublicPostReadDate(mEventId);
        } else if (isOrganizer() && mTargetUserId != null) {
            MessagingUtils.updatePrivatePostReadDate(mEventId, mTargetUserId);
        } else {
            MessagingUtils.updatePrivatePostReadDate(mEventId);
        }
    }

    private void sendPost() {
        String uid = FirebaseAuth.getInstance().getUid();
        String message = mMessageEdit.getText().toString().trim();
        // The message is trimmed, so whitespace-only input is never sent; a signed-out user sends
        // nothing.
        if (uid == null || TextUtils.isEmpty(message)) {
            return;
        }
        // An organizer who opened a private thread without key_target_user_id has nobody to send
        // to.
        if (mIsPrivate && mTargetUserId == null) {
            return;
        }

        // Without a category choice, a post goes to everyone.
        String categoryId = Post.ALL;
        String categoryName = null;
        if (!mIsPrivate) {
            if (isOrganizer()) {
                // Position 0 is "All categories"; the others follow key_category_ids.
                int position = mCategorySpinner.getVisibility() == View.VISIBLE
                        ? mCategorySpinner.getSelectedItemPosition() : 0;
                // Example: ids [c1, c2] and position 2 give categoryId c2. With names [Kids] the
                // check below fails, so categoryName stays unset.
                if (position > 0 && mCategoryIds != null && position <= mCategoryIds.size()) {
                    categoryId = mCategoryIds.get(position - 1);
                    if (mCategoryNames != null && position <= mCategoryNames.size()) {
                        categoryName = mCategoryNames.get(position - 1);
                    }
                }
            } else if (!mIncludeAllCategoryPosts && mCategoryId != null) {
                // A participant limited to their category posts to it; a participant who sees
                // every category posts to everyone.
                categoryId = mCategoryId;
            }
        }

        Map<String, Object> data = new HashMap<>();
        // The keys match Post's field names, so Post.toObject reads them back.
        data.put("type", mIsPrivate ? Post.TYPE_PRIVATE : Post.TYPE_PUBLIC);
        data.put("eventId", mEventId);
        data.put("eventName", mEventName);
        data.put("categoryId", categoryId);
        if (categoryName != null) {
            data.put("categoryName", categoryName);
        }
        data.put("senderId", uid);
        // Stored as null when key_sender_type was not passed, which is the case for participants.
        data.put("senderType", mSenderType);
        data.put("targetUserId", mIsPrivate ? mTargetUserId : Post.ALL);
        data.put("message", message);
        // The send date comes from the device clock, and the newest-first order uses it.
        data.put("sendDate", new Date());

        // The button stays disabled until one of the listeners below runs, so a double tap cannot
        // send twice.
        mSendButton.setEnabled(false);
        FirestoreUtils.getRootCollection("events")
                .document(mEventId)
                .collection("posts")
                .add(data)
                .addOnSuccessListener(documentReference -> {
                    mSendButton.setEnabled(true);
                    mMessageEdit.setText("");
                    // Newest posts come first, so the top is where the new post will appear.
                    mRecyclerView.scrollToPosition(0);
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The typed text stays, so it can be sent again.
                        Log.e(TAG, "Failed to send post", e);
                        // Re-enabling without clearing lets the same text be sent again.
                        mSendButton.setEnabled(true);
                        UiUtils.showAlertDialog(PostListActivity.this, e.getMessage());
                    }
                });
    }

    @Override
    public void onPostSelected(final Post post) {
        String uid = FirebaseAuth.getInstance().getUid();
        // Only the sender may delete, and only posts built by Post.toObject with a reference.
        if (post == null || uid == null || !uid.equals(post.getSenderId())
                || post.getDocumentReference() == null) {
            return;
        }
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.confirmation)
                .setMessage(getString(R.string.delete_this_post) + "\n" + post.getMessage())
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes through the reference that Post.toObject set.
                        post.getDocumentReference().delete();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
