// Adapter for the minified lifecycle name `j` (= MutableLiveData): a(v) sets, a() gets, b(v) posts.
package android.arch.lifecycle

open class j<T> : MutableLiveData<T>() {
    open fun a(value: T?) = setValue(value)
    open fun a(): T? = getValue()
    open fun b(value: T?) = postValue(value)
}
