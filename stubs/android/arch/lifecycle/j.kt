// Adapter for the minified lifecycle name `j` (= MutableLiveData): a(v) posts the value (the code calls it from
// worker threads too), b(v) sets it on the main thread, a() gets it, a(owner, observer) observes.
package android.arch.lifecycle

open class j<T> : MutableLiveData<T>() {
    open fun a(value: T?) = postValue(value)
    open fun a(): T? = getValue()
    open fun b(value: T?) = setValue(value)
    open fun a(owner: LifecycleOwner, observer: Observer<T>) = observe(owner, observer)
}
