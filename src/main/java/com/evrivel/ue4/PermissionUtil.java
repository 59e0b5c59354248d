/*
 * Static helpers for Android runtime permissions, called with the current Activity. The grant
 * check, the permission request and the rationale check each first pass their permission names
 * through checkReplacePermission, so from API level 33 a READ_EXTERNAL_STORAGE name is handled as
 * READ_MEDIA_IMAGES. hasDefinePermission instead looks the name up in the list of permissions the
 * app's manifest requests. No state is kept between calls.
 */
package com.evrivel.ue4;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

	/**
	 * Returns true only when the exact string appears among the app's requested permissions, read
	 * with GET_PERMISSIONS; if the package lookup throws NameNotFoundException, the info stays
	 * null and the result is false.
	 */
	public static boolean hasDefinePermission(Activity activity, String permission)
	{
		Log.d("PermissionUtil", "HasDefinePermission " + permission);
		PackageManager packageManager = null;
		PackageInfo PackageInfo = null;
		
		try {
			packageManager = activity.getPackageManager();
			PackageInfo =  packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (PackageInfo != null)
		{
			for (int i = 0; i < PackageInfo.requestedPermissions.length; i++)
			{
				if (PackageInfo.requestedPermissions[i].equals(permission))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public static boolean isPermissionGranted(Activity activity, String permission) {
		Log.d("PermissionUtil", "isPermissionGranted");
        permission = checkReplacePermission(activity, permission);
		// True only when the check returns PERMISSION_GRANTED; any other result, such as denied,
		// gives false.
		boolean ret = ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED ? false : true; 
		Log.d("PermissionUtil", String.format("isPermissionGranted(%s) return %b", permission, ret));
        return ret;
    }
	
	/**
	 * Rewrites the caller's array in place and always returns true; the user's answer reaches the
	 * activity's permission-result callback later, tagged with the Request code.
	 */
	public static boolean requestPermissions(Activity activity, String[] permissions, int Request) {
		Log.d("PermissionUtil", "requestPermissions");
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			String replaced = checkReplacePermission(activity, permission);
			// Writes back only names that changed, so {READ_EXTERNAL_STORAGE, CAMERA} on API 33
			// becomes {READ_MEDIA_IMAGES, CAMERA} in the caller's own array.
			if (!permission.equals(replaced)) {
				permissions[i] = replaced;
			}
			Log.d("PermissionUtil", String.format("permission %d, %s ", i, permissions[i]));
		}
		ActivityCompat.requestPermissions(activity, permissions, Request);
		return true;
	}
	
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission)
	{
		Log.d("PermissionUtil", "shouldShowRequestPermissionRationale");
		
		// Mapped the same way as in requestPermissions, so the rationale is asked for the name
		// that was actually requested.
		permission = checkReplacePermission(activity, permission);
		boolean ret = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		Log.d("PermissionUtil", String.format("shouldShowRequestPermissionRationale return: %b", ret));
		return ret;
	}
	
	/**
	 * From Android 13 on, images are read with READ_MEDIA_IMAGES, which replaces
	 * READ_EXTERNAL_STORAGE; other names stay unchanged.
	 */
	public static String checkReplacePermission(Activity activity, String permission)
	{
		// For example, on API 32 READ_EXTERNAL_STORAGE is returned unchanged; on API 33 it becomes
		// READ_MEDIA_IMAGES.
		if (Build.VERSION.SDK_INT >= 33 && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
			return Manifest.permission.READ_MEDIA_IMAGES;
		return permission;
	}
	
}
