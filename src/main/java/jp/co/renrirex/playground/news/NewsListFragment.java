/*
 * Base screen listing notices from Firestore; subclasses supply the query and the read-state
 * update. onCreateView binds views, sets up a vertical list with dividers, creates an empty list
 * shared with NewsAdapter, and calls refresh. refresh clears that list and runs the query
 * asynchronously. On success it fills the list and shows either the list or the empty message; on
 * failure it shows an alert. Tapping a row stores the notice in NewsTopActivity, calls
 * updateNewsReadDate, and replaces the root container with NewsFragment on the back stack.
 */
package jp.co.renrirex.playground.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * 新着情報(News)一覧画面用 Fragment 基底クラス.
 */
public abstract class NewsListFragment extends Fragment {

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    /**
     * This is the same instance the adapter holds, so it must only be changed in place; assigning
     * a new list would leave the adapter showing the old one.
     */
    private List<News> mNewsList;

    private NewsAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container
            , @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        ButterKnife.bind(this, view);

        // RecyclerView初期化
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(getActivity()
                , DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(decoration);

        // Created here, so refresh may only be called after onCreateView has run.
        mNewsList = new ArrayList<>();
        mAdapter = new NewsAdapter(mNewsList, new NewsAdapter.OnSelectedListener() {
            @Override
            public void onSelected(News news) {
                pushNewsFragment(news);
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        // Loads the data every time the view is created, including when returning from the detail
        // screen on the back stack.
        refresh();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter from the view being destroyed; the next onCreateView builds a new
        // list and adapter.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * お知らせ一覧情報をサーバから取得し、リストを更新する.
     */
    public void refresh() {
        // Cleared before the query runs; the results are added only when the asynchronous get
        // completes.
        mNewsList.clear();
        Query query = getQuery();
        query.get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // Documents are added in the order the query returns them.
                        for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {
                            News news = News.toObject(document);
                            mNewsList.add(news);
                        }
                        // Shows the list only when it has items; otherwise only the empty-list
                        // message is visible.
                        if (mNewsList.size() > 0) {
                            mEmptyListMessage.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mEmptyListMessage.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Shows the error text in a dialog; the list stays as cleared.
                        UiUtils.showAlertDialog(getContext(), e.getLocalizedMessage());
                    }
                });
    }

    /**
     * 新着情報取得用の Firestore Query を得る.
     *
     * @return Query オブジェクト
     */
    protected abstract Query getQuery();

    /**
     * 新着情報既読状態更新処理（アラート件数の更新処理等）を行う.
     */
    protected abstract void updateNewsReadDate();

    /**
     * The notice must be stored on the activity first, because NewsFragment reads it in onCreate.
     * That runs only after the asynchronous commit below.
     */
    private void pushNewsFragment(News news) {
        ((NewsTopActivity) getActivity()).setCurrentNews(news);
        updateNewsReadDate();
        Fragment f = new NewsFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace on activity_root plus addToBackStack lets Back, or NewsFragment's own
        // popBackStack, return to this list.
        ft.replace(R.id.activity_root, f, null);
        ft.addToBackStack(null);
        ft.commit();
    }

}
