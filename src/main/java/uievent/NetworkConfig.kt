package uievent

/** A message the screen shows to the user (a snackbar or toast); [long] keeps it up longer. */
class NetworkConfig(val message: String, val long: Boolean)
