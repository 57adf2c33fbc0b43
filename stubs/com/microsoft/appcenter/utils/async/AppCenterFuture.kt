// Stands in for AppCenter's future (com.microsoft.appcenter.utils.async), which can't be had here:
// its value is known when made.
package com.microsoft.appcenter.utils.async

fun interface AppCenterConsumer<T> {
    fun accept(value: T)
}

class AppCenterFuture<T>(private val value: T) {
    fun get(): T = value

    fun thenAccept(consumer: AppCenterConsumer<T>) = consumer.accept(value)
}
