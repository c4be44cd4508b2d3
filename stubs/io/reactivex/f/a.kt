// Adapter for the minified RxJava name io.reactivex.f.a (= Schedulers): a(executor) is Schedulers.from.
package io.reactivex.f

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

object a {
    @JvmStatic fun a(executor: Executor): Scheduler = Schedulers.from(executor)
}
