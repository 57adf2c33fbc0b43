/*
 * Declares an empty abstract base type in the notification package.
 */
package notification;

public abstract class NotificationBase {}
