/*
 * Reports whether the device has a camera and supplies a stable device identifier. On its first
 * call, getUUID derives the id from ANDROID_ID, then from the telephony device id, then from a
 * random UUID. It stores the result in the private "device_id.xml" preferences, so later calls
 * return that saved value.
 */
package ru.calririo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import ru.calririo.WomanApp;

public class DeviceUtils {

	@SuppressLint("NewApi")
	public static boolean hasCamera(PackageManager packageManager) {
		// Camera.getNumberOfCameras exists only from Gingerbread on; older systems rely on the
		// camera feature flag alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Camera.getNumberOfCameras() > 0 ||
					packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
					packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		}
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static String getUUID() {
		UUID uuid;
		SharedPreferences settings = WomanApp.getInstance().getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
		String id = settings.getString("device_id", null);
		if (id != null) {
			uuid = UUID.fromString(id);
		} else {
			final String androidId = Settings.Secure.getString(WomanApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
			// Skips a null ANDROID_ID and one fixed value that the code excludes, falling back to
			// the telephony id.
			if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
				// nameUUIDFromBytes always maps the same input to the same UUID, so the id is
				// reproducible from ANDROID_ID.
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
			} else {
				final String deviceId = ((TelephonyManager) WomanApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId != null) {
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes());
				} else {
					uuid = UUID.randomUUID();
				}
			}
			// Persisting the id keeps the random fallback from producing a different value on each
			// call.
			settings.edit().putString("device_id", uuid.toString()).commit();
		}
		return uuid.toString();
	}
}
