package com.alderix.topviewchecker;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnityPlugin {
    static boolean checkEnabled;
    static boolean appReviewFounded;
    static public void startTopViewCheck()
    {
        checkEnabled = true;
        appReviewFounded = false;
        startCheck();
    }

    static void startCheck()
    {
        ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // The class name is read before the delay, so each check logs and tests the top activity
        // as it was 500 ms earlier. Only the first app task is inspected; with no task or no top
        // activity there is no class name and polling goes on.
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        ComponentName topActivity = tasks.isEmpty() ? null : tasks.get(0).getTaskInfo().topActivity;
        String className = topActivity == null ? null : topActivity.getClassName();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("TopViewChecker", "className: " + className);
                if ("com.google.android.finsky.inappreviewdialog.InAppReviewActivity".equals(className)) {
                    checkEnabled=false;
                    appReviewFounded = true;
                    Log.i("TopViewChecker", "App review founded, stopping checker");
                }
                // Each run schedules the next one on the main looper; polling continues every 500
                // ms until stopTopViewCheck clears the flag or the review activity is seen.
                if(checkEnabled)
                {
                    startCheck();
                }

            }
        }, 500);
    }

    /**
     * Clearing checkEnabled stops polling only after the already scheduled run fires.
     */
    static public void stopTopViewCheck()
    {
        checkEnabled = false;
        appReviewFounded = false;
    }

    static public boolean appReviewFounded()
    {
        Log.i("TopViewChecker", "appReviewFounded: " + appReviewFounded);
        return appReviewFounded;
    }

}
