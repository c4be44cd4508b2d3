// Stand-in for the vendor's Retrofit fork (com.bytedance.retrofit2, not served): create() turns an
// annotated interface into calls that send HTTP with HttpURLConnection through the interceptors and
// parse the answer with the converters; return types other than b_2 go through a CallAdapter.Factory.
package com.bytedance.retrofit2

import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException
import com.bytedance.retrofit2.a.RawResponse
import com.bytedance.retrofit2.a.Request
import com.bytedance.retrofit2.http.*
import java.io.IOException
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Retrofit(
    private val baseUrl: String,
    /** Kept by reference: interceptors added to the list later apply too. */
    private val interceptors: List<com.bytedance.retrofit2.b.a>,
    private val converterFactories: List<Converter.Factory>,
    private val callAdapterFactories: List<CallAdapter.Factory>,
    internal val executor: Executor = Executors.newCachedThreadPool()
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> a(service: Class<T>): T = create(service)

    fun <T> create(service: Class<T>): T =
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.declaringClass == Any::class.java) method.invoke(this, *(args ?: emptyArray()))
            else invoke(method, args)
        } as T

    private fun invoke(method: Method, args: Array<Any?>?): Any? {
        val returnType = method.genericReturnType
        val request = buildRequest(method, args)
        if (CallAdapter.rawType(returnType) == b_2::class.java) {
            return HttpCall<Any?>(request, CallAdapter.upperBound(0, returnType as ParameterizedType))
        }
        val adapter = callAdapterFactories.firstNotNullOfOrNull { it.get(returnType, method.annotations as Array<out java.lang.annotation.Annotation>, this) }
            ?: throw IllegalArgumentException("No call adapter for $returnType of ${method.name}")
        return adapter.adapt(HttpCall<Any?>(request, adapter.responseType()))
    }

    private fun buildRequest(method: Method, args: Array<Any?>?): Request {
        // A method with none of the GET, POST or DELETE annotations is sent as a GET to the base
        // URL in this stub, unlike Retrofit, which rejects a service method that has no HTTP
        // method annotation.
        var httpMethod = "GET"
        var path = ""
        for (annotation in method.annotations) when (annotation) {
            is GET -> { httpMethod = "GET"; path = annotation.value }
            is POST -> { httpMethod = "POST"; path = annotation.value }
            is DELETE -> { httpMethod = "DELETE"; path = annotation.value }
        }
        val query = StringBuilder()
        val form = StringBuilder()
        val headers = ArrayList<com.bytedance.retrofit2.a.b>()
        var body: com.bytedance.retrofit2.c.d? = null
        method.parameterAnnotations.forEachIndexed { i, annotations ->
            val value = args?.get(i)
            for (annotation in annotations) when (annotation) {
                is Query -> each(value) { append(query, annotation.value, it) }
                is Field -> each(value) { append(form, annotation.value, it) }
                is FieldMap -> (value as Map<*, *>).forEach { (k, v) -> each(v) { append(form, k.toString(), it) } }
                is Header -> if (value != null) headers.add(com.bytedance.retrofit2.a.b(annotation.value, value.toString()))
                is Url -> path = value.toString()
                is HeaderMap -> (value as Map<*, *>?)?.forEach { (k, v) -> headers.add(com.bytedance.retrofit2.a.b(k.toString(), v.toString())) }
                is HeaderList -> (value as List<*>?)?.forEach { headers.add(it as com.bytedance.retrofit2.a.b) }
                is Body -> body = value as? com.bytedance.retrofit2.c.d
                    ?: com.bytedance.retrofit2.c.d("text/plain; charset=UTF-8", value.toString().toByteArray())
            }
        }
        if (form.isNotEmpty()) body = com.bytedance.retrofit2.c.d("application/x-www-form-urlencoded", form.toString().toByteArray())
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/') +
            (if (query.isEmpty()) "" else (if ('?' in path) "&" else "?") + query)
        return Request(httpMethod, url, headers, body)
    }

    private fun each(value: Any?, action: (Any) -> Unit) = when (value) {
        null -> Unit
        is Array<*> -> value.forEach { if (it != null) action(it) }
        is Iterable<*> -> value.forEach { if (it != null) action(it) }
        else -> action(value)
    }

    private fun append(to: StringBuilder, name: String, value: Any) {
        if (to.isNotEmpty()) to.append('&')
        to.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> convert(body: com.bytedance.retrofit2.c.e, type: Type): T = when (type) {
        com.bytedance.retrofit2.c.e::class.java, com.bytedance.retrofit2.c.d::class.java -> body as T
        String::class.java -> String(body.x_().use { it.readBytes() }, Charsets.UTF_8) as T
        else -> (converterFactories.firstNotNullOfOrNull { it.responseBodyConverter(type) }
            ?: throw IllegalArgumentException("No converter for $type")).convert(body) as T
    }

    private inner class HttpCall<T>(private val request: Request, private val responseType: Type) : b_2<T> {
        @Volatile private var canceled = false
        @Volatile private var connection: HttpURLConnection? = null

        /** Runs the interceptors, then the network; a status other than 2xx throws HttpResponseException. */
        override fun a(): v<T> {
            val response = Chain(0, request).a(request)
            if (!response.d()) throw HttpResponseException(response.b(), response.a().reason)
            return v(response.a(), convert<T>(response.a().body, responseType))
        }

        override fun a(callback: e<T>) = executor.execute {
            val response = try { a() } catch (t: Throwable) { callback.a(this, t); return@execute }
            (callback as? k<T>)?.b(this, response)
            callback.a(this, response)
        }

        override fun b() { canceled = true; connection?.disconnect() }
        override fun e(): Boolean = canceled
        override fun f(): b_2<T> = HttpCall(request, responseType)

        private inner class Chain(private val index: Int, private val request: Request) : com.bytedance.retrofit2.b.a.a_2 {
            override fun a(): Request = request
            override fun a(request: Request): v<*> =
                if (index < interceptors.size) interceptors[index].a(Chain(index + 1, request)) else send(request)
        }

        private fun send(request: Request): v<*> {
            if (canceled) throw IOException("Canceled")
            val conn = URL(request.url).openConnection() as HttpURLConnection
            connection = conn
            try {
                conn.requestMethod = request.method
                request.c().forEach { conn.addRequestProperty(it.a(), it.b()) }
                request.body?.let { body ->
                    conn.doOutput = true
                    body.mimeType?.let { conn.setRequestProperty("Content-Type", it) }
                    conn.outputStream.use { it.write(body.bytes) }
                }
                val status = conn.responseCode
                val bytes = (if (status >= 400) conn.errorStream else conn.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
                val headers = conn.headerFields.filterKeys { it != null }
                    .flatMap { (name, values) -> values.map { com.bytedance.retrofit2.a.b(name, it) } }
                val body = com.bytedance.retrofit2.c.d(conn.contentType, bytes)
                return v(RawResponse(request.url, status, conn.responseMessage ?: "", headers, body), body)
            } finally {
                conn.disconnect()
            }
        }
    }
}

/** Turns a b_2 into the interface method's return type; responseType() is the body type to parse. */
interface CallAdapter<T> {
    fun responseType(): Type
    fun <R> adapt(call: b_2<R>): T

    abstract class Factory {
        abstract fun get(returnType: Type, annotations: Array<out java.lang.annotation.Annotation>, retrofit: Retrofit): CallAdapter<*>?
        protected fun getRawType(type: Type): Class<*> = rawType(type)
        protected fun getParameterUpperBound(index: Int, type: ParameterizedType): Type = upperBound(index, type)
    }

    companion object {
        internal fun rawType(type: Type): Class<*> = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as Class<*>
            is WildcardType -> rawType(type.upperBounds[0])
            is GenericArrayType -> java.lang.reflect.Array.newInstance(rawType(type.genericComponentType), 0).javaClass
            else -> throw IllegalArgumentException("Unexpected type $type")
        }

        internal fun upperBound(index: Int, type: ParameterizedType): Type =
            type.actualTypeArguments[index].let { if (it is WildcardType) it.upperBounds[0] else it }
    }
}

/** Parses a raw answer body into a value; a Factory offers one for a type or null. */
fun interface Converter<F, T> {
    fun convert(value: F): T

    abstract class Factory {
        abstract fun responseBodyConverter(type: Type): Converter<com.bytedance.retrofit2.c.e, *>?
    }
}
