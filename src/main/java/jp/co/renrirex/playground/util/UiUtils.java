/*
 * Static helpers that send the user to screens and show feedback. Each navigation method builds an
 * explicit Intent with "key_..." extras, starts the target screen, and adds a right-to-left slide
 * on Android 10 and later. The gate methods first check Firestore fields, participation
 * permissions or subscription status, then either navigate or show an alert dialog. Checks that
 * use callbacks finish asynchronously, so the caller returns before any navigation happens. All
 * dialog overloads end in one private builder, and the view binders reset their views to defaults
 * before filling them from user or group documents.
 */
package jp.co.renrirex.playground.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.event.EventActivity;
import jp.co.renrirex.playground.map.event.SustainedEventActivity;
import jp.co.renrirex.playground.map.group.GroupTopActivity;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.TeamResult;
import jp.co.renrirex.playground.map.result.ResultActivity;
import jp.co.renrirex.playground.map.result.team.TeamResultActivity;
import jp.co.renrirex.playground.user.UserActivity;

@SuppressWarnings("unused")
public class UiUtils {

    /**
     * Log tag used when a dialog fails to show.
     */
    private static final String TAG = "UiUtils";

    /**
     * Runs the checks in this order: the document has data, "public" is true, "closed" is not
     * true, "country" is non-empty, then participation permissions. Each failed check shows its
     * own alert and stops.
     */
    public static void checkPermissionsAndShowEventActivity(final Activity currentActivity, final DocumentSnapshot eventSnap) {
        // A document with no data returns silently, without any dialog.
        if (eventSnap.getData() == null) {
            return;
        }

        //Check the event is public
        Boolean isPublic = eventSnap.getBoolean("public");
        // A missing "public" field counts as unpublished, while a missing "closed" field further
        // down counts as open.
        if (isPublic == null || !isPublic) {
            showAlertDialog(currentActivity, R.string.event_is_currently_unpublished);
            return;
        }

        //Check the event is closed
        Boolean isClosed = eventSnap.getBoolean("closed");
        if (isClosed != null && isClosed) {
            showAlertDialog(currentActivity, R.string.event_is_closed);
            return;
        }

        String country = eventSnap.getString("country");
        if (TextUtils.isEmpty(country)) {
            // This message is a literal English string, unlike the resource strings used by the
            // other checks.
            showAlertDialog(currentActivity, "Country is not set for the event.");
            return;
        }

        //Check if the user participates the event
        final List<String> permissions = new ArrayList<>();
        // The three permission names are handed to FirestoreUtils.checkPermissions, and its
        // verdict arrives later in the callback.
        permissions.add("view");
        permissions.add("play");
        permissions.add("manage");
        FirestoreUtils.checkPermissions(permissions, eventSnap, new BooleanCallback() {
            @Override
            public void done(boolean hasPermission, Exception e) {
                // The exception argument is not inspected, so any false result shows the
                // participant-limited message.
                if (hasPermission) {
                    showEventActivity(currentActivity, eventSnap);
                } else {
                    showAlertDialog(currentActivity, R.string.participant_limited_event);
                }
            }
        });
    }

    public static void handleDeeplink(Activity activity, Uri uri) {
        if (uri == null) {
            return;
        }

        String scheme = uri.getScheme();
        // Only the "renrirex" scheme is handled; other links fall through with no action.
        if (!scheme.equals ("renrirex")) {
            return;
        }

        String host = uri.getHost();
        if (host == null) {
            return;
        }

        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.size() == 0) {
            return;
        }

        String s0 = segments.get(0);
        if (s0 == null) {
            return;
        }

