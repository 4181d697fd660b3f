/*
 * Static pass-throughs: permission check and request on a PrepareInitContextActivity, and
 * NotificationChannel creation, which LocationService calls only on Android O and later.
 */
package org.normelia;

import android.app.NotificationChannel;

public final class PlatformApi {
	
	public static int checkPermission(PrepareInitContextActivity prepareInitContextActivity, String permission) {
		return prepareInitContextActivity.checkSelfPermission(permission);
	}

	public static NotificationChannel newNotificationChannel(String channelId,
			CharSequence channelName, int importance) {
		return new NotificationChannel(channelId, channelName, importance);
	}

	public static void requestPermissions(
			PrepareInitContextActivity prepareInitContextActivity,
			String[] permissions, int requestCode) {
		prepareInitContextActivity.requestPermissions(permissions, requestCode);
	}
	
}
