/*
 * Tests UnityPlugin's top-activity poll on a game whose single app task is faked through
 * ShadowAppTask, with the main looper's clock driving each check. The poll must report the review
 * dialog once it is on top and then queue no further checks. It must keep polling while some other
 * activity, no activity, or no task is on top, and stop after stopTopViewCheck.
 */
package com.alderix.topviewchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {
    /**
     * The same task info object is given to the shadow app task, so assigning topActivity here
     * changes what the next check sees.
     */
    ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void gameTaskOnTop() {
        Activity game = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = game;
        this.task.topActivity = game.getComponentName();
        ActivityManager.AppTask appTask = ShadowAppTask.newInstance();
        shadowOf(appTask).setTaskInfo(this.task);
        shadowOf(game.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(appTask));
    }

    @After
    public void reset() {
        // Stopping after each test keeps a queued check from running into the next test.
        UnityPlugin.stopTopViewCheck();
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void findsTheReviewDialogAndStopsPolling() {
        UnityPlugin.startTopViewCheck();
        this.task.topActivity = new ComponentName("com.android.vending",
                "com.google.android.finsky.inappreviewdialog.InAppReviewActivity");
        this.looper.idleFor(Duration.ofMillis(1000));
        assertTrue(UnityPlugin.appReviewFounded());
        // Nothing is left queued on the looper, so finding the dialog also ended the polling;
        // stopping afterwards resets the flag to false.
        assertEquals(Duration.ZERO, this.looper.getNextScheduledTaskTime());
        UnityPlugin.stopTopViewCheck();
        assertFalse(UnityPlugin.appReviewFounded());
    }

    @Test
    public void anotherTopActivityKeepsPollingUntilStopped() {
        UnityPlugin.startTopViewCheck();
        this.looper.idleFor(Duration.ofMillis(2000));
        // A null top activity, and then an empty task list, must neither find the dialog nor end
        // the poll.
        this.task.topActivity = null;
        this.looper.idleFor(Duration.ofMillis(1000));
        shadowOf(UnityPlayer.currentActivity.getSystemService(ActivityManager.class))
                .setAppTasks(Collections.emptyList());
        this.looper.idleFor(Duration.ofMillis(1000));
        assertFalse(UnityPlugin.appReviewFounded());
        assertNotEquals(Duration.ZERO, this.looper.getNextScheduledTaskTime());
        UnityPlugin.stopTopViewCheck();
        // After the stop, half a second of idling leaves nothing queued.
        this.looper.idleFor(Duration.ofMillis(500));
        assertEquals(Duration.ZERO, this.looper.getNextScheduledTaskTime());
    }
}
