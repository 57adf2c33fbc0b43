/*
 * Wraps a received push message with the service that got it and, when run on the main thread,
 * passes it to the host's sessionInfo as a NotificationTask that displays it.
 */
package yo.host.service;

import com.google.firebase.messaging.RemoteMessage;

import core.Task;

import yo.host.HostApp;

class MessageTask implements Task {
    final YoFirebaseMessagingService service;
    final RemoteMessage message;

    MessageTask(YoFirebaseMessagingService service, RemoteMessage message) {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run() {
        HostApp.getInstance().sessionInfo.post(new NotificationTask(this));
    }
}
