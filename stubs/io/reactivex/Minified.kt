// The minified RxJava 2 names the code calls, mapped onto the served io.reactivex classes.
package io.reactivex

typealias q<T> = Observable<T>
typealias k<T> = Maybe<T>
typealias x<T> = Single<T>
typealias v<T> = Observer<T>
typealias w = Scheduler
typealias z<T> = SingleObserver<T>
