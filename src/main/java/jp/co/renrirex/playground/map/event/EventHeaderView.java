/*
 * Fills the header of an event screen with the event's image, title, dates, description, owner,
 * tags, like count and play quota, plus a row of action buttons that open other activities. The
 * host sets the admin, test and disable flags first, then calls setEvent, which reads those flags
 * to decide which buttons to reveal. setCategories, setupLikeUi and the play-count setters are
 * separate calls. Click handlers read the fields when tapped and find the hosting Activity through
 * getActivity, stopping when there is none or it is finishing. Unread badges, location sharing and
 * likes come from shared singletons and async calls that update the views.
 */
package jp.co.renrirex.playground.map.event;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.like.LikeButton;
import com.like.OnLikeListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.entry.EntryListActivity;
import jp.co.renrirex.playground.map.like.EventLikeUserListActivity;
import jp.co.renrirex.playground.map.live.EventLiveMapActivity;
import jp.co.renrirex.playground.map.live.UserLocationReporter;
import jp.co.renrirex.playground.map.messaging.MessagingUtils;
import jp.co.renrirex.playground.map.messaging.PostListActivity;
import jp.co.renrirex.playground.map.messaging.PrivatePostListener;
import jp.co.renrirex.playground.map.messaging.PrivatePostUserListActivity;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.user.UserActivity;
import jp.co.renrirex.playground.util.ActivityListener;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.TagContainer;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * A RelativeLayout that inflates view_event_header into itself. Every constructor runs init, so
 * the bound views exist before any setter is called.
 */
public class EventHeaderView extends RelativeLayout {

    @BindView(R.id.image_view) ImageView mImageView;
    @BindView(R.id.title_text) TextView mTitleText;
    @BindView(R.id.subtitle_text) TextView mSubtitleText;
    @BindView(R.id.date_text) TextView mDateText;
    @BindView(R.id.desc_text) TextView mDescText;
    @BindView(R.id.name_text) TextView mNameView;
    @BindView(R.id.tagcontainerLayout) TagContainer mTagContainer;
    @BindView(R.id.user_image_view) ImageView mUserImageView;
    @BindView(R.id.translate_button) ImageButton mTranslateButton;
    @BindView(R.id.public_message_button) ImageButton mPublicMessageButton;
    @BindView(R.id.public_message_badge) View mPublicMessageBadge;
    @BindView(R.id.private_message_button) ImageButton mPrivateMessageButton;
    @BindView(R.id.private_message_badge) View mPrivateMessageBadge;
    @BindView(R.id.change_mode_button) Button mChangeModeButton;
    @BindView(R.id.player_list_button) Button mPlayerListButton;
    @BindView(R.id.live_map_button) Button mLiveMapButton;
    @BindView(R.id.locationSharingTextView) TextView mLocationSharingTextView;
    @BindView(R.id.playCountView) View mPlayCountView;
    @BindView(R.id.playCountText) TextView mPlayCountText;
    @BindView(R.id.playDateText) TextView mPlayDateText;
    @BindView(R.id.like_button) LikeButton mLikeButton;
    @BindView(R.id.num_likes_text) TextView mLikeCountView;
    @BindView(R.id.addPlaysButton) ImageButton mAddPlaysButton;

    /**
     * Set only by setEvent. Click handlers read it when tapped, so a later setEvent changes what
     * an already bound button opens.
     */
    private Event mEvent;
    /**
     * Category documents passed to the posts screen when an admin opens public messages. It is
     * read when tapped, so it may be set before or after setEvent.
     */
    private List<DocumentSnapshot> mCategories;
    /**
     * Profile target for showUserProfile. It is set only through setUserId and stays null until
     * then, in which case profile taps do nothing.
     */
    private String mUserId;

    /**
     * Read by setEvent to choose buttons and by click handlers to pick organizer or participant
     * screens, so it must be set before setEvent.
     */
    private boolean mIsAdmin = false;
    private boolean mIsTest = false;

    /**
     * When true, non-admin taps on the public message and live map buttons show a "not approved"
     * dialog instead of opening the screen. Admins are never blocked by it.
     */
    private boolean mDisableLiveAndMessageButtons = false;

    public EventHeaderView(Context context) {
        super(context);
        init(context);
    }

    public EventHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EventHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /*
     * Lifecycle
     */