        if (host.equals("event")) {
            if (s0.equals("view") && segments.size() >= 2) {
                String eventId = segments.get(1);
                // The optional "type" query parameter chooses between the sustained and regular
                // event screens; when it is absent the value is null, which opens the regular
                // screen.
                String eventType = uri.getQueryParameter("type");
                showEventActivity(activity, eventId, eventType);
            }
        } else if (host.equals("activity")) {
            if (s0.equals("view") && segments.size() >= 2) {
                String activityId = segments.get(1);
                showResultActivity(activity, activityId);
            }
        } else if (host.equals("group")) {
            if (s0.equals("view") && segments.size() >= 2) {
                String groupId = segments.get(1);
                showGroupActivity(activity, groupId);
            }
        } else if (host.equals("user")) {
            if (s0.equals("view") && segments.size() >= 2) {
                String userId = segments.get(1);
                showUserActivity(activity, userId);
            }
        }
    }

    // EventActivity

    public static void showEventActivity(Activity activity, DocumentSnapshot eventSnap) {
        // Forwards the document id and its "type" field to the string overload.
        String eventId = eventSnap.getId();
        String eventType = eventSnap.getString("type");
        showEventActivity(activity, eventId, eventType);
    }

    public static void showEventActivity(Activity activity, String eventId, String eventType) {
        Intent intent;
        // The constant-first equals treats a null eventType as a non-sustained event, so it opens
        // EventActivity.
        if (Event.TYPE_SUSTAINED.equals(eventType)) {
            intent = new Intent(activity, SustainedEventActivity.class);
        } else {
            intent = new Intent(activity, EventActivity.class);
        }
        intent.putExtra("key_event_id", eventId);
        activity.startActivity(intent);

        // The slide is applied only on API 29 and later. It is called right after startActivity so
        // that it applies to this launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    // ResultActivity

    public static void showResultActivity(Activity activity, String activityId) {
        // Defaults to no user id, not test, and not admin.
        showResultActivity(activity, activityId, null, false, false);
    }

    public static void showResultActivity(Activity activity, String activityId, String userId, boolean isTest, boolean isAdmin) {
        Intent intent = new Intent(activity, ResultActivity.class);
        intent.putExtra("key_activity_id", activityId);
        // key_user_id is added only when non-null, so the receiving screen sees the extra as
        // absent rather than null.
        if (userId != null) {
            intent.putExtra("key_user_id", userId);
        }
        intent.putExtra("key_is_test", isTest);
        intent.putExtra("key_is_admin", isAdmin);
        activity.startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    /**
     * Opens the result screen directly when the activity started within 30 days of now. Older
     * activities need an active Lite or Pro plan, which SubscriptionUtils checks asynchronously.
     */
    public static void checkAndShowResultActivity(final Activity currentActivity, final DocumentSnapshot activitySnap, boolean isTest, boolean isAdmin) {
        // The start date is moved to the end of its day before comparing, and a null result aborts
        // without any feedback.
        Date start = CalendarUtils.getEndOfDay(activitySnap.getDate("startDate"));
        if (start == null) {
            return;
        }

        Date now = new Date();
        // Taking the absolute value lets dates up to 30 days in the future pass too. For example,
        // a start 10 days ago gives about 864,000,000 ms, which is below the 2,592,000,000 ms
        // limit, so the screen opens directly.
        long diff = Math.abs(now.getTime() - start.getTime());

        // The 1000L literal keeps the product in long, since 30 days (2,592,000,000 ms) exceeds
        // the int range.
        long msInDay = 1000L * 60 * 60 * 24;
        if (diff < msInDay * 30) {
            UiUtils.showResultActivity(currentActivity, activitySnap.getId(), activitySnap.getString("user"), isTest, isAdmin);
            return;
        }

        // These are final copies of the non-final parameters so the anonymous callback can capture
        // them.
        final boolean finalIsTest = isTest;
        final boolean finalIsAdmin = isAdmin;

        SubscriptionUtils.checkLiteOrProPlanActive(new BooleanCallback() {
            @Override
            public void done(boolean hasPlan, Exception e) {
                // An error shows its localized message and skips the plan decision entirely.
                if (e != null) {
                    showAlertDialog(currentActivity, e.getLocalizedMessage());
                    return;
                }
                if (hasPlan) {
                    showResultActivity(currentActivity, activitySnap.getId(), activitySnap.getString("user"), finalIsTest, finalIsAdmin);
                } else {
                    showAlertDialog(currentActivity, R.string.subscription_is_necessary_to_access_activity_detail);
                }
            }
        });
    }

    // TeamResultActivity

    public static void showTeamResultActivity(Activity activity, String activityId) {
        showTeamResultActivity(activity, activityId, null, false, false);
    }

    /**
     * Same extras as the single-result screen, except that member ids go in as a string array
     * list, and only when non-null.
     */
    public static void showTeamResultActivity(Activity activity, String activityId, ArrayList<String> memberIds, boolean isTest, boolean isAdmin) {
        Intent intent = new Intent(activity, TeamResultActivity.class);
        intent.putExtra("key_activity_id", activityId);
        if (memberIds != null) {
            intent.putStringArrayListExtra("key_member_ids", memberIds);
        }
        intent.putExtra("key_is_test", isTest);
        intent.putExtra("key_is_admin", isAdmin);

        activity.startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    /**
     * Applies the same 30-day rule as checkAndShowResultActivity. It uses teamResult.startDate
     * as-is, without the end-of-day adjustment, and returns silently when that date is null.
     */
    public static void checkAndShowTeamResultActivity(final Activity currentActivity, final TeamResult teamResult, boolean isTest, boolean isAdmin) {
        Date start = teamResult.startDate;
        if (start == null) {
            return;
        }

        ArrayList<String> memberIds = null;
        if (teamResult.members != null) {
            // Copies the member map's keys into an ArrayList because putStringArrayListExtra takes
            // that type. Their order follows the map's key iteration.
            memberIds = new ArrayList<>(teamResult.members.keySet());
        }
        final ArrayList<String> finalMemberIds = memberIds;

        Date now = new Date();
        long diff = Math.abs(now.getTime() - start.getTime());

        long msInDay = 1000L * 60 * 60 * 24;
        // Recent results skip the subscription check, just as in checkAndShowResultActivity.
        if (diff < msInDay * 30) {
            UiUtils.showTeamResultActivity(currentActivity, teamResult.id, finalMemberIds, isTest, isAdmin);
            return;
        }

        final boolean finalIsTest = isTest;
        final boolean finalIsAdmin = isAdmin;

        SubscriptionUtils.checkLiteOrProPlanActive(new BooleanCallback() {
            @Override
            public void done(boolean hasPlan, Exception e) {
                // A subscription check error is shown as an alert, and no screen opens.
                if (e != null) {
                    UiUtils.showAlertDialog(currentActivity, e.getLocalizedMessage());
                    return;
                }
                if (hasPlan) {
                    showTeamResultActivity(currentActivity, teamResult.id, finalMemberIds, finalIsTest, finalIsAdmin);
                } else {
                    showAlertDialog(currentActivity, R.string.subscription_is_necessary_to_access_activity_detail);
                }
            }
        });
    }

    // GroupTopActivity

    public static void showGroupActivity(Activity activity, String groupId) {
        Intent intent = new Intent(activity, GroupTopActivity.class);
        // The group id is the only extra this screen receives.
        intent.putExtra("key_group_id", groupId);
        activity.startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    // UserActivity

    public static void showUserActivity(Activity activity, String userId) {
        Intent intent = new Intent(activity, UserActivity.class);
        // The user id is the only extra this screen receives.
        intent.putExtra("key_user_id", userId);
        activity.startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    // Dialog

    public static void showInfoDialog(Context context, int messageRes) {
        // The info overloads resolve resource ids to strings and end in showDialog with isAlert
        // false; the alert overloads below do the same with true.
        showInfoDialog(context, context.getString(messageRes));
    }

    public static void showInfoDialog(Context context, String message) {
        // A null title means the dialog shows no title at all.
        showInfoDialog(context, null, message);
    }

    public static void showInfoDialog(Context context, int titleRes, int messageRes) {
        showInfoDialog(context, context.getString(titleRes), context.getString(messageRes));
    }

    public static void showInfoDialog(Context context, String title, String message) {
        showDialog(context, false, title, message);
    }

    public static void showAlertDialog(Context context, int messageRes) {
        showAlertDialog(context, context.getString(messageRes));
    }

    public static void showAlertDialog(Context context, String message) {
        showAlertDialog(context, null, message);
    }

    public static void showAlertDialog(Context context, int titleRes, int messageRes) {
        showAlertDialog(context, context.getString(titleRes), context.getString(messageRes));
    }

    public static void showAlertDialog(Context context, String title, String message) {
        showDialog(context, true, title, message);
    }

    public static void showDebugToast(Context context, String message) {
    }

    /**
     * Skips showing when the context is an Activity that is finishing, so no dialog is attached to
     * a window that is going away.
     */
    private static void showDialog(Context context, boolean isAlert, String title, String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        LovelyInfoDialog dialog = new LovelyInfoDialog(context);
        // Alerts use an error icon with an alizarin header, and info dialogs use an info icon with
        // a peter-river header.
        if (isAlert) {
            dialog.setIcon(R.drawable.baseline_error_outline_white_36);
            dialog.setTopColorRes(R.color.flat_color_alizarin);
        } else {
            dialog.setIcon(R.drawable.ic_info_outline_white_36dp);
            dialog.setTopColorRes(R.color.flat_color_peter_river);
        }
        // An empty title or message is left unset rather than set to an empty string.
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }

        // A failure in show() is logged instead of thrown, so the caller continues normally.
        try {
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show dialog", e);
        }
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // The default theme is R.style.AlertDialogTheme; callers needing another theme use the
        // two-argument overload.
        return createAlertDialogBuilder(context, R.style.AlertDialogTheme);
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context, int theme) {
        return new AlertDialog.Builder(context, theme);
    }

    // Keyboard

    public static void hideKeyboard(Activity activity) {
        // When nothing has focus, a fresh unattached View stands in; its window token is null.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(activity);
        }
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    public static void hideKeyboardFrom(Context context, View view) {
        // The view's own window token is used, so the keyboard is hidden only for the window that
        // view belongs to.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void openBrowser(Context context, String url) {
        // A null or empty URL is ignored.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No browser found.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openBrowserOrAlertDialog(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Any text starting with "http", which includes "https", is opened as a URL; everything
        // else is shown as an alert message.
        if (text.startsWith("http")) {
            openBrowser(context, text);
        } else {
            showAlertDialog(context, text);
        }
    }

    public static void setUserInfo(final Context context, final String userId, final TextView nameText, final TextView emailText, final ImageView imageToLoad, final String eventId) {
        // Same as the full overload, with no extra data map.
        setUserInfo(context, userId, nameText, emailText, imageToLoad, eventId, null);
    }

    /**
     * Fills name, email and avatar views from the users document; suited to recycled rows. The
     * views are cleared to blanks and the default avatar first. The userId is stored as the name
     * view's tag, so a late reply meant for a different user is dropped.
     */
    public static void setUserInfo(final Context context, final String userId, final TextView nameText, final TextView emailText, final ImageView imageToLoad, final String eventId, final Map<String, Object> data) {

        nameText.setText(null);
        if (emailText != null) {
            emailText.setText(null);
        }
        if (imageToLoad != null) {
            imageToLoad.setImageResource(R.drawable.profile_default);
        }

        if (TextUtils.isEmpty(userId)) {
            // Clearing the tag also makes any pending reply for a previous user fail the tag
            // check.
            nameText.setTag(null);
            return;
        }

        nameText.setTag(userId);

        // Only a success listener is attached, so a failed read leaves the views at their reset
        // defaults.
        FirestoreUtils.getRootCollection("users").document(userId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        if (context instanceof Activity && ((Activity) context).isFinishing()) {
                            return;
                        }
                        // Ignores a snapshot whose id does not match the user that was requested.
                        if (!snapshot.getId().equals(userId)) {
                            return;
                        }
                        // A missing or different tag means the view was rebound after this request
                        // started.
                        if (nameText.getTag() == null || !nameText.getTag().equals(userId)) {
                            return;
                        }
                        // A name that is already filled, for example by an earlier reply for the
                        // same user, makes this reply do nothing.
                        if (!TextUtils.isEmpty(nameText.getText())) {
                            return;
                        }

                        // The display name comes from UserUtils, using the user document, the
                        // optional extra data and the event id.
                        String userName = UserUtils.getDisplayName(snapshot.getData(), data, eventId);
                        nameText.setText(userName);

                        if (emailText != null) {
                            String email = snapshot.getString("email");
                            emailText.setText(email);
                        }

                        if (imageToLoad != null) {
                            imageToLoad.setVisibility(View.VISIBLE);

                            String imageUrl = snapshot.getString("imageUrl");
                            int placeholderId = R.drawable.profile_default;
                            // Loads the avatar with a circle crop, falling back to the default
                            // profile image.
                            FirebaseStorageUtils.loadImageCircleCrop(context, imageUrl, imageToLoad, placeholderId);
                        }
                    }
                });
    }

    /**
     * Same fetch-and-fill pattern as setUserInfo, but for a group's name and icon, and imageIcon
     * must be non-null. There is no tag check here.
     */
    public static void setGroupInfo(final Context context, final String groupId, final TextView textGroupName, final ImageView imageIcon) {
        textGroupName.setText(null);
        imageIcon.setImageResource(R.drawable.group_icon_default);

        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        FirestoreUtils.getRootCollection("groups").document(groupId)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        if (context instanceof Activity && ((Activity) context).isFinishing()) {
                            return;
                        }
                        if (!snapshot.getId().equals(groupId)) {
                            return;
                        }
                        // Unlike setUserInfo, the only guard against a view that is already filled
                        // is this non-empty text check.
                        if (!TextUtils.isEmpty(textGroupName.getText())) {
                            return;
                        }

                        String name = snapshot.getString("name");
                        textGroupName.setText(name);

                        imageIcon.setVisibility(View.VISIBLE);
                        String imageUrl = snapshot.getString("iconUrl");
                        int placeholderId = R.drawable.group_icon_default;
                        // The group icon uses a center crop with the default group icon as
                        // placeholder.
                        FirebaseStorageUtils.loadImageCenterCrop(context, imageUrl, imageIcon, placeholderId);
                    }
                });
    }

    /**
     * Shows a dialog for a display name (required, up to 40 characters), an entry number (digits,
     * up to 8) and an optional live-tracking switch. The custom button validates, saves both
     * values per event, calls checkButtonListener with 1 or 0 for the switch, and dismisses.
     * Returns the shown dialog, or null for a null context.
     */
    public static AlertDialog showDisplayNameInputDialog(final Context context, final String eventId, String title, String subtitle, String defaultName, boolean isNameEditable, String defaultNumber, boolean isNumberEditable, final boolean setNumberRequired, boolean setLiveTrackingVisible, String liveTrackingText, boolean defaultLiveTracking, String checkButtonText, final DialogInterface.OnClickListener checkButtonListener) {

        if (context == null) {
            return null;
        }

        // The custom title is bold, 22sp, black, with 40 px padding on every side.
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(40,40,40,40);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The view is inflated without a parent because AlertDialog.setView attaches it.
        View dialogView = inflater.inflate(R.layout.dialog_input_name_and_number, null);

        TextView textSubtitle = dialogView.findViewById(R.id.text_subtitle);
        if (!TextUtils.isEmpty(subtitle)) {
            textSubtitle.setText(subtitle);
            textSubtitle.setVisibility(View.VISIBLE);
            // The scrolling movement method lets a long subtitle scroll inside its TextView.
            textSubtitle.setMovementMethod(new ScrollingMovementMethod());
        } else {
            textSubtitle.setVisibility(View.GONE);
        }

        TextView textDisplayName = dialogView.findViewById(R.id.text_display_name);
        String displayName = context.getString(R.string.display_name);
        String required = "(" + context.getString(R.string.required) + ")";
        String displayNameString = displayName  + " " + required;
        textDisplayName.setText(displayNameString);

        final EditText editName = dialogView.findViewById(R.id.edit_display_name);
        editName.setText(defaultName);
        editName.setInputType(InputType.TYPE_CLASS_TEXT);
        editName.setEnabled(isNameEditable);
        editName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});

        TextView textEntryNumber = dialogView.findViewById(R.id.text_entry_number);
        String entryNumberString = context.getString(R.string.entry_number);
        // The number label reads "required" or "optional" depending on setNumberRequired.
        required = setNumberRequired ? context.getString(R.string.required) : context.getString(R.string.optional);
        entryNumberString += " " + "(" + required + ")";
        textEntryNumber.setText(entryNumberString);

        final EditText editNumber = dialogView.findViewById(R.id.edit_entry_number);
        editNumber.setText(defaultNumber);
        editNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        editNumber.setEnabled(isNumberEditable);
        // Eight digits keep parseInt within int range: the largest value, 99,999,999, is well
        // below 2,147,483,647.
        editNumber.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});

        final SwitchCompat switchLiveTracking = dialogView.findViewById(R.id.switch_live_tracking);
        switchLiveTracking.setText(liveTrackingText);
        switchLiveTracking.setChecked(defaultLiveTracking);
        switchLiveTracking.setVisibility(setLiveTrackingVisible ? View.VISIBLE : View.GONE);

        Button buttonCheck = dialogView.findViewById(R.id.button_done);
        buttonCheck.setText(checkButtonText);

        final AlertDialog.Builder builder =
            new AlertDialog.Builder(context)
                .setCustomTitle(titleView)
                .setView(dialogView)
                .setPositiveButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        buttonCheck.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String displayName = editName.getText().toString().trim();
                String strNum = editNumber.getText().toString().trim();
                // An empty number field becomes 0.
                int entryNumber = TextUtils.isEmpty(strNum) ? 0 : Integer.parseInt(strNum);

                if (TextUtils.isEmpty(displayName)) {
                    showToast(context, R.string.enter_display_name);
                    return;
                }

                // When the number is required, 0 or an empty field is rejected with a toast; when
                // it is optional, 0 is saved.
                if (setNumberRequired && entryNumber <= 0) {
                    showToast(context, R.string.enter_entry_number);
                    return;
                }

                // Both values are stored before the listener runs, so the listener can read the
                // updated state.
                CurrentUserInfo.getInstance().setDisplayName(displayName, eventId);
                CurrentUserInfo.getInstance().setEntryNumber(entryNumber, eventId);

                if (checkButtonListener != null) {
                    boolean liveTracking = switchLiveTracking.isChecked();
                    // The dialog argument passed here is null, and the second argument encodes the
                    // switch state as 1 for on and 0 for off.
                    checkButtonListener.onClick(null, liveTracking ? 1 : 0);
                }
                // The dialog is dismissed only after validation passes; a failed check leaves it
                // open with a toast.
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }
}
