/*
 * Base for the notification tests. Before each test it makes the game's activity Unity's current
 * activity and the package's launcher, binds a fresh NotificationScheduler to it, and keeps the
 * notification manager and the shadow alarm manager for assertions. The helpers build a one-shot
 * notification, fire every alarm, and look up a posted notification by alarm id.
 */
package com.alderix.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Joins the plug-in as the game does: the game's activity is Unity's current activity and the
 * package's launcher, and a NotificationScheduler is bound to it with init().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    Activity game;
    NotificationScheduler scheduler;
    NotificationManager nm;
    ShadowAlarmManager alarms;

    @Before
    public void startGame() {
        this.game = Robolectric.setupActivity(Activity.class);
        // Must come before init() below, which binds the scheduler to the current activity.
        UnityPlayer.currentActivity = this.game;
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(this.game.getPackageManager()).addActivityIfNotPresent(this.game.getComponentName());
        shadowOf(this.game.getPackageManager()).addIntentFilterForActivity(this.game.getComponentName(), main);
        this.scheduler = new NotificationScheduler();
        this.scheduler.init();
        this.nm = this.game.getSystemService(NotificationManager.class);
        this.alarms = shadowOf(this.game.getSystemService(AlarmManager.class));
    }

    @After
    public void resetStatics() {
        // Both are statics that would otherwise carry over into the next test.
        UnityPlayer.currentActivity = null;
        NotificationUnityPlugin.currNum = 0;
    }

    static NotifData data(int id) {
        NotifData data = new NotifData();
        data.id = id;
        data.channelId = "general";
        data.title = "Title " + id;
        data.content = "Content " + id;
        // Due 60 s from now; millisToRepeat stays 0, so the notification is one-shot.
        data.millisToFire = System.currentTimeMillis() + 60000;
        return data;
    }

    /** Fires every scheduled alarm as AlarmManager would and lets the receiver run. */
    void fireAll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : this.alarms.getScheduledAlarms()) {
            this.alarms.fireAlarm(alarm);
        }
        // Firing only queues the broadcast; idling the main looper is what runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Notification posted(int id) {
        // Notifications are posted under the alarm id plus 4000, so alarm 1 becomes notification
        // 4001; this returns null when nothing was posted.
        return shadowOf(this.nm).getNotification(id + 4000);
    }
}
