package jp.co.renrirex.playground.map.group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.event.BaseFavoriteEventListActivity;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * The events recommended by a group (GroupFragment's "Recommended events"), newest first. A
 * group's recommendation is a document of "groupEventLikes" with the fields event, likedGroup and
 * likedDate, the same shape as a user's like in "eventLikes" (likedUser there).
 * Opened with key_is_admin by the group's owners and managers, who may also remove an event from
 * the list. It lives beside GroupFragment, which names it without an import.
 */
public class GroupFavoriteEventListActivity extends BaseFavoriteEventListActivity {

    public static final String KEY_GROUP_ID = "key_group_id";
    public static final String KEY_IS_ADMIN = "key_is_admin";

    private String mGroupId;
    private boolean mIsAdmin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The group id must be known before the base class's onResume reloads the data.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mGroupId = extras.getString(KEY_GROUP_ID);
            mIsAdmin = extras.getBoolean(KEY_IS_ADMIN, false);
        }
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.group_recommended_events);
    }

    @Override
    public void reloadData() {
        if (mGroupId == null) {
            mEventIds.clear();
            mAdapter.notifyDataSetChanged();
            mRecyclerView.setVisibility(View.GONE);
            mEmptyListMessage.setVisibility(View.VISIBLE);
            return;
        }
        showProgressDialog();
        FirestoreUtils.getRootCollection("groupEventLikes")
                .whereEqualTo("likedGroup", mGroupId)
                .orderBy("likedDate", Query.Direction.DESCENDING)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        dismissProgressDialog();
                        // The adapter holds mEventIds itself, so the list is refilled in place.
                        mEventIds.clear();
                        for (DocumentSnapshot document : querySnapshot.getDocuments()) {
                            String eventId = document.getString("event");
                            if (eventId != null) {
                                mEventIds.add(eventId);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        if (mEventIds.size() > 0) {
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mEmptyListMessage.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.GONE);
                            mEmptyListMessage.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dismissProgressDialog();
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyListMessage.setVisibility(View.VISIBLE);
                        Toast.makeText(GroupFavoriteEventListActivity.this,
                                "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onEventSelected(final DocumentSnapshot snapshot) {
        if (!mIsAdmin) {
            super.onEventSelected(snapshot);
            return;
        }
        // Owners and managers choose between opening the event and removing it from the list.
        final String[] items = {getString(R.string.show), getString(R.string.delete),
                getString(R.string.cancel)};
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(snapshot.getString("name"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            GroupFavoriteEventListActivity.super.onEventSelected(snapshot);
                        } else if (which == 1) {
                            removeEvent(snapshot.getId());
                        }
                    }
                })
                .show();
    }

    private void removeEvent(String eventId) {
        // Every recommendation of this event by this group is deleted, whatever its document id.
        FirestoreUtils.getRootCollection("groupEventLikes")
                .whereEqualTo("likedGroup", mGroupId)
                .whereEqualTo("event", eventId)
                .get()
                .continueWithTask(task -> {
                    WriteBatch batch = FirebaseFirestore.getInstance().batch();
                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        batch.delete(document.getReference());
                    }
                    return batch.commit();
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        reloadData();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        UiUtils.showAlertDialog(GroupFavoriteEventListActivity.this, e.getMessage());
                    }
                });
    }
}
