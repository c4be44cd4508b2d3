// Adapter for the minified lifecycle name `j` (= MutableLiveData): a(v) posts the value (the code calls it from
// worker threads too), a() gets it.
package android.arch.lifecycle

open class j<T> : MutableLiveData<T>() {
    open fun a(value: T?) = postValue(value)
    open fun a(): T? = getValue()
}
