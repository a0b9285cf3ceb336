/*
 * The activity holds the one piece of state its fragments share, the current news, which the list
 * fragment reads when it records a read. The list is added only on a fresh start. Up navigation
 * goes through onBackPressed, so it behaves like the back button: a back stack entry is popped
 * first, and otherwise the activity closes.
 */
package jp.co.renrirex.playground.news;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.Query;

import java.util.Date;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.FirestoreUtils;

/**
 * News screen: the news list in activity_root; a tapped item is kept here as the current news and
 * NewsFragment, pushed on the back stack, shows it.
 */
public class NewsTopActivity extends BaseActivity {

    /**
     * Not saved to the bundle, so it is null again after the activity is recreated.
     */
    private News mCurrentNews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_top);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.news);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the list itself, and replacing it here would
        // throw the restored one away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_root, new PublicNewsListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public News getCurrentNews() {
        return mCurrentNews;
    }

    public void setCurrentNews(News news) {
        mCurrentNews = news;
    }

    /**
     * Lists the released news of the root "news" collection, newest first. Opening one moves the
     * public news last-read date forward to its release date (never back) and sends
     * broadcast_read_news.
     */
    public static class PublicNewsListFragment extends NewsListFragment {

        @Override
        protected Query getQuery() {
            // The releaseDate filter hides news scheduled for later. The comparison time is taken
            // when this query is built, not when results change.
            return FirestoreUtils.getRootCollection("news")
                    .whereLessThanOrEqualTo("releaseDate", new Date())
                    .orderBy("releaseDate", Query.Direction.DESCENDING);
        }

        @Override
        protected void updateNewsReadDate() {
            // With no activity attached, or a different host, there is no current news, so nothing
            // is recorded.
            if (!(getActivity() instanceof NewsTopActivity)) {
                return;
            }
            News news = ((NewsTopActivity) getActivity()).getCurrentNews();
            if (news == null || news.getReleaseDate() == null) {
                return;
            }
            RenriRexPreferences preferences = RenriRexPreferences.getInstance();
            Date releaseDate = news.getReleaseDate();
            // Strictly after: reopening the newest news already read, or older news, leaves the
            // date unchanged and sends no broadcast.
            if (releaseDate.after(preferences.getPublicNewsReadDate())) {
                preferences.setPublicNewsReadDate(releaseDate);
                LocalBroadcastManager.getInstance(requireContext())
                        .sendBroadcast(new Intent(Consts.BROADCAST_READ_NEWS));
            }
        }
    }
}
