/*
 * Reloads the events a user has liked by querying eventLikes for documents whose likedUser equals
 * mUserId, newest likedDate first, and collecting each document's event id into the inherited
 * mEventIds before showing either the refreshed list or the empty message.
 */
package jp.co.renrirex.playground.map.event;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import jp.co.renrirex.playground.util.FirestoreUtils;

public class UserFavoriteEventListActivity extends BaseFavoriteEventListActivity {

  public UserFavoriteEventListActivity() {
    super();
  }

  @Override
  public void reloadData() {
    // The progress dialog is dismissed in both the success and the failure callback, whichever way
    // the query completes.
    showProgressDialog();
    FirestoreUtils.getRootCollection("eventLikes").whereEqualTo("likedUser", mUserId).orderBy("likedDate", Query.Direction.DESCENDING).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
      @Override
      public void onSuccess(QuerySnapshot querySnapshot) {
        dismissProgressDialog();
        // Clearing first keeps repeated reloads from appending the same ids twice; ids then follow
        // the query order.
        mEventIds.clear();
        for (DocumentSnapshot document:querySnapshot.getDocuments()) {
          String eventId = document.getString("event");
          mEventIds.add(eventId);
        }
        if (mEventIds.size() > 0) {
          mRecyclerView.setVisibility(View.VISIBLE);
          mEmptyListMessage.setVisibility(View.GONE);
          mAdapter.notifyDataSetChanged();
        } else {
          mRecyclerView.setVisibility(View.GONE);
          mEmptyListMessage.setVisibility(View.VISIBLE);
        }
      }
    }).addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        dismissProgressDialog();
        // A failed query shows the same empty state as a user with no likes, plus a short toast
        // with the error text.
        mRecyclerView.setVisibility(View.GONE);
        mEmptyListMessage.setVisibility(View.VISIBLE);
        Toast.makeText(UserFavoriteEventListActivity.this, "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
      }
    });
  }
}
