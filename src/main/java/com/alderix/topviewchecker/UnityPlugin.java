package com.alderix.topviewchecker;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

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
        // as it was 500 ms earlier. Only the first app task is inspected.
        String className = manager.getAppTasks().get(0).getTaskInfo().topActivity.getClassName();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("TopViewChecker", "className: " + className);
                if (className.equals("com.google.android.finsky.inappreviewdialog.InAppReviewActivity")) {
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
