package request

/** Keeps the callback of a pending permission request until its result comes. */
open class PermissionHolder {
    var callback: Any? = null
}
