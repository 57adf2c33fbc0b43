/*
 * A statement that executes, closes, and returns a job result cursor.
 */
package app.constants;

import sql.ResultCursor;
import sql.Statement;

public interface JobRunner extends Statement {
    void close();
    ResultCursor getJob();
    void execute();
}
