package yo.activity

/** An intent given to the main activity holds a value it cannot read. */
class YoActivityInputException(message: String) : Exception(message)
