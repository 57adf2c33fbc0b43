/*
 * Last step of the push-message chain: runs the wrapped MessageTask's message display through its
 * own service.
 */
package yo.host.service;

import core.Task;

class NotificationTask implements Task {
    final MessageTask task;

    NotificationTask(MessageTask task) {

        this.task = task;
    }

    @Override
    public void run() {
        YoFirebaseMessagingService.showMessage(task.service, task.message);
    }
}
