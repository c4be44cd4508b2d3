/*
 * Maps module interfaces to registered implementation classes and holds the current ModuleContext
 * host that ModuleSingle reads. register must run before create for an interface, and a host must
 * be set before the returned object is subscribed.
 */
package com.aldenor.android.common.module

import io.reactivex.x

object ModuleManager {

    private var host: ModuleContext? = null
    private val instances = mutableMapOf<Class<out Module>, Module>()
    private val implementations = mutableMapOf<Class<out Module>, Class<out Module>>()



    fun getHost(): ModuleContext? {
        return host
    }

    fun setHost(context: ModuleContext?) {
        host = context
    }

    fun bindHost(context: ModuleContext) {
        host = context
    }

    @Throws(IllegalArgumentException::class)
    fun <T: Module> register(idl: Class<T>, impl: Class<out Module>) {
        if (!idl.isInterface) {
            throw IllegalArgumentException("idl must be predefine interface")
        }

        // Only interfaces the class declares directly count, so an impl that gets idl through a
        // superclass is rejected.
        if (impl.interfaces.all { it != idl }) {
            throw IllegalArgumentException("install class must be a sub class of Module with default construct ")
        }
        implementations[idl] = impl
    }

    fun <T: Module> create(clazz: Class<T>): x<T> {
        // An unregistered interface throws here at once, not through a subscriber.
        return ModuleSingle(implementations[clazz as Class<out Module>]?.let { it as Class<T> } ?: throw IllegalStateException("this module not be install by itself"))
    }
}
