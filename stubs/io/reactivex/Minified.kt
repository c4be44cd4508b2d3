// The minified RxJava 2 names the code calls, mapped onto the served io.reactivex classes.
package io.reactivex

typealias q<T> = Observable<T>
typealias k<T> = Maybe<T>
typealias x<T> = Single<T>
typealias v<T> = Observer<T>
typealias w = Scheduler
typealias z<T> = SingleObserver<T>

/** Observable's minified b(scheduler) = subscribeOn and a(scheduler) = observeOn. */
fun <T> Observable<T>.b(scheduler: Scheduler): Observable<T> = subscribeOn(scheduler)

fun <T> Observable<T>.a(scheduler: Scheduler): Observable<T> = observeOn(scheduler)
