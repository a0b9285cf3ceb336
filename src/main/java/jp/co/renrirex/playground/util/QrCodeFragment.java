/*
 * Shows a QR code for a string passed in the fragment arguments, together with that string, a note
 * and a title in the action bar, and offers a share action. Views are bound in onCreateView. The
 * share action reads the bitmap back from the image view, saves it to the media store and sends it
 * along with the text.
 */
package jp.co.renrirex.playground.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import jp.co.renrirex.playground.R;

import net.glxn.qrgen.android.QRCode;

public class QrCodeFragment extends Fragment{

    public static final String TAG = "QrCodeFragment";

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_QR_STRING = "key_qr_string";
    public static final String KEY_NOTE = "key_note";

    @BindView(R.id.image_view)
    ImageView mImageView;
    @BindView(R.id.qr_text)
    TextView mQrText;

    @BindView(R.id.note_text)
    TextView mNoteText;

    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so mTitle survives a rotation.
        // onCreateView still runs again each time and redraws the views from the arguments.
        setRetainInstance(true);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_qr_code, container, false);

        ButterKnife.bind(this, view);

        Bundle args = getArguments();
        // Without arguments the views stay as inflated from the layout, with no QR image, text or
        // title.
        if (args == null) {
            return view;
        }

        mTitle = args.getString(KEY_TITLE);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);

        String qrString = args.getString(KEY_QR_STRING);

        // Renders a 240 by 240 bitmap with the medium error-correction level.
        Bitmap myBitmap = QRCode.from(qrString)
                .withSize(240, 240)
                .withErrorCorrection(ErrorCorrectionLevel.M)
                .bitmap();
        mImageView.setImageBitmap(myBitmap);

        mQrText.setText(qrString);

        String noteString = args.getString(KEY_NOTE);
        mNoteText.setText(noteString);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_qr_code, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_share) {

            // The cast assumes the image view holds a BitmapDrawable, which is what setImageBitmap
            // in onCreateView puts there.
            final Drawable drawable = mImageView.getDrawable();
            final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

            // Saves a copy of the QR image in the device gallery under the title "qr_code".
            // insertImage returns null when the save fails, and in that case the share goes out
            // with a null stream extra.
            final String bmpPath = MediaStore.Images.Media.insertImage(this.getActivity().getContentResolver(), bitmap, "qr_code", null);
            final Uri bmpUri = bmpPath == null ? null : Uri.parse(bmpPath);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/html");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "QR code " + mTitle);
            shareIntent.putExtra(Intent.EXTRA_TEXT, mQrText.getText());
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);

            startActivity(Intent.createChooser(shareIntent, "QR code"));

            return true;

        } else if (item.getItemId() == android.R.id.home) {

            // The action bar's up button acts like the back button.
            getActivity().onBackPressed();

            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
