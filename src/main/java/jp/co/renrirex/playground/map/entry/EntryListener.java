/*
 * Keeps a live list of pending entries for a set of events in a process-wide singleton.
 * updateEventIds removes every existing Firestore listener, then registers one snapshot listener
 * per chunk of up to ten event ids, each filtered to status "pending". Every snapshot replaces
 * that chunk's slot, rebuilds the merged list and sends the local broadcast
 * "broadcast_entry_listener", so screens can read the new counts through the getters. reset
 * removes all listeners and drops the singleton.
 */
package jp.co.renrirex.playground.map.entry;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.util.FirestoreUtils;

/**
 * 申請データをリッスンしてイベントごとの保留中の申請数を算出する
 */
public class EntryListener {
	private final static String TAG = "EntryListener";
	private static EntryListener sInstance;

	/**
	 * Largest number of event ids placed in a single whereIn filter.
	 */
	private final static int MAX_IN_VALUES = 10;

	/**
	 * The first chunk's listener is kept here and the rest in mMoreRegistrations; both must be
	 * removed to stop all updates.
	 */
	private ListenerRegistration mRegistration;
	private final List<ListenerRegistration> mMoreRegistrations = new ArrayList<>();
	private List<DocumentSnapshot> mPendingEntries;

	public static synchronized EntryListener getInstance() {
		if(sInstance == null) {
			sInstance = new EntryListener();
		}
		return sInstance;
	}

	public static synchronized void reset() {
		if(sInstance != null) {
			if(sInstance.mRegistration != null) {
				sInstance.mRegistration.remove();
			}
			for(ListenerRegistration reg : sInstance.mMoreRegistrations) {
				reg.remove();
			}
			sInstance.mMoreRegistrations.clear();
			sInstance = null;
		}
	}

	public void updateEventIds(Set<String> eventIds) {
		if(mRegistration != null) {
			mRegistration.remove();
			mRegistration = null;
		}
		for(ListenerRegistration reg : mMoreRegistrations) {
			reg.remove();
		}
		mMoreRegistrations.clear();

		// A null or empty set drops the counts to zero without sending any broadcast.
		if(eventIds == null || eventIds.size() == 0) {
			mPendingEntries = null;
			return;
		}

		List<String> ids = new ArrayList<>(eventIds);
		// Ceiling division: 23 ids give (23 + 9) / 10 = 3 chunks, holding 10, 10 and 3 ids.
		int chunkCount = (ids.size() + MAX_IN_VALUES - 1) / MAX_IN_VALUES;
		// One slot per chunk, null until that chunk's first snapshot arrives, so the merge skips
		// chunks that have not loaded yet.
		final List<List<DocumentSnapshot>> chunkResults = new ArrayList<>();
		for(int i = 0; i < chunkCount; i++) {
			chunkResults.add(null);
		}

		for(int i = 0; i < chunkCount; i++) {
			final int index = i;
			List<String> chunk = new ArrayList<>(ids.subList(i * MAX_IN_VALUES, Math.min(ids.size(), (i + 1) * MAX_IN_VALUES)));
			ListenerRegistration reg = FirestoreUtils.getRootCollection("entries")
					.whereIn("eventId", chunk)
					.whereEqualTo("status", "pending")
					.addSnapshotListener(new EventListener<QuerySnapshot>() {
						@Override
						public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
							// On an error the previous results are kept and no broadcast is sent.
							if(e != null) {
								return;
							}

							chunkResults.set(index, snapshots.getDocuments());
							List<DocumentSnapshot> merged = new ArrayList<>();
							for(List<DocumentSnapshot> docs : chunkResults) {
								if(docs != null) {
									merged.addAll(docs);
								}
							}
							mPendingEntries = merged;
							Log.d(TAG, "doc cnt:" + mPendingEntries.size());

							Intent intent = new Intent("broadcast_entry_listener");
							LocalBroadcastManager.getInstance(RenriRexApplication.getInstance()).sendBroadcast(intent);
						}
					});
			if(i == 0) {
				mRegistration = reg;
			} else {
				mMoreRegistrations.add(reg);
			}
		}
	}

	public int getNumberOfPendingEntries() {
		return mPendingEntries != null ? mPendingEntries.size() : 0;
	}

	/**
	 * Counts merged documents whose eventId field equals the given id; returns 0 for a null id or
	 * before any snapshot has arrived.
	 */
	public int getNumberOfPendingEntries(String eventId) {
		if(eventId == null) {
			return 0;
		} else if(mPendingEntries == null) {
			return 0;
		}

		int cnt = 0;
		for(DocumentSnapshot snap : mPendingEntries) {
			if(eventId.equals(snap.getString("eventId"))) {
				cnt++;
			}
		}
		return cnt;
	}
}
