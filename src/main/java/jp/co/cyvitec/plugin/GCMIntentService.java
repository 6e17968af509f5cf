/*
 * Receives GCM push events. On registration it broadcasts the new registration ID to in-app
 * receivers. Each incoming message is given a default tag and a random notification ID if it lacks
 * them, then passed to NotificationReceivedActivity.push. The sender ID is read from the
 * gcm_sender_id string resource, and a constant is used when that lookup yields nothing.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;

import com.norvitra.ansatsu.R;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.Random;

import jp.co.cyvitec.plugin.util.LogMng;

public class GCMIntentService extends GCMBaseIntentService {
	
    public static final String DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static final String REGISTRATION_KEY = "registration_id";
	public static final String DISPLAY_MESSAGE_ACTION = "jp.co.cyvitec.plugin.DISPLAY_MESSAGE";
	
	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { getSenderId(context) };
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) {
		displayMessage(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	    LogMng.logDebug("onUnregistered registrationId: " + registrationId);
	}

	@Override
	public void onError(Context context, String errorId) {
	    LogMng.logWarn("onError errorId: " + errorId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
        // Extras already set in the incoming intent are kept; defaults fill only the missing ones.
        if (!intent.hasExtra(NotificationReceivedActivity.TAG_KEY)) 
        {
            intent.putExtra(NotificationReceivedActivity.TAG_KEY,
                    NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_TAG);
        }
	    
        if (!intent.hasExtra(NotificationReceivedActivity.ID_KEY)) 
        {
            Random rand = new Random();
            // nextInt(Integer.MAX_VALUE - base) + base yields a value from base up to
            // Integer.MAX_VALUE - 1, keeping generated IDs at or above
            // PUSH_NOTIFICATION_INTENT_ID; for a base of 1000 the range is 1000 to 2147483646.
            int id = rand.nextInt(Integer.MAX_VALUE - NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_ID)
                    + NotificationReceivedActivity.PUSH_NOTIFICATION_INTENT_ID;
            intent.putExtra(NotificationReceivedActivity.ID_KEY, id);
        }

        NotificationReceivedActivity.push(context, intent);
	}

	/**
	 * Receivers registered for DISPLAY_MESSAGE_ACTION read the ID from the REGISTRATION_KEY extra.
	 */
	private void displayMessage(Context context, String registrationId) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(REGISTRATION_KEY, registrationId);
		context.sendBroadcast(intent);
	}
	
	public static String getSenderId(Context context)
	{
	    String id = null;
	    
	    try
	    {
	        // A missing resource throws, and the empty catch leaves id null so the fallback below
	        // applies.
	        id = context.getResources().getString(R.string.gcm_sender_id);
	    }
	    catch (Exception e) {}
	    
	    // Not Configurated
	    if (id == null) 
	    {
	        LogMng.logWarn("not found sernder id. Set the strings.xml.[gcm_sender_id]");
	        id = DEFAULT_SENDER_ID;
	    }
	    
	    return id;
	}
}
