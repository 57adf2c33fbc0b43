/*
 * An Executor that also reports, through isEnabled, whether it is enabled.
 */
package app.executor;

import java.util.concurrent.Executor;

public interface ExecutorWithFlag extends Executor {
   boolean isEnabled();
}
