/*
 * Shows the detail screen for one event. It reads the event id and test flag from the launching
 * intent, loads the event document, then loads the event's first public category by display order,
 * and fills a list with a header, a footer and action rows. Taps on rows are routed by each row's
 * icon to the map, leaderboard or prize-form screen. Once a category is known, refreshActivity
 * reads the signed-in user's play record for it and shows the score on the first row. onStart
 * repeats that read, so the score updates when the user returns to this screen.
 */
package jp.co.renrirex.playground.map.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.SustainedMapActivity;
import jp.co.renrirex.playground.map.live.UserLocationReporter;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.result.SustainedLeaderboardActivity;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.LoggingUtils;
import jp.co.renrirex.playground.util.SendFormUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

/**
 * イベントの詳細を表示するActivityです．
 */
public class SustainedEventActivity extends BaseActivity implements CategoryItemAdapter.OnItemSelectedListener {

  private static final String TAG = "EventActivity";

  /**
   * Extra key for the event id; it is read in onCreate and passed on to the map and leaderboard
   * screens.
   */
  public static final String KEY_EVENT_ID = "key_event_id";
  /**
   * Extra key for the test flag; when true, an unpublished event still opens and the flag is
   * passed on to the map screen.
   */
  public static final String KEY_IS_TEST = "key_is_test";

  /**
   * Used in onCreate to build the event document reference, so the launching intent must supply
   * it.
   */
  private String mEventId;
  /**
   * テストモードフラグ
   */
  private boolean mIsTest = false;
  /**
   * Null until the event document has loaded, so the translate button does nothing before then.
   */
  private Event mEvent;
  /**
   * The lowest-displayOrder public category; it stays null until the second load stage, and play,
   * leaderboard and score refresh all do nothing while it is null.
   */
  private Category mCategory;

  private static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");

  private CategoryItemAdapter mAdapter;
  private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;
  private EventHeaderView mHeaderView;
  private EventFooterView mFooterView;

  /**
   * The user's play record for mCategory, set only when the record exists; it is handed to the
   * prize form and may still be null there.
   */
  private DocumentSnapshot mActivitySnapshot;

  /**
   * Decides whether the next translate tap translates or restores the original text.
   */
  private boolean mIsTranslated = false;

