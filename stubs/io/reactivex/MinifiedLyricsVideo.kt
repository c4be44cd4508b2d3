// More of RxJava 2's minified Observable names, as the lyrics video's set-up calls them (served library:
// each maps to the real operator): a(mapper) = flatMap, a(onNext, onError) = subscribe, d() = subscribe().
package io.reactivex

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

fun <T, R> Observable<T>.a(mapper: Function<in T, out ObservableSource<out R>>): Observable<R> = flatMap(mapper)

fun <T> Observable<T>.a(onNext: Consumer<in T>, onError: Consumer<in Throwable>): Disposable = subscribe(onNext, onError)

fun <T> Observable<T>.d(): Disposable = subscribe()
