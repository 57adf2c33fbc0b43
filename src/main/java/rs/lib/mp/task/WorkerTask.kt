package rs.lib.mp.task

import dispatch.TaskDispatcher

/** A task whose doRun runs on a worker [context]; it finishes back on the thread that started it. */
abstract class WorkerTask(context: TaskDispatcher) : DispatchedTask(context)
