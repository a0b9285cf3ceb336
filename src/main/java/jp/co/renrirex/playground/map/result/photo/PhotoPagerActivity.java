/*
 * Shows a swipeable pager of photos for the visits of one activity, with an admin mode that
 * changes each photo's check status. The intent supplies parallel lists indexed by page position,
 * and the visit-id list sets the page count. Every page gets the same status list object; a page
 * edits it in place and reports the final status through a callback. updateCheckStatus then writes
 * the status, the time and the checking user's uid to that visit's Firestore document. The list is
 * saved across recreation, and on back an admin gets the whole list as the result.
 */
package jp.co.renrirex.playground.map.result.photo;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class PhotoPagerActivity extends FragmentActivity {

    /**
     * Activity id, visit ids and image URLs are required; titles, subtitles and statuses may be
     * absent, the position defaults to 0 and both flags default to false.
     */
    public static final String KEY_ACTIVITY_ID = "key_activity_id";
    public static final String KEY_VISIT_IDS = "key_visit_ids";
    public static final String KEY_TITLES = "key_titles";
    public static final String KEY_SUBTITLES = "key_subtitles";
    public static final String KEY_IMAGE_URLS = "key_image_urls";
    public static final String KEY_CHECK_STATUS_LIST = "key_check_status_list";
    public static final String KEY_POSITION = "key_position";
    public static final String KEY_IS_TEST = "key_is_test";
    public static final String KEY_IS_ADMIN = "key_is_admin";

    private ViewPager mPager;

    /**
     * アクティビティID
     */
    private String mActivityId;

    /**
     * 訪問ID
     */
    private List<String> mVisitIds;

    /**
     * タイトル
     */
    private List<String> mTitles;

    /**
     * サブタイトル
     */
    private List<String> mSubtitles;

    /**
     * 画像ダウンロードURL
     */
    private List<String> mImageUrls;

    /**
     * チェックステータス
     */
    private List<String> mCheckStatusList;

    /**
     * 最初に開く画像（0-）
     */
    private int mInitialPosition;

    /**
     * テスト投稿フラグ
     */
    private boolean mIsTest = false;

    /**
     * Admin フラグ
     */
    private boolean mIsAdmin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_pager);

        Bundle extras = getIntent().getExtras();
        mActivityId = extras.getString(KEY_ACTIVITY_ID);
        // These lists are parallel: index i of each belongs to page i and to visit
        // mVisitIds.get(i).
        mVisitIds = getIntent().getStringArrayListExtra(KEY_VISIT_IDS);
        mTitles = getIntent().getStringArrayListExtra(KEY_TITLES);
        mSubtitles = getIntent().getStringArrayListExtra(KEY_SUBTITLES);
        mImageUrls = getIntent().getStringArrayListExtra(KEY_IMAGE_URLS);
        mCheckStatusList = getIntent().getStringArrayListExtra(KEY_CHECK_STATUS_LIST);
        // Statuses changed before the system recreated the screen are kept.
        if (savedInstanceState != null)
            mCheckStatusList = savedInstanceState.getStringArrayList(KEY_CHECK_STATUS_LIST);
        mInitialPosition = extras.getInt(KEY_POSITION, 0);
        mIsTest = extras.getBoolean(KEY_IS_TEST);
        mIsAdmin = extras.getBoolean(KEY_IS_ADMIN);

        // Only the three required extras are checked here; getItem guards the optional lists by
        // length.
        if (mActivityId == null
                || mVisitIds == null
                || mImageUrls == null) {
            throw new IllegalArgumentException("Must pass extras");
        }

        // Pages that the system restored skip getItem: they get the shared list and the callback
        // again here.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhotoPagerFragment) {
                ((PhotoPagerFragment) fragment).setCheckStatusList(mCheckStatusList);
                // Restored pages get the callback only in admin mode, the same as pages built in
                // getItem.
                if (mIsAdmin)
                    ((PhotoPagerFragment) fragment).setStatusCheckCallback(this::updateCheckStatus);
            }
        }

        mPager = findViewById(R.id.horizontal_pager);
        // The adapter is attached after restored pages are rewired, so every page that is shown
        // has the current list.
        mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));

        mPager.setCurrentItem(mInitialPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because both sources of the list are ArrayList getters.
        outState.putStringArrayList(KEY_CHECK_STATUS_LIST, (ArrayList<String>) mCheckStatusList);
    }

    @Override
    public void onBackPressed() {
        // Non-admins set no result, so the caller receives RESULT_CANCELED.
        if (mIsAdmin) {
            // Adminの場合、チェックステータスのリストを結果として返す
            Intent data = new Intent();
            data.putStringArrayListExtra(KEY_CHECK_STATUS_LIST, (ArrayList<String>) mCheckStatusList);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Does nothing unless the user is an admin, is signed in and passes a non-null status. It then
     * updates only these three fields of visits/{visitId} under the activity document, in the
     * collection that the test flag selects.
     */
    private void updateCheckStatus(int position, String status) {
        if (!mIsAdmin) {
            return;
        }

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null || status == null) {
            return;
        }

        DocumentReference reference = FirestoreUtils.getActivitiesCollection(mIsTest).document(mActivityId).collection("visits").document(mVisitIds.get(position));
        Map<String, Object> data = new HashMap<>();
        data.put("checkStatus", status);
        // checkDate is taken from the device clock at the moment the page reports.
        data.put("checkDate", new Date());
        data.put("checkUserId", currentUser.getUid());
        reference.update(data);
    }

    /**
     * PagerAdapter
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Each page gets its index and a counter text; for example, position 0 with 3 visits
            // gives "1/3".
            PhotoPagerFragment fragment = new PhotoPagerFragment();
            fragment.setIsAdmin(mIsAdmin);
            fragment.setPosition(position);
            fragment.setPageText((position + 1) + "/" + mVisitIds.size());
            if (mTitles != null && position < mTitles.size()) {
                fragment.setTitle(mTitles.get(position));
            }
            if (mSubtitles != null && position < mSubtitles.size()) {
                fragment.setSubitle(mSubtitles.get(position));
            }
            if (mImageUrls != null && position < mImageUrls.size()) {
                fragment.setImageUrl(mImageUrls.get(position));
            }
            // The length check is on position, but the whole shared list is passed, and the page
            // indexes into it itself.
            if (mCheckStatusList != null && position < mCheckStatusList.size()) {
                fragment.setCheckStatusList(mCheckStatusList);
            }
            if (mIsAdmin) {
                fragment.setStatusCheckCallback(new PhotoPagerFragment.StatusCheckCallback() {
                    @Override
                    public void onCheckStatusChanged(int position, String status) {
                        updateCheckStatus(position, status);
                    }
                });
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // The page count follows the visit ids alone; a page past the end of a shorter image
            // list gets no URL and shows the placeholder.
            return mVisitIds.size();
        }
    }
}
