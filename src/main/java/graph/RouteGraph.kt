package graph

/**
 * A graph of routes over a landscape (nodes where actors walk); the members come with the files
 * that call them.
 */
class RouteGraph
