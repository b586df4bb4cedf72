package com.alderix.notifications;

/**
 * Read by the game: the id of the last fired notification, or of the one that opened the game.
 */
public class NotificationUnityPlugin {
    public static int currNum;
}
