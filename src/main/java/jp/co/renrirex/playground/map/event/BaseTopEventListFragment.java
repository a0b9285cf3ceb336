/*
 * Runs the app's top screen of event lists: it inflates the layout, binds two views and builds a
 * TopHeaderView whose sections (announcements, groups, upcoming, featured, live, recent, tags) are
 * loaded in onViewCreated. While the view exists, two local broadcast receivers react to changes:
 * a remote-config broadcast shows a version or caution dialog and refreshes the featured section,
 * and an auth-state broadcast reloads the group section. Between onStart and onStop a handler
 * refreshes the live section every ten minutes. The options menu and the header's selection
 * callbacks lead to the map, search, help content, a lightweight activity, event details,
 * announcement dialogs, URLs or deep links.
 */
package jp.co.renrirex.playground.map.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.announcement.Announcement;
import jp.co.renrirex.playground.announcement.AnnouncementDialogFragment;
import jp.co.renrirex.playground.lightweight.LiteTopActivity;
import jp.co.renrirex.playground.map.live.UserLocationReporter;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.FcmUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;

/**
 * The class is abstract so that subclasses supply onReceiveActivityBroadcast, and it implements
 * both selection listeners so it can pass itself twice to the TopHeaderView constructor.
 */
public abstract class BaseTopEventListFragment extends Fragment
        implements EventAdapter.OnEventSelectedListener,
        AnnouncementAdapter.OnSelectedListener {
    private static final String TAG = "BaseTopEventListFragment";
    /**
     * Built once when the class loads, and shared by every instance and subclass.
     */
    protected static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");
    /**
     * Only set in onViewCreated, yet onStart, the timer and both receivers dereference it, so they
     * rely on onViewCreated having run first.
     */
    protected TopHeaderView mHeaderView;
    protected HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;
    @BindView(R.id.locationSharingTextView) TextView mLocationSharingTextView;
    @BindView(R.id.areaList) RecyclerView mAreaRecyclerView;
    /**
     * Both receivers are created and registered in onViewCreated, and onDestroyView unregisters
     * them.
     */
    protected BroadcastReceiver mRemoteConfigReceiver;
    private BroadcastReceiver mAuthStateReceiver;

    /**
     * The no-argument Handler posts to the Looper of the thread that builds the fragment, so timer
     * callbacks run on that thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_top_event_list, container, false);
        // Fills the @BindView fields from the inflated view, so onViewCreated can use them.
        ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle(getString(R.string.app_name));

        setHasOptionsMenu(true);

        getView();

        // Starts hidden; onStart shows it only while location reporting is active.
        mLocationSharingTextView.setVisibility(View.GONE);

        mHeaderView = new TopHeaderView(getContext(), this, this);
        String eventListTopTitle = RemoteConfigUtils.getEventListTopTitle();
        // An empty remote-config title leaves the header's own featured text in place.
        if (!TextUtils.isEmpty(eventListTopTitle)) {
            mHeaderView.setFeaturedText(eventListTopTitle);
        }

        mHeaderView.updateAnnouncementRecyclerView();
        mHeaderView.updateGroupRecyclerView();
        mHeaderView.updateUpcomingRecyclerView();
        mHeaderView.updateFeaturedRecyclerView();
        mHeaderView.updateLiveRecyclerView();
        mHeaderView.updateRecentRecyclerView();
        mHeaderView.initTagContainer();

        mAreaRecyclerView.setHasFixedSize(false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mAreaRecyclerView.setLayoutManager(layoutManager);

        final DividerItemDecoration decoration = new DividerItemDecoration(
                getActivity(), DividerItemDecoration.VERTICAL);

        mAreaRecyclerView.addItemDecoration(decoration);

        mRemoteConfigReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast shows exactly one dialog. For example, with version 40, a minimum
                // of 42 gives the blocking dialog; a minimum of 38 and a recommended version of 45
                // give the update notice; at 45 or above the caution message appears.
                int currentVersion = Strings.getVersionCode(getActivity());
                if (currentVersion < RemoteConfigUtils.getMinSupportedVersion()) {
                    // It cannot be cancelled, and its OK button only opens the app rating page.
                    new LovelyStandardDialog(getActivity())
                            .setIcon(R.drawable.baseline_error_outline_white_36)
                            .setTopColorRes(R.color.flat_color_alizarin)
                            .setTitle(R.string.update_notice)
                            .setMessage(R.string.version_can_not_be_used)
                            .setCancelable(false)
                            .setPositiveButton("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    CommonUtils.openAppRating(getActivity());
                                }
                            })
                            .show();
                } else if (currentVersion < RemoteConfigUtils.getRecommendedVersion()) {
                    UiUtils.showAlertDialog(getActivity(), R.string.update_notice, R.string.new_version_available);
                } else {
                    UiUtils.showAlertDialog(getActivity(), R.string.caution, R.string.caution_message);
                }

                // Each remote value replaces the header's value only when it is non-empty. The
                // featured list is then reloaded so that the new title, hidden tag and tags take
                // effect.
                String eventListTopTitle = RemoteConfigUtils.getEventListTopTitle();
                if (!TextUtils.isEmpty(eventListTopTitle)) {
                    mHeaderView.setFeaturedText(eventListTopTitle);
                }
                String eventListTopHiddenTag = RemoteConfigUtils.getEventListTopHiddenTag();
                if (!TextUtils.isEmpty(eventListTopHiddenTag)) {
                    mHeaderView.setHiddenFeaturedTag(eventListTopHiddenTag);
                }
                List<String> tags = RemoteConfigUtils.getEventListTopTags();
                if (tags != null && !tags.isEmpty()) {
                    mHeaderView.setFeaturedTags(tags);
                }
                mHeaderView.updateFeaturedRecyclerView();
            }
        };
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        // The action strings must match those used by whoever sends these broadcasts, or the
        // receivers never fire.
        lbm.registerReceiver(mRemoteConfigReceiver, new IntentFilter("broadcast_remote_config"));
        lbm.registerReceiver(mAuthStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mHeaderView.updateGroupRecyclerView();
            }
        }, new IntentFilter("broadcast_auth_state_changed"));
        // Runs on every view creation, not once per app launch.
        FcmUtils.updateFcmToken();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_top, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The help item is visible only when remote config supplies non-empty help content.
        MenuItem infoMenuItem = menu.findItem(R.id.info_button);
        if (infoMenuItem != null) {
            infoMenuItem.setVisible(!TextUtils.isEmpty(RemoteConfigUtils.getAppTopHelpContent()));
        }
        // The code assumes menu_top has a camera_button whose action view is a FrameLayout;
        // otherwise it fails with a NullPointerException or ClassCastException.
        final MenuItem cameraButton = menu.findItem(R.id.camera_button);
        FrameLayout actionView = (FrameLayout) cameraButton.getActionView();
        // Taps on a custom action view do not reach onOptionsItemSelected by themselves, so this
        // listener forwards them there.
        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOptionsItemSelected(cameraButton);
            }
        });

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.map_button) {
            // The map and search fragments are added on top of content_frame rather than replacing
            // it, and go on the back stack, so Back removes them and shows this list again.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, EventMapFragment.newInstance());
            ft.commit();
            return true;
        } else if (id == R.id.search_button) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            ft.add(R.id.content_frame, EventSearchFragment.newInstance());
            ft.commit();
            return true;
        } else if (id == R.id.info_button) {
            UiUtils.openBrowserOrAlertDialog(getActivity(), RemoteConfigUtils.getAppTopHelpContent());
            return true;
        } else if (id == R.id.camera_button) {
            startActivity(new Intent(getActivity(), LiteTopActivity.class));
            // The slide animation is applied only on API level 29 and above; older versions keep
            // the default transition.
            if (Build.VERSION.SDK_INT >= 29) {
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
            return true;
        }

        // Unhandled ids go to the superclass, which lets other menu contributors handle them.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so a recreated view does not leave
        // duplicate receivers.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(mRemoteConfigReceiver);
        lbm.unregisterReceiver(mAuthStateReceiver);
        super.onDestroyView();
    }

    public abstract void onReceiveActivityBroadcast();

    @Override
    public void onEventSelected(DocumentSnapshot snapshot) {
        // UiUtils checks permissions and opens the event screen.
        UiUtils.checkPermissionsAndShowEventActivity(getActivity(), snapshot);
    }

    @Override
    public void onAnnouncementSelected(Announcement announcement) {
        // A null announcement is ignored. The constant-first equals calls tolerate a null action
        // type, and unknown action types do nothing.
        if (announcement != null) {
            if ("detail".equals(announcement.getActionType())) {
                AnnouncementDialogFragment fragment = new AnnouncementDialogFragment();
                fragment.setAnnouncement(announcement);
                fragment.show(getActivity().getSupportFragmentManager(), "AnnouncementDialog");
            } else if ("url".equals(announcement.getActionType())) {
                UiUtils.openBrowserOrAlertDialog(getActivity(), announcement.getLocalizedActionValue());
            } else if ("deeplink".equals(announcement.getActionType())) {
                String actionValue = announcement.getLocalizedActionValue();
                // An empty deeplink value is skipped instead of being parsed into a URI.
                if (!TextUtils.isEmpty(actionValue)) {
                    Uri uri = Uri.parse(actionValue);
                    UiUtils.handleDeeplink(getActivity(), uri);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The location banner and badge are refreshed on every start, so changes made while the
        // fragment was stopped show up when it returns.
        startTimer();
        updateLocationSharingTextView();
        mHeaderView.updateBadge();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTimer();
    }

    /**
     * The interval is 10 × 60 × 1000 = 600000 ms. The first refresh comes one interval after
     * start, not immediately, and each run reposts itself so the cycle repeats until stopTimer.
     */
    private void startTimer() {
        // start timer to refresh live event timeline every 10 minutes.
        long interval = 10 * 60 * 1000L;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerExpired();
                mHandler.postDelayed(this, interval);
            }
        }, interval);
    }

    private void stopTimer() {
        // A null token removes every pending callback on this handler, including the
        // self-reposting runnable, which ends the loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void timerExpired() {
        // Only the live section is reloaded; the other header sections stay as they were.
        mHeaderView.updateLiveRecyclerView();
    }

    private void updateLocationSharingTextView() {
        // The click listener is set again on each start. Confirming stops location updates and
        // hides the banner right away, without waiting for the next onStart.
        if (UserLocationReporter.getInstance().isReportingLocation()) {
            mLocationSharingTextView.setVisibility(View.VISIBLE);
            mLocationSharingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.createAlertDialogBuilder(getActivity())
                            .setTitle(R.string.confirmation)
                            .setMessage(R.string.do_you_want_to_stop_sharing_location)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserLocationReporter.getInstance().stopLocationUpdates();
                                    mLocationSharingTextView.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });
        } else {
            mLocationSharingTextView.setVisibility(View.GONE);
        }
    }
}
