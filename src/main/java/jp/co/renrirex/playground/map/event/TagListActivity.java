/*
 * Lets the user browse and search tags. With an empty search box it lists up to 200 valid tags by
 * descending count, and while the user types it runs a prefix query on the tag field. Only one
 * query runs at a time: the latest text entered meanwhile is stored and queried when the running
 * query completes, and that query's result is then dropped. Results refill the list shown by
 * TagAdapter, and tapping a tag opens the event list filtered by that tag.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.Strings;

public class TagListActivity extends AppCompatActivity implements TagAdapter.OnTagSelectedListener {

  @BindView(R.id.search)
  EditText mEditView;
  @BindView(R.id.recyclerView)
  RecyclerView mRecyclerView;
  private TagAdapter mAdapter;
  private List<String> mTags;

  /**
   * True while a tag query is in flight; the latest updateList call made meanwhile is queued and run afterwards.
   */
  private boolean mUpdatingList = false;
  /**
   * Kept separate from mPendingWord because a pending word of null, meaning an empty search, is
   * valid.
   */
  private boolean mHasPendingWord = false;
  private String mPendingWord;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tag_list);
    ButterKnife.bind(this);
    getSupportActionBar().setTitle(R.string.tags);

    // Init the adapter for RecyclerView.
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
        DividerItemDecoration.VERTICAL);
    mRecyclerView.addItemDecoration(dividerItemDecoration);
    mTags = new ArrayList<>();
    mAdapter = new TagAdapter(mTags, this);
    mRecyclerView.setAdapter(mAdapter);

    // The first load uses null, which takes the empty-search branch and lists tags by count.
    updateList(null);

    mEditView.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Runs on every text change; the in-flight guard in updateList stops these queries from
        // overlapping.
        updateList(s.toString());
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

      }

      @Override
      public void afterTextChanged(final Editable s) {

      }
    });
  }

  @Override
  public void onDestroy() {
    if (mRecyclerView != null) {
      mRecyclerView.setAdapter(null);
    }
    super.onDestroy();
  }

  private void updateList(String word) {
    // Only the newest pending word is kept; earlier ones are overwritten and never queried.
    if (mUpdatingList) {
      mPendingWord = word;
      mHasPendingWord = true;
      return;
    }

    mUpdatingList = true;
    Query query = FirebaseFirestore.getInstance()
                                   .collection("tags")
                                   .whereEqualTo("valid", true);
    if (TextUtils.isEmpty(word)) {
      query = query.orderBy("count", Query.Direction.DESCENDING).limit(200);
    } else {
      // 前方一致検索のため，最後の文字を1つ進めた文字列を上限にする
      String endAt = word.substring(0, word.length() - 1) +
          (char) (((int) word.charAt(word.length() - 1)) + 1);
      query = query.whereGreaterThanOrEqualTo("tag", word).whereLessThan("tag", endAt).limit(200);
    }
    query
        .get()
        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
          @Override
          public void onComplete(@NonNull final Task<QuerySnapshot> task) {
            // The flag is cleared before the rerun so that the rerun is not queued again; this
            // result is discarded even if the query succeeded.
            mUpdatingList = false;
            if (mHasPendingWord) {
              mHasPendingWord = false;
              updateList(mPendingWord);
              return;
            }
            // A failed query leaves the previous list on screen.
            if (!task.isSuccessful()) {
              return;
            }

            mTags.clear();
            for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
              // Users not using Japanese don't see tags containing Japanese characters.
              if (CommonUtils.isJapaneseLanguage() || !Strings.containsJapaneseChar(snapshot.getId())) {
                mTags.add(snapshot.getId());
              }
            }
            mAdapter.notifyDataSetChanged();
          }
        });
  }

  @Override
  public void onTagSelected(final String tag) {
    if (TextUtils.isEmpty(tag)) {
      return;
    }

    Intent intent = new Intent(this, EventListActivity.class);
    // The tag serves as both the filter and the title of the event list screen.
    intent.putExtra("key_tag", tag);
    intent.putExtra("key_title", tag);
    startActivity(intent);
  }
}
