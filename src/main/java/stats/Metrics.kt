package stats

/**
 * Receives what the renderer measures of its frames; the renderer only holds it.
 */
interface Metrics
