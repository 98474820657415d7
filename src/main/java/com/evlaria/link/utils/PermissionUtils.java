/*
 * Checks and requests Android runtime permissions. smsPermission only reads the SEND_SMS grant
 * state. checkPermissionLinkApp and getStatePermissionLinkApp check a permission and, when it is
 * not granted, either show the app's own explanation dialog or start the system request.
 * acceptContactPermission uses the state code from getStatePermissionLinkApp to decide whether to
 * explain, to open the contact picker, or to wait for the system dialog. Below API 23 the runtime
 * checks are skipped, because permissions there are granted at install time.
 */
package com.evlaria.link.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
    /**
     * Request code passed to requestPermissions; the activity receives it back in
     * onRequestPermissionsResult and can use it to match the reply to this request.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Returns true below API 23 without checking anything; from 23 on, returns true only when
     * SEND_SMS is currently granted. It never triggers a request.
     */
    public static boolean smsPermission(Context context) {
        boolean check = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat
                    .checkSelfPermission(context, Manifest.permission.SEND_SMS);
            check = permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
        return check;
    }

    /* Check permission of Link App depend on SDK Level */
    public static void checkPermissionLinkApp(Activity currentActivity) {
        // On older SDKs this does nothing, and only ACCESS_FINE_LOCATION is ever checked through
        // this entry point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, currentActivity);

        }
    }

    private static void checkPermission(String permission, Activity activity) {

        Context context = activity;
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);

        // Nothing happens when the permission is already granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after the user has denied an earlier request, and false
            // on the first request or after "don't ask again".
            boolean shouldShowRequestPermission = ActivityCompat
                    .shouldShowRequestPermissionRationale(activity, permission);
            if (shouldShowRequestPermission) {
                // When a rationale applies, only an app dialog is shown and no request is made
                // here; CALL_PHONE and any permission not listed show nothing at all.
                switch (permission) {
                    case Manifest.permission.SEND_SMS:
                        DialogUtils.dialogSMSPermission(context);
                        break;
                    case Manifest.permission.CALL_PHONE:
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        DialogUtils.dialogLocationPermission(context);
                        break;
                    case Manifest.permission.READ_CONTACTS:
                        DialogUtils.dialogContactPermission(context);
                        break;
                }
            } else {
                // With "don't ask again" set, the system answers this request as denied without
                // showing any UI.
                ActivityCompat.requestPermissions(activity, new String[] {
                    permission
                }, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }

    }

    /**
     * State codes returned by getStatePermissionLinkApp.
     */
    public static final int MARSHMALLOW_GRANTED = 0;
    public static final int MARSHMALLOW_NOT_GRANTED_APP_DIALOG = 1;
    public static final int MARSHMALLOW_NOT_GRANTED_SYSTEM_DIALOG = 2;
    public static final int PRE_MARSHMALLOW = 3;

    /**
     * @return MARSHMALLOW_GRANTED = 0 - if permission has been granted
     * MARSHMALLOW_NOT_GRANTED_APP_DIALOG = 1 - if permission not granted and the app should
     * explain it in its own dialog MARSHMALLOW_NOT_GRANTED_SYSTEM_DIALOG = 2 - if permission not
     * granted and show default system dialog asked permission PRE_MARSHMALLOW = 3 - if sdk is
     * below M
     */
    public static int getStatePermissionLinkApp(String permission, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = activity;
            // Starts at 1, so a denied permission whose rationale should be shown keeps this value
            // and no request is made.
            int permissionState = 1;
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                boolean shouldShowRequestPermission = ActivityCompat
                        .shouldShowRequestPermissionRationale(activity, permission);
                if (!shouldShowRequestPermission) {
                    // For example, on the first ask the rationale flag is false, so the state is 2
                    // and the system request has already been launched when this returns.
                    permissionState = 2;
                    ActivityCompat.requestPermissions(activity, new String[] {
                        permission
                    }, REQUEST_CODE_ASK_PERMISSIONS);
                }
            } else {
                permissionState = 0;
            }

            return permissionState;
        } else {
            // Return if sdk < marsh mallow
            return 3;
        }
    }

    public static void acceptContactPermission(Activity activity, int codeDialog){
        // 1 shows the explanation dialog and 0 or 3 opens the picker. 2 does nothing here, because
        // the system dialog is already pending and its result goes to the activity.
        int stateContact = PermissionUtils.getStatePermissionLinkApp(Manifest.permission.READ_CONTACTS,
                activity);
        if (stateContact == PermissionUtils.MARSHMALLOW_NOT_GRANTED_APP_DIALOG) {
            // Explain why the permission is needed
            DialogUtils.dialogContactPermission(activity);
        } else if (stateContact == PermissionUtils.PRE_MARSHMALLOW
                || stateContact == PermissionUtils.MARSHMALLOW_GRANTED) {
            // ACTION_PICK on the Contacts content URI opens a contact picker, and the chosen
            // contact comes back in onActivityResult with codeDialog as the request code.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            activity.startActivityForResult(intent, codeDialog);
        }
    }
}
