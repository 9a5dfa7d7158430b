/*
 * Base service: onCreate opens the default preferences and an editor, gets the local broadcast
 * manager and registers one SQZLocalReceiver for the actions a subclass maps in
 * onGetLocalBroadcastReceivers, and onDestroy unregisters it. Each start command is routed by its
 * intent action to the handler map from onGetActionIntentHandlers. Subclasses take part only by
 * overriding those hooks. safeGetInt reads numeric settings stored as strings, and setNotification
 * moves the service into the foreground.
 */
package com.torratec.publicipmonitor.libs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Base of the app's services. It holds the default preferences and the local broadcast manager,
 * dispatches local broadcasts and start actions to the maps the subclass returns, and can put the
 * service in the foreground.
 */
public abstract class SQZService extends Service {

    /**
     * A single id means each setNotification call replaces the one foreground notification instead
     * of adding another.
     */
    final int NOTIFICATION_ID = 1;
    /**
     * Used both for the channel created on Android O and later and for the builder, so the
     * notification lands in that channel.
     */
    final String NOTIFICATION_CHANNEL_ID = "service";

    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mSharedPreferencesEditor;
    protected LocalBroadcastManager mLocalBroadcastManager;
    protected boolean mbRunning;

    SQZLocalReceiver mLocalReceiver;

    /**
     * A null map registers no receiver, and unregister then does nothing.
     */
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        return null;
    }

    /**
     * Called afresh on every start command, not cached.
     */
    protected HashMap<String, SQZInterfaceIntentHandler> onGetActionIntentHandlers() {
        return null;
    }

    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The map is read once here; actions a subclass adds to it later are never registered.
        mLocalReceiver = new SQZLocalReceiver(mLocalBroadcastManager, onGetLocalBroadcastReceivers());
    }

    @Override
    public void onDestroy() {
        mLocalReceiver.unregister();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HashMap<String, SQZInterfaceIntentHandler> handlers = onGetActionIntentHandlers();
        // A null map, a null intent or an action with no handler is ignored; containsKey is
        // checked first because get would return null for an unmapped action.
        if (handlers != null && intent != null && handlers.containsKey(intent.getAction())) {
            handlers.get(intent.getAction()).onIntent(intent);
        }
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; screens talk to the service through local broadcasts.
        return null;
    }

    /**
     * Reads an int kept as a string preference; a missing or unreadable value gives strDefault.
     */
    protected int safeGetInt(String strKey, String strDefault) {
        // For example, a stored " 30 " trims and parses to 30. A stored "abc" throws
        // NumberFormatException, and so does a non-string value under that key, which makes
        // getString throw; both fall to the catch.
        try {
            return Integer.parseInt(mSharedPreferences.getString(strKey, strDefault).trim());
        } catch (Exception e) {
            // strDefault must itself be numeric, or this parse throws out of the method.
            return Integer.parseInt(strDefault);
        }
    }

    /**
     * Runs the service in the foreground with a notification whose tap opens activityClass.
     */
    protected void setNotification(Class<?> activityClass, String strTitle, String strText, int iIcon) {
        // Channels exist only from Android O. Creating one whose id already exists does not
        // duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, strTitle, NotificationManager.IMPORTANCE_LOW));
        }
        Intent intent = new Intent(this, activityClass);
        // FLAG_IMMUTABLE exists only from Android M, so older versions pass no flags. Request code
        // 0 reuses one pending intent per activity class.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Always uses the same id, so a repeated call only updates the notification while the
        // service stays in the foreground.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(strTitle)
                .setContentText(strText)
                .setSmallIcon(iIcon)
                .setContentIntent(pendingIntent)
                .build());
    }
}
