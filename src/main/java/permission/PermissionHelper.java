package permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import model.PermissionDialogInfo;

/**
 * Asks for runtime permissions through the screen's launcher. When they are refused, a dialog
 * explains why they are needed: its action asks again while the system still lets the app ask,
 * and opens the app's system settings once it does not.
 */
public class PermissionHelper {

    /** The explaining dialog while it is up; the screen dismisses it once the grant is there. */
    public static Dialog permissionDialog;

    public interface PermissionCallback {
        void onPermissionsGranted();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions,
                                          ActivityResultLauncher<String[]> launcher,
                                          PermissionDialogInfo<String, String, String> info) {
        if (!hasPermissions(activity, permissions)) {
            launcher.launch(permissions);
        }
    }

    public static void handlePermissionResult(Activity activity, String[] permissions,
                                              ActivityResultLauncher<String[]> launcher,
                                              PermissionDialogInfo<String, String, String> info,
                                              PermissionCallback callback) {
        if (hasPermissions(activity, permissions)) {
            callback.onPermissionsGranted();
            return;
        }
        boolean canAskAgain = false;
        for (String permission : permissions) {
            canAskAgain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        final boolean askAgain = canAskAgain;
        permissionDialog = new AlertDialog.Builder(activity)
                .setTitle(info.getTitle())
                .setMessage(info.getMessage())
                .setPositiveButton(info.getActionText(), (dialog, which) -> {
                    if (askAgain) {
                        launcher.launch(permissions);
                    } else {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        permissionDialog.show();
    }
}
