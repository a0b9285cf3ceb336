/*
 * Displays a QR code built from intent extras. onCreate binds the views, closes the screen when
 * the QR string is missing, sets up the action bar, renders the string to a bitmap, and fills the
 * two optional text views through setTextOrHide.
 */
package jp.co.renrirex.playground.util;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;

import net.glxn.qrgen.android.QRCode;

/**
 * Shows a QR code for the key_qr_string extra, titled by key_title, with key_text and
 * key_detail_text below it (an empty or missing text hides its view). Without a QR string the
 * screen closes at once.
 */
public class QrCodeActivity extends BaseActivity {

    /**
     * The extra names are private, so a caller has to put its extras under these same strings.
     */
    private static final String KEY_TITLE = "key_title";
    private static final String KEY_QR_STRING = "key_qr_string";
    private static final String KEY_TEXT = "key_text";
    private static final String KEY_DETAIL_TEXT = "key_detail_text";

    @BindView(R.id.image_view)
    ImageView mImageView;
    @BindView(R.id.text_view)
    TextView mTextView;
    @BindView(R.id.detail_text_view)
    TextView mDetailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        ButterKnife.bind(this);

        String qrString = getIntent().getStringExtra(KEY_QR_STRING);
        if (TextUtils.isEmpty(qrString)) {
            // finish comes before any view work, so no empty code is ever drawn.
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            String title = getIntent().getStringExtra(KEY_TITLE);
            // Without a title extra, the bar keeps its default title.
            if (title != null) {
                getSupportActionBar().setTitle(title);
            }
        }

        // A fixed 480 x 480 pixel image with medium error correction, whatever the screen size;
        // the ImageView decides how it is scaled.
        Bitmap bitmap = QRCode.from(qrString)
                .withSize(480, 480)
                .withErrorCorrection(ErrorCorrectionLevel.M)
                .bitmap();
        mImageView.setImageBitmap(bitmap);

        setTextOrHide(mTextView, getIntent().getStringExtra(KEY_TEXT));
        setTextOrHide(mDetailTextView, getIntent().getStringExtra(KEY_DETAIL_TEXT));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only closes this screen, returning to whatever started it.
        finish();
        return true;
    }

    private static void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        // GONE rather than INVISIBLE, so a hidden text takes no space in the layout.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
