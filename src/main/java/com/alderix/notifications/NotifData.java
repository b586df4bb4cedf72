/*
 * Holds one notification's settings and copies them into and out of an Android Bundle. A NotifData
 * written with WriteIntoExtras when the alarm is scheduled comes back field for field from
 * FromExtras when the alarm's Intent is delivered. The two methods must use the same key strings,
 * because a key renamed in only one of them silently reads back its default.
 */
package com.alderix.notifications;

import android.os.Bundle;

/**
 * A notification as the game sets it; it travels to NotificationReceiver in the alarm's extras.
 */
public class NotifData {
    public int id;
    public String channelId;
    public String status;
    public String title;
    public String content;
    public String iconName;
    public String customSoundName;
    public boolean vibration;
    public boolean soundEnabled;
    public boolean clearPreviousNotifications;
    public long millisToFire;
    public long millisToRepeat;

    /**
     * A zero or negative interval means a one-shot notification; for example 86400000 repeats
     * daily and 0 fires once.
     */
    public boolean isRepeatable() {
        return this.millisToRepeat > 0;
    }

    public void WriteIntoExtras(Bundle extras) {
        extras.putInt("id", this.id);
        extras.putString("channelId", this.channelId);
        extras.putString("status", this.status);
        extras.putString("title", this.title);
        extras.putString("content", this.content);
        extras.putString("iconName", this.iconName);
        extras.putString("customSoundName", this.customSoundName);
        extras.putBoolean("vibration", this.vibration);
        extras.putBoolean("soundEnabled", this.soundEnabled);
        extras.putBoolean("clearPreviousNotifications", this.clearPreviousNotifications);
        extras.putLong("millisToFire", this.millisToFire);
        extras.putLong("millisToRepeat", this.millisToRepeat);
    }

    /**
     * Keys absent from the Bundle yield Bundle's defaults: 0 for the ints and longs, null for the
     * strings and false for the booleans. An incomplete Bundle therefore gives a one-shot
     * notification with id 0 rather than an error.
     */
    public static NotifData FromExtras(Bundle extras) {
        NotifData data = new NotifData();
        data.id = extras.getInt("id");
        data.channelId = extras.getString("channelId");
        data.status = extras.getString("status");
        data.title = extras.getString("title");
        data.content = extras.getString("content");
        data.iconName = extras.getString("iconName");
        data.customSoundName = extras.getString("customSoundName");
        data.vibration = extras.getBoolean("vibration");
        data.soundEnabled = extras.getBoolean("soundEnabled");
        data.clearPreviousNotifications = extras.getBoolean("clearPreviousNotifications");
        data.millisToFire = extras.getLong("millisToFire");
        data.millisToRepeat = extras.getLong("millisToRepeat");
        return data;
    }
}
