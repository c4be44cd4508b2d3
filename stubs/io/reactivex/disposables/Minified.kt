// The minified RxJava disposables names the code uses: a = CompositeDisposable, whose a(d) is add(d).
package io.reactivex.disposables

typealias a = CompositeDisposable

fun CompositeDisposable.a(disposable: Disposable): Boolean = add(disposable)

/** The no-argument a() the pages call as they end: dispose(). */
fun CompositeDisposable.a() = dispose()
