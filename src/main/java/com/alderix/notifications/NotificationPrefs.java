/*
 * Keeps the ids of scheduled alarms in private shared preferences as one comma-separated string,
 * so that all pending alarms can be cancelled later. Each change reads the whole list, edits it in
 * memory and writes it back with a synchronous commit. Every method except strJoin goes through
 * getPreferences, so a current Unity activity must exist before any of them is called.
 */
package com.alderix.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class NotificationPrefs {
    private static final String PREFS_CONTAINER = "notif_plugin";
    private static final String PREFS_KEY = "saved_ids";
    private static final String TAG = "NotifPrefs";
    public static boolean logsEnabled = false;

    /**
     * Uses the application context of UnityPlayer.currentActivity, so it throws a
     * NullPointerException when no activity is set.
     */
    static SharedPreferences getPreferences() {
        return UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(PREFS_CONTAINER, Context.MODE_PRIVATE);
    }

    /**
     * Keeps ids unique: a duplicate id leaves the stored string unchanged and skips the write.
     */
    public static void saveAlarmId(int id) {
        List<Integer> currentIds = getSavedAlarmIds();
        if (!currentIds.contains(Integer.valueOf(id))) {
            currentIds.add(Integer.valueOf(id));
            saveAlarmIds(currentIds);
        }
    }

    /**
     * Replaces the whole stored value; an empty list stores an empty string, which
     * getSavedAlarmIds reads back as an empty list.
     */
    static void saveAlarmIds(List<Integer> ids) {
        SharedPreferences.Editor editor = getPreferences().edit();
        String valuesToStore = strJoin(ids, ",");
        if (logsEnabled) {
            Log.i(TAG, "Saving ids: " + valuesToStore);
        }
        editor.putString(PREFS_KEY, valuesToStore);
        editor.commit();
    }

    /**
     * Parses "3,7" into [3, 7]; a missing or empty value gives an empty mutable list. Any token
     * that isn't an integer makes parseInt throw.
     */
    static List<Integer> getSavedAlarmIds() {
        String currentIds = getPreferences().getString(PREFS_KEY, null);
        List<Integer> result = new ArrayList<>();
        if (currentIds != null && !currentIds.isEmpty()) {
            String[] strings = currentIds.split(",");
            result = new ArrayList<>(strings.length);
            for (int i = 0; i < strings.length; i++) {
                result.add(Integer.parseInt(strings[i]));
            }
        }
        return result;
    }

    public static void clearSavedAlarmId(int alarmId) {
        if (logsEnabled) {
            Log.i(TAG, "Trying to remove alarm: " + alarmId);
        }
        List<Integer> currentIds = getSavedAlarmIds();
        // Unknown ids return early without writing anything.
        if (!currentIds.contains(Integer.valueOf(alarmId))) {
            if (logsEnabled) {
                Log.i(TAG, "Trying to remove non-existing alarm: " + alarmId);
            }
            return;
        }
        // Integer.valueOf makes remove drop the value 7 rather than the element at index 7.
        currentIds.remove(Integer.valueOf(alarmId));
        saveAlarmIds(currentIds);
    }

    public static void clearSavedAlarmIds() {
        if (logsEnabled) {
            Log.i(TAG, "Clearing all saved ids");
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        // Removes the key entirely instead of writing an empty string; both read back as an empty
        // list.
        editor.remove(PREFS_KEY);
        editor.commit();
    }

    /**
     * Puts the separator only between items, so [3, 7] with "," gives "3,7" and an empty list
     * gives "".
     */
    static String strJoin(List<Integer> aArr, String sSep) {
        StringBuilder sbStr = new StringBuilder(aArr.size());
        for (int i = 0; i < aArr.size(); i++) {
            if (i > 0) {
                sbStr.append(sSep);
            }
            sbStr.append(aArr.get(i));
        }
        return sbStr.toString();
    }
}
