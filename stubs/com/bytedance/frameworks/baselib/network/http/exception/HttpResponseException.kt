// Stand-in for the vendor network library's HTTP error (com.bytedance.frameworks.baselib.network,
// not in the tree nor served): thrown by a call whose answer has a status other than 2xx.
package com.bytedance.frameworks.baselib.network.http.exception

import java.io.IOException

class HttpResponseException(val statusCode: Int, message: String?) : IOException(message)
