package rs.lib.mp.file

import rs.lib.mp.RsError

/**
 * The outcome of reading a text file: its content, or the error that stopped the read.
 */
class FileLoadResult(val content: String?, val error: RsError?)
