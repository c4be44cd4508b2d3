// The minified RxJava 2 Schedulers (io.reactivex.f.a) the code calls, mapped onto the served class.
package io.reactivex.f

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

object a {
    @JvmStatic
    fun a(executor: Executor): Scheduler = Schedulers.from(executor)
}
