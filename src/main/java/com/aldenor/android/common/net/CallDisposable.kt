/*
 * Lets an RxJava observer stop a call: dispose delegates to call.b() and isDisposed to call.e().
 */
package com.aldenor.android.common.net

import com.bytedance.retrofit2.b_2
import io.reactivex.disposables.Disposable

internal class CallDisposable(private val call: b_2<*>) : Disposable {
    private var source: String = ""
    private var label: String = ""
    private var requestId: Int = 0
    /**
     * CallExecuteObservable sets this to the response id, and toString shows it.
     */
    var requestId2: String = ""
    override fun dispose() {
        call.b()
    }

    override fun isDisposed(): Boolean {
        return call.e()
    }

    override fun toString(): String {
        return "CallDisposable_${requestId2}_$requestId"
    }
}
