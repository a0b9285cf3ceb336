/*
 * Lists one event's quizzes, read live from the quizzes subcollection of that event's Firestore
 * document and ordered by question, with an empty-list message when there are none. The event id
 * comes from the arguments; without it the fragment shows a toast and pops itself off the back
 * stack. Tapping a quiz or the add item stores the chosen snapshot (null for add) on the admin
 * activity and pushes an EditQuizFragment carrying the same event id. The adapter is built in
 * onActivityCreated and starts listening in onStart. It stops in onDestroy or when it is replaced.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.UiUtils;

public class QuizListFragment extends BaseAdminFragment implements QuizAdapter.OnQuizSelectedListener {

    private static final String TAG = "QuizListFragment";

    // ブンドルキー
    public static final String KEY_EVENT_ID = "key_event_id";

    // Firestoreコレクション
    private static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");

    // RecyclerViewアダプタ
    private QuizAdapter mAdapter;

    // イベントID
    private String mEventId;

    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    public QuizListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation change時に復元
        setRetainInstance(true);
        // Without this, onCreateOptionsMenu is not called and the add button never appears.
        setHasOptionsMenu(true);

        // 引数で渡されたパラメータを取得
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Read only here; a retained instance skips onCreate on orientation change, so the id
            // kept in this field is reused.
            mEventId = arguments.getString(KEY_EVENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_list, container, false);
        // Rebinds mRecyclerView and mEmptyListMessage to the new view each time the view is
        // recreated.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked before getQuery, which builds the document path from mEventId.
        if (mEventId == null) {
            UiUtils.showToast(getContext(), "Error: Event ID is null");
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        // RecyclerViewアダプタの初期化
        if (mAdapter != null) {
            // The adapter of the previous view is replaced; its query stops here.
            mAdapter.stopListening();
        }
        // A fresh adapter is made for each new view; listening begins in onStart, which runs after
        // this method.
        mAdapter = new QuizAdapter(getContext(), getQuery(), this) {
            @Override
            protected void onDataChanged() {
                // Show/hide content if the query returns empty.
                if (getItemCount() == 0) {
                    // Example: a query with no quizzes gives an item count of 0, so the list is
                    // hidden and the message shown.
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyListMessage.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyListMessage.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onError(FirebaseFirestoreException e) {
                // Show a toast on errors
                Toast.makeText(getActivity(),
                        "Error:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        };
        // リストビューの設定
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // 区切り線の作成
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        // The decoration goes on the RecyclerView bound to the current view, so a recreated view
        // starts with one divider decoration.
        mRecyclerView.addItemDecoration(decoration);
        // RecyclerViewにアダプタをセット
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // アクションバーのタイトル
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.quiz_setting);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_quiz_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Opens the editor with a null snapshot, which pushEditQuizFragment stores as the current
        // quiz.
        if (itemId == R.id.add_button) {
            // クイズ編集フラグメントにプッシュ
            pushEditQuizFragment(null);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // RecyclerViewアダプタ開始
        if (mAdapter != null) {
            // Null only when onActivityCreated returned early for a missing event id.
            mAdapter.startListening();
        }
    }

    @Override
    public void onStop() {
        // Listening is not stopped here. The query keeps delivering updates until onDestroy or until the view is recreated.
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // RecyclerViewアダプタクローズ
        if (mAdapter != null) {
            mAdapter.stopListening();
        }
        // リストビューのアダプタクローズ
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    //-------------------------------------------------------------------------------
    // QuizAdapterインターフェース
    //-------------------------------------------------------------------------------

    @Override
    public void onQuizSelected(DocumentSnapshot quiz) {
        // クイズ編集フラグメントにプッシュ
        pushEditQuizFragment(quiz);
    }

    //-------------------------------------------------------------------------------
    // その他のイベントメソッド
    //-------------------------------------------------------------------------------

    private void pushEditQuizFragment(DocumentSnapshot quizSnapshot) {
        // Set before the push so the editor can read the selection from the admin activity; the
        // add button passes null.
        mAdminActivity.setCurrentQuiz(quizSnapshot);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EVENT_ID, mEventId);
        // クイズ編集フラグメントにプッシュ
        Fragment fragment = new EditQuizFragment();
        fragment.setArguments(bundle);
        pushFragment(fragment);
    }

    private Query getQuery() {
        // Path is events/{mEventId}/quizzes, ascending by question; Firestore leaves documents
        // without a question field out of an orderBy query.
        return sEventCollection.document(mEventId)
                .collection("quizzes")
                .orderBy("question");
    }
}
