/*
 * Shows the join requests (entries) for one event, read from Firestore, and lets the organizer act
 * on them. loadRecyclerViewData runs three reads in a fixed order: the event document, the event's
 * public categories in displayOrder, then the entries for that event. It stores the results in
 * mEvent, mCategorySnaps and mEntries. filterAndSortData rebuilds mSortedEntries from mEntries and
 * the two filter fields. The entry adapter holds that same list instance, so after each change the
 * list is refilled in place and the adapter is notified. Header rows change event settings or
 * filters, tapping an entry opens a menu that depends on its status, and every write updates the
 * local Entry only after the server confirms it.
 */
package jp.co.renrirex.playground.map.entry;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * 参加希望者一覧画面
 */
public class EntryListActivity extends BaseActivity implements EntryAdapter.OnEntrySelectedListener,
        EntryHeaderAdapter.OnHeaderSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag used when the load chain fails.
     */
    private static final String TAG = "EntryListActivity";

    /**
     * Intent extra key that the caller must put in the extras; onCreate reads the event id from it
     * and builds the document reference under the events root collection.
     */
    public static final String KEY_EVENT_ID = "key_event_id";

    /**
     * ButterKnife fills the fields marked BindView when onCreate calls ButterKnife.bind after
     * setContentView; until then they are null.
     */
    @BindView(R.id.headerList)
    RecyclerView mHeaderListView;

    @BindView(R.id.entryList)
    RecyclerView mEntryListView;

    @BindView(R.id.emptyTextView)
    TextView mEmptyListMessage;

    /**
     * Pull-to-refresh container; its spinner is also turned on and off by loadRecyclerViewData for
     * reloads that don't come from a swipe.
     */
    @BindView(R.id.swipe_container)
    SwipeRefreshLayout mSwipeRefreshLayout;

    // DB
    private DocumentReference mEventRef;
    /**
     * Adapter built over mSortedEntries, so it always draws whatever filterAndSortData last put
     * into that list.
     */
    private EntryAdapter mEntryAdapter;

    // コレクション
    private List<Entry> mEntries;
    /**
     * mEntries is the unfiltered result of the last successful load and stays null until the first
     * load finishes. mSortedEntries is created once in onCreate and shared with the adapter, so it
     * is only cleared and refilled, never reassigned.
     */
    private List<Entry> mSortedEntries;

    // フィルタ条件
    private String mSelectedCategoryId;
    /**
     * A null value in either filter means "all". Otherwise the category filter holds a category
     * document id, and the status filter holds one of the values from onHeaderStatusSelected;
     * "present", "absent" and "unknown" are checked against presence and the rest against status.
     */
    private String mSelectedStatusOrPresence;

    // ヘッダ部分
    private EntryHeaderAdapter mHeaderAdapter;
    /**
     * Null until the first event read succeeds. The header handlers return early while it is null,
     * so taps before loading do nothing.
     */
    private Event mEvent;
    /**
     * Public categories in displayOrder. The category dialogs map a chosen index straight into
     * this list, so its order must match the order of the dialog choices.
     */
    private List<DocumentSnapshot> mCategorySnaps;

    /**
     * Adds the export and clear items from menu_entry_list to the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entry_list,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        // Export asks for confirmation first; the check for the paid feature runs only after the
        // positive button is pressed. Returning true marks the item as handled.
        if (itemId == R.id.item_export) {
            // CSVエクスポート
            UiUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.confirmation)
                    .setPositiveButton(R.string.export_csv,(dialog, which) -> exportEntries())
                    .setNegativeButton(R.string.cancel,null)
                    .show();
            return true;
        }
        // The clear item shows its own confirmation dialog, and nothing is deleted until the user
        // accepts it.
        if (itemId == R.id.item_clear) {
            // 登録履歴を削除
            clearApprovalRecords();
        } else if (itemId == android.R.id.home) {
            // Up navigation simply closes this screen.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_list);
        ButterKnife.bind(this);

        getSupportActionBar().setTitle(R.string.event);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The extras bundle must exist and carry KEY_EVENT_ID; the id becomes the document id
        // under the events collection.
        String eventId = getIntent().getExtras().getString(KEY_EVENT_ID);
        mEventRef = FirestoreUtils.getRootCollection("events").document(eventId);
        // Created before the adapter so that the adapter and filterAndSortData share one list
        // object.
        mSortedEntries = new ArrayList<>();

        // One vertical divider instance is added to both RecyclerViews.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                this, DividerItemDecoration.VERTICAL);

        // ヘッダ部分
        mHeaderAdapter = new EntryHeaderAdapter(this, this);
        mHeaderListView.setHasFixedSize(false);
        mHeaderListView.setLayoutManager(new LinearLayoutManager(this));
        mHeaderListView.addItemDecoration(dividerItemDecoration);
        mHeaderListView.setAdapter(mHeaderAdapter);
        // A swipe gesture calls onRefresh, which reloads all three sources.
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // リスト部分
        mEntryAdapter = new EntryAdapter(this, mSortedEntries, this);
        // Fixed size tells RecyclerView that its own bounds don't depend on the adapter's
        // contents, so changes to the list don't force a new layout of the view itself.
        mEntryListView.setHasFixedSize(true);
        mEntryListView.setLayoutManager(new LinearLayoutManager(this));
        mEntryListView.addItemDecoration(dividerItemDecoration);
        mEntryListView.setAdapter(mEntryAdapter);

        // Posted so that it runs after the layout pass; this way the refresh spinner is visible
        // for the first load.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                loadRecyclerViewData();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Detaches the adapters before destruction so the views release them; the null checks
        // cover views that were never bound.
        if (mHeaderListView != null) {
            mHeaderListView.setAdapter(null);
        }
        if (mEntryListView != null) {
            mEntryListView.setAdapter(null);
        }
        super.onDestroy();
    }

    // プルして更新のリフレッシュ時
    @Override
    public void onRefresh() {
        // The swipe spinner is already showing here, and loadRecyclerViewData turns it off when
        // the chain settles.
        loadRecyclerViewData();
    }

    /**
     * Firestoreからデータ取得して画面を更新
     */
    private void loadRecyclerViewData() {
        // The spinner is set again because reloads after a bulk delete call this method directly,
        // not through a swipe.
        mSwipeRefreshLayout.setRefreshing(true);
        // Each DonePipe returns the promise for the next read. If any stage rejects, the later
        // pipes and the done callback are skipped, the fail callback shows the error, and the
        // always callback runs in both cases.
        FirestoreUtils.getDocumentPromise(mEventRef)
                .then(new DonePipe<DocumentSnapshot, QuerySnapshot, Exception, Void>() {
                    @Override
                    public Promise<QuerySnapshot, Exception, Void> pipeDone(DocumentSnapshot eventSnap) {

                        // イベントを取得
                        mEvent = Event.toObject(eventSnap);

                        // カテゴリを取得
                        final CollectionReference categoriesCol = mEventRef.collection("categories");
                        // Only categories whose public field is true are fetched, ordered by
                        // displayOrder; this is the order that the category dialogs show.
                        final Query query = categoriesCol
                                .whereEqualTo("public", true)
                                .orderBy("displayOrder");
                        return FirestoreUtils.getDocumentsPromise(query);
                    }
                }).then(new DonePipe<QuerySnapshot, List<Entry>, Exception, Void>() {
                    @Override
                    public Promise<List<Entry>, Exception, Void> pipeDone(QuerySnapshot categoriesSnap) {
                        // The categories are stored and handed to the entry adapter before the
                        // entries are requested, so rows can use them as soon as the entries
                        // arrive.
                        mCategorySnaps = categoriesSnap.getDocuments();
                        mEntryAdapter.setCategories(mCategorySnaps);

                        // リクエストの一覧を取得
                        return EntryUtils.getEntriesPromise(
                                Collections.singletonList(mEventRef.getId()),
                                null,
                                null,
                                null);
                    }
                }).done(new DoneCallback<List<Entry>>() {
                    @Override
                    public void onDone(List<Entry> result) {
                        // The new result replaces mEntries. Filtering runs before the header
                        // update, so the list and the labels show the same filter state.
                        mEntries = result;
                        filterAndSortData();
                        updateHeader();
                    }
                }).always(new AlwaysCallback<List<Entry>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, List<Entry> resolved, Exception rejected) {
                        // The empty message depends on the unfiltered mEntries. A filter that
                        // matches nothing leaves the list blank without showing the message, and
                        // after a failed reload the previous mEntries decide what is shown.
                        if (mEntries == null || mEntries.isEmpty()) {
                            mEmptyListMessage.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyListMessage.setVisibility(View.GONE);
                        }
                        // Stops the spinner whether the chain succeeded or failed.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }).fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        // Failures are shown as a toast and also written to the log.
                        UiUtils.showToast(EntryListActivity.this, e.getLocalizedMessage());
                        Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
                    }
                });
    }

    /**
     * ヘッダを更新
     */
    private void updateHeader() {
        // Pushes the current event state first, then sets the two filter labels from the current
        // selections.
        mHeaderAdapter.updateEventState(mEvent);

        // getCategoryName returns null if the selected id is not among the loaded public
        // categories.
        if (mSelectedCategoryId != null) {
            mHeaderAdapter.setSelectedCategory(getCategoryName(mSelectedCategoryId));
        } else {
            mHeaderAdapter.setSelectedCategory(getString(R.string.all));
        }

        if (mSelectedStatusOrPresence != null) {
            mHeaderAdapter.setSelectedStatus(EntryUtils.getStatusOrPresenceName(this, mSelectedStatusOrPresence));
        } else {
            mHeaderAdapter.setSelectedStatus(getString(R.string.all));
        }
    }

    /**
     * 選択中の選択肢でフィルタ&ソート
     */
    private void filterAndSortData() {

        // With no entries the shared list is emptied and redrawn, so stale rows from an earlier
        // load disappear.
        if (mEntries == null || mEntries.isEmpty()) {
            mSortedEntries.clear();
            mEntryAdapter.notifyDataSetChanged();
            return;
        }
        // An entry is kept only if it passes both the category filter and the status filter.
        List<Entry> list = new ArrayList<>();
        for (Entry entry : mEntries) {
            // カテゴリID
            if (mSelectedCategoryId != null) {
                // equals is called on the selected id, so entries with a null category id never
                // match a category filter.
                if (!mSelectedCategoryId.equals(entry.getCategoryId())) {
                    continue;
                }
            }
            // ステータス
            if (mSelectedStatusOrPresence != null) {
                // Three cases decide isMatch, and each one calls getStatus().equals, so a status
                // must be present on every entry. For example, with the filter "present" an entry
                // that is accepted and present matches, while a pending entry never does.
                boolean isMatch = false;
                if (mSelectedStatusOrPresence.equals("present") ||
                        mSelectedStatusOrPresence.equals("absent")) {
                    // An accepted entry may have no presence yet (one accepted with the event
                    // number), and entries set to pending or rejected get a null presence through
                    // the two-argument updateEntryStatus.
                    if (entry.getStatus().equals("accepted") &&
                            mSelectedStatusOrPresence.equals(entry.getPresence())) {
                        isMatch = true;
                    }
                } else if (mSelectedStatusOrPresence.equals("unknown")) {
                    // 登録済みで参加・不参加が未記録のもの
                    if (entry.getStatus().equals("accepted") &&
                            !"present".equals(entry.getPresence()) && !"absent".equals(entry.getPresence())) {
                        // Example: an accepted entry whose presence is null or "unknown" matches;
                        // an accepted entry with "absent" does not.
                        isMatch = true;
                    }
                } else if (entry.getStatus().equals(mSelectedStatusOrPresence)) {
                    // The other values (pending, accepted, rejected, cancelled) are compared with
                    // status directly, so "accepted" matches accepted entries of any presence.
                    isMatch = true;
                }
                if (!isMatch) {
                    continue;
                }
            }

            list.add(entry);
        }
        // 申請の新しい順にソート
        Collections.sort(list, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                // The operands are reversed so that newer requests come first. For example, a
                // request from the 2nd sorts before one from the 1st. Every entry needs a non-null
                // request date.
                return rhs.getRequestDate().compareTo(lhs.getRequestDate());
            }
        });

        // Refills the list in place so that the adapter, which holds this same list, sees the new
        // contents.
        mSortedEntries.clear();
        mSortedEntries.addAll(list);
        // A full data-set notification redraws every row, because the filtered order can change
        // completely.
        mEntryAdapter.notifyDataSetChanged();
    }

    /**
     * ヘッダボタンを選択
     * @param position ボタンの位置
     */
    @Override
    public void onHeaderSelected(int position) {
        // Positions are the header rows of EntryHeaderAdapter. Position 2 has no action here, and
        // any other position is ignored.
        switch (position) {
            case 0:
                // 受付中
                onHeaderRequestsSelected();
                break;
            case 1:
                // 参加者
                onHeaderApprovalSelected();
                break;
            case 2:
                break;
            case 3:
                // カテゴリ
                onHeaderCategorySelected();
                break;
            case 4:
                // ステータス
                onHeaderStatusSelected();
                break;
        }
    }

    /**
     * 受付中ボタン選択
     */
    private void onHeaderRequestsSelected() {
        // Nothing happens before the event has loaded, since the dialog text depends on the
        // current open state.
        if (mEvent == null) {
            return;
        }
        // 受付ステータス
        final boolean isOpen = mEvent.isEntryOpen();
        String message;
        if (isOpen) {
            message = getString(R.string.close_to_requests_q);
        } else {
            message = getString(R.string.reopen_to_requests_q);
        }

        // ステータス更新ダイアログ
        UiUtils.createAlertDialogBuilder(this)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local event and the header change only inside the success listener;
                        // if the write fails, the screen keeps its current state.
                        mEventRef.update("entryOpen", !isOpen).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                mEvent.setEntryOpen(!isOpen);
                                mHeaderAdapter.updateEventState(mEvent);
                                // Redraws the entry list after the header shows the new state.
                                filterAndSortData();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel,null)
                .create().show();
    }

    /**
     * 参加者ボタン選択
     */
    private void onHeaderApprovalSelected() {
        if (mEvent == null) return;

        // These are the stored values of entryPermission. Their order must match the choices built
        // below, because the dialog index selects from this array.
        final String[] permissions = {
                "play",
                "view",
                "none"};

        // 選択肢
        List<String> choices = new ArrayList<>();
        for (String permission : permissions) {
            choices.add(EventUtils.getPermissionName(EntryListActivity.this, permission));
        }
        // Cancel is appended last, at index permissions.length, so the range check below ignores
        // it.
        choices.add(getString(R.string.cancel));

        new LovelyChoiceDialog(this)
                .setTopColorRes(R.color.flat_color_peter_river)
                .setMessage(R.string.choose_permission_level_after_approval)
                .setItems(choices, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int index, String item) {
                        // Example: index 3 is Cancel and falls outside the three permissions, so
                        // nothing happens.
                        if (index < permissions.length) {
                            final String selectedPermission = permissions[index];
                            final String currentPermission = mEvent.getEntryPermission();
                            // Picking the current permission returns without writing to Firestore.
                            if (selectedPermission.equals(currentPermission)) {
                                return;
                            }
                            // Only the entryPermission field of the event document is written; the
                            // local event changes after the server confirms.
                            mEventRef.update("entryPermission", selectedPermission)
                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            mEvent.setEntryPermission(selectedPermission);
                                            mHeaderAdapter.updateEventState(mEvent);
                                            filterAndSortData();
                                        }
                                    });
                        }
                    }
                }).show();
    }

    /**
     * カテゴリボタン選択
     */
    private void onHeaderCategorySelected() {
        if (mEvent == null) return;

        // 現在の選択肢を取得
        List<String> choices = new ArrayList<>();
        // The choices are the category names in list order, then All at index size, then Cancel at
        // index size plus one.
        for (DocumentSnapshot doc : mCategorySnaps) {
            choices.add(doc.getString("name"));
        }
        choices.add(getString(R.string.all));
        choices.add(getString(R.string.cancel));

        new LovelyChoiceDialog(this)
                .setTopColorRes(R.color.flat_color_peter_river)
                .setMessage(R.string.select_category)
                .setItems(choices, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int index, String item) {
                        // Example: with 3 categories, indexes 0 to 2 select a category, 3 clears
                        // the filter, and 4 (Cancel) does nothing.
                        if (index < mCategorySnaps.size()) {
                            final DocumentSnapshot categorySnap = mCategorySnaps.get(index);
                            mSelectedCategoryId = categorySnap.getId();
                            mHeaderAdapter.setSelectedCategory(categorySnap.getString("name"));
                            filterAndSortData();
                        } else if (index == mCategorySnaps.size()) {
                            // 全て
                            mSelectedCategoryId = null;
                            mHeaderAdapter.setSelectedCategory(getString(R.string.all));
                            filterAndSortData();
                        }
                    }
                }).show();
    }

    /**
     * ステータスボタン選択
     */
    private void onHeaderStatusSelected() {
        if (mEvent == null) return;

        // Seven filter values in this order; All sits at index 7 and Cancel at index 8.
        final String[] statusList = {
                "pending",
                "accepted",
                "present",
                "absent",
                "unknown",
                "rejected",
                "cancelled"
        };

        // 現在の選択肢を取得
        List<String> choices = new ArrayList<>();
        for (String status : statusList) {
            // Labels come from EntryUtils, the same helper updateHeader uses, so the dialog text
            // and the header label agree.
            choices.add(EntryUtils.getStatusOrPresenceName(this, status));
        }
        choices.add(getString(R.string.all));
        choices.add(getString(R.string.cancel));

        new LovelyChoiceDialog(this)
                .setTopColorRes(R.color.flat_color_peter_river)
                .setMessage(R.string.select_status)
                .setItems(choices, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int index, String item) {
                        // A chosen value sets both the filter field and the header label, then
                        // refilters locally without reading Firestore again.
                        if (index < statusList.length) {
                            final String selectedStatus = statusList[index];
                            mSelectedStatusOrPresence = selectedStatus;
                            mHeaderAdapter.setSelectedStatus(EntryUtils.getStatusOrPresenceName(
                                    EntryListActivity.this, selectedStatus));
                            filterAndSortData();
                        } else if (index == statusList.length) {
                            // 全て
                            mSelectedStatusOrPresence = null;
                            mHeaderAdapter.setSelectedStatus(getString(R.string.all));
                            filterAndSortData();
                        }
                    }
                }).show();
    }

    /**
     * リクエストをクリック
     * @param entry エントリー
     */
    @Override
    public void onEntrySelected(final Entry entry) {
        final String NOTICE = getString(R.string.notices_etc);
        String requestMessage = "";
        if (!TextUtils.isEmpty(entry.getRequestMessage())) {
            requestMessage = entry.getRequestMessage();
        }
        final String MESSAGE_FROM_ORGANIZER = getString(R.string.message_from_organizer);
        String responseMessage = "";
        if (!TextUtils.isEmpty(entry.getResponseMessage())) {
            responseMessage = entry.getResponseMessage();
        }

        // Status, and for accepted entries also presence, decide which actions the menu offers.
        final String status = entry.getStatus();
        final String presence = entry.getPresence();

        // エントリーのステータスによって表示変える
        final String SET_ALIAS = getString(R.string.set_alias_name);
        final String APPROVE = getString(R.string.approve);
        final String REJECT = getString(R.string.reject);
        final String CHANGE_TO_ABSENCE = getString(R.string.change_to_absence);
        final String CHANGE_TO_JOINED = getString(R.string.change_to_joined);
        final String REMOVE_FROM_JOINED = getString(R.string.remove_from_joined);
        final String REMOVE_ABSENCE = getString(R.string.remove_absence);
        final String RECORD_AS_JOINED = getString(R.string.record_as_joined);
        final String RECORD_ABSENCE = getString(R.string.record_absence);
        final String CHANGE_TO_WAITING = getString(R.string.change_to_waiting_approval);
        final String MODIFY_CATEGORY = getString(R.string.modify_category);
        final String INPUT_MESSAGE = getString(R.string.input_message_from_organizer);
        final String DETAILS = getString(R.string.details);
        final String cancel = getString(R.string.cancel);

        // The chosen item is matched back to an action by comparing label strings, so each action
        // must have a distinct label; two equal labels would always run the earlier branch.
        final List<String> list = new ArrayList<>();

        // ニックネーム
        list.add(SET_ALIAS);

        // Pending offers approve or reject. Accepted offers a pair that depends on presence, a
        // return to waiting, an optional category change and reject. Rejected offers waiting or
        // approve. Any other status, such as cancelled, gets only the common items added below.
        if ("pending".equals(status)) {
            // 承認待ち
            list.add(APPROVE);
            list.add(REJECT);
        } else if ("accepted".equals(status)) {
            // 参加登録済み
            if ("present".equals(presence)) {
                // 参加
                list.add(CHANGE_TO_ABSENCE);
                list.add(REMOVE_FROM_JOINED);
            } else if ("absent".equals(presence)) {
                // 不参加
                list.add(CHANGE_TO_JOINED);
                list.add(REMOVE_ABSENCE);
            } else {
                // 未定
                list.add(RECORD_AS_JOINED);
                list.add(RECORD_ABSENCE);
            }
            list.add(CHANGE_TO_WAITING);

            // カテゴリ修正
            if (mCategorySnaps != null && mCategorySnaps.size() > 1) {
                list.add(MODIFY_CATEGORY);
            }

            // 削除 rejectedにする
            list.add(REJECT);

        } else if ("rejected".equals(status)) {
            // 却下済み
            list.add(CHANGE_TO_WAITING);
            list.add(APPROVE);
        }
        // Message, details and cancel end the menu for every status; cancel has no branch in the
        // click handler.
        list.add(INPUT_MESSAGE);
        list.add(DETAILS);
        list.add(cancel);

        // Turned into an array for setItems; the clicked index selects from this same array.
        final String[] items = list.toArray(new String[0]);

        UiUtils.createAlertDialogBuilder(this)
                .setTitle(EntryUtils.getStatusName(EntryListActivity.this, entry.getStatus()))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String item = items[which];
                        // Approve and the two remove actions all set accepted with presence
                        // "unknown". Reject and change to waiting use the two-argument form. The
                        // absent and joined actions set accepted with the matching presence.
                        if (SET_ALIAS.equals(item)) {
                            // ニックネーム付け
                            setAliasName(entry.getUserId());
                        } else if (APPROVE.equals(item) || REMOVE_FROM_JOINED.equals(item)
                                || REMOVE_ABSENCE.equals(item)) {
                            // 登録完了にする（未定）
                            updateEntryStatus(entry, "accepted", "unknown");

                        } else if (REJECT.equals(item)) {
                            // 却下
                            updateEntryStatus(entry, "rejected");

                        } else if (CHANGE_TO_ABSENCE.equals(item) ||
                                RECORD_ABSENCE.equals(item)) {
                            // 不参加にする
                            updateEntryStatus(entry, "accepted", "absent");

                        } else if (CHANGE_TO_JOINED.equals(item) ||
                                RECORD_AS_JOINED.equals(item)) {
                            // 参加にする
                            updateEntryStatus(entry, "accepted", "present");

                        } else if (CHANGE_TO_WAITING.equals(item)) {
                            // 未承認にする
                            updateEntryStatus(entry, "pending");

                        } else if (MODIFY_CATEGORY.equals(item)) {
                            // カテゴリ修正
                            showModifyCategoryDialog(entry);

                        } else if (INPUT_MESSAGE.equals(item)) {
                            // メッセージ入力
                            showInputMessageDialog(entry);
                        } else if (DETAILS.equals(item)) {
                            // 詳細を表示
                            showEntryDetails(entry);
                        }
                    }
                })
                .show();
    }

    /**
     * ユーザーのアーネーム付け
     * @param userId ユーザーID
     */
    private void setAliasName(final String userId) {
        // Reads the user document from the users root collection to get the user's current alias
        // for this event.
        final DocumentReference userRef = FirestoreUtils.getRootCollection("users")
                .document(userId);

        // The progress dialog stays up until the read settles; the always callback dismisses it on
        // success and on failure.
        showProgressDialog();
        FirestoreUtils.getDocumentPromise(userRef).then(snapshot -> {

            // The aliasNamesByEvent field is a map from event id to alias; when the field is
            // missing, no current alias is shown.
            Map<String, String> map = (Map<String, String>) snapshot.get("aliasNamesByEvent");
            String currentAlias = null;
            if (map != null) {
                currentAlias = map.get(mEvent.getId());
            }

            // The edit box starts with the current alias, or empty when there is none.
            final EditText edit = new EditText(EntryListActivity.this);
            edit.setText(currentAlias);
            edit.setHint(R.string.set_alias_name);
            edit.setPadding(40, 20, 40, 20);

            final AlertDialog dialog = UiUtils.createAlertDialogBuilder(EntryListActivity.this)
                    .setTitle(R.string.set_alias_name)
                    .setView(edit)
                    .setPositiveButton(R.string.ok,null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            // The dialog must be shown before getButton returns the positive button. Replacing
            // that button's listener keeps the dialog open when the input is rejected.
            dialog.show();

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String aliasName = edit.getText().toString().trim();
                    // A trimmed alias longer than 40 characters shows a toast and leaves the
                    // dialog open; an empty alias is accepted and written.
                    if (aliasName.length() > 40) {
                        UiUtils.showToast(EntryListActivity.this, "Alias name is too long");
                        return;
                    }
                    // The dotted field path updates only this event's key inside the alias map and
                    // leaves the other events' aliases as they are.
                    String aliasField = "aliasNamesByEvent." + mEvent.getId();
                    // The dialog closes right after the update is issued, and the list is redrawn
                    // from local data.
                    userRef.update(aliasField, aliasName);
                    dialog.dismiss();
                    filterAndSortData();
                }
            });

        }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                // A failed user read shows its message as a toast, and no alias dialog opens.
                showToast(e.getLocalizedMessage());
            }
        }).always(new AlwaysCallback<DocumentSnapshot, Exception>() {
            @Override
            public void onAlways(Promise.State state, DocumentSnapshot resolved, Exception rejected) {
                // Runs after either outcome, so the progress dialog never stays on screen.
                dismissProgressDialog();
            }
        });
    }

    /**
     * カテゴリ修正ダイアログを表示
     * @param entry エントリ
     */
    private void showModifyCategoryDialog(final Entry entry) {

        // Same condition as in the entry menu; with one category or none there is nothing to
        // switch to.
        if (mCategorySnaps == null || mCategorySnaps.size() <= 1) return;

        List<String> categories = new ArrayList<>();
        for (DocumentSnapshot snapshot : mCategorySnaps) {
            categories.add(snapshot.getString("name"));
        }
        // Cancel sits at index size, outside the range check, so choosing it changes nothing.
        categories.add(getString(R.string.cancel));

        new LovelyChoiceDialog(this)
                .setTopColorRes(R.color.flat_color_peter_river)
                .setMessage(R.string.modify_category)
                .setItems(categories, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                    @Override
                    public void onItemSelected(int index, String item) {
                        if (index < mCategorySnaps.size()) {
                            final DocumentSnapshot categorySnap = mCategorySnaps.get(index);
                            // Both the id and the name are passed, so the stored entry and the
                            // local copy keep them consistent.
                            updateEntryCategory(entry, categorySnap.getId(), categorySnap.getString("name"));
                        }
                    }
                }).show();
    }

    /**
     * カテゴリを更新
     * @param entry エントリ
     * @param categoryId カテゴリID
     * @param categoryName カテゴリ名
     */
    private void updateEntryCategory(final Entry entry, final String categoryId,
            final String categoryName) {

        showProgressDialog();
        // The callback receives null on success; any exception is shown as a toast and the local
        // entry stays unchanged.
        EntryUtils.updateEntry(entry, categoryId, categoryName, new DoneCallback<Exception>() {
            @Override
            public void onDone(Exception e) {
                dismissProgressDialog();
                if (e != null) {
                    showToast(e.getLocalizedMessage());
                    return;
                }
                // The local entry is changed only after the write succeeds, then the list is
                // refiltered, because the category filter may now exclude it.
                entry.setCategoryId(categoryId);
                entry.setCategoryName(categoryName);
                filterAndSortData();
            }
        });
    }

    /**
     * エントリのステータスを更新
     * @param entry エントリ
     * @param status ステータス
     */
    private void updateEntryStatus(final Entry entry, final String status) {
        // Used for the reject and change-to-waiting actions, which set a status without choosing a
        // presence.
        updateEntryStatus(entry, status, null);
    }

    /**
     * エントリのステータスを更新
     * @param entry エントリ
     * @param status ステータス
     * @param presence 参加状況
     */
    private void updateEntryStatus(final Entry entry, final String status, final String presence) {
        showProgressDialog();
        // Sends the status and presence with a null message; when the update succeeds, the local
        // entry is changed to match.
        EntryUtils.updateEntry(entry, status, presence, null, true,  new DoneCallback<Exception>() {
            @Override
            public void onDone(Exception e) {
                dismissProgressDialog();
                if (e != null) {
                    showToast(e.getLocalizedMessage());
                    return;
                }
                // Presence is overwritten even when it is null, so a rejected or pending entry
                // locally loses any earlier presence.
                entry.setStatus(status);
                entry.setPresence(presence);
                filterAndSortData();
            }
        });
    }

    /**
     * メッセージを更新
     * @param entry エントリ
     * @param message メッセージ
     */
    private void updateEntryMessage(final Entry entry, final String message) {
        showProgressDialog();
        // Status and presence are passed as null, so only the response message is sent.
        EntryUtils.updateEntry(entry, null, null, message, true, new DoneCallback<Exception>() {
            @Override
            public void onDone(Exception e) {
                dismissProgressDialog();
                if (e != null) {
                    showToast(e.getLocalizedMessage());
                    return;
                }
                // The local message changes only after success; refiltering redraws the row.
                entry.setResponseMessage(message);
                filterAndSortData();
            }
        });
    }

    /**
     * メッセージ入力ダイアログ表示
     *
     * @param entry エントリ
     */
    private void showInputMessageDialog(final Entry entry) {
        // The text input starts empty. Confirming sends the text as the organizer's response
        // message, and cancel does nothing.
        new LovelyTextInputDialog(this)
                .setTitle(R.string.input_message_from_organizer)
                .setMessage(R.string.message_from_organizer)
                .setConfirmButton(R.string.done,
                        new LovelyTextInputDialog.OnTextInputConfirmListener() {
            @Override
            public void onTextInputConfirmed(String message) {
               updateEntryMessage(entry, message);
            }
        }).setNegativeButton(R.string.cancel,null).show();
    }

    /**
     * エントリの詳細を表示
     * @param entry エントリ
     */
    private void showEntryDetails(final Entry entry) {
        // Reads the user document directly through the Task API; both listeners dismiss the
        // progress dialog.
        showProgressDialog();
        // ユーザーを取得
        FirestoreUtils.getRootCollection("users").document(entry.getUserId())
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        dismissProgressDialog();
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(R.string.display_name)).append(": ");
                        // The display name comes from UserUtils, given the user's data and this
                        // event's id.
                        sb.append(UserUtils.getDisplayName(snapshot.getData(), mEvent.getId())).append("\n");
                        sb.append(getString(R.string.email)).append(": ");
                        sb.append(snapshot.getString("email")).append("\n");
                        sb.append(getString(R.string.category)).append(": ");
                        sb.append(getCategoryName(entry.getCategoryId())).append("\n");
                        sb.append(getString(R.string.status)).append(": ");
                        sb.append(EntryUtils.getStatusName(EntryListActivity.this, entry.getStatus()));
                        sb.append("\n");
                        sb.append(getString(R.string.request_submission_date)).append(": ");
                        // The request date is formatted as year-month-day and 24-hour time by
                        // Android's DateFormat.
                        sb.append(DateFormat.format("yyyy-MM-dd HH:mm", entry.getRequestDate()));
                        sb.append("\n");
                        sb.append(getString(R.string.notices_etc)).append(": ");
                        // Missing messages are shown as empty text rather than being left out.
                        sb.append(entry.getRequestMessage() != null ? entry.getRequestMessage() : "");
                        sb.append("\n");
                        sb.append(getString(R.string.message_from_organizer)).append(": ");
                        sb.append(entry.getResponseMessage() != null ? entry.getResponseMessage() : "");
                        sb.append("\n");

                        UiUtils.showInfoDialog(EntryListActivity.this,
                                getString(R.string.request_details),
                                sb.toString());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dismissProgressDialog();
                        showToast(e.getLocalizedMessage());
                    }
                });
    }

    /**
     * カテゴリ名逆引き
     * @param categoryId カテゴリID
     * @return カテゴリ名
     */
    private String getCategoryName(String categoryId) {
        // Linear search over the loaded categories; it returns null before loading and when no
        // category has the given id.
        String categoryName  = null;
        if (mCategorySnaps == null) {
            return null;
        }
        for (DocumentSnapshot snapshot : mCategorySnaps) {
            // equals is called on the snapshot id, so a null categoryId simply finds no match.
            if (snapshot.getId().equals(categoryId)) {
                categoryName = snapshot.getString("name");
                break;
            }
        }
        return categoryName;
    }

    /**
     * 参加記録をCSVエクスポート
     */
    private void exportEntries() {
        // The paid-feature check is asynchronous. An error shows an alert, false shows the
        // subscription notice, and only true starts the export.
        EventUtils.checkPaidFeatureAvailable(mEvent, new BooleanCallback() {
            @Override
            public void done(boolean result, Exception e) {
                if (e != null) {
                    UiUtils.showAlertDialog(EntryListActivity.this,
                            getString(R.string.error),
                            e.getLocalizedMessage());
                    return;
                }
                if (!result) {
                    UiUtils.showInfoDialog(EntryListActivity.this,
                            R.string.info,R.string.organizer_subscription_is_necessary);
                    return;
                }
                doExportEntries();
            }
        });
    }

    private void doExportEntries() {
        // The guard checks the currently filtered list, so a filter that matches nothing refuses
        // the export even when the event has entries.
        if (mSortedEntries.size() == 0) {
            UiUtils.showAlertDialog(this,getString(R.string.error),"Entry not found");
            return;
        }

        // A spinner that can't be cancelled dims the screen while the CSV is built.
        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // The export is built from the event id and the loaded categories, not from the filtered
        // list on screen.
        EntryExportUtils.exportEntryCsv(this, mEvent.getId(), mCategorySnaps,
                new ObjectCallback<File>() {
            @Override
            public void done(File file, Exception e) {

                // The spinner is dismissed only while the activity is not finishing.
                if (!isFinishing() && hud != null && hud.isShowing()) {
                    hud.dismiss();
                }
                // A missing file or an exception shows an alert; without an exception the text is
                // just "error".
                if (file == null || e != null) {
                    String errorMessage = "error";
                    if (e != null) errorMessage = e.getMessage();
                    UiUtils.showAlertDialog(EntryListActivity.this,"Error",errorMessage);
                    return;
                }

                // The authority string must match the FileProvider declared in the app manifest,
                // or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(EntryListActivity.this,
                        "jp.co.renrirex.playground.fileprovider",file);

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Entries");
                intent.putExtra(Intent.EXTRA_TEXT, "Entries " + mEvent.getName());
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the app the user picks read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser lets the user pick an app that accepts a text/csv attachment.
                startActivity(Intent.createChooser(intent, "Send File"));
            }
        });

    }

    /**
     *  退会、参加記録をクリア
     */
    private void clearApprovalRecords() {
        // 本当に削除してもよいかダイアログ
        LovelyStandardDialog dialog = new LovelyStandardDialog(this);
        // Nothing is deleted unless the positive button of this dialog is pressed; it can't be
        // dismissed by tapping outside.
        dialog.setIcon(R.drawable.baseline_error_outline_white_36)
                .setTopColorRes(R.color.flat_color_alizarin)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.confirm_delete)
                .setCancelable(false)
                .setPositiveButton(R.string.delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 該当するエントリを一括削除
                        Query query = FirestoreUtils.getRootCollection("entries")
                                .whereEqualTo("eventId", mEventRef.getId());

                        showProgressDialog();
                        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                            @Override
                            public void onSuccess(QuerySnapshot querySnapshot) {
                                // Each matching document gets its own delete call, and the reload
                                // below starts as soon as the calls have been issued.
                                for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                                    snapshot.getReference().delete();
                                }
                                dismissProgressDialog();
                                loadRecyclerViewData();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A failed query only shows an alert; nothing has been deleted at
                                // that point.
                                dismissProgressDialog();
                                UiUtils.showAlertDialog(EntryListActivity.this,
                                        e.getLocalizedMessage());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel,null)
                .show();
    }
}
