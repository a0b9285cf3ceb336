/*
 * Lists the comments under one Firestore document and lets a signed-in user post comments and
 * delete their own. onCreate first builds the parent document reference from the path in the
 * launching intent, then a CommentAdapter over that document's 'comments' subcollection, so the
 * reference must exist before getQuery runs. The adapter listens from onStart until onDestroy, and
 * its data callback switches between the list and an empty message. After each successful post or
 * delete, FirestoreUtils.updateCount is called with the parent, the 'numComments' field and the
 * subcollection.
 */
package jp.co.renrirex.playground.map.comment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class CommentListActivity extends AppCompatActivity implements OnCommentSelectedListener {

    private static final String TAG = "CommentListActivity";

    /**
     * Intent extra holding the slash-separated path of the parent document; onCreate reads it
     * unconditionally.
     */
    public static final String KEY_PARENT_PATH = "key_parent_path";

    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    @BindView(R.id.messagesList)
    RecyclerView mRecyclerView;

    @BindView(R.id.messageEdit)
    EditText mMessageEdit;

    @BindView(R.id.sendButton)
    Button mSendButton;

    private CommentAdapter mAdapter;

    private DocumentReference mParentDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        ButterKnife.bind(this);

        // Get parent document path
        String parentPath = getIntent().getExtras().getString(KEY_PARENT_PATH);

        mParentDocument = FirebaseFirestore.getInstance().document(parentPath);

        // navigation bar Title
        getSupportActionBar().setTitle(R.string.comments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Setup adapter
        mAdapter = new CommentAdapter(this, getQuery(), this) {

            @Override
            protected void onDataChanged() {
                // Runs after each change to the query results, so the empty message appears again
                // once the last comment is deleted.
                if (getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyListMessage.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyListMessage.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
                Toast.makeText(CommentListActivity.this,
                        "Error:" + e.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        };

        // Comments sort by ascending createdDate, so new posts land at the bottom. The scroll
        // target is the current item count.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Always scroll to bottom
                mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());
            }
        });

        // Setup recycler view
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Disable post button if user is not identified
        boolean identified = CurrentUserInfo.getInstance().isIdentified();
        mSendButton.setEnabled(identified);
        mMessageEdit.setEnabled(identified);
        if (!identified) {
            Toast toast = Toast.makeText(CommentListActivity.this, R.string.login_required, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow closes this screen and returns to whatever opened it.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mAdapter != null) {
            // Starts the snapshot listener on the query. The matching stopListening is in
            // onDestroy, not onStop, so updates keep arriving while the screen is hidden.
            mAdapter.startListening();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            mAdapter.stopListening();
        }

        if (mRecyclerView != null) {
            // Detaching the adapter lets the list release its row holders before the activity is
            // destroyed.
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public void onCommentSelected(Comment comment) {
        // Only the author may delete: the comment's user field holds the poster's uid, which must
        // equal the signed-in uid.
        if (!CurrentUserInfo.getInstance().isIdentified()) {
            return;
        }
        if (!FirebaseAuth.getInstance().getUid().equals(comment.getUser())) {
            return;
        }

        // Show delete confirmation dialog
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.confirmation)
                .setMessage(getString(R.string.delete_this_comment) + "\n" + comment.getComment())
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only after the user confirms; cancelling just dismisses
                        // the dialog.
                        deleteComment(comment.getDocumentReference());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private Query getQuery() {
        // Ascending createdDate puts the oldest comment first, which is why the newest is scrolled
        // to at the bottom.
        Query query = mParentDocument.collection("comments")
                .orderBy("createdDate");

        return query;
    }

    @OnClick(R.id.sendButton)
    public void onSendClick() {
        if (!CurrentUserInfo.getInstance().isIdentified()) {
            return;
        }

        String uid = FirebaseAuth.getInstance().getUid();
        String message = mMessageEdit.getText().toString();
        // An empty field posts nothing. The stored text is trimmed, so " hi " is saved as "hi".
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Create comment data
        Map<String, Object> data = new HashMap<>();
        data.put("user", uid);
        data.put("comment", message.trim());
        // Stores the parent's collection and document ids on the comment; for a parent path a/b
        // these are "a" and "b".
        data.put("parentCollectionId", mParentDocument.getParent().getId());
        data.put("parentDocumentId", mParentDocument.getId());
        // The device clock at send time, stored in the field that getQuery orders by.
        data.put("createdDate", new Date());

        // Write comment to database
        mParentDocument.collection("comments")
                .add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // Runs only after the write succeeds, passing the parent, the counter
                        // field name and the comments subcollection.
                        FirestoreUtils.updateCount(mParentDocument, "numComments",
                                mParentDocument.collection("comments"));
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Failed to write message", e);
                    }
                });

        // Clear edit text
        mMessageEdit.setText("");
    }

    private void deleteComment(DocumentReference commentRef) {
        // Only success is handled; after it the parent's count is updated the same way as after a
        // post.
        commentRef.delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FirestoreUtils.updateCount(mParentDocument, "numComments",
                                mParentDocument.collection("comments"));
                    }
                });
    }

}
