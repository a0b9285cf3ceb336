package jp.co.renrirex.playground.map;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import jp.co.renrirex.playground.R;

/**
 * Dialog showing one image, e.g. the photo taken at a punch. The image is given by setImageUrl
 * before the dialog is shown: an http(s), file or content URL, a gs:// Storage URL, or a path in
 * the Storage bucket; it is loaded with Glide. Tapping the image closes the dialog.
 */
public class ImageDialogFragment extends DialogFragment {
    private static final String KEY_IMAGE_URL = "key_image_url";

    @BindView(R.id.image_view)
    ImageView mImageView;

    private String mImageUrl;
    private Unbinder mUnbinder;

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URL survives a re-creation of the dialog (e.g. on rotation).
        if (savedInstanceState != null && mImageUrl == null) {
            mImageUrl = savedInstanceState.getString(KEY_IMAGE_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_dialog, container, false);
        mUnbinder = ButterKnife.bind(this, root);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loadImage();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Nearly the whole screen, so the photo can be seen in detail.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.96);
            params.height = (int) (metrics.heightPixels * 0.9);
            dialog.getWindow().setAttributes(params);
        }
    }

    private void loadImage() {
        if (TextUtils.isEmpty(mImageUrl)) {
            return;
        }
        String url = mImageUrl;
        if (url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("file:") || url.startsWith("content:")) {
            showImage(Uri.parse(url));
            return;
        }
        // A Storage object: resolve it to a URL Glide can load.
        StorageReference reference;
        try {
            reference = url.startsWith("gs://")
                    ? FirebaseStorage.getInstance().getReferenceFromUrl(url)
                    : FirebaseStorage.getInstance().getReference().child(url);
        } catch (IllegalArgumentException e) {
            return;
        }
        reference.getDownloadUrl().addOnSuccessListener(this::showImage);
    }

    private void showImage(Uri uri) {
        // The dialog may have been closed while the URL was resolved.
        if (mImageView == null || uri == null || !isAdded()) {
            return;
        }
        Glide.with(this)
                .load(uri)
                .placeholder(R.drawable.placeholder)
                .fitCenter()
                .into(mImageView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_IMAGE_URL, mImageUrl);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }
}
