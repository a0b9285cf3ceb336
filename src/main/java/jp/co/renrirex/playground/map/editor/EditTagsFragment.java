/*
 * The fragment keeps the event's tags in mTags, mirrored position by position in the TagContainer
 * chips, and keeps Firestore tag suggestions in mSuggestions, which a TagAdapter shows. Every edit
 * to the text field calls updateList, which lets only one query run at a time and queries the last
 * word typed meanwhile once that query ends. Enter or Done, a tap on a suggestion, and saving all
 * go through addTag, while a tap on a chip removes it only after a confirm dialog. Saving writes
 * the list, pops the back stack and refreshes the event form.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.lujun.androidtagview.TagView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.event.TagAdapter;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.TagContainer;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Edits the tags of the current event. The event's tags are shown on top (tap one to remove it);
 * a tag is added by typing it and pressing Enter, or by tapping one of the known tags listed
 * below, which follow what is typed. Saving writes the event's "tags" list.
 */
public class EditTagsFragment extends BaseAdminFragment implements TagAdapter.OnTagSelectedListener {

    @BindView(R.id.tagcontainerLayout)
    TagContainer mTagContainer;
    @BindView(R.id.search)
    EditText mEditView;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Read once in onCreate; while it is null, no tags are loaded and saveTags does nothing.
     */
    private DocumentSnapshot mEventSnapshot;
    /**
     * The event's tags with no duplicates, in the order the chips show them; every change is made
     * to both at the same index, because removal uses one index for both.
     */
    private final List<String> mTags = new ArrayList<>();
    /**
     * Owned here and handed to mAdapter, so updateList refills it in place and only needs to
     * notify the adapter.
     */
    private final List<String> mSuggestions = new ArrayList<>();
    private TagAdapter mAdapter;

    /**
     * True while a suggestion query runs; words typed meanwhile are looked up once it ends.
     */
    private boolean mUpdatingList = false;
    /**
     * Only the latest word asked for during a query is kept; mHasPendingWord tells a pending null
     * or empty word, which lists the most used tags, apart from no pending word.
     */
    private String mPendingWord = null;
    private boolean mHasPendingWord = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance skips onCreate on a configuration change, so the tags read below and
        // any unsaved edits in mTags outlive the view.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Only String entries of a "tags" list are taken, and duplicates collapse: ["a", 3, "a",
        // "b"] gives [a, b].
        mEventSnapshot = mAdminActivity.getCurrentEvent();
        if (mEventSnapshot != null) {
            Object tags = mEventSnapshot.get("tags");
            if (tags instanceof List) {
                for (Object tag : (List<?>) tags) {
                    if (tag instanceof String && !mTags.contains(tag)) {
                        mTags.add((String) tag);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_tags, container, false);
        ButterKnife.bind(this, view);
        mAdminActivity.getSupportActionBar().setTitle(R.string.tags);

        // The chips are rebuilt from mTags for each new view, which keeps the retained list and a
        // recreated view in step.
        mTagContainer.setTags(mTags);
        mTagContainer.setIsTagViewClickable(true);
        mTagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // A tap and a long tap both ask before removing; drag and cross-click events are
                // ignored.
                confirmRemoveTag(text);
            }

            @Override
            public void onTagLongClick(int position, String text) {
                confirmRemoveTag(text);
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
            }
        });

