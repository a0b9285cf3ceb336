/*
 * Shows one photo with a page counter, title, subtitle and a status icon, and for admins a tap on
 * the image moves the status one step through a cycle. The status is read from and written to the
 * shared list at index mPosition, so the activity and other pages see each edit. An edit marks the
 * page as changed; when its view is destroyed, the page's current status is posted to the
 * callback. Plain values come back from the saved state bundle.
 */
package jp.co.renrirex.playground.map.result.photo;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;

/**
 * One photo page; setters must run before onCreateView. The plain values are saved in the
 * instance state; the callback and the shared check-status list are set again by
 * PhotoPagerActivity when the system recreates the page.
 */
public class PhotoPagerFragment extends Fragment {

    @BindView(R.id.pageTextView)
    TextView mPageTextView;

    @BindView(R.id.titleTextView)
    TextView mTitleTextView;

    @BindView(R.id.noteTextView)
    TextView mSubtitleTextView;

    @BindView(R.id.imageView)
    SubsamplingScaleImageView mImageView;

    @BindView(R.id.iconView)
    ImageView mIconView;

    /**
     * コールバック
     */
    private StatusCheckCallback mStatusCheckCallback;

    /**
     * 表示位置
     */
    private int mPosition;

    /**
     * ページテキスト（1/3など）
     */
    private String mPageText;

    /**
     * タイトル
     */
    private String mTitle;

    /**
     * サブタイトル
     */
    private String mSubtitle;

    /**
     * 画像ダウンロードURL
     */
    private String mImageUrl;

    /**
     * 画像のチェックステータス
     */
    private List<String> mCheckStatusList;

    /**
     * チェックステータスを変更したかのフラグ
     */
    private boolean mCheckStatusChanged = false;

    /**
     * Adminフラグ
     */
    private boolean mIsAdmin = false;

    /**
     * Bundle keys for the plain values only; the list and the callback are not saved here.
     */
    private static final String STATE_POSITION = "position";
    private static final String STATE_PAGE_TEXT = "pageText";
    private static final String STATE_TITLE = "title";
    private static final String STATE_SUBTITLE = "subtitle";
    private static final String STATE_IMAGE_URL = "imageUrl";
    private static final String STATE_IS_ADMIN = "isAdmin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the plain values are restored; the status list and callback stay null until the
        // activity sets them again.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt(STATE_POSITION);
            mPageText = savedInstanceState.getString(STATE_PAGE_TEXT);
            mTitle = savedInstanceState.getString(STATE_TITLE);
            mSubtitle = savedInstanceState.getString(STATE_SUBTITLE);
            mImageUrl = savedInstanceState.getString(STATE_IMAGE_URL);
            mIsAdmin = savedInstanceState.getBoolean(STATE_IS_ADMIN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPosition);
        outState.putString(STATE_PAGE_TEXT, mPageText);
        outState.putString(STATE_TITLE, mTitle);
        outState.putString(STATE_SUBTITLE, mSubtitle);
        outState.putString(STATE_IMAGE_URL, mImageUrl);
        outState.putBoolean(STATE_IS_ADMIN, mIsAdmin);
    }

    public void setStatusCheckCallback(StatusCheckCallback callback) {
        mStatusCheckCallback = callback;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setPageText(String pageText) {
        mPageText = pageText;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setSubitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * Stored by reference, so setCheckStatus writes straight into the activity's list.
     */
    public void setCheckStatusList(List<String> checkStatusList) {
        mCheckStatusList = checkStatusList;
    }

    public void setIsAdmin(boolean isAdmin) {
        mIsAdmin = isAdmin;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("page", "onDestroyView:" + mCheckStatusChanged + " pos:" + mPosition);
        // Only pages whose image was tapped at least once report, and only admin pages install the
        // tap listener that sets the flag.
        if (mCheckStatusChanged && mStatusCheckCallback != null) {
            // Position and status are copied now, so the posted call sends the values from the
            // moment of teardown.
            final int pos = mPosition;
            final String status = getCheckStatus();
            // 変更をHandler経由で通知する
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mStatusCheckCallback.onCheckStatusChanged(pos, status);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_pager, container, false);
        ButterKnife.bind(this, rootView);

        mPageTextView.setText(mPageText);
        mTitleTextView.setText(mTitle);
        mSubtitleTextView.setText(mSubtitle);

        // 画像を表示
        if (TextUtils.isEmpty(mImageUrl)) {
            mImageView.setImage(ImageSource.resource(R.drawable.placeholder));
        } else {
            FirebaseStorageUtils.loadImage(getContext(), mImageUrl, mImageView, R.drawable.placeholder);
        }
        // アイコンを表示
        updateIcon();

        // ステータスを変更する（Adminのみ）
        if (mIsAdmin) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cycle: accepted → pending → rejected → unchecked → accepted, and any other
                    // non-null value also goes to accepted. A null status, from a missing list or
                    // an index past its end, ignores the tap.
                    String status = getCheckStatus();
                    if (status == null) {
                        return;
                    } else if (status.equals("accepted")) {
                        setCheckStatus("pending");
                    } else if (status.equals("pending")) {
                        setCheckStatus("rejected");
                    } else if (status.equals("rejected")) {
                        setCheckStatus("unchecked");
                    } else {
                        setCheckStatus("accepted");
                    }

                    // The icon changes at once, but the Firestore write waits until the view is
                    // destroyed.
                    updateIcon();
                    mCheckStatusChanged = true;
                }
            });
        }

        return rootView;
    }

    /**
     * Returns null when there is no list or the index is past its end; for example, size 2 with
     * position 2 gives null.
     */
    private String getCheckStatus() {
        if (mCheckStatusList == null) {
            return null;
        }
        if (mCheckStatusList.size() <= mPosition) {
            return null;
        }

        return mCheckStatusList.get(mPosition);
    }

    /**
     * Ignores the write in the same cases where getCheckStatus returns null.
     */
    private void setCheckStatus(String status) {
        if (mCheckStatusList == null) {
            return;
        }
        if (mCheckStatusList.size() <= mPosition) {
            return;
        }

        mCheckStatusList.set(mPosition, status);
    }

    /**
     * "pending" shows the waiting icon; anything else not listed, including "unchecked" and null,
     * clears the icon.
     */
    private void updateIcon() {
        String status = getCheckStatus();

        if ("accepted".equals(status)) {
            mIconView.setImageResource(R.drawable.status_accepted);
        } else if ("pending".equals(status)) {
            mIconView.setImageResource(R.drawable.status_waiting);
        } else if ("rejected".equals(status)) {
            mIconView.setImageResource(R.drawable.status_rejected);
        } else {
            mIconView.setImageDrawable(null);
        }
    }

    /**
     * PhotoPagerActivity passes an implementation that forwards to updateCheckStatus.
     */
    public interface StatusCheckCallback {
        void onCheckStatusChanged(int position, String status);
    }
}
