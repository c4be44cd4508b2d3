// Adapter for the minified lifecycle name `k` (= Observer): the observers the code declares with it.
package android.arch.lifecycle

typealias k<T> = Observer<T>
