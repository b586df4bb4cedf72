/*
 * Tests what NotificationReceiver does when an alarm scheduled by NotificationScheduler fires. The
 * cases cover the posted notification's text, icons, channel and tap intent, the NotifData round
 * trip through the alarm's extras, and the icon fallback. They also cover clearing older
 * notifications, which alarm ids stay saved, a broadcast without extras, and the pre-channel
 * builder path. Most tests schedule through the real scheduler and fire with fireAll(), so they
 * exercise both ends together.
 */
package com.alderix.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.alderix.and.merge_football_manager_soccer.BuildConfig;
import com.alderix.notifres.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class NotificationReceiverTest extends GameTest {
    @Test
    public void firedAlarmPostsTheNotification() {
        NotifData data = data(1);
        data.status = "Ticker";
        // An empty icon name must still give the ic_notif small icon and a non-null large icon.
        data.iconName = "";
        this.scheduler.createNotification(data);
        fireAll();
        Notification notification = posted(1);
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", notification.tickerText);
        assertEquals("general", notification.getChannelId());
        assertEquals(R.drawable.ic_notif, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BuildConfig.APPLICATION_ID, tap.getPackage());
        // The tap intent targets the app's own package and carries the alarm id; firing also sets
        // currNum to that id.
        assertEquals(1, tap.getIntExtra("alarm_id", 0));
        assertEquals(1, NotificationUnityPlugin.currNum);
    }

    @Test
    public void gameOpenedFromTheNotificationGetsItsId() {
        this.scheduler.createNotification(data(3));
        fireAll();
        // Reset first, so the expected 3 can only come from init() reading alarm_id off the
        // relaunch intent.
        NotificationUnityPlugin.currNum = 0;
        Intent tap = shadowOf(posted(3).contentIntent).getSavedIntent();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, tap).setup().get();
        new NotificationScheduler().init();
        assertEquals(3, NotificationUnityPlugin.currNum);
    }

    @Test
    public void notifDataSurvivesTheAlarmsIntent() {
        NotifData sent = data(0);
        sent.status = "s";
        sent.iconName = "i";
        sent.customSoundName = "c";
        sent.vibration = true;
        sent.clearPreviousNotifications = true;
        this.scheduler.createNotification(sent);
        // Reads the Intent the alarm would deliver without firing it. soundEnabled was never set
        // and the notification does not repeat, so false and 0 are expected for those fields.
        Intent delivered = shadowOf(this.alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        NotifData read = NotifData.FromExtras(delivered.getExtras());
        assertEquals(Arrays.asList(0, "general", "s", "Title 0", "Content 0", "i", "c"),
                Arrays.asList(read.id, read.channelId, read.status, read.title, read.content, read.iconName, read.customSoundName));
        assertEquals(Arrays.asList(true, false, true, sent.millisToFire, 0L),
                Arrays.asList(read.vibration, read.soundEnabled, read.clearPreviousNotifications, read.millisToFire, read.millisToRepeat));
    }

    @Test
    public void unknownIconFallsBackToIcNotif() {
        NotifData data = data(1);
        data.iconName = "no_such_icon";
        this.scheduler.createNotification(data);
        fireAll();
        assertEquals(R.drawable.ic_notif, posted(1).getSmallIcon().getResId());
    }

    @Test
    public void clearPreviousRemovesOlderNotificationsOnly() {
        this.scheduler.createNotification(data(1));
        fireAll();
        NotifData second = data(2);
        // This flag must remove the already posted 4001, while 4002 itself is still posted.
        second.clearPreviousNotifications = true;
        this.scheduler.createNotification(second);
        fireAll();
        assertNull(posted(1));
        assertNotNull(posted(2));
    }

    @Test
    public void repeatingIdStaysSavedOneShotIdIsDropped() {
        NotifData daily = data(2);
        // One day in milliseconds. After both alarms fire, only the repeating id 2 stays saved;
        // the one-shot id 1 is removed.
        daily.millisToRepeat = 86400000;
        this.scheduler.createNotification(data(1));
        this.scheduler.createNotification(daily);
        fireAll();
        assertNotNull(posted(1));
        assertEquals(Arrays.asList(2), NotificationPrefs.getSavedAlarmIds());
    }

    @Test
    public void missingExtrasDropTheBroadcast() {
        // An Intent with no extras must post nothing.
        new NotificationReceiver().onReceive(this.game, new Intent());
        assertEquals(0, shadowOf(this.nm).size());
    }

    @Test
    public void legacyBuilderAppliesVibrationAndSound() {
        NotifData data = data(1);
        data.vibration = true;
        data.soundEnabled = true;
        data.customSoundName = "custom_sound";
        this.scheduler.createNotification(data);
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK level 25, below the level-26 channel API, so the receiver builds a
        // notification without a channel. The finally block restores the real level so later tests
        // are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            fireAll();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Notification notification = posted(1);
        assertArrayEquals(new long[]{500, 200, 200, 500}, notification.vibrate);
        assertEquals(Uri.parse("android.resource://" + BuildConfig.APPLICATION_ID + "//raw/custom_sound"), notification.sound);
        assertNull(notification.getChannelId());
    }
}
