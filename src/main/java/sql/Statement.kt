package sql

/**
 * A prepared database statement.
 */
interface Statement
