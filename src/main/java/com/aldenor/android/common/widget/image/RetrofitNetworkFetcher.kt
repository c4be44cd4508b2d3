/*
 * Fetches encoded images for a Fresco pipeline over a Retrofit-style network stack and records
 * timings for each request. The pipeline creates a FetchTimingState per request, calls fetch, and
 * later asks for completion and the extra map. doFetch stamps submitTime, then builds and starts
 * the call. Its response callback stamps responseTime and hands the body stream to the pipeline
 * callback. Failures and cancellations go through one error path, which fills in network info,
 * reports to the pipeline and notifies the listeners held in the companion object, which every
 * instance shares.
 */
package com.aldenor.android.common.widget.image

import android.os.Looper
import android.os.SystemClock
import com.bytedance.frameworks.baselib.network.http.a_2
import com.bytedance.retrofit2.IRequestInfo
import com.bytedance.retrofit2.b_2
import com.bytedance.retrofit2.l
import com.bytedance.retrofit2.p
import com.bytedance.retrofit2.v
import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.utils.RetrofitUtils
import com.facebook.imagepipeline.image.EncodedImage
import com.facebook.imagepipeline.producers.BaseNetworkFetcher
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks
import com.facebook.imagepipeline.producers.Consumer
import com.facebook.imagepipeline.producers.FetchState
import com.facebook.imagepipeline.producers.NetworkFetcher
import com.facebook.imagepipeline.producers.ProducerContext
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.util.LinkedList
import java.util.concurrent.Executor

