/*
 * Thin static wrappers around calls that exist only on newer API levels: channels and
 * startForegroundService from API 26, and stopForeground with flags from API 24. Callers must
 * check Build.VERSION.SDK_INT before using them.
 */
package com.image.locker;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.image.locker.sync.SyncService;

public final class NotificationApiHelper {

	public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance){
		return new NotificationChannel(id, name, importance);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	public static ComponentName startForegroundService(LockedItemsListActivity activity, Intent service){
		return activity.startForegroundService(service);
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	public static void stopForeground(SyncService service, int stopForegroundFlag){
		service.stopForeground(stopForegroundFlag);
	}
}
