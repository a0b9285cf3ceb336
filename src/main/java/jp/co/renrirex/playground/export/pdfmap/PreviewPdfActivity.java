/*
 * onCreate picks one of four loaders from the scheme of the given path and feeds the PDF view.
 * Only a path with no scheme sets mShareableFile, which later decides whether the share item is
 * shown and whether sharePdf() acts. Remote files are fetched on a worker thread into one cache
 * file and shown back on the main thread. Every load error ends in the same alert dialog.
 */
package jp.co.renrirex.playground.export.pdfmap;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FileUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Shows a PDF page by page. "key_pdf_path" is either the absolute path of a PDF that this app made
 * (the PDF map and spot sheet exports), which can also be shared, or a URL (file, content, http or
 * https; a paid course map before purchase), which is only shown.
 */
public class PreviewPdfActivity extends AppCompatActivity {

    public static final String KEY_PDF_PATH = "key_pdf_path";

    /**
     * Must match the authority of the FileProvider declared for the app; getUriForFile rejects any
     * other.
     */
    private static final String AUTHORITY = "jp.co.renrirex.playground.fileprovider";

    @BindView(R.id.pdfView) PDFView mPdfView;

    /**
     * The exported file, or null when the PDF came from a URL and must not be handed out.
     */
    private File mShareableFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_pdf);
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.preview);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        String path = getIntent().getStringExtra(KEY_PDF_PATH);
        // Without a path the screen stays open with an empty viewer and only the alert.
        if (TextUtils.isEmpty(path)) {
            UiUtils.showAlertDialog(this, "No PDF to show");
            return;
        }

        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        // A bare path, as the exporters pass, has no scheme, and only this case may be shared; a
        // file: URL shows the same kind of file but is not shareable.
        if (scheme == null) {
            mShareableFile = new File(path);
            load(mShareableFile);
        } else if ("file".equals(scheme)) {
            load(new File(uri.getPath()));
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            download(path);
        } else {
            // Any other scheme, content: among them, is opened by the viewer through the URI
            // itself.
            mPdfView.fromUri(uri).onError(this::showError).load();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview_pdf, menu);
        // onCreateOptionsMenu runs after onCreate has set the field, so the share item appears
        // only for an exported file.
        menu.findItem(R.id.action_share).setVisible(mShareableFile != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            sharePdf();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void load(File file) {
        mPdfView.fromFile(file).defaultPage(0).onError(this::showError).load();
    }

    private void showError(Throwable t) {
        // Errors arriving while the screen is closing are dropped instead of shown.
        if (!isFinishing()) {
            UiUtils.showAlertDialog(this, "Error", t.getLocalizedMessage() != null ? t.getLocalizedMessage() : "error");
        }
    }

    /**
     * Fetches a remote PDF into the cache off the main thread, then shows it.
     */
    private void download(String url) {
        // Each download overwrites the same cache file, so the last fetched PDF is the one on
        // disk.
        File dest = new File(getCacheDir(), "preview.pdf");
        new Thread(() -> {
            IOException error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Any status outside 200–299 is an error: 404 / 100 gives 4 and throws, while 204
                // passes with whatever body the server sent.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                    FileUtils.copyFile(in, out);
                }
            } catch (IOException e) {
                error = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Copied to an effectively final local so the UI-thread lambda can read it.
            final IOException failure = error;
            runOnUiThread(() -> {
                // The fetch may end after the user has left; then the result is dropped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (failure != null) {
                    showError(failure);
                } else {
                    load(dest);
                }
            });
        }).start();
    }

    /**
     * Hands the exported file to another app through the app's FileProvider, as the export
     * screens do.
     */
    private void sharePdf() {
        if (mShareableFile == null) {
            return;
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(this, AUTHORITY, mShareableFile);
        } catch (IllegalArgumentException e) {
            // No provider for the authority, or the file lies outside its paths.
            showError(e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_SUBJECT, "PdfFile");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Send File");
        // Each package the chooser resolves to is granted the URI, on top of the flag on the
        // intent itself.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            grantUriPermission(resolveInfo.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(chooser);
    }
}