        mAdapter = new TagAdapter(mSuggestions, this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mAdapter);

        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke with the trimmed text; while a query is in flight the
                // word is only recorded.
                updateList(s.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mEditView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives with a KeyEvent; counting only ACTION_DOWN keeps the
                // matching key-up from being handled as a second press.
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                    addTag(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Before anything is typed, the list shows the most used tags.
        updateList(null);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            // The adapter outlives the view in this retained fragment, so it is detached here to
            // let the old RecyclerView go.
            mRecyclerView.setAdapter(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_admin_save, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.save_button) {
            saveTags();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTagSelected(String tag) {
        addTag(tag);
    }

    /**
     * Adds a trimmed tag once; empty text and tags the event already has are ignored.
     */
    private void addTag(String text) {
        String tag = text != null ? text.trim() : "";
        if (TextUtils.isEmpty(tag) || mTags.contains(tag)) {
            return;
        }
        // Both lists grow at the end together, keeping their indices aligned for confirmRemoveTag.
        mTags.add(tag);
        mTagContainer.addTag(tag);
        setValueUpdated();
        // Clearing the text fires onTextChanged with an empty word, which brings the most used
        // tags back.
        mEditView.setText("");
    }

    private void confirmRemoveTag(final String tag) {
        UiUtils.createAlertDialogBuilder(mAdminActivity)
                .setTitle(tag)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is found by its text when the dialog is confirmed, not by the
                        // tapped position, so a tag that is already gone is skipped, and the same
                        // index is removed from mTags and the chips.
                        int index = mTags.indexOf(tag);
                        if (index >= 0) {
                            mTags.remove(index);
                            mTagContainer.removeTag(index);
                            setValueUpdated();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Lists valid known tags: the most used ones for an empty word, otherwise those starting with
     * the word. Tags with Japanese characters are listed only in Japanese.
     */
    private void updateList(final String word) {
        // A word that arrives during a query replaces any earlier pending one, so quick typing
        // causes at most one extra query.
        if (mUpdatingList) {
            mPendingWord = word;
            mHasPendingWord = true;
            return;
        }
        mUpdatingList = true;

        Query query = FirestoreUtils.getRootCollection("tags").whereEqualTo("valid", true);
        if (TextUtils.isEmpty(word)) {
            // With no word, up to 200 tags are listed by descending count.
            query = query.orderBy("count", Query.Direction.DESCENDING).limit(200);
        } else {
            // Prefix search: the upper bound is the word with its last character advanced by one.
            String endAt = word.substring(0, word.length() - 1)
                    + (char) (word.charAt(word.length() - 1) + 1);
            // For "run" the range is "run" <= tag < "ruo", which matches "run" and "runner" but
            // not "ruo"; at most 200 are fetched.
            query = query.whereGreaterThanOrEqualTo("tag", word).whereLessThan("tag", endAt).limit(200);
        }
        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Cleared first, so that the pending-word call below can start its own query.
                mUpdatingList = false;
                if (task.isSuccessful()) {
                    mSuggestions.clear();
                    for (DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                        // Outside Japanese, tag ids that contain Japanese characters are dropped,
                        // so fewer than 200 rows may appear.
                        if (CommonUtils.isJapaneseLanguage() || !Strings.containsJapaneseChar(snapshot.getId())) {
                            mSuggestions.add(snapshot.getId());
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // This runs even after a failed query, so the last word typed is still looked up.
                if (mHasPendingWord) {
                    mHasPendingWord = false;
                    updateList(mPendingWord);
                }
            }
        });
    }

    /**
     * An empty list removes the field, so the event form shows the tags as not set.
     */
    private void saveTags() {
        if (mEventSnapshot == null) {
            return;
        }
        // Text typed but not yet confirmed with Enter is kept too.
        if (mEditView != null) {
            addTag(mEditView.getText().toString());
        }
        // A copy of mTags is sent, so edits made while the write is pending don't change what is
        // written.
        Object value = mTags.isEmpty() ? FieldValue.delete() : new ArrayList<>(mTags);
        showProgressHud();
        mEventSnapshot.getReference().update("tags", value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        hideProgressHud();
                        mIsValueUpdated = false;
                        mAdminActivity.getSupportFragmentManager().popBackStack();
                        // The event form is refreshed, when it can be found, so that it rereads
                        // the tags just written.
                        EditEventFragment editEventFragment = getEditEventFragment();
                        if (editEventFragment != null) {
                            editEventFragment.refresh();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        hideProgressHud();
                        // On failure the fragment stays open with the edits kept, so saving can be
                        // tried again.
                        UiUtils.showAlertDialog(mAdminActivity, "Failed to save tags.\n" + e);
                    }
                });
    }
}
