/*
 * Posts a status-bar notification built from the extras of a broadcast intent, unless the app is
 * in the foreground and no force value is given. onReceive hands the intent straight to push,
 * which other code can also call directly with the same extras. push reads the id, tag, title,
 * message, sound and badge extras and fills a Notification whose tap opens GameActivity. It then
 * posts it under the tag and id pair. isActive decides foreground state by comparing the app's
 * package with the top activity of the most recent running task.
 */
package jp.co.cyvitec.plugin;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.norvitra.ansatsu.R;

import java.util.List;

import jp.co.cyvitec.plugin.util.LogMng;

public class NotificationReceivedActivity extends BroadcastReceiver
{
	//	通知テータ
	public static final String ID_KEY = "id";
	public static final String TAG_KEY  = "tag";
	public static final String TITLE_KEY = "title";
	public static final String DATA_KEY = "data";
	public static final String MESSAGE_KEY = "message";
	public static final String SOUND_KEY = "sound";
	public static final String BADGE_KEY = "badge";
	public static final String ACTIVE_FORCE_KEY = "force";
	public static final String PUSH_NOTIFICATION_INTENT_TAG = "push_tag";

	public static final int COMMON_NOTIFICATION_INTENT_ID = 0;
	/**
	 * Offset by 10000 from the common id, so it evaluates to 10000.
	 */
	public static final int PUSH_NOTIFICATION_INTENT_ID = COMMON_NOTIFICATION_INTENT_ID + 10000;
	public static final int BOOT_INTENT_ID = 0;
	
	//	アクティブチェック回数
	public static final int ACTIVE_CHECK_NUM = 1;
	
	/**
	 * 受信時に呼ばれる.
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		push(context, intent);
	}
	
	public static void push(Context context, Intent intent)
	{
		//	強制指定が無く、アプリがアクティブな場合は通知しない
		String strForce = intent.getStringExtra(ACTIVE_FORCE_KEY);
		// Any non-empty force value, even "false", bypasses the foreground check; with null or ""
		// and the app in front, the notification is dropped silently.
		if ((strForce == null || strForce.compareTo("") == 0) && isActive(context) == true)
		{
			return;
		}
		
		// A missing id defaults to 0, and posting again with the same tag and id replaces the
		// earlier notification instead of adding one.
		int id = intent.getIntExtra(ID_KEY, 0);
		String tag = intent.getStringExtra(TAG_KEY);
		String title = intent.getStringExtra(TITLE_KEY);
		String message = intent.getStringExtra(MESSAGE_KEY);
		String sound = intent.getStringExtra(SOUND_KEY);
		String badge = intent.getStringExtra(BADGE_KEY);
		
		// A null or empty title falls back to the app name resource.
		if (title == null || title.compareTo("") == 0)
		{
			Resources resources = context.getResources();
			title = resources.getString(R.string.app_name);
		}
		
		//	NotificationManager
		android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.status_icon; //アイコン指定
		notification.tickerText = message;
		
		//	サウンド鳴動(デフォルトサウンド)
		if (sound != null)
		{
			// Only presence matters: any sound string, including "", turns on the system default
			// sound, and the value itself is never used as a sound name.
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (badge != null)
		{
			// A badge that fails to parse, such as "abc" or "", becomes 0, while "5" gives 5; an
			// absent badge leaves number untouched.
			int numBadge = 0;
			try {
				numBadge = Integer.valueOf(badge);
			}
			catch(Exception e)
			{
				numBadge = 0;
			}
			
			notification.number = numBadge;
		}

		//	自分自身を呼び出すための intent生成
		Intent i = new Intent(context, GameActivity.class);
		
		//	Notificationが押下されたときの処理用設定
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		  
		//	通知メッセージ設定
		notification.setLatestEventInfo(context, title, message, pi);
		  
		//	通知
		nm.notify(tag, id, notification);
	}
	
	//	アプリがアクティブか判定
	private static boolean isActive(Context context)
	{
		//	アクティブの判定に必要な情報を取得する権限があるかチェック...
		if (context.checkCallingOrSelfPermission(Manifest.permission.GET_TASKS) != PackageManager.PERMISSION_GRANTED)
	    {
			// Without GET_TASKS the app counts as inactive, so push goes on to notify.
			LogMng.logDebug("isActive requires GET_TASKS permission.");
	        return false;
	    }
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// ACTIVE_CHECK_NUM is 1, so only the front task is fetched and "active" means the app owns
		// that task's top activity.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(ACTIVE_CHECK_NUM);
		if (list == null)
		{
		    // A null task list is treated as not active.
		    return false;
		}

		String packageName;
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		    packageName = info.packageName;
		}
		catch (Exception e)
		{
		    // Any failure resolving the own package name counts as inactive, which lets the
		    // notification through.
		    return false;
		}

		//	チェックを行う
		for (ActivityManager.RunningTaskInfo task : list)
		{
		    ComponentName componentName = task.topActivity;
		    if (packageName.compareTo(componentName.getPackageName()) == 0)
		    {
		        return true;
		    }
		}
	
		return false;
	}
}
