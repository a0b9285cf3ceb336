/*
 * Checks and requests the runtime permissions the app uses for location, background location,
 * Bluetooth scanning and notifications, choosing the permission set by Android API level.
 * hasBackgroundLocationPermissions and hasPostNotificationPermission return true outright below
 * the level that introduced their permission. Each request method builds an array for the current
 * level and passes it to requestPermissions. That method either asks the system directly or first
 * shows RationaleDialog. Results arrive in the host activity's onRequestPermissionsResult under
 * the given request code, and isPermissionGranted reads those result arrays. Both dialogs can
 * finish the host activity when they close.
 */
package jp.co.renrirex.playground.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import jp.co.renrirex.playground.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class PermissionUtils {

    /**
     * True only when both fine and coarse location are held. Holding coarse alone, which users can
     * choose from Android 12, gives false.
     */
    public static boolean hasBaseLocationPermissions(Context context) {
        return EasyPermissions.hasPermissions(
                context, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasBackgroundLocationPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true; // Android 10 未満はバックグラウンド常時の権限なし。
        }
        // From Android 10 the foreground pair is checked along with background, so all three must
        // be held.
        return EasyPermissions.hasPermissions(
                context, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasPostNotificationPermission(Context context) {
        // Below Android 13 notifications need no runtime grant, so the answer there is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return EasyPermissions.hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Sets by level: API 33+ needs fine, background, BLUETOOTH_SCAN and notifications. API 31–32
     * drops notifications. API 29–30 uses BLUETOOTH instead of BLUETOOTH_SCAN. Below 29 it needs
     * only fine location and BLUETOOTH. From API 31 requestBluetoothScanPermissions asks for coarse
     * instead of background location, so background location must be requested separately.
     */
    public static boolean hasBluetoothScanPermission(Context context) {
        // Every branch requires fine location, so a user who granted only approximate location
        // gets false at every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return EasyPermissions.hasPermissions(context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return EasyPermissions.hasPermissions(context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return EasyPermissions.hasPermissions(context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.BLUETOOTH);
        }
        return EasyPermissions.hasPermissions(context,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH);
    }

    public static void requestBaseLocationPermissions(AppCompatActivity activity, int requestCode,
            boolean requestPostNotification, boolean finishActivity) {
        String[] permissions;
        // Notifications join the base request only on Android 13 and later, and only when
        // requestPostNotification is set. Fine location stays first, so the rationale decision
        // follows fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && requestPostNotification) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
        requestPermissions(activity, requestCode, permissions, finishActivity);
    }

    public static void requestBackgroundLocationPermissions(AppCompatActivity activity,
            int requestCode, boolean requestPostNotification, boolean finishActivity) {
        String[] permissions;
        // Below Android 10 there is no background permission, so the foreground pair is requested
        // instead. On Android 13 and later without requestPostNotification, the last branch
        // applies and background is asked for alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && requestPostNotification) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        } else {
            // On Android 11 and later, the system grants background location only to an app that
            // already holds foreground location, so there the base request has to succeed first.
            permissions = new String[] {
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }
        requestPermissions(activity, requestCode, permissions, finishActivity);
    }

    /**
     * Mirrors hasBluetoothScanPermission level for level, except that from API 31 it asks for
     * coarse instead of background location, which must be requested separately.
     */
    public static void requestBluetoothScanPermissions(AppCompatActivity activity,
            int requestCode, boolean finishActivity) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.POST_NOTIFICATIONS,
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.BLUETOOTH
            };
        } else {
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH
            };
        }
        requestPermissions(activity, requestCode, permissions, finishActivity);
    }

    /**
     * The rationale decision looks only at the first permission, so the order of each array
     * matters. When the dialog is shown, it later requests this same array.
     */
    private static void requestPermissions(AppCompatActivity activity,
            int requestCode, String[] permissions, boolean finishActivity) {
        // Example: requestBackgroundLocationPermissions on Android 13 with notifications builds
        // {BACKGROUND, POST_NOTIFICATIONS}, so only an earlier background denial brings up the
        // dialog. The system answers true for a permission that was denied before but not blocked
        // permanently.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            RationaleDialog dialog = RationaleDialog.newInstance(requestCode, permissions, finishActivity);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // The answer is delivered to the activity's onRequestPermissionsResult with this
            // requestCode.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    private static void requestPermission(AppCompatActivity activity,
            int requestCode, String permission, boolean finishActivity) {
        String[] permissions = new String[] { permission };
        requestPermissions(activity, requestCode, permissions, finishActivity);
    }

    /**
     * Walks the two result arrays in step and returns the grant of the first entry whose name
     * matches. Example: permissions {FINE, COARSE} with grants {GRANTED, DENIED} gives false for
     * COARSE. A permission absent from the request gives false, and so do the empty arrays that
     * follow an interrupted request.
     */
    public static boolean isPermissionGranted(String[] permissions,
            int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Explains why location is needed before asking again. The request code, the permissions and
     * the finish flag travel in the arguments Bundle, so they survive recreation.
     */
    public static class RationaleDialog extends DialogFragment {

        private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";
        private static final String ARGUMENT_PERMISSIONS = "permissions";
        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";

        /**
         * Whether dismissal should finish the host. It is read from the arguments in
         * onCreateDialog and cleared by the OK button, so only a dismissal without OK finishes the
         * activity.
         */
        private boolean mFinishActivity = false;

        public static RationaleDialog newInstance(int requestCode, String[] permissions, boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
            arguments.putStringArray(ARGUMENT_PERMISSIONS, permissions);
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);
            RationaleDialog dialog = new RationaleDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            // Missing keys fall back to the Bundle defaults: request code 0, a null array and
            // false.
            final int requestCode = arguments.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
            final String[] requested = arguments.getStringArray(ARGUMENT_PERMISSIONS);
            mFinishActivity = arguments.getBoolean(ARGUMENT_FINISH_ACTIVITY);
            // The negative button has no listener. It only dismisses the dialog, which leads to
            // onDismiss below with the flag still set.
            return UiUtils.createAlertDialogBuilder(getActivity())
                    .setMessage(R.string.permission_rationale_location)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            String[] permissions;
                            // The set that was asked for; without one, by level: below API 29
                            // fine only; API 29 fine, coarse and background; API 30–32 fine and
                            // coarse; API 33+ fine, coarse and notifications.
                            if (requested != null) {
                                permissions = requested;
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                permissions = new String[] {
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                };
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                permissions = new String[] {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                };
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                permissions = new String[] {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                };
                            } else {
                                permissions = new String[] {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.POST_NOTIFICATIONS
                                };
                            }
                            // The request goes through the host activity, not this fragment, so
                            // the activity's onRequestPermissionsResult receives the answer with
                            // the same requestCode.
                            ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
                            // Cleared after the request, so the dismissal that follows this click
                            // does not finish the activity while the system prompt is pending.
                            mFinishActivity = false;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Reached on any dismissal, including cancel, back and a touch outside the dialog,
            // unless OK cleared the flag first. It then shows a toast saying the permission is
            // required and finishes the host activity.
            if (mFinishActivity) {
                Toast.makeText(getActivity(), R.string.permission_required_toast, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    /**
     * Carries only the finish flag in its arguments, and restores it in onCreateDialog the same
     * way RationaleDialog does.
     */
    public static class PermissionDeniedDialog extends DialogFragment {

        private static final String ARGUMENT_FINISH_ACTIVITY = "finish";

        private boolean mFinishActivity = false;

        public static PermissionDeniedDialog newInstance(boolean finishActivity) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(ARGUMENT_FINISH_ACTIVITY, finishActivity);
            PermissionDeniedDialog dialog = new PermissionDeniedDialog();
            dialog.setArguments(arguments);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mFinishActivity = getArguments().getBoolean(ARGUMENT_FINISH_ACTIVITY);

            // ユーザが [許可しない] を選択した場合は設定画面からユーザの変更を促す
            return UiUtils.createAlertDialogBuilder(getActivity())
                    .setMessage(R.string.location_permission_denied)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The AppSettingsDialog from EasyPermissions gives the user a further
                            // prompt that leads to this app's page in the system settings.
                            new AppSettingsDialog.Builder(getActivity()).build().show();
                        }
                    }).create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Nothing in this dialog clears the flag. With finishActivity set, the host finishes
            // on every dismissal, including right after OK has opened the settings prompt.
            if (mFinishActivity) {
                Toast.makeText(getActivity(), R.string.permission_required_toast, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

}
