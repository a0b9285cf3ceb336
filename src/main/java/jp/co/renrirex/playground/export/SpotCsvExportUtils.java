/*
 * Writes a list of spot documents to a timestamped CSV file in the app cache directory, with a
 * UTF-8 byte order mark and a header row. Each spot becomes one row of name, description, latitude
 * and longitude. The callback is called once: with null and an exception on empty input or any
 * error, or with the file on success.
 */
package jp.co.renrirex.playground.export;

import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.GeoPoint;
import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.CsvWriter;
import com.orangesignal.csv.QuotePolicy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.Strings;

public class SpotCsvExportUtils {
    private final static String TAG = "EntryExportUtils";

    public static void export(Context context,
                              List<DocumentSnapshot> spots,
                              ObjectCallback<File> callback) {
        // Null or empty input ends early with an error. The callback is called without a null
        // check, so it must be supplied.
        if (spots == null || spots.isEmpty()) {
            callback.done(null, new Exception("No spots to export."));
            return;
        }

        File file = null;
        boolean completed = false;

        try {
            String fileName = "all_spots_" + Strings.getTimestampString() + ".csv";
            String path = context.getCacheDir().toString() + "/" + fileName;

            file = new File(path);
            file.createNewFile();

            FileWriter fileWriter = new FileWriter(file);

            // Quoting and escaping stay enabled under the minimal quote policy, so text fields get
            // quoted when their content requires it.
            CsvConfig config = new CsvConfig();
            config.setUtf8bomPolicy(true);
            config.setEscapeDisabled(false);
            config.setQuoteDisabled(false);
            config.setQuotePolicy(QuotePolicy.MINIMAL);
            CsvWriter writer = new CsvWriter(fileWriter, config);

            writer.writeValues(List.of("name", "description", "latitude", "longitude"));

            for (DocumentSnapshot spot : spots) {
                String name = spot.getString("name");
                GeoPoint location = spot.getGeoPoint("location");

                // Spots missing a name or location are left out; if all of them are, the file
                // holds only the header.
                if (name == null || location == null) continue;

                String description = spot.getString("about");
                if (description == null) description = "";

                // Coordinates use eight decimals and the US locale, so the decimal separator is a
                // dot whatever the device locale.
                writer.writeValues(List.of(
                        name,
                        description,
                        String.format(Locale.US, "%.08f", location.getLatitude()),
                        String.format(Locale.US, "%.08f", location.getLongitude())
                ));
            }

            writer.flush();
            fileWriter.flush();
            writer.close();
            fileWriter.close();

            // Reached only after the writers close, so success is reported once and never after an
            // error.
            completed = true;
        } catch (IOException e) {
            e.printStackTrace();
            callback.done(null, e);
        } catch (Exception e) {
            e.printStackTrace();
            callback.done(null, e);
        }

        if (completed) {
            callback.done(file, null);
        }
    }
}
