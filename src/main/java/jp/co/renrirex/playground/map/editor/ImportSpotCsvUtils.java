/*
 * Reads a CSV of spots from a content URI and writes each valid row as a spot document under the
 * given event, reporting the outcome once through callback. Rows are read and checked
 * synchronously, and every write is started before any completes. The callback then gets true when
 * all writes resolve, or false with the first rejection, a read exception, or a file with no
 * usable rows.
 */
package jp.co.renrirex.playground.map.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.GeoPoint;
import com.orangesignal.csv.Csv;
import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.handlers.StringArrayListHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class ImportSpotCsvUtils {

    /**
     * Each row is read as name, about, lat, lng; any further columns are ignored.
     */
    public static void importCsv(Context context,
                                 Uri uri,
                                 DocumentReference eventRef,
                                 final BooleanCallback callback) {
        final List<Promise> promises = new ArrayList<>();
        try {
            ContentResolver cr = context.getContentResolver();
            InputStream ins = cr.openInputStream(uri);

            // Quoted fields are honoured and surrounding whitespace is trimmed, so " 35.1 " parses
            // as 35.1.
            CsvConfig cfg = new CsvConfig();
            cfg.setQuoteDisabled(false);
            cfg.setIgnoreLeadingWhitespaces(true);
            cfg.setIgnoreTrailingWhitespaces(true);
            List<String[]> data = Csv.load(ins, "UTF-8", cfg, new StringArrayListHandler());
            if (data == null) {
                callback.done(false, new Exception("Could not read the csv file."));
                return;
            }
            // A header row such as name,about,lat,lng is skipped because its lat is not a number,
            // and rows with fewer than four columns are skipped too.
            for (String[] row : data) {
                if (row.length < 4) {
                    continue;
                }

                String name = row[0];
                String about = row[1];
                String lat = row[2];
                String lng = row[3];

                if (!Strings.isEmpty(name) &&
                        !Strings.isEmpty(lat) &&
                        !Strings.isEmpty(lng) &&
                        NumberUtils.isCreatable(lat) &&
                        NumberUtils.isCreatable(lng)) {
                    // Rows outside the coordinate range are dropped without an error, e.g.
                    // latitude 95 or longitude -181.
                    double dLat = Double.parseDouble(lat);
                    if (dLat < -90 || dLat > 90) {
                        continue;
                    }
                    double dLng = Double.parseDouble(lng);
                    if (dLng < -180 || dLng > 180) {
                        continue;
                    }

                    Map<String, Object> spotData = new HashMap<>();
                    spotData.put("name", name);
                    if (!TextUtils.isEmpty(about)) {
                        spotData.put("about", about);
                    }
                    spotData.put("location", new GeoPoint(dLat, dLng));

                    // The document ID is the hex MD5 of the name, so the same name always gives
                    // the same 32-character ID, both within one file and across imports.
                    String spotId = new String(Hex.encodeHex(DigestUtils.md5(name)));
                    Promise promise = FirestoreUtils.setDocumentPromise(eventRef.collection("spots").document(spotId), spotData);
                    promises.add(promise);
                }
            }
        } catch (Exception e) {
            callback.done(false, e);
            return;
        }

        // With no valid rows nothing is written and the callback reports "No spots to import."
        if (!promises.isEmpty()) {
            Promise[] p = new Promise[promises.size()];
            promises.toArray(p);
            new AndroidDeferredManager().when(p).done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults result) {
                    callback.done(true, null);
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject result) {
                    // A rejection value that is not an Exception is wrapped using its toString, so
                    // the callback always receives an Exception.
                    Exception e;
                    if (result.getReject() instanceof Exception) {
                        e = (Exception) result.getReject();
                    } else {
                        e = new Exception(result.getReject().toString());
                    }
                    callback.done(false, e);
                }
            });
        } else {
            callback.done(false, new Exception("No spots to import."));
        }
    }
}
