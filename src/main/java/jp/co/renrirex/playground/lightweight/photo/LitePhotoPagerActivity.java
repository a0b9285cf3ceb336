/*
 * Shows a swipeable full-screen series of photos. The caller passes image URLs, optional titles
 * and subtitles as string list extras, plus a start position. Each page is a
 * LitePhotoPagerFragment that the adapter fills with that page's texts, URL and an "n/total"
 * label.
 */
package jp.co.renrirex.playground.lightweight.photo;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import jp.co.renrirex.playground.R;

public class LitePhotoPagerActivity extends FragmentActivity {

    /**
     * Public so callers can build the intent; the three list keys are read with
     * getStringArrayListExtra, and KEY_POSITION is read as an int.
     */
    public static final String KEY_TITLES = "key_titles";
    public static final String KEY_SUBTITLES = "key_subtitles";
    public static final String KEY_IMAGE_URLS = "key_image_urls";
    public static final String KEY_POSITION = "key_position";

    private List<String> mTitles;
    private List<String> mSubtitles;
    private List<String> mImageUrls;
    private int mInitialPosition;

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pager);

        Bundle extras = getIntent().getExtras();
        mTitles = getIntent().getStringArrayListExtra(KEY_TITLES);
        mSubtitles = getIntent().getStringArrayListExtra(KEY_SUBTITLES);
        mImageUrls = getIntent().getStringArrayListExtra(KEY_IMAGE_URLS);
        // Defaults to the first page when no position is passed.
        mInitialPosition = extras.getInt(KEY_POSITION, 0);

        // Only the URL list is required; titles and subtitles may be absent.
        if (mImageUrls == null) {
            throw new IllegalArgumentException("Must pass extras");
        }

        mPager = findViewById(R.id.horizontal_pager);
        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
        // Runs after setAdapter so the adapter's page count is known when jumping to the start
        // page.
        mPager.setCurrentItem(mInitialPosition);
    }

    /**
     * This adapter type destroys off-screen page fragments and keeps only their saved state, which
     * is why the page fragment saves its fields itself.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LitePhotoPagerFragment fragment = new LitePhotoPagerFragment();
            fragment.setPosition(position);
            // Label is 1-based, e.g. position 0 of 5 pages gives "1/5".
            fragment.setPageText((position + 1) + "/" + getCount());
            // Each list is bounds-checked separately because its length can differ from getCount;
            // a missing entry leaves that fragment field null.
            if ((mTitles != null) && (position < mTitles.size())) {
                fragment.setTitle(mTitles.get(position));
            }
            if ((mSubtitles != null) && (position < mSubtitles.size())) {
                fragment.setSubitle(mSubtitles.get(position));
            }
            if ((mImageUrls != null) && (position < mImageUrls.size())) {
                fragment.setImageUrl(mImageUrls.get(position));
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // titles are optional; fall back to the required image list
            return mTitles != null ? mTitles.size() : mImageUrls.size();
        }
    }
}
