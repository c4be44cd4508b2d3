// Adapter for the minified RxJava 2 name `c.h` (= io.reactivex.functions.Function), the mappers the code declares with it.
package io.reactivex.c

typealias h<T, R> = io.reactivex.functions.Function<T, R>