  @BindView(R.id.categoryList)
  RecyclerView mRecyclerView;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_event);
    ButterKnife.bind(this);
    getSupportActionBar().setTitle(R.string.event);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // Intentから引数を取得
    Bundle extras = getIntent().getExtras();
    // If the key is absent, getBoolean returns false, so normal mode is the default.
    mEventId = extras.getString(KEY_EVENT_ID);
    mIsTest = extras.getBoolean(KEY_IS_TEST);

    // Parallel lists where index i of each makes row i: play (the score is shown on row 0), a
    // blank spacer, then the leaderboard; the prize row may be appended after the category loads.
    List<String> titleList = new ArrayList<>();
    List<Integer> imageList = new ArrayList<>();

    titleList.add(getString(R.string.play));
    imageList.add(R.drawable.icon_walking);

    // The spacer has icon 0, which matches no branch in onItemSelected, so tapping it does
    // nothing.
    titleList.add("");
    imageList.add(0);

    titleList.add(getString(R.string.leaderboard_no_time_limit));
    imageList.add(R.drawable.icon_leaderboard);

    // Init the adapter for RecyclerView.
    mAdapter = new CategoryItemAdapter(titleList, imageList, this);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
        DividerItemDecoration.VERTICAL);
    mRecyclerView.addItemDecoration(dividerItemDecoration);
    // The category rows are wrapped so that the header and footer views can sit around them in the
    // same list.
    mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(mAdapter);
    mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);

    mHeaderView = new EventHeaderView(this);
    RecyclerViewUtils.setHeaderView(mRecyclerView, mHeaderView);

    mFooterView = new EventFooterView(this);
    RecyclerViewUtils.setFooterView(mRecyclerView, mFooterView);

    final DocumentReference eventRef = sEventCollection.document(mEventId);
    // Firestoreからイベントの情報を取得
    eventRef
        .get()
        .onSuccessTask(new SuccessContinuation<DocumentSnapshot, QuerySnapshot>() {
          @Override
          public Task<QuerySnapshot> then(final DocumentSnapshot snapshot) throws Exception {
            // A missing event document resolves to null, and the next stage treats null as
            // "nothing to load".
            if (snapshot != null && snapshot.exists()) {
              mEvent = Event.toObject(snapshot);
              // The load can finish after the user has left, so UI work is skipped when the
              // activity is finishing.
              if (isFinishing()) {
                return Tasks.forResult(null);
              }
              LoggingUtils.logSelectEvent(mEvent);
              // Check if the event is valid
              if (mEvent == null || (!mEvent.isPublic() && !mIsTest)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SustainedEventActivity.this);
                builder.setTitle(R.string.error)
                       .setMessage(R.string.event_is_currently_unpublished)
                       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(final DialogInterface dialog, final int which) {
                           finish();
                         }
                       })
                       .setCancelable(false)
                       .show();
                return Tasks.forResult(null);
              }

              // Update Event View
              mHeaderView.setEvent(mEvent);
              mHeaderView.setupLikeUi(snapshot);
              mHeaderView.showPlayCountView(false);
              mHeaderView.setOnTranslateButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                  onTranslateButtonClicked();
                }
              });
              mFooterView.setEvent(mEvent);

              // 表示順で最初の公開カテゴリを取得
              return eventRef.collection("categories")
                             .whereEqualTo("public", true)
                             .orderBy("displayOrder")
                             .limit(1)
                             .get();
            } else {
              Log.d(TAG, "Current data: null");
              return Tasks.forResult(null);
            }
          }
        })
            // Task that loads the first category
        .onSuccessTask(new SuccessContinuation<QuerySnapshot, Object>() {
          @Override
          public Task<Object> then(final QuerySnapshot querySnapshot) throws Exception {
            // An empty result leaves mCategory null, so the play and leaderboard rows stay inert.
            if (querySnapshot != null && !querySnapshot.isEmpty()) {
              DocumentSnapshot categorySnapshot = querySnapshot.getDocuments().get(0);
              mCategory = Category.toObject(categorySnapshot);
              // Add "Apply for Prize" button
              if (!TextUtils.isEmpty(mCategory.getFormUrl())) {
                mAdapter.addItem(getString(R.string.apply_for_prize), R.drawable.icon_mail);
              }

              // The score read in onStart ran before mCategory existed, so it is run again here
              // now that the category is known.
              refreshActivity();

              return null;
            }

            return Tasks.forResult(null);
          }
        });
  }

  @Override
  public void onDestroy() {
    // The adapter is detached when the screen is destroyed.
    if (mRecyclerView != null) {
      mRecyclerView.setAdapter(null);
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up button closes this screen; the event still goes to the superclass.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onItemSelected(final int position, final int iconResId) {
    // Routing uses the icon rather than the position, so the header, the spacer and any appended
    // rows do not shift which action runs.
    if (iconResId == R.drawable.icon_walking) {
      startMapActivity();
    } else if (iconResId == R.drawable.icon_leaderboard) {
      startLeaderboardActivity();
    } else if (iconResId == R.drawable.icon_mail) {
      formAction();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // On the first start mCategory is still null, so this does nothing; on later starts, such as
    // returning from play, it refreshes the score.
    refreshActivity();
  }

  /**
   * SustainedActivityを取得して，スコアをUIに反映する．
   */
  private void refreshActivity() {
    // ログインが済んでいない，またはカテゴリが未取得なら何もしない
    final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    if (currentUser == null || mCategory == null) {
      return;
    }

    // 現在ユーザがこのカテゴリに対して持っているプレイデータを読み込む
    FirestoreUtils.getRootCollection("sustainedActivities")
                  .document(mCategory.getId() + "_" + currentUser.getUid())
                  .get()
                  .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                      // A missing record, or one without a score, leaves the earlier snapshot and
                      // row text unchanged; a score of 120 shows as "120pt".
                      if (snapshot.exists()) {
                        mActivitySnapshot = snapshot;
                        final Long score = mActivitySnapshot.getLong("score");
                        if (score != null) {
                          String text = score + "pt";
                          mAdapter.setSubitemAt(0, text);
                        }
                      }
                    }
                  });
  }

  /**
   * Mapの画面に遷移する
   */
  private void startMapActivity() {
    // Taps made before the event and category have loaded are silently ignored.
    if (mEventId != null && mCategory != null) {
      // Play is refused while live location sharing is running, and the user is asked to stop it
      // first.
      if (UserLocationReporter.getInstance().isReportingLocation()) {
        UiUtils.showAlertDialog(this, R.string.info, R.string.stop_location_sharing_before_play);
        return;
      }
      Intent intent = new Intent(this, SustainedMapActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.putExtra(KEY_EVENT_ID, mEventId);
      intent.putExtra("key_category_id", mCategory.getId());
      intent.putExtra(KEY_IS_TEST, mIsTest);
      startActivity(intent);
      // The custom slide transition is applied only on Android 10 (API 29) and above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
      }
    }
  }

  /**
   * 順位画面に遷移する
   */
  private void startLeaderboardActivity() {
    if (mEventId != null && mCategory != null) {
      Intent intent = new Intent(this, SustainedLeaderboardActivity.class);
      intent.putExtra(KEY_EVENT_ID, mEventId);
      intent.putExtra("key_category_id", mCategory.getId());
      startActivity(intent);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
      }
    }
  }

  /**
   * All public categories of this event in display order, without the single-result limit used in
   * onCreate.
   */
  private Query getQuery() {
    return sEventCollection.document(mEventId)
                           .collection("categories")
                           .whereEqualTo("public", true)
                           .orderBy("displayOrder");
  }

  /**
   * 応募画面を開く．
   */
  private void formAction() {
    // mActivitySnapshot is null when the user has no play record for this category.
    SendFormUtils.formAction(this, mCategory, mActivitySnapshot);
  }

  /**
   * イベントの翻訳表示を切り替える．
   */
  private void onTranslateButtonClicked() {
    // The first tap translates asynchronously behind a progress dialog; a second tap restores the
    // original text locally without waiting on anything.
    if (mEvent != null) {
      if (!mIsTranslated) {
        showProgressDialog();
        mEvent.translate(new BooleanCallback() {
          @Override
          public void done(final boolean result, final Exception e) {
            dismissProgressDialog();
            // mIsTranslated is set only on success, so after an error or a false result the next
            // tap tries translating again.
            if (e != null) {
              UiUtils.showAlertDialog(SustainedEventActivity.this, e.getLocalizedMessage());
            } else {
              if (!result) {
                UiUtils.showAlertDialog(SustainedEventActivity.this, "Failed to translate.");
              } else {
                mIsTranslated = true;
                if (mHeaderView != null) {
                  mHeaderView.showTranslated(true);
                }
                if (mFooterView != null) {
                  mFooterView.showTranslated(true);
                }
              }
            }
          }
        });
      } else {
        // restore
        mIsTranslated = false;
        if (mHeaderView != null) {
          mHeaderView.showTranslated(false);
        }
        if (mFooterView != null) {
          mFooterView.showTranslated(false);
        }
      }
    }
  }
}
