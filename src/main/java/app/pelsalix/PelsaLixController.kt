package app.pelsalix

import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

/**
 * The egg hunt as a screen shows it: the hunt's [model].
 */
class PelsaLixController(val model: PelsaLixModel)
