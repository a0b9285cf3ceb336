/*
 * Lists announcements from a Firestore query that each subclass supplies, keeping only those of
 * the detail action type whose version bounds include the running app's version code. refresh runs
 * the query once, fills mAnnouncementList, which SimpleAnnouncementAdapter also holds, and
 * switches between the list and an empty-list message. When the adapter reports a selection, the
 * announcement is stored in the host AnnouncementTopActivity and the subclass's
 * updateAnnouncementReadDate runs. The activity root is then replaced with an AnnouncementFragment
 * that is added to the back stack.
 */
package jp.co.renrirex.playground.announcement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Template class. 主にFirestoreのクエリに依存する部分は、各Activityの継承クラスを使う
 */
public abstract class AnnouncementListFragment extends Fragment {

  /**
   * Called on every refresh to build the query whose results are filtered into the list.
   */
  abstract protected Query getQuery();

  /**
   * Called each time a row is selected, before the detail page is opened.
   */
  abstract protected void updateAnnouncementReadDate();

  @BindView(R.id.recyclerView) RecyclerView mRecyclerView;
  @BindView(R.id.emptyTextView) TextView mEmptyListMessage;

  private SimpleAnnouncementAdapter mAdapter;
  /**
   * The same list object is given to the adapter, so refresh fills it in place and only has to
   * notify the adapter.
   */
  private List<Announcement> mAnnouncementList;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_news_list, container, false);
    ButterKnife.bind(this, view);

    mRecyclerView.setHasFixedSize(true);

    LinearLayoutManager llm = new LinearLayoutManager(getContext());
    llm.setOrientation(LinearLayoutManager.VERTICAL);
    mRecyclerView.setLayoutManager(llm);
    DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
    mRecyclerView.addItemDecoration(decoration);

    mAnnouncementList = new ArrayList<>();

    mAdapter = new SimpleAnnouncementAdapter(mAnnouncementList, new SimpleAnnouncementAdapter.OnSelectedListener() {
      @Override
      public void onSelected(Announcement announcement) {
        pushAnnouncementFragment(announcement);
      }
    });
    mRecyclerView.setAdapter(mAdapter);

    // Because refresh runs from onCreateView, the query repeats whenever the view is recreated,
    // such as when the back stack returns from the detail page.
    refresh();

    return view;
  }

  @Override
  public void onDestroyView() {
    if (mRecyclerView != null) {
      // The adapter is detached from the old RecyclerView because onCreateView builds a new list
      // and adapter for the next view.
      mRecyclerView.setAdapter(null);
    }
    super.onDestroyView();
  }

  public void refresh() {
    // Cleared before the query, so entries from the previous load are dropped; the adapter is
    // notified only when the new load adds items.
    mAnnouncementList.clear();

    Query query = getQuery();

    query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
      @Override
      public void onSuccess(QuerySnapshot querySnapshot) {
        List<DocumentSnapshot> documents = querySnapshot.getDocuments();
        for (DocumentSnapshot document : documents) {
          Announcement announcement = Announcement.toObject(document);
          if (announcement == null) {
            continue;
          }
          int maxVersionCode = announcement.getMaxVersionCode();
          int minVersionCode = announcement.getMinVersionCode();
          int currentVersionCode = Strings.getVersionCode(getContext());
          // A bound of 0 or less is ignored. For example, with a current version code of 42, max
          // 40 is skipped as too old, min 50 is skipped as too new, and min 0 with max 0 is kept.
          if (maxVersionCode > 0 && maxVersionCode < currentVersionCode) {
            continue;
          }
          if (minVersionCode > 0 && minVersionCode > currentVersionCode) {
            continue;
          }
          // Announcements of other action types are never listed here.
          if (!Announcement.ACTION_TYPE_DETAIL.equals(announcement.getActionType())) {
            continue;
          }
          mAnnouncementList.add(announcement);
        }
        // When nothing passes the filters, the RecyclerView is hidden and the empty-list message
        // is shown instead.
        if (mAnnouncementList.size() > 0) {
          mEmptyListMessage.setVisibility(View.GONE);
          mRecyclerView.setVisibility(View.VISIBLE);
          mAdapter.notifyDataSetChanged();
        } else {
          mEmptyListMessage.setVisibility(View.VISIBLE);
          mRecyclerView.setVisibility(View.GONE);
        }
      }
    }).addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        UiUtils.showAlertDialog(getContext(), e.getLocalizedMessage());
      }
    });
  }

  /**
   * The host must be an AnnouncementTopActivity, because the selection is stored there by cast
   * before the detail fragment is created, and AnnouncementFragment.onCreate reads it back from
   * there.
   */
  private void pushAnnouncementFragment(Announcement announcement) {
    ((AnnouncementTopActivity) getActivity()).setCurrentAnnouncement(announcement);
    updateAnnouncementReadDate();
    AnnouncementFragment fragment = new AnnouncementFragment();
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    transaction.replace(R.id.activity_root, fragment, null);
    // Adding the transaction to the back stack lets back navigation return to this list.
    transaction.addToBackStack(null);
    transaction.commit();
  }

}
