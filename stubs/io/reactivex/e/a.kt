// The minified RxJava 2 RxJavaPlugins (io.reactivex.e.a) the code calls: a(e) is onError(e).
package io.reactivex.e

import io.reactivex.plugins.RxJavaPlugins

object a {
    @JvmStatic
    fun a(error: Throwable) = RxJavaPlugins.onError(error)
}
