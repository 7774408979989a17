package com.belrerel.android.momentum.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.model.Orientation;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Facts about the device and the installed application: identity, versions, display, memory and
 * orientation.
 */
@Singleton
public class DeviceUtils {

	/**
	 * Preferences file and key of the id this installation made for itself.
	 */
	private static final String DEVICE_PREFERENCES = "device";
	private static final String DEVICE_ID_KEY = "deviceId";

	/**
	 * Each Android user owns a range of this many uids; the primary user owns the first.
	 */
	private static final int PER_USER_UID_RANGE = 100000;

	@Inject SharedPreferencesFactory _sharedPreferencesFactory;

	private String _deviceId = null;

	@Inject
	public DeviceUtils() {
	}

	private Context getContext() {
		return MainApplication.getAppContext();
	}

	//region Identity

	/**
	 * @return The application's package name.
	 */
	public String getApplicationId() {
		return getContext().getPackageName();
	}

	/**
	 * @return The id of this installation: a random UUID made on first use and kept in the
	 *     preferences.
	 */
	public synchronized String getDeviceId() {
		if (_deviceId == null) {
			SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFERENCES, Context.MODE_PRIVATE);
			_deviceId = preferences.getString(DEVICE_ID_KEY, null);
			if (_deviceId == null) {
				_deviceId = UUID.randomUUID().toString();
				preferences.edit().putString(DEVICE_ID_KEY, _deviceId).apply();
			}
		}
		return _deviceId;
	}

	/**
	 * @return The maker and model of the device, e.g. "Acme Tablet 10".
	 */
	public String getDeviceName() {
		if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
			return Build.MODEL;
		}
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * @return The application's version name, or null when it cannot be read.
	 */
	public String getMarketingVersion() {
		PackageInfo info = getPackageInfo();
		return info == null ? null : info.versionName;
	}

	/**
	 * @return The application's version code as text, or "" when it cannot be read.
	 */
	public String getClientVersion() {
		PackageInfo info = getPackageInfo();
		return info == null ? "" : Integer.toString(info.versionCode);
	}

	private PackageInfo getPackageInfo() {
		try {
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.e(DpsLogCategory.UTILS, e, "Cannot read the package info");
			return null;
		}
	}

	/**
	 * @return true when the application runs for the device's primary (owner) user.
	 */
	public boolean isPrimaryUser() {
		return android.os.Process.myUid() / PER_USER_UID_RANGE == 0;
	}

	/**
	 * @return The value of an environment variable, or null.
	 */
	public String getEnv(String name) {
		return System.getenv(name);
	}

	//endregion

	//region Memory

	/**
	 * @return The most heap the application may use, in megabytes.
	 */
	public int getMaxMemory() {
		return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
	}

	//endregion

	//region Display

	private Display getDisplay() {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay();
	}

	/**
	 * @return The full size of the display, in the current orientation.
	 */
	private Point getRealScreenSize() {
		Point size = new Point();
		getDisplay().getRealSize(size);
		return size;
	}

	/**
	 * @return The size of the display that applications may use (without the system bars that
	 *     cannot be hidden), in the current orientation.
	 */
	public Dimension getUsableScreenDimensions() {
		Point size = new Point();
		getDisplay().getSize(size);
		return new Dimension(size.x, size.y);
	}

	/**
	 * @return The space a folio is shown in when the device is held in portrait: the full display,
	 *     its shorter side as width.
	 */
	public Dimension getPortraitDisplaySpace() {
		Point size = getRealScreenSize();
		return new Dimension(Math.min(size.x, size.y), Math.max(size.x, size.y));
	}

	/**
	 * @return The space a folio is shown in when the device is held in landscape: the full display,
	 *     its longer side as width.
	 */
	public Dimension getLandscapeDisplaySpace() {
		Point size = getRealScreenSize();
		return new Dimension(Math.max(size.x, size.y), Math.min(size.x, size.y));
	}

	/**
	 * @return The height of the soft navigation bar below the usable screen, 0 when there is none.
	 */
	public int getSoftNavigationBarHeight() {
		Point realSize = getRealScreenSize();
		Point usableSize = new Point();
		getDisplay().getSize(usableSize);
		return Math.max(0, realSize.y - usableSize.y);
	}

	/**
	 * @return true when the system bars can be hidden in immersive mode (KitKat and later).
	 */
	public boolean isImmersiveModeEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	//endregion

	//region Orientation

	/**
	 * @return The orientation the device is being held in.
	 */
	public Orientation getCurrentOrientation() {
		int orientation = getContext().getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * @return The natural orientation of the device (the one it has at rotation 0): landscape
	 *     for most tablets, portrait for phones.
	 */
	public Orientation getDefaultOrientation() {
		int rotation = getDisplay().getRotation();
		boolean rotated = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean landscapeNow = getCurrentOrientation() == Orientation.LANDSCAPE;
		return (landscapeNow != rotated) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/**
	 * Requests the screen orientation that the supported orientations allow: one of the two
	 * portrait or landscape orientations (by the sensor) or any.
	 * @param activity The activity.
	 * @param supportedOrientations The orientations supported.
	 * @param firstOrientationAttempt true to request at once; otherwise it is requested only when
	 *     the activity does not already request it.
	 */
	public void setRequestedOrientation(Activity activity, SupportedOrientations supportedOrientations, boolean firstOrientationAttempt) {
		int requestedOrientation;
		if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		} else if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		} else {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		}

		if (firstOrientationAttempt || activity.getRequestedOrientation() != requestedOrientation) {
			DpsLog.d(DpsLogCategory.ACTIVITY, "Requesting orientation %d for %s", requestedOrientation, supportedOrientations);
			activity.setRequestedOrientation(requestedOrientation);
		}
	}

	/**
	 * Requests the screen orientation that the manifest declares for the activity.
	 */
	public void setOrientationFromManifestLock(Activity activity) {
		try {
			ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
			if (activity.getRequestedOrientation() != info.screenOrientation) {
				activity.setRequestedOrientation(info.screenOrientation);
			}
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.e(DpsLogCategory.ACTIVITY, e, "Cannot read the manifest orientation of %s", activity);
		}
	}

	//endregion
}
