// The minified RxJava 2 name the code subclasses: observers.a = DisposableObserver.
package io.reactivex.observers

typealias a<T> = DisposableObserver<T>
