/*
 * Runs the notification and review-dialog plug-ins end to end under Robolectric, doing the host's
 * part. It creates the game's activity, registers it as the package's launcher and sets
 * UnityPlayer.currentActivity, then calls the plug-ins in the order a game's scripts would. A
 * channel and two notifications are scheduled, and the earliest alarm is fired to post a
 * notification whose tap intent relaunches the game. The alarms are then cleared, and a faked task
 * list lets the top-activity poll find the review dialog. Each step prints its result instead of
 * asserting it.
 */
package com.alderix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alderix.notifications.NotifChannelData;
import com.alderix.notifications.NotifData;
import com.alderix.notifications.NotificationPrefs;
import com.alderix.notifications.NotificationReceiver;
import com.alderix.notifications.NotificationScheduler;
import com.alderix.notifications.NotificationUnityPlugin;
import com.alderix.topviewchecker.UnityPlugin;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part (the game's activity, its launcher entry, the Android side's alarms,
 * taps and review dialog) and calls the plug-ins as the game's scripts do.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Routes android.util.Log output to standard output, so the plug-ins' logs, switched on
        // just below, appear among the printed results.
        ShadowLog.stream = System.out;
        NotificationScheduler.logsEnabled = true;
        NotificationReceiver.logsEnabled = true;
        NotificationPrefs.logsEnabled = true;
        Activity game = Robolectric.setupActivity(Activity.class);
        // Set before any scheduler.init(), since init binds the scheduler to whichever activity is
        // current at that moment.
        UnityPlayer.currentActivity = game;
        ComponentName launcher = game.getComponentName();
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers the activity as a MAIN/LAUNCHER entry, as the game's manifest would;
        // Robolectric's package manager knows no launcher for the package otherwise.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, main);

        NotificationScheduler scheduler = new NotificationScheduler();
        scheduler.init();
        NotifChannelData channel = new NotifChannelData();
        channel.id = "general";
        channel.displayName = "General";
        channel.importance = NotificationManager.IMPORTANCE_HIGH;
        channel.description = "Match reminders";
        channel.soundEnabled = true;
        channel.customSound = "custom_sound";
        channel.vibrating = true;
        scheduler.createChannel(channel);
        NotificationManager nm = game.getSystemService(NotificationManager.class);
        System.out.println("channel: " + nm.getNotificationChannel("general"));

        NotifData once = new NotifData();
        once.id = 1;
        once.channelId = "general";
        once.title = "Your team is ready";
        once.content = "The next match starts soon";
        // Fire times are absolute wall-clock milliseconds, so this one is due 60 s from now and
        // the daily one 120 s from now.
        once.millisToFire = System.currentTimeMillis() + 60000;
        scheduler.createNotification(once);
        NotifData daily = new NotifData();
        daily.id = 2;
        daily.channelId = "general";
        daily.title = "Daily reward";
        daily.content = "Collect your coins";
        daily.millisToFire = System.currentTimeMillis() + 120000;
        daily.millisToRepeat = AlarmManager.INTERVAL_DAY;
        scheduler.createNotification(daily);
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        System.out.println("alarms set: " + alarms.getScheduledAlarms().size());

        // The next alarm is the one due first, the one-shot id 1. After the looper runs the
        // receiver, it appears as notification 4001, the alarm id plus 4000.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(nm).getNotification(4001);
        System.out.println("posted: id 4001, title '" + posted.extras.getString(Notification.EXTRA_TITLE)
                + "', text '" + posted.extras.getString(Notification.EXTRA_TEXT) + "'");

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Zeroed so that the value printed below can only come from init() reading alarm_id off
        // the relaunched activity's tap intent.
        NotificationUnityPlugin.currNum = 0;
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, tap).setup().get();
        scheduler = new NotificationScheduler();
        scheduler.init();
        System.out.println("opened from notification, currNum: " + NotificationUnityPlugin.currNum);

        // true also cancels the posted notification 4001, not only the alarm and the saved id.
        scheduler.clear(1, true);
        System.out.println("after clear(1): alarms " + alarms.getScheduledAlarms().size()
                + ", posted " + shadowOf(nm).size());
        scheduler.clearAll(true);
        System.out.println("after clearAll: alarms " + alarms.getScheduledAlarms().size()
                + ", posted " + shadowOf(nm).size());

        // A single fake app task whose top activity is the launcher. The poll reads this same
        // object, so changing topActivity below is what it sees on its next check.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.topActivity = launcher;
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        shadowOf(appTask).setTaskInfo(task);
        shadowOf(game.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(appTask));
        UnityPlugin.startTopViewCheck();
        task.topActivity = new ComponentName("com.android.vending",
                "com.google.android.finsky.inappreviewdialog.InAppReviewActivity");
        // Two half-second steps of the main looper let the poll run, and printing after each shows
        // when the new top activity is noticed.
        for (int i = 1; i <= 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("after " + (i * 500) + " ms, appReviewFounded: " + UnityPlugin.appReviewFounded());
        }
        // Stopping also resets the flag, so the last line prints false.
        UnityPlugin.stopTopViewCheck();
        System.out.println("after stopTopViewCheck, appReviewFounded: " + UnityPlugin.appReviewFounded());
    }
}
