/*
 * Gives team result list screens a shared CSV export flow. exportCsv checks the pro plan, then
 * lets the user pick team or individual export, which subclasses implement by calling
 * exportCsvCommon with a CsvExporter. exportCsvCommon shows a progress bar, passes the protected
 * event and category fields to the exporter, and on completion either shares the file or shows an
 * error. Subclasses must fill mEventId, mCategoryId and mCategoryType first, or export returns
 * silently.
 */
package jp.co.renrirex.playground.map.result.team;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.export.ResultExportCallback;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.SubscriptionUtils;
import jp.co.renrirex.playground.util.UiUtils;

abstract class BaseTeamResultListActivity extends AppCompatActivity {
    protected String mEventId;
    protected String mCategoryId;
    protected String mCategoryType;
    protected String mCategoryName;

    protected abstract void doExportIndividualCsv();

    protected abstract void doExportTeamCsv();

    protected void exportCsv() {
        SubscriptionUtils.checkProPlanActive(new BooleanCallback() {
            @Override
            public void done(boolean isActive, Exception error) {
                // A failed subscription check stops with the error text, and an inactive plan
                // stops with an info message, so the export choice only appears for an active
                // plan.
                if (error != null) {
                    UiUtils.showAlertDialog(BaseTeamResultListActivity.this, error.getLocalizedMessage());
                    return;
                }
                if (!isActive) {
                    UiUtils.showInfoDialog(BaseTeamResultListActivity.this, R.string.organizer_subscription_is_necessary);
                    return;
                }

                // Item order fixes the click indexes below: 0 is team export, 1 is individual
                // export, and 2 (cancel) matches neither branch, so tapping it only closes the
                // dialog.
                final String[] items = new String[]{
                        getString(R.string.export_team_results),
                        getString(R.string.export_individual_results),
                        getString(R.string.cancel)
                };
                UiUtils.createAlertDialogBuilder(BaseTeamResultListActivity.this)
                        .setTitle(R.string.export_csv)
                        .setItems(items, (DialogInterface dialog, int which) -> {
                            if (which == 0) {
                                doExportTeamCsv();
                            } else if (which == 1) {
                                doExportIndividualCsv();
                            }
                        })
                        .show();
            }
        });
    }

    protected void exportCsvCommon(CsvExporter exporter, final String shareSubject, final String shareText) {
        // Returns without feedback when an identifier is missing or the activity is closing,
        // before any progress bar is shown.
        if (mEventId == null || mCategoryId == null || mCategoryType == null || isFinishing()) return;

        final KProgressHUD progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.BAR_DETERMINATE)
                .setLabel("Exporting data...")
                .setMaxProgress(100)
                .show();
        progressHUD.setProgress(1);

        final ResultExportCallback callback = new ResultExportCallback() {
            @Override
            public void onProgress(float progress) {
                // Exporter progress arrives as a fraction and is scaled to the bar's 100 steps, so
                // 0.42 becomes 42; updates stop once the activity finishes or the bar is gone.
                if (isFinishing() || !progressHUD.isShowing()) return;
                progressHUD.setProgress((int) (progress * 100.f));
            }

            @Override
            public void onDone(File file, Exception error) {
                if (!isFinishing() && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }

                // Sharing needs a file and no error. The authority string must match the app's
                // declared FileProvider, and the read-grant flag lets the chosen app open the
                // content URI. Otherwise the error message is shown, or the word error when no
                // exception came back.
                if (file != null && error == null) {
                    final Uri uri = FileProvider.getUriForFile(BaseTeamResultListActivity.this, "jp.co.renrirex.playground.fileprovider", file);
                    final Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("text/csv")
                            .putExtra(Intent.EXTRA_SUBJECT, shareSubject)
                            .putExtra(Intent.EXTRA_TEXT, shareText)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Send File"));
                } else {
                    UiUtils.showAlertDialog(BaseTeamResultListActivity.this, "Error", error != null ? error.getMessage() : "error");
                }
            }
        };

        exporter.export(this, mEventId, mCategoryId, mCategoryType, callback);
    }

    protected interface CsvExporter {
        void export(AppCompatActivity activity, String eventId, String categoryId, String categoryType, ResultExportCallback callback);
    }
}
