// Stand-in for Google Cloud Messaging's client library and server (neither can be had here):
// only the members the project calls. register plays GCM's server: it issues a registration id
// and delivers it, as GCM does, to the app's GCM service that the manifest declares.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Does nothing in this stub, whereas GCM's checkDevice throws when the device cannot run GCM.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Also empty, whereas GCM's checkManifest throws IllegalStateException when required
     * permissions or receivers are missing.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * Returns the stored id as it is, whereas GCM's version returns an empty string once the app's
     * version code has changed since registering.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0) {
            intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        } else {
            intent.putExtra(EXTRA_REGISTRATION_ID, senderIds[0] + ":" + context.getPackageName() + ":" + UUID.randomUUID());
        }
        deliver(context, intent);
    }

    public static void unregister(Context context) {
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Starts the service the manifest declares that extends GCMBaseIntentService. */
    private static void deliver(Context context, Intent intent) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
                    intent.setComponent(new ComponentName(context.getPackageName(), service.name));
                    context.startService(intent);
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No GCM service is declared in the manifest");
    }
}
