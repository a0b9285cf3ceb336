/*
 * Displays one page of the photo viewer: a page label, title, subtitle and a zoomable image. The
 * pager sets the values through setters before the view exists, and onSaveInstanceState with
 * onCreate keeps them across recreation. onCreateView binds the views, shows the texts and either
 * a placeholder image or one loaded through FirebaseStorageUtils.
 */
package jp.co.renrirex.playground.lightweight.photo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

public class LitePhotoPagerFragment extends Fragment {

    /**
     * The bound view fields are package-visible because the binding class assigns them directly.
     */
    @BindView(R.id.pageTextView)
    TextView mPageTextView;
    @BindView(R.id.titleTextView)
    TextView mTitleTextView;
    /**
     * The subtitle is shown in the view with id noteTextView.
     */
    @BindView(R.id.noteTextView)
    TextView mSubtitleTextView;
    @BindView(R.id.imageView)
    SubsamplingScaleImageView mImageView;

    private String mPageText;
    private String mTitle;
    private String mSubtitle;
    private String mImageUrl;
    private int mPosition;

    private static final String STATE_PAGE_TEXT = "pageText";
    private static final String STATE_TITLE = "title";
    private static final String STATE_SUBTITLE = "subtitle";
    private static final String STATE_IMAGE_URL = "imageUrl";
    private static final String STATE_POSITION = "position";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved values only apply when the fragment is recreated; on first creation the setters
        // have already filled the fields.
        if (savedInstanceState != null) {
            mPageText = savedInstanceState.getString(STATE_PAGE_TEXT);
            mTitle = savedInstanceState.getString(STATE_TITLE);
            mSubtitle = savedInstanceState.getString(STATE_SUBTITLE);
            mImageUrl = savedInstanceState.getString(STATE_IMAGE_URL);
            mPosition = savedInstanceState.getInt(STATE_POSITION);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PAGE_TEXT, mPageText);
        outState.putString(STATE_TITLE, mTitle);
        outState.putString(STATE_SUBTITLE, mSubtitle);
        outState.putString(STATE_IMAGE_URL, mImageUrl);
        outState.putInt(STATE_POSITION, mPosition);
    }

    /**
     * The setters take effect only if called before onCreateView, which is the only place the
     * values are copied into the views.
     */
    public void setPosition(final int position) {
        this.mPosition = position;
    }

    public void setPageText(final String pageText) {
        this.mPageText = pageText;
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    public void setSubitle(final String subtitle) {
        this.mSubtitle = subtitle;
    }

    public void setImageUrl(final String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_pager, container, false);

        // Must run before the setText calls, since the view fields stay null until bound.
        ButterKnife.bind(this, rootView);

        mPageTextView.setText(mPageText);
        mTitleTextView.setText(mTitle);
        mSubtitleTextView.setText(mSubtitle);

        // A null or empty URL shows the local placeholder; otherwise the loader gets the same
        // placeholder resource along with the URL.
        if (TextUtils.isEmpty(mImageUrl)) {
            final ImageSource is = ImageSource.resource(R.drawable.placeholder);
            mImageView.setImage(is);
        } else {
            FirebaseStorageUtils.loadImage(getContext(), mImageUrl, mImageView, R.drawable.placeholder);
        }

        return rootView;
    }
}
