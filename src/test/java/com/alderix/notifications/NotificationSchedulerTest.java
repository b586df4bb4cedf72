/*
 * Tests NotificationScheduler against the shadow notification and alarm managers. It checks that
 * init() binds to the game's activity and that channels are created with the given settings and
 * removed. It also checks that one-shot and repeating alarms get their times and intervals with
 * their ids saved, and that clear and clearAll cancel alarms, saved ids and, when asked, posted
 * notifications. A launch without an alarm id must leave currNum alone.
 */
package com.alderix.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.alderix.and.merge_football_manager_soccer.BuildConfig;
import com.alderix.notifres.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationSchedulerTest extends GameTest {
    /**
     * Builds the "general" channel used below, with vibration always on and sound on or off as
     * asked.
     */
    static NotifChannelData channel(boolean soundEnabled) {
        NotifChannelData channel = new NotifChannelData();
        channel.id = "general";
        channel.displayName = "General";
        channel.importance = NotificationManager.IMPORTANCE_HIGH;
        channel.description = "Match reminders";
        channel.vibrating = true;
        channel.soundEnabled = soundEnabled;
        channel.customSound = "custom_sound";
        return channel;
    }

    @Test
    public void initBindsToTheGamesActivity() {
        this.scheduler.createNotification(data(1));
        ScheduledAlarm alarm = this.alarms.peekNextScheduledAlarm();
        // The alarm's intent carries the app id under alarm_launch, and its PendingIntent was made
        // with the game's activity as context.
        assertEquals(BuildConfig.APPLICATION_ID,
                shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_launch"));
        assertEquals(this.game, shadowOf(alarm.operation).getSavedContext());
    }

    @Test
    public void createsAndRemovesAChannel() throws Exception {
        this.scheduler.createChannel(channel(true));
        NotificationChannel made = this.nm.getNotificationChannel("general");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, made.getImportance());
        assertEquals("Match reminders", made.getDescription());
        assertArrayEquals(new long[]{500, 200, 200, 500}, made.getVibrationPattern());
        // Resolves the channel's sound Uri back to a resource to confirm it is raw/custom_sound.
        assertEquals(R.raw.custom_sound, this.game.getContentResolver().getResourceId(made.getSound()).id);
        this.scheduler.removeChannel("general");
        assertNull(this.nm.getNotificationChannel("general"));
    }

    @Test
    public void channelWithoutSoundIsSilent() {
        this.scheduler.createChannel(channel(false));
        // With soundEnabled false the channel must have no sound, even though customSound is set.
        assertNull(this.nm.getNotificationChannel("general").getSound());
    }

    @Test
    public void schedulesOneShotAndRepeatingAlarmsAndSavesTheirIds() {
        NotifData once = data(1);
        NotifData daily = data(2);
        daily.millisToRepeat = AlarmManager.INTERVAL_DAY;
        this.scheduler.createNotification(once);
        this.scheduler.createNotification(daily);
        List<ScheduledAlarm> set = this.alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        // Scheduled alarms are listed in creation order. The one-shot wakes the device at its fire
        // time with interval 0, the daily one repeats every INTERVAL_DAY, and both ids are saved
        // as [1, 2].
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).type);
        assertEquals(once.millisToFire, set.get(0).triggerAtTime);
        assertEquals(0, set.get(0).interval);
        assertEquals(daily.millisToFire, set.get(1).triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, set.get(1).interval);
        assertEquals(Arrays.asList(1, 2), NotificationPrefs.getSavedAlarmIds());
    }

    @Test
    public void clearCancelsOneAlarmItsIdAndNotification() {
        this.scheduler.createNotification(data(1));
        this.scheduler.createNotification(data(2));
        // Posts 4001 and 4002 directly, as the receiver would have done for alarms 1 and 2.
        this.nm.notify(4001, new Notification());
        this.nm.notify(4002, new Notification());
        this.scheduler.clear(1, true);
        assertEquals(1, this.alarms.getScheduledAlarms().size());
        // The remaining alarm is the one for id 2, whose PendingIntent request code is 2 + 4000.
        assertEquals(4002, shadowOf(this.alarms.peekNextScheduledAlarm().operation).getRequestCode());
        assertEquals(Arrays.asList(2), NotificationPrefs.getSavedAlarmIds());
        assertNull(posted(1));
        assertNotNull(posted(2));
    }

    @Test
    public void clearWithoutCancelKeepsThePostedNotification() {
        this.scheduler.createNotification(data(1));
        this.nm.notify(4001, new Notification());
        // false cancels only the alarm; the posted 4001 stays.
        this.scheduler.clear(1, false);
        assertEquals(0, this.alarms.getScheduledAlarms().size());
        assertNotNull(posted(1));
    }

    @Test
    public void clearAllCancelsEverySavedAlarmAndNotification() {
        this.scheduler.createNotification(data(1));
        this.scheduler.createNotification(data(2));
        this.nm.notify(4001, new Notification());
        // true also removes every posted notification, so the manager ends up empty.
        this.scheduler.clearAll(true);
        assertEquals(0, this.alarms.getScheduledAlarms().size());
        assertEquals(0, NotificationPrefs.getSavedAlarmIds().size());
        assertEquals(0, shadowOf(this.nm).size());
    }

    @Test
    public void launchWithoutAlarmIdKeepsCurrNum() {
        // A launch intent without alarm_id must leave a preset currNum of 7 unchanged.
        NotificationUnityPlugin.currNum = 7;
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        new NotificationScheduler().init();
        assertEquals(7, NotificationUnityPlugin.currNum);
    }
}
