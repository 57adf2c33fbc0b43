/*
 * Background task that only sets its thread controller from Clock.
 */
package yo.lib.mp.model.landscape.saf;

import core.Clock;

import rs.lib.mp.task.BaseTask;

public final class SaveTextFileTask extends BaseTask {

    public SaveTextFileTask() {
        super(Clock.getThreadController());
    }

}
