package com.alderix.notifications;

/**
 * A notification channel as the game describes it to NotificationScheduler.createChannel.
 */
public class NotifChannelData {
    public String id;
    public String displayName;
    public int importance;
    public String description;
    public boolean vibrating;
    public boolean soundEnabled;
    public String customSound;
}
