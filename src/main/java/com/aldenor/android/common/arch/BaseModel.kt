/*
 * Base for models: gives subclasses the concrete class's simple name and keeps a private int-keyed
 * SparseArray of b_2 values.
 */
package com.aldenor.android.common.arch

import android.util.SparseArray
import com.aldenor.android.common.net.NetResponse
import com.bytedance.retrofit2.b_2

abstract class BaseModel {

    @Suppress("MemberVisibilityCanBePrivate")
    protected val modelName = javaClass.simpleName ?: "Model"

    private val requests = SparseArray<b_2<out NetResponse>>()
}
