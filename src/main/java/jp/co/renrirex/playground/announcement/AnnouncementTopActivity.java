/*
 * Hosts the list fragment in activity_root and keeps the announcement the user picked, so
 * fragments on its back stack read it through getCurrentAnnouncement(). The nested list fragment
 * ties opening an item to the read date in RenriRexPreferences, the date that
 * checkNewAnnouncements compares against.
 */
package jp.co.renrirex.playground.announcement;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.Query;

import java.util.Date;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.Consts;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.settings.RenriRexPreferences;

/**
 * "Notices from app support": the announcement list in activity_root; a tapped item is kept here
 * as the current announcement and AnnouncementFragment, pushed on the back stack, shows it.
 */
public class AnnouncementTopActivity extends BaseActivity {

    private Announcement mCurrentAnnouncement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_top);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.notices_from_app_support);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Only on a first start: after recreation the fragment manager restores the list itself,
        // and replacing it again would make a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_root, new PublicAnnouncementListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, so an open announcement pops back to the list before the screen
        // closes.
        onBackPressed();
        return true;
    }

    public Announcement getCurrentAnnouncement() {
        return mCurrentAnnouncement;
    }

    public void setCurrentAnnouncement(Announcement announcement) {
        mCurrentAnnouncement = announcement;
    }

    /**
     * Lists the public announcements. Opening one moves the last-read date forward to its release
     * date (never back), so it and every older one count as read, and tells the drawer to update
     * its badge.
     */
    public static class PublicAnnouncementListFragment extends AnnouncementListFragment {

        @Override
        protected Query getQuery() {
            return AnnouncementUtils.getPublicQuery();
        }

        @Override
        protected void updateAnnouncementReadDate() {
            // Reads the announcement through the host activity; under any other host, or before
            // one is picked, nothing changes.
            if (!(getActivity() instanceof AnnouncementTopActivity)) {
                return;
            }
            Announcement announcement = ((AnnouncementTopActivity) getActivity()).getCurrentAnnouncement();
            if (announcement == null || announcement.getReleaseDate() == null) {
                return;
            }
            RenriRexPreferences preferences = RenriRexPreferences.getInstance();
            Date releaseDate = announcement.getReleaseDate();
            // Moves forward only: when the stored date is already past this release date nothing
            // is written and no broadcast goes out, so reopening an old item never makes newer
            // ones unread.
            if (releaseDate.after(preferences.getPublicAnnouncementReadDate())) {
                preferences.setPublicAnnouncementReadDate(releaseDate);
                LocalBroadcastManager.getInstance(requireContext())
                        .sendBroadcast(new Intent(Consts.BROADCAST_READ_NEWS));
            }
        }
    }
}
