/*
 * Asks the user for one runtime permission, chosen by request code, and explains it first when
 * needed. checkAndRequest picks among three paths: the direct system request, a rationale dialog,
 * or a dialog that sends the user to app settings. A SharedPreferences flag records that a
 * permission was asked for before. This lets the code tell a first request apart from a permanent
 * denial. The callback hears onGranted only when the permission is already held, and onDenied when
 * a dialog is refused.
 */
package com.app.call_for_user;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class PermissionRequester {

    private static final String TAG = PermissionRequester.class.getSimpleName();
    Activity activity;
    private int requestCode;
    /**
     * Only one dialog is kept; each show method dismisses any dialog still showing before it
     * builds a new one.
     */
    YesNoDialog dialog = null;
    PermissionCallback callback;
    String permission;

    /**
     * Maps the request code to its permission: 1 phone state, 2 read contacts, 3 write contacts, 6
     * external storage, 7 audio recording, 8 camera.
     */
    public PermissionRequester(Activity activity, int requestCode, PermissionCallback callback) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;

        switch(requestCode) {
            case 1:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case 2:
                permission = Manifest.permission.READ_CONTACTS;
                break;
            case 3:
                permission = Manifest.permission.WRITE_CONTACTS;
                break;
            case 6:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case 7:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case 8:
                permission = Manifest.permission.CAMERA;
                break;
        }
    }

    /**
     * Codes 2 and 3 share the "permission_phone_contact" key, so asking for one contacts
     * permission also marks the other as asked. commit writes synchronously, so the flag is stored
     * before the system request goes out.
     */
    private void savePermissionFlag(boolean flag) {
        SharedPreferences preferences = activity.getSharedPreferences("permission_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String key = null;
        switch(requestCode) {
            case 1:
                key = "permission_phone_status";
                editor.putBoolean(key, flag);
                break;
            case 3:
            case 2:
                key = "permission_phone_contact";
                editor.putBoolean(key, flag);
                break;
            case 6:
                key = "permission_phone_write_external_storage";
                editor.putBoolean(key, flag);
                break;
            case 7:
                key = "permission_phone_write_record_audio";
                editor.putBoolean(key, flag);
                break;
            case 8:
                key = "permission_phone_camera";
                editor.putBoolean(key, flag);
                break;
        }
        editor.commit();
    }

    /**
     * Returns false when nothing has been stored yet, or when the request code has no key.
     */
    private boolean isPermissionFlagSet() {
        SharedPreferences preferences = activity.getSharedPreferences("permission_preferences", Context.MODE_PRIVATE);
        String key = null;
        switch(requestCode) {
            case 1:
                key = "permission_phone_status";
                break;
            case 3:
            case 2:
                key = "permission_phone_contact";
                break;
            case 6:
                key = "permission_phone_write_external_storage";
                break;
            case 7:
                key = "permission_phone_write_record_audio";
                break;
            case 8:
                key = "permission_phone_camera";
                break;
        }

        if (key != null) {
            return preferences.getBoolean(key, false);
        }

        return false;
    }

    /**
     * Nothing here calls onGranted after a system request. That result is delivered to the
     * activity's permission-result callback under this requestCode.
     */
    public void checkAndRequest() {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            showRationaleOrRequest();
        } else {
            // permission already granted
            if(callback != null) {
                callback.onGranted();
            }
        }
    }

    /**
     * On a first request, the rationale check is false and no flag is stored, so the flag is saved
     * and the system prompt is shown. After a plain denial, the rationale check is true and the
     * explanation dialog appears. After the user blocks further prompts, the rationale check is
     * false again but the flag is set, so the settings dialog appears.
     */
    private void showRationaleOrRequest() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            try {
                // For read contacts, a MainActivity with requestContactsDirectly set skips the
                // explanation dialog. If this check throws, the code falls through to the dialog.
                if (activity instanceof MainActivity && requestCode == 2
                        && ((MainActivity) activity).requestContactsDirectly) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    return;
                }
            } catch (Exception ex) {
            }
            showRationaleDialog();
        } else if (isPermissionFlagSet()) {
            showSettingsDialog();
        } else {
            // The flag is saved before the first request, so a later false rationale check is read
            // as a permanent denial.
            savePermissionFlag(true);
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Yes sends the real system request, and No reports onDenied. Codes 2 and 3 share the same
     * contacts texts.
     */
    private void showRationaleDialog() {

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        String title = null;
        String msg = null;
        String yesText = activity.getString(R.string.allow);
        String noText = activity.getString(R.string.deny);

        switch(requestCode) {
            case 6:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission);
                break;
            case 7:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission);
                break;
            case 1:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission);
                break;
            case 2:
            case 3:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                break;
            case 8:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission);
                break;
        }

        dialog = new YesNoDialog(activity, title, msg, yesText, noText);
        // The listener reads the dialog field when clicked, and that field still refers to this
        // dialog until the next show call replaces it.
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);
            }
        });
        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same texts as the rationale dialog, plus a line telling the user to enable the permission in
     * the app settings. Yes opens the settings screen and reports nothing to the callback; No
     * reports onDenied.
     */
    public void showSettingsDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        String title = null;
        String msg = null;
        String yesText = activity.getString(R.string.app_settings);
        String noText = "not now";

        switch(requestCode) {
            case 6:
                title = activity.getString(R.string.title_allow_read_write_external_storage_permission);
                msg = activity.getString(R.string.msg_allow_write_external_storage_permission);
                msg = msg + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_write_external_storage);
                break;
            case 7:
                title = activity.getString(R.string.title_allow_record_audio_permission);
                msg = activity.getString(R.string.msg_allow_record_audio_permission);
                msg = msg + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_record_audio);
                break;
            case 1:
                title = activity.getString(R.string.title_allow_read_phone_permission);
                msg = activity.getString(R.string.msg_allow_read_phone_permission);
                msg = msg + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_read_phone);
                break;
            case 2:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                msg = msg + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case 3:
                title = activity.getString(R.string.title_allow_contact_permission);
                msg = activity.getString(R.string.msg_allow_contact_permission);
                msg = msg + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_contact);
                break;
            case 8:
                title = activity.getString(R.string.title_allow_camera_permission);
                msg = activity.getString(R.string.msg_allow_camera_permission);
                msg = msg + "\n\n" + activity.getString(R.string.open_app_settings_msg_for_camera);
                break;
        }

        dialog = new YesNoDialog(activity, title, msg, yesText, noText);
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent localIntent = new Intent();
                localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" URI with this app's package name opens the details screen for
                // this app rather than the general settings list.
                localIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                // The settings screen opens in its own task, is not kept in history, and is left
                // out of recents.
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                localIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(localIntent);
                dialog.dismiss();
            }
        });
        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(callback != null) {
                    callback.onDenied();
                }
            }
        });
        dialog.show();
    }

    /**
     * Receives the outcome of checkAndRequest and of the dialog buttons.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

}
