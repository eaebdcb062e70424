/*
 * Stand-in for the JPush Android SDK's opened-notification message: the one field the app reads.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    /** The notification's extras as a JSON object text. */
    public String notificationExtras;
}
