/*
 * Builds a CSV file of every entry for one event and delivers it to a callback. The work runs as a
 * jdeferred promise chain. EntryUtils.getEntriesPromise loads the entries, which are copied and
 * sorted by request date. Each distinct user document is then fetched, and once the whole chain
 * resolves, rows are written to a timestamped file in the app cache directory. Results reach
 * ObjectCallback.done as (file, null) or (null, error); a rejected entry or user lookup goes to
 * the fail handler.
 */
package jp.co.renrirex.playground.map.entry;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;
import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.QuotePolicy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UserUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * 申請のデータからCSV化するユーティリティクラス
 */
public class EntryExportUtils {
	private static final String TAG = "EntryExportUtils";

	/**
	 * 申請データのCSVをエクスポートする
	 *
	 * @param callback File: 成功時ファイル, Exception: 失敗時エラー
	 */
	public static void exportEntryCsv(final Context context, final String eventId, final List<DocumentSnapshot> categories,
	                                  final ObjectCallback<File> callback) {
		// These three collections are filled by the pipe stage and read by the final stage that
		// writes the file.
		final List<Entry> sortedEntries = new ArrayList<>();
		// A set, so a user with several entries is fetched only once.
		final Set<String> userIds = new HashSet<>();
		final Map<String, DocumentSnapshot> usersById = new HashMap<>();

		EntryUtils.getEntriesPromise(eventId)
				.then(new DonePipe<List<Entry>, DocumentSnapshot, Exception, Void>() {
					@Override
					public Promise<DocumentSnapshot, Exception, Void> pipeDone(List<Entry> result) {
						sortedEntries.addAll(result);
						Collections.sort(sortedEntries, new Comparator<Entry>() {
							@Override
							public int compare(Entry entry1, Entry entry2) {
								return entry1.getRequestDate().compareTo(entry2.getRequestDate());
							}
						});

						for(Entry entry : result) {
							userIds.add(entry.getUserId());
						}

						// One document promise per distinct user id, keyed by that id.
						Map<String, Promise<DocumentSnapshot, Exception, Void>> promiseDict = new HashMap<>();
						for(final String userId : userIds) {
							promiseDict.put(userId, FirestoreUtils.getDocumentPromise(
									FirestoreUtils.getRootCollection("users").document(userId)));
						}

						// The chain starts from an already resolved promise so the loop can append
						// every user step the same way. With zero entries the chain stays
						// resolved, and a file with only the header row is written.
						Promise<DocumentSnapshot, Exception, Void> chainedPromise = (new DeferredObject<DocumentSnapshot, Exception, Void>())
								.resolve(null)
								.promise();

						// ユーザー情報の取得を順番につなげる
						for(final String userId : promiseDict.keySet()) {
							// Each step waits for the previous step, then for its own user's
							// promise, and stores the document in usersById. The chain ends with
							// the last user document, which the next stage ignores.
							chainedPromise = chainedPromise.then(new DonePipe<DocumentSnapshot, DocumentSnapshot, Exception, Void>() {
								@Override
								public Promise<DocumentSnapshot, Exception, Void> pipeDone(DocumentSnapshot result) {
									return promiseDict.get(userId).then(new DoneCallback<DocumentSnapshot>() {
										@Override
										public void onDone(DocumentSnapshot result) {
											Log.d(TAG, "got user " + userId);
											usersById.put(userId, result);
										}
									});
								}
							});
						}

						return chainedPromise;
					}
				})
				.then(new DoneCallback<DocumentSnapshot>() {
					@Override
					public void onDone(DocumentSnapshot result) {
						File file = null;
						boolean success = false;

						try {
							String fileName = "entry_" + Strings.getTimestampString() + ".csv";
							String filePath = context.getCacheDir().toString() + "/" + fileName;
							file = new File(filePath);
							file.createNewFile();

							FileWriter writer = new FileWriter(file);
							CsvConfig config = new CsvConfig();
							// Puts a UTF-8 byte order mark at the start of the file; the MINIMAL
							// policy quotes only values that need it, such as ones containing
							// commas, quotes or line breaks.
							config.setUtf8bomPolicy(true);
							config.setEscapeDisabled(false);
							config.setQuoteDisabled(false);
							config.setQuotePolicy(QuotePolicy.MINIMAL);
							CsvWriter csvWriter = new CsvWriter(writer, config);

							// Header row; each data row below must give its values in this same
							// order.
							List<String> columns = List.of("request", "uid", "name", "category", "status", "presence", "req_msg", "resp_msg");
							csvWriter.writeValues(columns);

							for(Entry e : sortedEntries) {
								// usersById has a document for each user id whose fetch resolved
								// before this stage ran.
								DocumentSnapshot user = usersById.get(e.getUserId());

								// List.of rejects null elements, so every field except the
								// formatted date goes through nonNullString; dates are written as
								// year-month-day hours:minutes:seconds.
								List<String> values = List.of(
										(String) DateFormat.format("yyyy-MM-dd HH:mm:ss", e.getRequestDate()),
										nonNullString(e.getUserId()),
										nonNullString(UserUtils.getDisplayName(user.getData(), eventId)),
										nonNullString(getCategoryName(categories, e.getCategoryId())),
										nonNullString(e.getStatus()),
										nonNullString(e.getPresence()),
										nonNullString(e.getRequestMessage()),
										nonNullString(e.getResponseMessage())
								);
								csvWriter.writeValues(values);
							}


							// The CSV writer is flushed and closed before the FileWriter it wraps.
							csvWriter.flush();
							writer.flush();
							csvWriter.close();
							writer.close();
							success = true;
						} catch (IOException e) {
							// Both catch blocks report the error and leave success false, so a
							// broken file is never also reported as a result.
							e.printStackTrace();
							callback.done(null, e);
						} catch (Exception e) {
							e.printStackTrace();
							callback.done(null, e);
						}

						// success becomes true only after the file has been fully written and
						// closed.
						if(success) {
							callback.done(file, null);
						}
					}
				})
				.fail(new FailCallback<Exception>() {
					@Override
					public void onFail(Exception result) {
						// Receives a rejection from loading the entries or from any user document
						// promise in the chain.
						callback.done(null, result);
					}
				});
	}

	private static String nonNullString(String value) {
		return value != null ? value : "";
	}
	/**
	 * Returns null when no category id matches; unlike the adapter's version, it expects the list
	 * itself to be non-null.
	 */
	private static String getCategoryName(List<DocumentSnapshot> categorySnaps, String categoryId) {
		for(DocumentSnapshot snap : categorySnaps) {
			if(snap.getId().equals(categoryId)) {
				return snap.getString("name");
			}
		}
		return null;
	}
}