class RetrofitNetworkFetcher @JvmOverloads constructor(
    private val mCancellationExecutor: Executor = com.bytedance.frameworks.baselib.network.http.b.c()
) : BaseNetworkFetcher<RetrofitNetworkFetcher.FetchTimingState>() {

    /**
     * The four pipeline overrides only forward to the public methods below, so calling those
     * directly behaves the same.
     */
    override fun createFetchState(consumer: Consumer<EncodedImage>, context: ProducerContext): FetchTimingState {
        return newFetchState(consumer, context)
    }

    override fun fetch(fetchState: FetchTimingState?, callback: NetworkFetcher.Callback) {
        fetchImage(fetchState, callback)
    }

    override fun getExtraMap(fetchState: FetchTimingState?, byteSize: Int): Map<String, String>? {
        return buildExtraMap(fetchState, byteSize)
    }

    override fun onFetchCompletion(fetchState: FetchTimingState?, byteSize: Int) {
        markFetchCompleted(fetchState, byteSize)
    }

    fun newFetchState(
        consumer: Consumer<EncodedImage>,
        context: ProducerContext
    ): FetchTimingState {
        return FetchTimingState(consumer, context)
    }

    /**
     * A null state fails at once; otherwise any Throwable that escapes the synchronous setup in
     * doFetch is reported through callback.onFailure instead of reaching the pipeline.
     */
    fun fetchImage(fetchState: FetchTimingState?, callback: NetworkFetcher.Callback) {
        if (fetchState == null) {
            callback.onFailure(IllegalStateException("FetchState is Empty"))
            return
        }
        try {
            doFetch(fetchState, callback)
        } catch (e: Throwable) {
            callback.onFailure(e)
        }
    }

    /**
     * Stamps completeTime on the same elapsedRealtime clock as submitTime and responseTime, so the
     * differences in buildExtraMap and the listener durations compare like with like; a null state
     * throws.
     */
    fun markFetchCompleted(fetchState: FetchTimingState?, byteSize: Int) {
        fetchState!!.completeTime = SystemClock.elapsedRealtime()
    }

    /**
     * Splits the request into spans from the stamped times. For example, submit 1000, response
     * 1300 and complete 1800 give queue_time 300, fetch_time 500 and total_time 800; a null state
     * throws NullPointerException.
     */
    fun buildExtraMap(fetchState: FetchTimingState?, byteSize: Int): Map<String, String>? {
        val extraInfo: MutableMap<String, String> = HashMap(4)
        fetchState!!
        extraInfo["queue_time"] = (fetchState.responseTime - fetchState.submitTime).toString()
        extraInfo["fetch_time"] = (fetchState.completeTime - fetchState.responseTime).toString()
        extraInfo["total_time"] = (fetchState.completeTime - fetchState.submitTime).toString()
        extraInfo["image_size"] = byteSize.toString()
        return extraInfo
    }

    private fun doFetch(fetchState: FetchTimingState, callback: NetworkFetcher.Callback) {
        // submitTime is stamped before any check, so every later duration starts from this point,
        // including the fallback in handleFetchException.
        fetchState.submitTime = SystemClock.elapsedRealtime()
        val uri = fetchState.uri ?: return
        val baseUrl = uri.toString()
        // Each early exit here reports through callback.onFailure and returns before a call
        // exists, so no cancellation hook is registered and no listener hears of it.
        if (com.bytedance.common.utility.k.a(baseUrl)) {
            callback.onFailure(IllegalStateException("Url is empty"))
            return
        }
        val outHeaders = mutableMapOf<String, String>()
        // The parse yields a host and a relative path; outHeaders is handed to it and then sent
        // with the request, and this code does not change it.
        val urlData = com.bytedance.frameworks.baselib.network.http.util.h.a(baseUrl, outHeaders) ?: run {
            callback.onFailure(IllegalStateException("Url parse error"))
            return
        }
        val host = urlData.first
        val relativePath = urlData.second
        val networkApi = RetrofitUtils.a(host, INetworkApi::class.java)
        if (networkApi == null) {
            callback.onFailure(NullPointerException("Create api service error"))
            return
        }
        val requestInfo = com.bytedance.ttnet.b.e()
        var additionHeaders: MutableList<com.bytedance.retrofit2.a.b>? = null
        // With a positive offset the request asks for the rest of the resource from that byte,
        // e.g. offset 500 sends "bytes=500-"; the response handler then treats anything but 206 as
        // unknown length.
        if (fetchState.requestOffset > 0) {
            additionHeaders = LinkedList<com.bytedance.retrofit2.a.b>().apply {
                add(com.bytedance.retrofit2.a.b("Range", "bytes=" + fetchState.requestOffset.toString() + "-"))
            }
        }
        val call: b_2<com.bytedance.retrofit2.c.e> =
            networkApi.downloadFile(false, -1, relativePath, outHeaders, additionHeaders, requestInfo)
        // The cancellation hook is registered before the call starts. Off the main looper call.b()
        // runs directly; on the main looper it is posted to mCancellationExecutor so that work
        // stays off the main thread.
        fetchState.context.addCallbacks(object : BaseProducerContextCallbacks() {
            override fun onCancellationRequested() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    call.b()
                } else {
                    mCancellationExecutor.execute { call.b() }
                }
            }
        })
        val networkClient = com.bytedance.frameworks.baselib.network.http.e.d()
        // ribEnable is decided once per request and captured by both result callbacks. When it is
        // true, the c() call here is matched by a d() call in the success path's finally and in
        // the failure path.
        val ribEnable = networkClient != null && networkClient.c(baseUrl)
        if (ribEnable) com.bytedance.frameworks.baselib.network.connectionclass.b.a().c()
        call.a(object : com.bytedance.retrofit2.k<com.bytedance.retrofit2.c.e> {
            // Network info and a wall-clock start time for this request, shared between the
            // response handler and handleResponseError; these use currentTimeMillis, unlike the
            // elapsedRealtime stamps in fetchState.
            private var ttnetInfo: com.bytedance.ttnet.b.b? = null
            private var startTime: Long = -1L

            override fun a(requestBuilder: p) {
            }

            // Handles a delivered response. Any Exception inside goes to onCancellation when
            // call.e() is true and to handleResponseError otherwise, and the finally block always
            // runs the cleanup.
            override fun b(call: b_2<com.bytedance.retrofit2.c.e>, response: v<com.bytedance.retrofit2.c.e>?) {
                if (response == null) {
                    callback.onFailure(NullPointerException("Request is null"))
                    return
                }
                var inputStream: InputStream? = null
                try {
                    this.startTime = System.currentTimeMillis()
                    val okResponse = response.a()
                    val ttnetItem = okResponse.f()
                    if (ttnetItem is com.bytedance.ttnet.b.b) {
                        ttnetInfo = ttnetItem
                    }
                    // responseTime is stamped before the status check, so it records arrival even
                    // when the response is then rejected.
                    fetchState.responseTime = SystemClock.elapsedRealtime()
                    val body = response.e()
                    if (!response.d()) {
                        throw IOException("Unexpected HTTP code " + response.b())
                    }
                    inputStream = body.x_()
                    var contentLength = body.b()
                    // A negative length is reported as 0, and so is any length when a positive
                    // offset is answered with anything but 206: e.g. offset 500 with 200 gives 0,
                    // as does a length of -1 with no offset.
                    if (contentLength < 0 || (fetchState.requestOffset > 0 && response.b() != 206)) {
                        contentLength = 0
                    }
                    // The stream is handed over here and passed to parser.c.a only in the finally
                    // block, after onResponse has returned, so this order must hold.
                    callback.onResponse(inputStream, contentLength.toInt())
                    val extraInfo = JSONObject().apply {
                        put("image_size", contentLength)
                    }
                    if (call is l) call.c()
                    // When network info was captured, its e and f fields get the wall-clock start
                    // and end times, and the remote address is filled from the response.c() list
                    // or the request info.
                    ttnetInfo?.let {
                        it.e = this.startTime
                        it.f = System.currentTimeMillis()
                        resolveRemoteAddress(it, response.c(), requestInfo, null)
                    }
                    // Every registered listener is told of the success, with duration completeTime
                    // minus submitTime, the URL from okResponse.a(), the adjusted content length
                    // and no exception.
                    if (loaderMonitorListeners.isNotEmpty()) {
                        for (listener in loaderMonitorListeners) {
                            listener.onFetchSuccess(
                                fetchState.completeTime - fetchState.submitTime,
                                fetchState.submitTime,
                                okResponse.a(),
                                contentLength,
                                ttnetInfo,
                                null,
                                extraInfo
                            )
                        }
                    }
                    onFetchFinished(fetchState, true, fetchState.completeTime - fetchState.submitTime)
                } catch (e: Exception) {
                    if (call.e()) {
                        callback.onCancellation()
                    } else {
                        handleResponseError(response, e)
                    }
                } finally {
                    // Cleanup runs whether the response succeeded or failed; a Throwable from it
                    // is logged under the OkHttpNetworkFetchProducer tag and not rethrown.
                    if (ribEnable) com.bytedance.frameworks.baselib.network.connectionclass.b.a().d()
                    try {
                        com.bytedance.frameworks.baselib.network.http.parser.c.a(inputStream)
                        call.b()
                    } catch (t: Throwable) {
                        com.bytedance.common.utility.f.c("OkHttpNetworkFetchProducer", "InputStream can't be closed!", t)
                    }
                }
            }

            override fun a(call: b_2<com.bytedance.retrofit2.c.e>, response: v<com.bytedance.retrofit2.c.e>) {}

            // Handles a call that ended without a usable response. A Throwable that is not an
            // Exception is wrapped in a new Exception with its message and cause, so
            // handleResponseError always receives an Exception.
            override fun a(call: b_2<com.bytedance.retrofit2.c.e>, throwable: Throwable) {
                this.startTime = System.currentTimeMillis()
                if (ribEnable) com.bytedance.frameworks.baselib.network.connectionclass.b.a().d()
                if (call.e()) {
                    callback.onCancellation()
                } else {
                    handleResponseError(null, (throwable as? Exception) ?: Exception(throwable.message, throwable.cause))
                }
            }

            // Shared error path. It pulls network info from the call when none was captured and
            // keeps an earlier positive e value. It also records the exception message in the u
            // object, then reports failure to the pipeline before notifying listeners. Anything it
            // throws is logged and swallowed.
            private fun handleResponseError(response: v<*>?, e: Exception) {
                try {
                    if (ttnetInfo == null && call is IRequestInfo) {
                        val tmpObj = (call as IRequestInfo).d()
                        if (tmpObj is com.bytedance.ttnet.b.b) {
                            ttnetInfo = tmpObj
                        }
                    }
                    if (call is l) call.c()
                    resolveRemoteAddress(ttnetInfo, response?.c(), requestInfo, e)
                    ttnetInfo?.let {
                        it.f = System.currentTimeMillis()
                        if (it.e <= 0) it.e = this.startTime
                        it.u?.let { info ->
                            try {
                                info.put("ex", e.message)
                            } catch (t: Throwable) {
                                com.bytedance.common.utility.f.c("OkHttpNetworkFetchProducer", "Put extraInfo error", t)
                            }
                        }
                    }
                    callback.onFailure(e)
                    handleFetchException(response, fetchState, e, ttnetInfo)
                } catch (t: Throwable) {
                    com.bytedance.common.utility.f.c("OkHttpNetworkFetchProducer", "callHandleException exception", t)
                }
            }
        })
    }

    /**
     * Reports a failed fetch to listeners. If completeTime is not after submitTime, the duration
     * is measured up to now instead; e.g. completeTime 0 and submitTime 1000, at now 1600, give
     * 600.
     */
    private fun handleFetchException(
        response: v<*>?,
        fetchState: FetchTimingState?,
        e: Throwable?,
        ttnetInfo: com.bytedance.ttnet.b.b?
    ) {
        val state = fetchState ?: return
        val submitTime = state.submitTime
        var duration = state.completeTime - state.submitTime
        if (duration <= 0) {
            duration = SystemClock.elapsedRealtime() - state.submitTime
        }
        var url: String? = null
        // url starts null, so it is taken from response.a().a() when there is a response, and
        // otherwise from the state's uri.
        if (com.bytedance.common.utility.k.a(url)) {
            url = if (response != null) response.a().a() else state.uri.toString()
        }
        com.bytedance.common.utility.f.b("OkHttpNetworkFetchProducer", "exception for ttnet response url = $url exception = $e")
        onFetchFinished(state, false, duration)
        for (listener in loaderMonitorListeners) {
            listener.onFetchFailure(duration, submitTime, url, ttnetInfo, e, null)
        }
    }

    private fun onFetchFinished(fetchState: FetchTimingState, success: Boolean, duration: Long) {
    }

    companion object {
        /**
         * One list shared by all fetcher instances. Registration appends, so a listener added
         * twice is notified twice, and nothing here removes entries.
         */
        private val loaderMonitorListeners = ArrayList<LoaderMonitorListener>()

        fun addLoaderMonitorListeners(loaderMonitorListeners: List<LoaderMonitorListener>) {
            RetrofitNetworkFetcher.loaderMonitorListeners.addAll(loaderMonitorListeners)
        }

        // Fills in the remote IP when it is still missing: from the response headers,
        // then the request info, then the exception message.
        private fun resolveRemoteAddress(
            ttnetInfo: a_2<*>?,
            headers: List<com.bytedance.retrofit2.a.b>?,
            requestInfo: com.bytedance.ttnet.b.e?,
            e: Exception?
        ) {
            var remoteIp: String? = null
            // Nothing changes when ttnetInfo is null or when its a field does not pass the check,
            // so an address already set is kept.
            if (ttnetInfo == null) return
            try {
                if (!com.bytedance.common.utility.k.a(ttnetInfo.a)) return

                if (!headers.isNullOrEmpty()) {
                    // The loop does not stop at a match, so when several x-net-info.remoteaddr
                    // headers are present the last one wins.
                    for (header in headers) {
                        if ("x-net-info.remoteaddr".equals(header.a(), ignoreCase = true)) {
                            remoteIp = header.b()
                        }
                    }
                }
                if (com.bytedance.common.utility.k.a(remoteIp) && requestInfo != null) {
                    remoteIp = requestInfo.a
                }

                if (com.bytedance.common.utility.k.a(remoteIp)) {
                    remoteIp = parseRemoteIpFromMessage(e)
                }
                if (com.bytedance.common.utility.k.a(remoteIp)) return

                // The address found is written to ttnetInfo.a and also, when present, to the
                // nested b object's a field.
                ttnetInfo.a = remoteIp
                if (ttnetInfo.b != null) {
                    ttnetInfo.b.a = remoteIp
                }
            } catch (t: Throwable) {
                com.bytedance.common.utility.f.c("OkHttpNetworkFetchProducer", "getHostAddress remote ip error", t)
            }
        }

        // Takes the first '|'-separated part of the message when there are at least two parts.
        private fun parseRemoteIpFromMessage(e: Throwable?): String {
            // Returns an empty string when there is no exception, no message, or fewer than two
            // parts. For example, "a|b" gives "a", while "a|" gives "" because the trailing empty
            // part is dropped first.
            var remoteIp = ""
            try {
                val e2 = e ?: return remoteIp
                val message = e2.message ?: return remoteIp
                val values = message.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }
                if (values.size >= 2) {
                    remoteIp = values[0]
                    com.bytedance.common.utility.f.b("OkHttpNetworkFetchProducer", "getHostAddress remoteIp = $remoteIp")
                }
            } catch (t: Throwable) {
                com.bytedance.common.utility.f.c("OkHttpNetworkFetchProducer", "getHostAddress remote ip error", t)
            }
            return remoteIp
        }
    }

    /**
     * State for one request, carried by the pipeline between fetch, completion and buildExtraMap;
     * the three times are elapsedRealtime stamps and stay 0 until set.
     */
    class FetchTimingState(consumer: Consumer<EncodedImage>, producerContext: ProducerContext) :
        FetchState(consumer, producerContext) {
        var submitTime: Long = 0
        var responseTime: Long = 0
        var completeTime: Long = 0
        /**
         * Byte offset for a ranged request; doFetch adds a Range header only when it is positive.
         */
        val requestOffset: Long = 0
    }
}
