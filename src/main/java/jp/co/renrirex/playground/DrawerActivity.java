/*
 * Main drawer screen that signs in the user, shows the top event list, and routes drawer taps to
 * the app's other screens. onCreate runs everything in order: it sets up the user, layout and
 * fragment, builds the account header and drawer, and registers an auth-state listener. Unless a
 * saved activity is restored, it also registers a local broadcast receiver, refreshes badge data
 * and requests location permissions. Badge state comes from several listener singletons, which
 * updateBadge reads each time a broadcast arrives. onDestroy removes the auth listener and the
 * receiver, each only if it was registered.
 */
package jp.co.renrirex.playground;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.splashscreen.SplashScreen;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.itemanimators.AlphaCrossFadeAnimator;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.DimenHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.announcement.AnnouncementTopActivity;
import jp.co.renrirex.playground.announcement.AnnouncementUtils;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.map.editor.AdminActivity;
import jp.co.renrirex.playground.map.entry.EntryListener;
import jp.co.renrirex.playground.map.event.BaseTopEventListFragment;
import jp.co.renrirex.playground.map.event.DefaultTopEventListFragment;
import jp.co.renrirex.playground.map.event.JapaneseTopEventListFragment;
import jp.co.renrirex.playground.map.group.Group;
import jp.co.renrirex.playground.map.group.GroupCommentListener;
import jp.co.renrirex.playground.map.group.GroupTopActivity;
import jp.co.renrirex.playground.map.group.GroupUtils;
import jp.co.renrirex.playground.map.group.Membership;
import jp.co.renrirex.playground.map.group.MembershipListener;
import jp.co.renrirex.playground.map.messaging.PrivatePostEventListActivity;
import jp.co.renrirex.playground.map.messaging.PrivatePostListener;
import jp.co.renrirex.playground.map.result.UserResultListActivity;
import jp.co.renrirex.playground.settings.MainPreferenceActivity;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.stats.PlayStatsTopActivity;
import jp.co.renrirex.playground.user.UserActivity;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PermissionUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.translator.TextTranslator;

public class DrawerActivity extends BaseDrawerActivity {
  private Toolbar mToolbar;
  private FirebaseAuth.AuthStateListener mAuthStateListener;
  private BroadcastReceiver mBadgeReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The splash screen is installed before super.onCreate so it covers the launch until the
    // activity draws.
    SplashScreen.installSplashScreen(this);
    super.onCreate(savedInstanceState);

    FirebaseAuth auth = FirebaseAuth.getInstance();
    FirebaseUser user = auth.getCurrentUser();

    // With no user at all, the app signs in anonymously; an existing user, anonymous or not, has
    // its last login updated and its info refreshed.
    if (user == null) {
      signInAnonymously();
    } else {
      CurrentUserInfo.getInstance().updateLastLogin();
      CurrentUserInfo.getInstance().refresh(new ObjectCallback<FirebaseUser>() {
        @Override
        public void done(FirebaseUser t, Exception e) {
          if (CurrentUserInfo.getInstance().needsAgreement()) {
            Intent intent = new Intent(DrawerActivity.this, LicenseAgreementActivity.class);
            // SINGLE_TOP stops a second agreement screen being stacked if one is already on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
          }
          if (CurrentUserInfo.getInstance().hasType("admin")) {
            subscribeToTopic("admin");
          }
        }
      });
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    setContentView(R.layout.activity_drawer);

    mToolbar = findViewById(R.id.toolbar);
    mToolbar.setNavigationIcon(R.drawable.ic_list_white);
    setSupportActionBar(mToolbar);

    BaseTopEventListFragment mainFragment;
    // The language check picks which list fragment fills content_frame; both share the
    // BaseTopEventListFragment type.
    if (CommonUtils.isJapaneseLanguage()) {
      mainFragment = new JapaneseTopEventListFragment();
    } else {
      mainFragment = new DefaultTopEventListFragment();
    }
    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mainFragment).commit();