    public void init(Context context) {
        // Inflates the layout with this view as its root, then lets ButterKnife fill the @BindView
        // fields and wire the @OnClick methods. Both must run before any field is used.
        inflate(context, R.layout.view_event_header, this);
        ButterKnife.bind(this);

        // Hidden by default. Only setEvent can reveal it, and only for admins with a manager role.
        mLocationSharingTextView.setVisibility(GONE);

        mTagContainer.setIsTagViewClickable(false);

        // Public posts: a user who is signed out or anonymous is told to log in. A blocked
        // non-admin gets the not-approved dialog. Anyone else opens PostListActivity for all
        // categories of this event.
        mPublicMessageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || mEvent == null) {
                    return;
                }
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null || user.isAnonymous()) {
                    UiUtils.showInfoDialog(activity,
                            activity.getString(R.string.confirmation),
                            activity.getString(R.string.login_to_proceed));
                    return;
                }
                if (!mIsAdmin && mDisableLiveAndMessageButtons) {
                    UiUtils.showInfoDialog(activity,
                            activity.getString(R.string.confirmation),
                            activity.getString(R.string.your_request_not_approved));
                    return;
                }
                Intent intent = new Intent(activity, PostListActivity.class);
                intent.putExtra("key_event_id", mEvent.getId());
                intent.putExtra("key_event_name", mEvent.getName());
                intent.putExtra("key_include_all_category_posts", true);
                intent.putExtra("key_is_private", false);
                intent.putExtra("key_sender_type", "spectator");
                // Admins also get the category ids and names as two parallel lists in the same
                // order, so index i of each describes one category. Putting key_sender_type again
                // replaces the spectator value set above with organizer.
                if (mIsAdmin) {
                    if (mCategories != null) {
                        ArrayList<String> ids = new ArrayList<>();
                        ArrayList<String> names = new ArrayList<>();
                        for (DocumentSnapshot document : mCategories) {
                            ids.add(document.getId());
                            names.add(document.getString("name"));
                        }
                        intent.putStringArrayListExtra("key_category_ids", ids);
                        intent.putStringArrayListExtra("key_category_names", names);
                    }
                    intent.putExtra("key_sender_type", "organizer");
                } else {
                    intent.putExtra("key_sender_type", "spectator");
                }
                activity.startActivity(intent);
                // The badge is cleared and the read time saved right after launch, not when the
                // user returns. Opening the screen counts as reading.
                mPublicMessageBadge.setVisibility(GONE);
                MessagingUtils.updatePublicPostReadDate(mEvent.getId()); //save datetime that user has read posts
            }
        });

        // Private messages: the organizer-messaging check runs before the login check, so even
        // signed-out users see the "not available" notice when it is disabled.
        mPrivateMessageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing() || mEvent == null) {
                    return;
                }
                if (!mEvent.isOrganizerMessagingEnabled()) {
                    UiUtils.showInfoDialog(activity,
                            activity.getString(R.string.info),
                            activity.getString(R.string.direct_contact_with_organizer_not_available));
                    return;
                }
                //block from anonymous users
                final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                if (currentUser == null || currentUser.isAnonymous()) {
                    UiUtils.showInfoDialog(activity,
                            activity.getString(R.string.confirmation),
                            activity.getString(R.string.login_to_proceed));
                    return;
                }

                // Organizers see the list of users who wrote to them. A participant goes straight
                // to their own thread, with the target user id set to their own uid.
                if (mIsAdmin) {
                    Intent intent = new Intent(activity, PrivatePostUserListActivity.class);
                    intent.putExtra("key_event_id", mEvent.getId());
                    intent.putExtra("key_event_name", mEvent.getName());
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, PostListActivity.class);
                    intent.putExtra("key_event_id", mEvent.getId());
                    intent.putExtra("key_event_name", mEvent.getName());
                    intent.putExtra("key_include_all_category_posts", false);
                    intent.putExtra("key_is_private", true);
                    intent.putExtra("key_sender_type", "spectator");
                    intent.putExtra("key_target_user_id", FirebaseAuth.getInstance().getUid());
                    activity.startActivity(intent);
                }
                mPrivateMessageBadge.setVisibility(GONE);
                MessagingUtils.updatePrivatePostReadDate(mEvent.getId()); //save datetime that user has read posts
            }
        });

        // Hidden until setEvent finds that the event's content language differs from the device
        // language.
        mTranslateButton.setVisibility(GONE);
    }

    /*
     * Badge
     */

    public void showPublicMessageBadge() {
        mPublicMessageBadge.setVisibility(VISIBLE);
    }

    /**
     * Asks the PrivatePostListener singleton whether there are unread private posts for this
     * event, using the organizer or participant check according to mIsAdmin. It then shows or
     * hides the badge. It reads mEvent, so it belongs after setEvent, which calls it itself when
     * organizer messaging is enabled.
     */
    public void updatePrivateMessageBadge() {
        final String eventId = mEvent.getId();
        if (mIsAdmin) {
            boolean hasUnread = PrivatePostListener.getInstance().hasUnreadPostsForOrganizer(eventId);
            if (hasUnread) {
                mPrivateMessageBadge.setVisibility(VISIBLE);
            } else {
                mPrivateMessageBadge.setVisibility(GONE);
            }
        } else {
            boolean hasUnread = PrivatePostListener.getInstance().hasUnreadPostsForParticipant(eventId);
            if (hasUnread) {
                mPrivateMessageBadge.setVisibility(VISIBLE);
            } else {
                mPrivateMessageBadge.setVisibility(GONE);
            }
        }
    }

    /*
     * View
     */

    public void setCategories(List<DocumentSnapshot> categories) {
        mCategories = categories;
    }

    /**
     * Stores the event and updates every view from it. Buttons are only ever revealed here, never
     * hidden, so a second call with different flags can leave earlier buttons visible.
     */
    public void setEvent(Event event) {
        mEvent = event;
        // In the itadaki app the role comes from the current user's itadakiAdmin type. Otherwise
        // it needs more than one entry in the managers list: with one manager it is false, with
        // two it is true.
        boolean hasManagerRole = CommonUtils.isItadakiApp() ?
                CurrentUserInfo.getInstance().hasType("itadakiAdmin") :
                mEvent.getManagers() != null && mEvent.getManagers().size() > 1;
        if (mIsAdmin && hasManagerRole) {
            final UserLocationReporter reporter = UserLocationReporter.getInstance();
            // The sharing toggle appears when no location is being reported, or when it is being
            // reported for this same event. While sharing for another event it stays hidden.
            if (!reporter.isReportingLocation() || mEvent.getId().equals(reporter.getCurrentEventId())) {
                mLocationSharingTextView.setVisibility(VISIBLE);
                mLocationSharingTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // The same view both starts and stops sharing. The reporter's state at tap
                        // time chooses which confirmation dialog appears, and after the reporter
                        // changes, updateLocationButton redraws the colour and label.
                        if (reporter.isReportingLocation()) {
                            UiUtils.createAlertDialogBuilder(activity)
                                    .setTitle(R.string.confirmation)
                                    .setMessage(R.string.do_you_want_to_stop_sharing_location)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            reporter.stopLocationUpdates();
                                            updateLocationButton();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();

                        } else {
                            UiUtils.createAlertDialogBuilder(activity)
                                    .setTitle(R.string.confirmation)
                                    .setMessage(R.string.do_you_want_to_start_sharing_location)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            reporter.startLocationUpdates(mEvent.getId());
                                            updateLocationButton();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    }
                });
                updateLocationButton();
            }
        }
        // The text fields are filled from the untranslated event values, and showTranslated later
        // swaps them. An event with a group shows the group as owner, and mUserId is left
        // unchanged.
        setImageUrl(mEvent.getImageUrl());
        setTitle(mEvent.getName());
        setSubtitle(mEvent.getAbout());
        setDate(Strings.formatEventDate(mEvent.getYmdStart(), mEvent.getYmdEnd()));
        setDescription(Strings.formatLineBreak(mEvent.getDescription()));
        if (mEvent.getGroupId() != null) {
            setGroupId(mEvent.getGroupId());
        } else {
            setUserId(mEvent.getOwner());
        }
        setTags(mEvent.getTags());

        // Admins get the player list only when the event requires entry. Non-admins outside test
        // mode get the switch-mode button when they have operator rights (itadaki: itadakiAdmin on
        // an itadaki event) and the event is not of the no-time-limit type.
        if (mIsAdmin) {
            if (mEvent.isEntryRequired()) {
                showPlayerListButton();
            }
        } else if (!mIsTest) {
            if (CommonUtils.isItadakiApp()) {
                if (CurrentUserInfo.getInstance().hasType("itadakiAdmin") &&
                 "itadaki".equals(mEvent.getApp()) &&
                 !mEvent.isTypeOfNoTimeLimit()) {
                    showSwitchModeButton();
                }
            } else {
                if (mEvent.hasOperatorPermission(FirebaseAuth.getInstance().getUid()) && !mEvent.isTypeOfNoTimeLimit()) {
                    showSwitchModeButton();
                }
            }
        }
        // The live map shows for admins, testers or users the ActivityListener marks as playing
        // this event. If entry is required, the event must also allow entry-permission viewing.
        if ((mIsAdmin || mIsTest || ActivityListener.getInstance().playingEvent(mEvent.getId())) &&
                (!mEvent.isEntryRequired() || mEvent.isEntryPermissionViewEnabled())) {
            showLiveMapButton();
        }
        if (mEvent.isOrganizerMessagingEnabled()) {
            updatePrivateMessageBadge();
        } else {
            // With organizer messaging off, the badge is never checked and the button is only
            // greyed. It still answers taps with the "not available" dialog.
            mPrivateMessageButton.setBackgroundColor(getResources().getColor(R.color.gray_400));
        }
        if (!CommonUtils.getLanguageCode().equals(mEvent.getContentLanguage())) {
            mTranslateButton.setVisibility(VISIBLE);
        } else {
            mTranslateButton.setVisibility(GONE);
        }
    }

    public void setIsAdmin(boolean isAdmin) {
        mIsAdmin = isAdmin;
    }

    public void setIsTest(boolean isTest) {
        mIsTest = isTest;
    }

    public void setDisableLiveAndMessageButtons(boolean disable) {
        mDisableLiveAndMessageButtons = disable;
    }

    /**
     * Returns early when the toggle is hidden, so calling it for a non-manager changes nothing.
     * Otherwise it shows the "sharing" colour and text, or the "share" invitation.
     */
    private void updateLocationButton() {
        if (mLocationSharingTextView.getVisibility() != VISIBLE) {
            return;
        } else if (UserLocationReporter.getInstance().isReportingLocation()) {
            mLocationSharingTextView.setBackgroundColor(getResources().getColor(R.color.flat_color_pomegranate));
            mLocationSharingTextView.setText(R.string.you_are_sharing_location_with_organizers);
        } else {
            mLocationSharingTextView.setBackgroundColor(getResources().getColor(R.color.flat_color_peter_river));
            mLocationSharingTextView.setText(R.string.share_location_with_organizers);
        }
    }

    /**
     * Sets the button visible and replaces any earlier listener. After confirmation it opens
     * EventActivity again for the same event in admin mode, fades, and finishes the current
     * activity, so back does not return to the spectator view.
     */
    public void showSwitchModeButton() {
        mChangeModeButton.setVisibility(VISIBLE);
        mChangeModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                UiUtils.createAlertDialogBuilder(activity)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.switch_to_organizer_mode)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Checked again because the activity can finish while the dialog
                                // is open.
                                if (activity.isFinishing()) {
                                    return;
                                }
                                Intent intent = new Intent(activity, EventActivity.class);
                                intent.putExtra("key_event_id", mEvent.getId());
                                intent.putExtra("key_is_admin", true);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                activity.finish();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });
    }

    public void showPlayerListButton() {
        mPlayerListButton.setVisibility(VISIBLE);
        mPlayerListButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                Intent intent = new Intent(getContext(), EntryListActivity.class);
                intent.putExtra("key_event_id", mEvent.getId());
                activity.startActivity(intent);
                // The slide transition is applied only on API 29 (Q) and newer. Older versions use
                // the default animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        });
    }

    public void showLiveMapButton() {
        mLiveMapButton.setVisibility(VISIBLE);
        mLiveMapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The block is checked on each tap, so changing the disable flag after setEvent
                // still takes effect. The admin and test flags are forwarded so the map opens in
                // the matching mode.
                if (!mIsAdmin && mDisableLiveAndMessageButtons) {
                    UiUtils.showInfoDialog(activity,
                            activity.getString(R.string.confirmation),
                            activity.getString(R.string.your_request_not_approved));
                    return;
                }
                Intent intent = new Intent(getContext(), EventLiveMapActivity.class);
                intent.putExtra("key_event_id", mEvent.getId());
                intent.putExtra("key_is_admin", mIsAdmin);
                intent.putExtra("key_is_test", mIsTest);
                activity.startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }
        });
    }

    /**
     * A null URL hides the image. Any other value, including an empty string, shows the view and
     * loads it center-cropped, with the placeholder drawable shown until then.
     */
    public void setImageUrl(String imageUrl) {
        if (imageUrl == null) {
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setVisibility(VISIBLE);
            FirebaseStorageUtils.loadImageCenterCrop(getContext(),
                    imageUrl,
                    mImageView,
                    R.drawable.placeholder);
        }
    }

    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    public void setSubtitle(String subtitle) {
        mSubtitleText.setText(subtitle);
    }

    /**
     * Both null and empty strings hide the date line, because TextUtils.isEmpty treats them alike.
     */
    public void setDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            mDateText.setVisibility(VISIBLE);
            mDateText.setText(date);
        } else {
            mDateText.setVisibility(GONE);
        }
    }

    public void setDescription(String description) {
        mDescText.setText(description);
    }

    /**
     * Clears old tags first, so repeated calls replace the set instead of adding to it. A null or
     * empty list hides the container.
     */
    public void setTags(List<String> tags) {
        mTagContainer.setIsTagViewClickable(false);
        mTagContainer.removeAllTags();
        if (tags != null && tags.size() > 0) {
            mTagContainer.setTags(tags);
            mTagContainer.setVisibility(VISIBLE);
        } else {
            mTagContainer.setVisibility(GONE);
        }
    }

    public void setUserId(String userId) {
        mUserId = userId;
        UiUtils.setUserInfo(getContext(), userId, mNameView, null, mUserImageView, null);
    }

    /**
     * Fills the same name and image views as setUserId, but does not set mUserId, so taps on them
     * open a profile only if setUserId ran earlier.
     */
    public void setGroupId(String groupId) {
        UiUtils.setGroupInfo(getContext(), groupId, mNameView, mUserImageView);
    }

    /**
     * Shows the stored count at once, with a missing numLikes field shown as 0. Without a
     * signed-in user the button is disabled and no listener is bound. Otherwise the button is
     * enabled only after the async check returns the user's current like state.
     */
    public void setupLikeUi(final DocumentSnapshot eventSnap) {
        Long numLikes = eventSnap.getLong("numLikes");
        long likeCount = numLikes == null ? 0 : numLikes;
        mLikeCountView.setText("" + likeCount);

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            mLikeButton.setEnabled(false);
            return;
        }
        final String userId = user.getUid();

        EventUtils.checkLikeEvent(eventSnap.getReference(), userId)
                .done(new DoneCallback<Boolean>() {
                    @Override
                    public void onDone(Boolean liked) {
                        mLikeButton.setEnabled(true);
                        mLikeButton.setLiked(liked);
                        // bind like button handler
                        mLikeButton.setOnLikeListener(new OnLikeListener() {
                            @Override
                            public void liked(LikeButton likeButton) {
                                // Anonymous users can tap the button, but the like is undone on
                                // screen and a login dialog appears. Nothing is written.
                                if (user.isAnonymous()) {
                                    mLikeButton.setLiked(false);
                                    UiUtils.showInfoDialog(getContext(),
                                            R.string.confirmation,
                                            R.string.login_required);
                                    return;
                                }
                                EventUtils.likeEvent(eventSnap.getReference(), userId)
                                        .done(new DoneCallback<Boolean>() {
                                            @Override
                                            public void onDone(Boolean result) {
                                                // After the server call succeeds, the new count
                                                // comes from the number on screen, not from the
                                                // server. For example, "12" becomes 13 after a like,
                                                // and an unlike clamps at 0, so "0" stays 0.
                                                int likeCount = Integer.valueOf((String) mLikeCountView.getText());
                                                mLikeCountView.setText("" + (likeCount + 1));
                                            }
                                        });
                            }

                            @Override
                            public void unLiked(LikeButton likeButton) {
                                EventUtils.unlikeEvent(eventSnap.getReference(), userId)
                                        .done(new DoneCallback<Boolean>() {
                                            @Override
                                            public void onDone(Boolean result) {
                                                int likeCount = Integer.valueOf((String) mLikeCountView.getText());
                                                mLikeCountView.setText("" + Math.max(0, likeCount - 1));
                                            }
                                        });
                            }
                        });
                    }
                }).fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                // Any failure of the initial like-state check only shows a short toast. The button
                // stays in whatever enabled state it had before.
                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * ButterKnife wires both the name and the avatar to this. It does nothing until setUserId has
     * stored a user id.
     */
    @OnClick({R.id.name_text, R.id.user_image_view})
    public void showUserProfile() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || mUserId == null) {
            return;
        }
        Intent intent = new Intent(getContext(), UserActivity.class);
        intent.putExtra("key_user_id", mUserId);
        activity.startActivity(intent);
    }

    /**
     * ButterKnife binds this to the like count, so a click on it opens the list of users who
     * liked the event. It reads mEvent without a null check.
     */
    @OnClick(R.id.num_likes_text)
    public void showLikeUsers() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, EventLikeUserListActivity.class);
        intent.putExtra("key_event_id", mEvent.getId());
        activity.startActivity(intent);
    }

    /*
     * Play count
     */

    public void showPlayCountView(boolean shouldShow) {
        if (shouldShow) {
            mPlayCountView.setVisibility(VISIBLE);
        } else {
            mPlayCountView.setVisibility(GONE);
        }
    }

    public void setOnAddPlaysButtonClickListener(OnClickListener listener) {
        mAddPlaysButton.setOnClickListener(listener);
    }

    public void setOnTranslateButtonClickListener(OnClickListener listener) {
        mTranslateButton.setOnClickListener(listener);
    }

    /**
     * A quota such as 3 of 5 shows "3 / 5" with the add-plays button. Once maxPlays reaches the
     * unlimited threshold, the button is hidden and only the unlimited label shows.
     */
    public void setNumPlays(int numPlays, int maxPlays) {
        Context context = getContext();
        // values from 100000 up mean unlimited plays
        if (maxPlays >= 100000) {
            mPlayCountText.setText(context.getString(R.string.unlimited));
            mAddPlaysButton.setVisibility(GONE);
        } else {
            String playText = String.format(
                    Locale.US, "%d / %d", numPlays, maxPlays);
            mPlayCountText.setText(playText);
            mAddPlaysButton.setVisibility(VISIBLE);
        }
    }

    /**
     * A missing date, or one not later than now, shows the daily-reset text in normal weight. A
     * future date shows month/day and 24-hour time in bold, inserted into the "valid until"
     * string.
     */
    public void setNumPlaysExpireDate(Date expireDate) {
        if (expireDate == null || !expireDate.after(new Date())) {
            mPlayDateText.setText(getContext().getString(R.string.resets_daily_at));
            mPlayDateText.setTextColor(getContext().getColor(R.color.material_gray_900));
            mPlayDateText.setTypeface(mPlayDateText.getTypeface(), Typeface.NORMAL);
        } else {
            String dateFormat = (String) DateFormat.format("M/d H:mm", expireDate);
            mPlayDateText.setText(
                    String.format(Locale.US, getContext().getString(R.string.extra_slots_added_valid_until_format), dateFormat));
            mPlayDateText.setTextColor(getContext().getColor(R.color.black));
            mPlayDateText.setTypeface(mPlayDateText.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * Walks down the ContextWrapper chain until it finds an Activity. It returns null when the
     * chain ends at a context that is not a wrapper, which is why every click handler checks for
     * null.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Switches the title, subtitle and description between the event's localized field values and
     * its original ones, and swaps the translate icon to show which is displayed. It does nothing
     * before setEvent.
     */
    public void showTranslated(boolean isTranslated) {
        if (mEvent == null) {
            return;
        }
        if (isTranslated) {
            setTitle(mEvent.getLocalizedTextForField("name"));
            setSubtitle(mEvent.getLocalizedTextForField("about"));
            setDescription(Strings.formatLineBreak(mEvent.getLocalizedTextForField("description")));
            mTranslateButton.setImageResource(R.drawable.bubble_character);
        } else {
            setTitle(mEvent.getName());
            setSubtitle(mEvent.getAbout());
            setDescription(Strings.formatLineBreak(mEvent.getDescription()));
            mTranslateButton.setImageResource(R.drawable.bubble_character_fill);
        }
    }
}
