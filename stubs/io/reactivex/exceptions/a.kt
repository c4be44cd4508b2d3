// The minified RxJava 2 Exceptions (io.reactivex.exceptions.a) the code calls: b(e) is throwIfFatal(e).
package io.reactivex.exceptions

object a {
    @JvmStatic
    fun b(error: Throwable) = Exceptions.throwIfFatal(error)
}
