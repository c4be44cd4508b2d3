// Stand-in for the vendor's typed body (com.bytedance.retrofit2, not served; minified c.e =
// TypedInput, c.d = TypedByteArray): x_() its stream, b() its length.
package com.bytedance.retrofit2.c

import java.io.ByteArrayInputStream
import java.io.InputStream

interface e {
    fun x_(): InputStream
    fun b(): Long
}

class d(val mimeType: String?, val bytes: ByteArray) : e {
    override fun x_(): InputStream = ByteArrayInputStream(bytes)
    override fun b(): Long = bytes.size.toLong()
}
