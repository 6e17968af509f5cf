/*
 * Bridges the Unity activity to Android notification services: GCM push registration and locally
 * scheduled notification alarms. The constructor takes the current Unity activity's application
 * context and registers a receiver that stores any registration id broadcast by GCMIntentService.
 * GCMRegister either reads a stored id directly or starts registration, whose id then arrives
 * through that receiver. Alarms are broadcast PendingIntents aimed at NotificationReceivedActivity
 * with the notification id as request code, so scheduling, checking and cancelling must use the
 * same id. finalize unregisters the receiver and tears down GCMRegistrar state.
 */
package jp.co.cyvitec.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import jp.co.cyvitec.plugin.util.LogMng;

public class NotificationManager {
	private Activity mActivity = null;
	private Context mContext = null;

	/**
	 * Set by the receiver or GCMRegister and cleared by GCMUnregister; getRegistrationId reports
	 * null as an empty string.
	 */
	private String mRegistrationId = null;
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a non-null id is kept, so a broadcast without the key leaves the previous id.
            String registrationId = intent.getExtras().getString( GCMIntentService.REGISTRATION_KEY );
            if( registrationId != null ) {
            	mRegistrationId = registrationId;
            }
        }
    };

	/**
	 * Requires UnityPlayer.currentActivity to be set; the application context is used so the
	 * receiver is not tied to the activity.
	 */
	public NotificationManager() {
		mActivity = UnityPlayer.currentActivity;
		mContext = mActivity.getApplicationContext();

        // Register custom Broadcast receiver to receive the registration id
        mContext.registerReceiver( mHandleMessageReceiver, new IntentFilter(GCMIntentService.DISPLAY_MESSAGE_ACTION) );
	}

	@Override
	protected void finalize() throws Throwable {
		try  {
            super.finalize();
        } finally {
            destruction();
        }
	}
	
	/**
	 * Each step has its own try so a failed unregister still lets GCMRegistrar.onDestroy run.
	 */
	private void destruction() {
		try {
			mContext.unregisterReceiver( mHandleMessageReceiver );
		} catch (Exception e) {
			LogMng.logWarn( e.getMessage() );
		}
		try {
			GCMRegistrar.onDestroy(mContext);
		} catch (Exception e) {
			LogMng.logWarn( e.getMessage() );
		}
	}
	
	// Push notification func
	public void GCMRegister(){
		// When GCMRegistrar has no stored id, registration is started and the id arrives later
		// through the receiver. Until then getRegistrationId stays as before. Any exception,
		// including from the device or manifest checks, is logged and swallowed.
		try {
			 final String senderId = GCMIntentService.getSenderId( mContext );
	        // Check if the device has the proper dependencies.
	        GCMRegistrar.checkDevice(mContext);
	        
	        // Make sure the manifest was properly set.
	        GCMRegistrar.checkManifest(mContext);
	        
	        // Get GCM registration id
	        final String regId = GCMRegistrar.getRegistrationId(mContext);
	        
	        // Check if regid already presents
	        if ( regId.equals("") ) {
	            // Registration is not present, register now with GCM           
	            GCMRegistrar.register(mContext, senderId);
	        } else {
	        	mRegistrationId = regId;
	        }
	        LogMng.logDebug( "GCMRegister" );
		} catch (Exception e) {
			LogMng.logWarn( e.getMessage() );
		}
	}

	public void GCMUnregister(){
		try {
	        GCMRegistrar.unregister(mContext);
	        LogMng.logDebug( "GCMUnregister" );
		} catch (Exception e) {
			LogMng.logWarn( e.getMessage() );
		}
		// Cleared even when unregister throws.
		mRegistrationId = null;
	}
	
	public String getRegistrationId(){
		return mRegistrationId == null ? "" : mRegistrationId;
	}
	
	/**
	 * UTF-8 bytes of the id, or an empty array when there is none.
	 */
	public byte[] getRegistrationIdByte(){
		byte[] registrationByte = new byte[0];
		if( mRegistrationId != null ) {
			try {
				registrationByte = mRegistrationId.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return registrationByte;
	}	

	/**
	 * Force and sound extras are added only when true, so the receiver tests for their presence. A
	 * repeatInterval of 0 gives a one-shot alarm. A nonzero value is converted by CalendarUnit,
	 * and if it maps to 0 it is logged and falls back to one-shot. With FLAG_UPDATE_CURRENT and id
	 * as request code, scheduling the same id again replaces the earlier extras and alarm.
	 */
	public void setNotificationAlarm( String tag, int id, long alarmEpochTime, String title, String message, String data, boolean sound, int badge, int repeatInterval, boolean force ) {
		Intent intent = new Intent(mContext, NotificationReceivedActivity.class);
		intent.putExtra(NotificationReceivedActivity.TAG_KEY, tag);
		intent.putExtra(NotificationReceivedActivity.ID_KEY, id);
		intent.putExtra(NotificationReceivedActivity.TITLE_KEY, title);
		intent.putExtra(NotificationReceivedActivity.MESSAGE_KEY, message);
		if( force ) {
			intent.putExtra(NotificationReceivedActivity.ACTIVE_FORCE_KEY, Integer.toString(1) );
		}
		if( sound ) {
			intent.putExtra(NotificationReceivedActivity.SOUND_KEY, "sound");
		}
		intent.putExtra(NotificationReceivedActivity.BADGE_KEY, Integer.toString(badge) );
		intent.putExtra(NotificationReceivedActivity.DATA_KEY, data);
		long repeatIntervalMillis = 0;
		if( 0 != repeatInterval ) {
			repeatIntervalMillis = CalendarUnit.getRepeatIntervalMillis(repeatInterval);
			if( 0 == repeatIntervalMillis ) {
				LogMng.logDebug( "setNotificationAlarm undefined repeatInterval:" + repeatInterval );
			}
		}
		AlarmManager am = (AlarmManager) mContext.getSystemService( Context.ALARM_SERVICE );
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if( 0 == repeatIntervalMillis ) {
			flags |= PendingIntent.FLAG_ONE_SHOT;
		}
		// One-shot and repeating alarms are created with different flags; the check and cancel
		// methods look up both variants.
		PendingIntent sender = PendingIntent.getBroadcast( mContext, id, intent, flags);
		if( 0 == repeatIntervalMillis ) {
			am.set( AlarmManager.RTC_WAKEUP, alarmEpochTime, sender );
		} else {
			am.setInexactRepeating( AlarmManager.RTC_WAKEUP, alarmEpochTime, repeatIntervalMillis, sender );
		}
	}

	public void setNotificationAlarm( String tag, int id, long alarmEpochTime, String title, String message, String data, boolean sound, int badge ) {
		setNotificationAlarm( tag, id, alarmEpochTime, title, message, data, sound, badge, 0, false );
	}

	public void setNotificationAlarmRepeating( String tag, int id, long alarmEpochTime, String title, String message, String data, boolean sound, int badge, int repeatInterval ) {
		setNotificationAlarm( tag, id, alarmEpochTime, title, message, data, sound, badge, repeatInterval, false );
	}

	/**
	 * Looks up each id with the flag sets used for one-shot and repeating alarms. FLAG_NO_CREATE
	 * returns null when nothing matches, so no PendingIntent is created just to cancel it. The
	 * bare intent still matches because extras play no part in PendingIntent matching.
	 */
	public void notificationAlarmCancelIds( int[] ids ) {
		AlarmManager am = (AlarmManager) mContext.getSystemService( Context.ALARM_SERVICE );
		int andFlags = PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_ONE_SHOT
				| PendingIntent.FLAG_NO_CREATE;
		int orFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_NO_CREATE;
		for( int id : ids ) {
			Intent intent = new Intent(mContext, NotificationReceivedActivity.class);
			PendingIntent sender = PendingIntent.getBroadcast( mContext, id, intent, andFlags );
			if( sender != null ) {
				am.cancel( sender );
			}
			sender = PendingIntent.getBroadcast( mContext, id, intent, orFlags );
			if( sender != null ) {
				am.cancel( sender );
			}
		}
	}

	/**
	 * Removes a notification already posted with this tag and id; any scheduled alarm is
	 * untouched, which notificationAlarmCancelIds handles.
	 */
	public void notificationAlarmCancel( String tag, int id ) {
		android.app.NotificationManager notification = (android.app.NotificationManager)mContext.getSystemService( Context.NOTIFICATION_SERVICE );
		notification.cancel(tag, id);
	}

	/**
	 * Only id takes part in the lookup; tag is ignored. True when a PendingIntent for the id
	 * exists under either flag variant.
	 */
	public boolean checkNotificationAlarm( String tag, int id ) {
		Intent intent = new Intent(mContext, NotificationReceivedActivity.class);
		int andFlags = PendingIntent.FLAG_ONE_SHOT
				| PendingIntent.FLAG_NO_CREATE;
		PendingIntent sender = PendingIntent.getBroadcast( mContext, id, intent, andFlags );
		if( sender != null ) {
			return true;
		} else {
			int orFlags = PendingIntent.FLAG_NO_CREATE;
			sender = PendingIntent.getBroadcast( mContext, id, intent, orFlags );
			if( sender != null ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always false after a warning; nothing is looked up.
	 */
	public boolean checkNotification( String tag, int id) {
		LogMng.logWarn( "Unsupported function. func_name: checkNotification" );
		return false;
	}

	/**
	 * Always an empty string after a warning.
	 */
	public String getNotificationAlarmData( String tag, int id ) {
		LogMng.logWarn( "Unsupported function. func_name: getNotificationAlarmData" );
		return "";
	}

	public void notificationCancelAll() {
		android.app.NotificationManager nm = (android.app.NotificationManager)mContext.getSystemService( Context.NOTIFICATION_SERVICE );
		nm.cancelAll();
	}

}
