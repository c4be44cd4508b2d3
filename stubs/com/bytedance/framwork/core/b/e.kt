// Stand-in for the vendor monitor SDK's collection helper (outside code): e.a(c) tells whether a
// collection is null or empty.
package com.bytedance.framwork.core.b

object e {
    @JvmStatic
    fun a(collection: Collection<*>?): Boolean = collection == null || collection.isEmpty()
}
