/*
 * On each subscription, builds or reuses one instance of the given class and reports it, or any
 * failure, through the observer instead of throwing. Instances are cached per class across all
 * subscriptions, so subscribers share one object, but attach runs again every time.
 */
package com.aldenor.android.common.module

import io.reactivex.x
import io.reactivex.z

class ModuleSingle<T: Module>(private val clazz: Class<T>): x<T>() {
    companion object {
        // Module instances shared by all subscriptions, one per class
        private val instances = mutableMapOf<Class<out Module>, Module>()
    }

    override fun subscribeActual(observer: z<in T>) {
        try {
            // This only rejects classes whose declared constructors are all varargs; a class
            // lacking a no-argument constructor still passes and fails later in newInstance.
            if (clazz.declaredConstructors.none { !it.isVarArgs }) {
                throw IllegalArgumentException("install class must be a sub class of Module with default construct ")
            }

            val host = ModuleManager.getHost() ?: throw IllegalStateException("ModuleHost should be initial first!!")
            val module = synchronized(instances) {
                // If newInstance fails, nothing is stored, so a later subscription tries again.
                instances.getOrPut(clazz) {
                    try {
                        clazz.newInstance()
                    } catch (e: Exception) {
                        throw IllegalStateException("create module error", e)
                    }
                }
            }
            module.attach(host)
            @Suppress("UNCHECKED_CAST")
            observer.onSuccess(module as T)
        } catch (ex: Throwable) {
            observer.onError(ex)
        }
    }
}