    // Opening the profile or tapping the selection area both lead to tapAccountHeaderAction, so
    // the header acts as one account button.
    mAccountHeader = new AccountHeaderBuilder()
        .withActivity(this)
        .withTranslucentStatusBar(true)
        .withTextColorRes(android.R.color.white)
        .withHeaderBackground(R.color.colorPrimary)
        .withCompactStyle(true)
        .withSelectionListEnabled(false)
        .addProfiles(createProfile())
        .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
          @Override
          public boolean onProfileChanged(View view, IProfile profile, boolean current) {
            tapAccountHeaderAction();
            return false;
          }
        })
        .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
          @Override
          public boolean onClick(View view, IProfile profile) {
            tapAccountHeaderAction();
            return false;
          }
        })
        .withSavedInstance(savedInstanceState)
        .build();

    // The app name plus version is shown as a section heading near the bottom of the drawer.
    String title = getResources().getString(R.string.app_name) + " " + Strings.getVersionName(this);

    final DrawerActivity context = this;
    //create the drawer and remember the `Drawer` result object
    mDrawer = new DrawerBuilder()
        .withActivity(this)
        .withToolbar(mToolbar)
        .withHasStableIds(true)
        .withItemAnimator(new AlphaCrossFadeAnimator())
        .withAccountHeader(mAccountHeader)
        .addDrawerItems(
            new PrimaryDrawerItem().withName(R.string.events).withIcon(GoogleMaterial.Icon.gmd_directions_run).withIdentifier(1).withSelectable(false),
            new PrimaryDrawerItem().withName(R.string.history).withIcon(GoogleMaterial.Icon.gmd_history).withIdentifier(2).withSelectable(false),
            new PrimaryDrawerItem().withName(R.string.groups).withIcon(GoogleMaterial.Icon.gmd_group).withIdentifier(3).withSelectable(false).withBadgeStyle(
                new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700).withCornersDp(12).withPaddingTopBottomDp(1).withMinWidth(
                    DimenHolder.fromDp(24))),
            new PrimaryDrawerItem().withName(R.string.stats_title).withIcon(R.drawable.icon_stats).withIdentifier(4).withSelectable(false),
            new PrimaryDrawerItem().withName(R.string.manage_events).withIcon(R.drawable.edit_map).withIdentifier(5).withSelectable(false).withBadgeStyle(
                new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700).withCornersDp(12).withPaddingTopBottomDp(1).withMinWidth(
                    DimenHolder.fromDp(24))),
            new PrimaryDrawerItem().withName(R.string.notices_from_app_support).withIcon(GoogleMaterial.Icon.gmd_notifications).withIdentifier(6).withSelectable(
                false).withBadgeStyle(
                new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700).withCornersDp(12).withPaddingTopBottomDp(1).withMinWidth(
                    DimenHolder.fromDp(24))),
            new PrimaryDrawerItem().withName(R.string.notices_from_event_organizers).withIcon(GoogleMaterial.Icon.gmd_notifications_none).withIdentifier(
                7).withSelectable(false).withBadgeStyle(
                new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700).withCornersDp(12).withPaddingTopBottomDp(1).withMinWidth(
                    DimenHolder.fromDp(24))),
            new PrimaryDrawerItem().withName(R.string.settings).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(8).withSelectable(false).withBadgeStyle(
                new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.md_red_700).withCornersDp(12).withPaddingTopBottomDp(1).withMinWidth(
                    DimenHolder.fromDp(24))),
            new SectionDrawerItem().withName(title),
            new PrimaryDrawerItem().withName("").withIdentifier(1002).withSelectable(false)
        ) // add the items we want to use with our Drawer
        .withOnDrawerListener(new Drawer.OnDrawerListener() {
          @Override
          public void onDrawerOpened(View drawerView) {
            Log.d("DrawerActivity", "onDrawerOpened");
            // The profile is rebuilt on every open so the header reflects any sign-in change since
            // the last open.
            mAccountHeader.updateProfile(createProfile());
          }

          @Override
          public void onDrawerClosed(View drawerView) {
            // nothing
          }

          @Override
          public void onDrawerSlide(View drawerView, float slideOffset) {
            // nothing
          }
        })
        .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
          @Override
          public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
            if (drawerItem != null) {
              // The user is read at tap time, not captured in onCreate, because sign-in may have
              // changed since.
              FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

              Intent intent = null;
              // Item 1 is the event list already shown here, so it opens nothing.
              if (drawerItem.getIdentifier() == 1) {
                // do nothing
              } else if (drawerItem.getIdentifier() == 2) {
                // History needs any user, anonymous included, because the user ID is passed as the
                // extra.
                if (user != null) {
                  intent = new Intent(context, UserResultListActivity.class);
                  intent.putExtra("key_user_id", user.getUid());
                } else {
                  UiUtils.showInfoDialog(context, R.string.login_required);
                }
              } else if (drawerItem.getIdentifier() == 3) {
                intent = new Intent(context, GroupTopActivity.class);
              } else if (drawerItem.getIdentifier() == 4) {
                intent = new Intent(context, PlayStatsTopActivity.class);
              } else if (drawerItem.getIdentifier() == 5) {
                // Managing events needs a signed-in, non-anonymous user; anonymous users get the
                // login-required dialog instead.
                if (user != null && !user.isAnonymous()) {
                  intent = new Intent(context, AdminActivity.class);
                } else {
                  UiUtils.showInfoDialog(context, R.string.login_required);
                }
              } else if (drawerItem.getIdentifier() == 6) {
                intent = new Intent(context, AnnouncementTopActivity.class);
              } else if (drawerItem.getIdentifier() == 7) {
                intent = new Intent(context, PrivatePostEventListActivity.class);
              } else if (drawerItem.getIdentifier() == 8) {
                intent = new Intent(context, MainPreferenceActivity.class);
              }

              // Only taps in a row on item 1002 count; any other item resets tapCount. For
              // example, tapping 1002, then 1002, calls TextTranslator.test on the second tap, and
              // so does each further tap in a row.
              if (drawerItem.getIdentifier() == 1002) {
                ++tapCount;
                if (tapCount >= 2) {
                  TextTranslator.test();
                }
              } else {
                tapCount = 0;
              }

              if (intent != null) {
                startActivity(intent);
              }
            }
            // Returning false leaves the drawer's default click handling in place.
            return false;
          }
        })
        .withSavedInstance(savedInstanceState)
        .withShowDrawerOnFirstLaunch(true)
        .build();

    if (savedInstanceState == null) {
      mDrawer.setSelection(21, false);
    }

    // Any sign-in change refreshes the cached user info first and only then rebuilds the header
    // profile, so the profile is built from refreshed data.
    mAuthStateListener = new FirebaseAuth.AuthStateListener() {
      @Override
      public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        CurrentUserInfo.getInstance().refresh(new ObjectCallback<FirebaseUser>() {
          @Override
          public void done(FirebaseUser t, Exception e) {
            mAccountHeader.updateProfile(createProfile());
          }
        });
      }
    };
    // The listener is kept in a field so onDestroy can remove it; otherwise callbacks would keep
    // reaching a destroyed activity.
    FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);

    // ACTIVITY RESTORE CHECK
    RenriRexPreferences preferences = RenriRexPreferences.getInstance();
    // A saved activity returns early here. The badge receiver, badge queries, permission requests
    // and general topic subscription are then skipped for this creation, which is why onDestroy
    // checks the receiver for null.
    if (preferences.loadActivity() != null) {
      restoreMapActivityLocal();
      return;
    }

    checkIntent(getIntent());
    checkRunningActivity();
    // Badges are computed once now from current listener state; the receiver below recomputes them
    // as that state changes.
    updateBadge();

    IntentFilter filter = new IntentFilter();
    // Each of these in-app broadcasts can change one of the badge counts, and every one of them
    // triggers a full updateBadge.
    filter.addAction("broadcast_entry_listener");
    filter.addAction("broadcast_membership_listener");
    filter.addAction("broadcast_read_news");
    filter.addAction("broadcast_group_comment_listener");
    filter.addAction("broadcast_event_private_post");
    mBadgeReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        updateBadge();
      }
    };
    LocalBroadcastManager.getInstance(this).registerReceiver(mBadgeReceiver, filter);

    // These two queries give the listener singletons the event and group IDs to watch; the
    // broadcasts above then report what they find.
    checkPendingEntriesAndPrivatePosts();
    checkPendingMemberships();

    boolean hasPostNotificationPermission = PermissionUtils.hasPostNotificationPermission(this);
    // Background location is requested only once base location is granted, using request code 1
    // for base and 2 for background. The third argument is true when notification permission is
    // still missing.
    if (!PermissionUtils.hasBaseLocationPermissions(this)) {
      PermissionUtils.requestBaseLocationPermissions(this, 1,
          !hasPostNotificationPermission, false);
    } else if (!PermissionUtils.hasBackgroundLocationPermissions(this)) {
      PermissionUtils.requestBackgroundLocationPermissions(this, 2,
          !hasPostNotificationPermission, false);
    }

    subscribeToTopic("general");
  }

  @Override
  protected void onDestroy() {
    // Both clean-ups check for null because onCreate may have returned before registering the
    // receiver; clearing the fields keeps them from running twice.
    if (mAuthStateListener != null) {
      FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
      mAuthStateListener = null;
    }
    if (mBadgeReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mBadgeReceiver);
      mBadgeReceiver = null;
    }
    super.onDestroy();
  }

  private void tapAccountHeaderAction() {
    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    // Users who are signed out or anonymous go straight to the sign-in screen, since there is no
    // profile to show.
    if (user == null || user.isAnonymous()) {
      startActivity(new Intent(this, AuthUiActivity.class));
      return;
    }

    String userProfile = getString(R.string.user_profile_header);
    String profile = getString(R.string.profile);
    String cancel = getString(R.string.cancel);
    // The order of these items fixes the which values below: 0 opens the sign-in screen, 1 opens
    // the user's profile, and 2 (cancel) matches no branch, so it only closes the dialog.
    final CharSequence[] items = { userProfile, profile, cancel };

    UiUtils.createAlertDialogBuilder(this)
        .setTitle(R.string.account)
        .setItems(items, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
              Intent intent = new Intent(DrawerActivity.this, AuthUiActivity.class);
              startActivity(intent);
            } else if (which == 1) {
              Intent intent = new Intent(DrawerActivity.this, UserActivity.class);
              // The captured user is the one read when the header was tapped, so the profile
              // opened is that user's even if sign-in changes while the dialog is open.
              intent.putExtra("key_user_id", user.getUid());
              startActivity(intent);
            }
          }
        })
        .show();
  }

  private void updateBadge() {
    // The toolbar icon is reset to the plain list first, and any branch with something pending
    // switches it to the badge version. The icon is therefore badged if at least one item is.
    mToolbar.setNavigationIcon(R.drawable.ic_list_white);

    boolean hasReceiversOfPrivatePost = PrivatePostListener.getInstance().hasUnreadPostsForParticipant();
    boolean hasOrganizerOfPrivatePost = PrivatePostListener.getInstance().hasUnreadPostsForOrganizer();
    boolean hasMemberships = MembershipListener.getInstance().getNumberOfPendingMemberships() > 0;
    boolean hasGroupComments = GroupCommentListener.getInstance().hasUnreadComments();
    // Groups (item 3) are marked for pending membership requests or unread group comments; a
    // StringHolder shows the badge and null clears it.
    if (hasMemberships || hasGroupComments) {
      mDrawer.updateBadge(3, new StringHolder(""));
      mToolbar.setNavigationIcon(R.drawable.ic_list_badge);
    } else {
      mDrawer.updateBadge(3, null);
    }
    // Manage events (item 5) is marked for pending entries or unread posts in events the user
    // organises.
    if (EntryListener.getInstance().getNumberOfPendingEntries() > 0 || hasOrganizerOfPrivatePost) {
      mDrawer.updateBadge(5, new StringHolder(""));
      mToolbar.setNavigationIcon(R.drawable.ic_list_badge);
    } else {
      mDrawer.updateBadge(5, null);
    }
    // The announcement check reports back through a callback, so item 6 may update after the other
    // badges. It clears only its own badge and never resets the toolbar icon, so an icon set by
    // another item stays badged.
    AnnouncementUtils.checkNewAnnouncements(this, new BooleanCallback() {
      @Override
      public void done(boolean result, Exception e) {
        // An error counts as no new announcements and clears the badge.
        if (result && e == null) {
          mDrawer.updateBadge(6, new StringHolder(""));
          mToolbar.setNavigationIcon(R.drawable.ic_list_badge);
        } else {
          mDrawer.updateBadge(6, null);
        }
      }
    });
    // Organizer notices (item 7) are marked for unread posts addressed to the user as a
    // participant.
    if (hasReceiversOfPrivatePost) {
      mDrawer.updateBadge(7, new StringHolder(""));
      mToolbar.setNavigationIcon(R.drawable.ic_list_badge);
    } else {
      mDrawer.updateBadge(7, null);
    }
  }

  private void checkPendingEntriesAndPrivatePosts() {
    // With no user there is no ID to match managers against, so the listener singletons keep their
    // current IDs.
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user == null) {
      return;
    }
    // Events store managers as a map keyed by user ID. The >= 0 filter selects events that have a
    // numeric entry for this user, and Firestore requires the order to be on that same field.
    final String key = "managers." + user.getUid();
    // query events managed by the current user
    FirestoreUtils.getRootCollection("events")
        .whereGreaterThanOrEqualTo(key, 0).orderBy(key, Query.Direction.DESCENDING).get()
        .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
          @Override
          public void onSuccess(QuerySnapshot documentSnapshots) {
            Set<String> eventIdsWithEntries = new HashSet<>();
            Set<String> eventIdsWithOrganizedPrivatePosts = new HashSet<>();
            for (DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
              Boolean entryRequired = documentSnapshot.getBoolean("entryRequired");
              // A missing field reads as null and counts as false, so only events that explicitly
              // enable entries or organizer messaging are collected.
              if (entryRequired != null && entryRequired) {
                String eventId = documentSnapshot.getId();
                eventIdsWithEntries.add(eventId);
              }

              Boolean organizerMessagingEnabled = documentSnapshot.getBoolean(
                  "organizerMessagingEnabled");
              if (organizerMessagingEnabled != null && organizerMessagingEnabled) {
                String eventId = documentSnapshot.getId();
                eventIdsWithOrganizedPrivatePosts.add(eventId);
              }
            }
            // Only a successful query updates the listeners; a failed query has no handler and
            // leaves their event IDs as they were.
            EntryListener.getInstance().updateEventIds(eventIdsWithEntries);
            PrivatePostListener.getInstance().updateOrganizedEventIds(eventIdsWithOrganizedPrivatePosts);
          }
        });
  }

  private void checkPendingMemberships() {
    String userId = FirebaseAuth.getInstance().getUid();
    GroupUtils.getGroups(userId, new GroupUtils.GroupsMembershipsCallback() {
      @Override
      public void done(List<Group> groups, List<Membership> memberships, Exception e) {
        // On an error the error is logged and the membership listener keeps its previous group
        // IDs.
        if (e != null) {
          Log.e("DrawerActivity", e.getLocalizedMessage());
          return;
        }
        Set<String> groupIdsWithMemberships = new HashSet<>();
        for (Membership membership : memberships) {
          // Only groups where the user is owner or manager are collected, because only those users
          // handle pending memberships and see the group badge.
          if (membership.isOwnerOrManager()) {
            groupIdsWithMemberships.add(membership.getGroupId());
          }
        }
        MembershipListener.getInstance().updateGroupIds(groupIdsWithMemberships);
      }
    });
  }
}
