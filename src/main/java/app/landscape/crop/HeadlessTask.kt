package app.landscape.crop

/**
 * A landscape wizard step with no screen of its own (it drives an editor the window shows, e.g.
 * the sky mask editor); its life cycle is HostedTask's.
 */
abstract class HeadlessTask : HostedTask()
