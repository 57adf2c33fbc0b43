package sql

/**
 * A cursor over the rows a statement returns.
 */
interface ResultCursor
