/*
 * Schedules, replaces and cancels alarms that later fire NotificationReceiver, and manages
 * notification channels. init must run first: it binds the Unity activity, or this instance, and
 * fetches the alarm and notification managers that the other methods use. Scheduling packs
 * NotifData into the broadcast extras and records the id in NotificationPrefs. Clearing rebuilds
 * the pending intent from the same request code, id plus BASE_ID, cancels it and drops the saved
 * id. clearAll depends on that saved list, because the code keeps no other record of pending
 * alarms.
 */
package com.alderix.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class NotificationScheduler extends Activity {
    private static final String TAG = "Notif";
    public static boolean logsEnabled = false;
    private AlarmManager am;
    /**
     * Context for the managers and pending intents: the Unity activity when present, otherwise
     * this instance.
     */
    private Activity mainActivity;
    private NotificationManager nm;
    /**
     * The app's own package name, sent to the receiver as "alarm_launch".
     */
    private String packageToLaunch;
    private static final int BASE_ID = 4000;

    /**
     * Falls back to this instance when there is no current Unity activity or reading it throws.
     */
    public void init() {
        try {
            if (UnityPlayer.currentActivity != null) {
                this.mainActivity = UnityPlayer.currentActivity;
            } else {
                this.mainActivity = this;
            }
        } catch (Exception e) {
            this.mainActivity = this;
        }
        this.packageToLaunch = this.mainActivity.getApplicationContext().getPackageName();
        this.am = (AlarmManager) this.mainActivity.getSystemService(Context.ALARM_SERVICE);
        this.nm = (NotificationManager) this.mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reading the activity's launch intent here tells Unity which notification, if any, opened
        // the app.
        refreshLaunchNotificationId(this.mainActivity.getIntent());
    }

    void refreshLaunchNotificationId(Intent launchIntent) {
        if (launchIntent == null) {
            return;
        }
        if (launchIntent.hasExtra("alarm_id")) {
            // The 999 default never applies, because hasExtra was checked first.
            int currNum = launchIntent.getIntExtra("alarm_id", 999);
            if (logsEnabled) {
                Log.d(TAG, "alarm_id is set: " + currNum);
            }
            NotificationUnityPlugin.currNum = currNum;
        }
    }

    /**
     * Does nothing below O. Once a channel exists, later calls with the same id don't change its
     * sound or vibration; only fields such as name and description update.
     */
    public void createChannel(NotifChannelData generalChannelData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (logsEnabled) {
            Log.d(TAG, "Creating channel: " + generalChannelData.id + " | imp: " + generalChannelData.importance);
        }
        NotificationChannel generalChannel = new NotificationChannel(generalChannelData.id, generalChannelData.displayName, generalChannelData.importance);
        generalChannel.setDescription(generalChannelData.description);
        if (generalChannelData.vibrating) {
            generalChannel.enableVibration(true);
            generalChannel.setVibrationPattern(new long[]{500, 200, 200, 500});
        }
        if (generalChannelData.soundEnabled) {
            AudioAttributes.Builder audioAttrsbuilder = new AudioAttributes.Builder();
            audioAttrsbuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            audioAttrsbuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
            Uri sound = getSoundUri(this.mainActivity.getApplicationContext(), generalChannelData.customSound);
            generalChannel.setSound(sound, audioAttrsbuilder.build());
        } else {
            // An explicit null sound makes the channel silent; leaving the sound unset would keep
            // the system default sound.
            generalChannel.setSound(null, null);
        }
        this.nm.createNotificationChannel(generalChannel);
    }

    public void removeChannel(String aChannelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        this.nm.deleteNotificationChannel(aChannelId);
    }

    public void clear(int id, boolean cancelNotification) {
        if (logsEnabled) {
            Log.i(TAG, "Clearing notification: " + id);
        }
        try {
            // When cancelNotification is false, a notification already shown stays visible and
            // only the future alarm is cancelled.
            if (cancelNotification) {
                // Notifications are posted with the base id offset
                this.nm.cancel(id + BASE_ID);
            }
            PendingIntent intent = createCleanIntent(id);
            this.am.cancel(intent);
            NotificationPrefs.clearSavedAlarmId(id);
        } catch (Exception ex) {
            Log.w(TAG, "Cant clear notification: " + ex.getMessage() + "\n" + ex.getStackTrace());
        }
    }

    /**
     * Cancels only the ids that createIntent recorded; alarms set outside this class are not
     * found. doCancel also removes notifications already shown.
     */
    public void clearAll(boolean doCancel) {
        if (logsEnabled) {
            Log.i(TAG, "Clearing all notifications");
        }
        try {
            if (doCancel) {
                this.nm.cancelAll();
            }
            List<Integer> savedAlarmIds = NotificationPrefs.getSavedAlarmIds();
            for (int i = 0; i < savedAlarmIds.size(); i++) {
                PendingIntent intent = createCleanIntent(savedAlarmIds.get(i));
                this.am.cancel(intent);
            }
            NotificationPrefs.clearSavedAlarmIds();
        } catch (Exception ex) {
            Log.w(TAG, "Cant clear notifications: " + ex.getMessage() + "\n" + ex.getStackTrace());
        }
    }

    /**
     * createIntent saves the id before the alarm is set, so if setting the alarm throws, the id
     * stays in the saved list. Failures are only logged.
     */
    public void createNotification(NotifData data) {
        if (logsEnabled) {
            Log.i(TAG, "createNotification, num: " + data.id + ", millisToFire: " + data.millisToFire);
        }
        try {
            PendingIntent intent = createIntent(data);
            if (data.millisToRepeat > 0) {
                // RTC_WAKEUP takes millisToFire as wall-clock epoch milliseconds; a repeat
                // of 0 or less gives a one-shot alarm.
                this.am.setRepeating(AlarmManager.RTC_WAKEUP, data.millisToFire, data.millisToRepeat, intent);
            } else {
                this.am.set(AlarmManager.RTC_WAKEUP, data.millisToFire, intent);
            }
        } catch (Exception ex) {
            Log.w(TAG, "Cant set notification: " + ex.getMessage() + "\n" + ex.getStackTrace());
        }
    }

    PendingIntent createIntent(NotifData data) {
        int alarmId = data.id;
        Intent myIntent = new Intent(this.mainActivity, NotificationReceiver.class);
        Bundle bundle = myIntent.getExtras();
        // A freshly built Intent has no extras bundle, so a new one is created.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // NotificationReceiver reads this bundle back with NotifData.FromExtras, so both methods
        // must use the same keys.
        data.WriteIntoExtras(bundle);
        myIntent.putExtras(bundle);
        myIntent.putExtra("alarm_launch", this.packageToLaunch);
        if (logsEnabled) {
            Log.i(TAG, "Setting notif with id: " + (alarmId + BASE_ID));
        }
        NotificationPrefs.saveAlarmId(alarmId);
        // With FLAG_UPDATE_CURRENT, scheduling an id again replaces the
        // stored extras and the alarm.
        return PendingIntent.getBroadcast(this.mainActivity, alarmId + BASE_ID, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Intent matching ignores extras, so a bare intent with the same receiver class and request
     * code finds the PendingIntent made by createIntent. FLAG_UPDATE_CURRENT then empties its
     * extras before AlarmManager.cancel.
     */
    PendingIntent createCleanIntent(int id) {
        Intent myIntent = new Intent(this.mainActivity, NotificationReceiver.class);
        return PendingIntent.getBroadcast(this.mainActivity, id + BASE_ID, myIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Same lookup as NotificationReceiver.getSoundUri, so a channel sound and a pre-O notification
     * sound map the same name to the same URI.
     */
    Uri getSoundUri(Context context, String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return Settings.System.DEFAULT_NOTIFICATION_URI;
        }
        String soundUriLink = "android.resource://" + context.getPackageName() + "//raw/" + soundName;
        return Uri.parse(soundUriLink);
    }
}
