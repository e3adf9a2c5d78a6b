/*
 * Checks and requests the storage permissions that fit the running Android version. From Android
 * 13 it uses READ_MEDIA_IMAGES and READ_MEDIA_AUDIO, and from 6.0 up to 12 it uses
 * READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE. Below 6.0 it treats storage as granted,
 * because permissions are given at install. requestStoragePermission asks only for the ones
 * hasStoragePermission would find missing, with request code 5, so the activity's result callback
 * must match on 5.
 */
package hk.braderix.m6.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionHelper {

    public static boolean hasStoragePermission(Activity activity) {
        // The version tiers are checked from newest down, so Android 13 and later never falls into
        // the external-storage branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.logDebug("isStoragePermissionGranted >= TIRAMISU " + activity.getLocalClassName());
            boolean imagesGranted = (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);
            boolean audioGranted = (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED);
            // Both must be granted; either one missing gives false.
            return imagesGranted && audioGranted;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.logDebug("isStoragePermissionGranted >= M but lower than TIRAMISU " + activity.getLocalClassName());
            boolean readGranted = (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean writeGranted = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            return readGranted && writeGranted;
        } else {
            Logger.logDebug("isStoragePermissionGranted < M" + activity.getLocalClassName());
            return true;
        }
    }

    //讀寫權限
    public static void requestStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logger.logDebug("requestStoragePermission >= TIRAMISU " + activity.getLocalClassName());
            // Only denied permissions are added, so if both are granted the list stays empty and
            // no dialog is shown.
            List<String> toRequest = new ArrayList();
            boolean imagesGranted = (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED);
            boolean audioGranted = (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED);
            if (!imagesGranted) {
                toRequest.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (!audioGranted) {
                toRequest.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
            // requestPermissions returns at once; the user's answer arrives later in the
            // activity's result callback.
            if (!CollectionUtils.isListEmpty(toRequest)) {
                androidx.core.app.ActivityCompat
                        .requestPermissions(activity, toRequest.toArray(new String[0]), 5);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.logDebug("requestStoragePermission >= M but lower than TIRAMISU " + activity.getLocalClassName());
            List<String> toRequest = new ArrayList<>();
            boolean readGranted = (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean writeGranted = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!readGranted) {
                toRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!writeGranted) {
                toRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!CollectionUtils.isListEmpty(toRequest)) {
                androidx.core.app.ActivityCompat
                        .requestPermissions(activity, toRequest.toArray(new String[0]), 5);
            }
        } else {
            // Below 6.0 there is nothing to request, so only a debug line is logged.
            Logger.logDebug("requestStoragePermission < M" + activity.getLocalClassName());
        }
    }

}
