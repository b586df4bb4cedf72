/*
 * Runs when a scheduled alarm broadcast arrives: it rebuilds the notification data from the intent
 * extras and posts the notification. On Android O and later the notification is tied to the data's
 * channel, which decides sound and vibration; on older versions these are set on the notification
 * itself. Each notification and its tap intent use the alarm id plus BASE_ID, the same offset the
 * scheduler uses, so both sides can reach it by alarm id. After posting, a one-shot alarm is
 * dropped from the saved id list so that clearAll won't cancel it again.
 */
package com.alderix.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Offset added to alarm ids for notification ids and request codes; it must match
     * NotificationScheduler.BASE_ID. For example, alarm 5 is posted as notification 4005.
     */
    private static final int BASE_ID = 4000;
    private static final String TAG = "NotifReceiver";
    public static boolean logsEnabled = false;
    NotificationManager nm;

    /**
     * Any exception, including a NullPointerException from a missing extras bundle, is caught and
     * only logged.
     */
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Notification notification;
        try {
            if (logsEnabled) {
                Log.d(TAG, "onReceive");
            }
            Bundle extras = intent.getExtras();
            // Package name that the scheduler put on the intent; it selects both the launch intent
            // and the package used for icon lookup.
            String packageToLaunch = extras.getString("alarm_launch");
            NotifData data = NotifData.FromExtras(extras);
            if (logsEnabled) {
                Log.d(TAG, "Trying to create a notif with data=" + data);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = createNotification(context, packageToLaunch, data);
            } else {
                notification = createNotificationLegacy(context, packageToLaunch, data);
            }
            if (notification == null) {
                Log.w(TAG, "Notif is null");
            }
            // Shares the firing id through NotificationUnityPlugin.currNum, the same field the
            // scheduler sets from a launch intent's alarm_id.
            NotificationUnityPlugin.currNum = data.id;
            this.nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // When clearPreviousNotifications is set, every notification this app has already
            // shown is removed before this one is posted.
            if (data.clearPreviousNotifications) {
                this.nm.cancelAll();
            }
            this.nm.notify(data.id + BASE_ID, notification);
            // Repeating alarms stay in the saved list because they will fire again.
            if (!data.isRepeatable()) {
                NotificationPrefs.clearSavedAlarmId(data.id);
            }
        } catch (Exception ex) {
            Log.e("NotifReceiver Error: ", "Try-Catch: " + ex.getMessage());
        }
    }

    /**
     * The builder takes data.channelId, so sound and vibration come from the channel set up in
     * NotificationScheduler.createChannel. Returns null below O.
     */
    Notification createNotification(Context context, String packageToLaunch, NotifData data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        Notification.Builder notifBuilder = new Notification.Builder(context, data.channelId).setAutoCancel(true).setTicker(data.status).setContentTitle(data.title).setContentText(data.content).setContentIntent(createContentIntent(data.id, context, packageToLaunch)).setSmallIcon(getSmallIconId(context, packageToLaunch, data.iconName)).setLargeIcon(getLargeIcon(context, packageToLaunch));
        return notifBuilder.build();
    }

    /**
     * Without channels, vibration and sound are set per notification. The pattern waits 500 ms,
     * vibrates 200 ms, pauses 200 ms and vibrates 500 ms, the same pattern the channel code uses.
     */
    Notification createNotificationLegacy(Context context, String packageToLaunch, NotifData data) {
        Notification.Builder notifBuilder = new Notification.Builder(context).setAutoCancel(true).setTicker(data.status).setContentTitle(data.title).setContentText(data.content).setContentIntent(createContentIntent(data.id, context, packageToLaunch)).setSmallIcon(getSmallIconId(context, packageToLaunch, data.iconName)).setLargeIcon(getLargeIcon(context, packageToLaunch));
        if (data.vibration) {
            notifBuilder.setVibrate(new long[]{500, 200, 200, 500});
        }
        if (data.soundEnabled) {
            AudioAttributes.Builder audioAttrsbuilder = new AudioAttributes.Builder();
            audioAttrsbuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            Uri uri = getSoundUri(context, data.customSoundName);
            notifBuilder.setSound(uri, audioAttrsbuilder.build());
        }
        return notifBuilder.build();
    }

    PendingIntent createContentIntent(int id, Context context, String packageToLaunch) {
        // Tapping opens the app's launcher activity with alarm_id set, which
        // NotificationScheduler.refreshLaunchNotificationId reads back.
        Intent notificationIntent = createLaunchIntent(id, context, packageToLaunch);
        // The request code differs per alarm id so launch intents of
        // different alarms don't replace each other.
        return PendingIntent.getActivity(context, id + BASE_ID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    Intent createLaunchIntent(int id, Context context, String packageToLaunch) {
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity;
        // addCategory then throws, and onReceive logs the error.
        Intent notificationIntent = packageManager.getLaunchIntentForPackage(packageToLaunch);
        notificationIntent.addCategory("android.intent.category.LAUNCHER");
        notificationIntent.putExtra("alarm_id", id);
        return notificationIntent;
    }

    /**
     * Falls back to "ic_notif" when the name is empty or no such drawable exists. The existence
     * check uses the context's package while the lookup uses packageToLaunch; these match because
     * the scheduler sends its own package name.
     */
    int getSmallIconId(Context context, String packageToLaunch, String iconName) {
        if (iconName == null || iconName.isEmpty() || !checkIfResourceExists(context, iconName)) {
            iconName = "ic_notif";
        }
        int customIconId = context.getResources().getIdentifier(iconName, "drawable", packageToLaunch);
        if (logsEnabled) {
            Log.d(TAG, "Icon: " + iconName + " exists=" + checkIfResourceExists(context, iconName));
        }
        return customIconId;
    }

    /**
     * The large icon is always the drawable ic_notif_large, with no per-notification choice,
     * unlike the small icon.
     */
    Bitmap getLargeIcon(Context context, String packageToLaunch) {
        Resources res = context.getResources();
        int largeIconId = res.getIdentifier("ic_notif_large", "drawable", packageToLaunch);
        return BitmapFactory.decodeResource(res, largeIconId);
    }

    Uri getSoundUri(Context context, String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        String soundUriLink = "android.resource://" + context.getPackageName() + "//raw/" + soundName;
        return Uri.parse(soundUriLink);
    }

    boolean checkIfResourceExists(Context context, String resourceName) {
        try {
            int r = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
            // getIdentifier returns 0 for an unknown name, which maps to false; a thrown exception
            // is logged and also gives false.
            return r != 0;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
    }
}
