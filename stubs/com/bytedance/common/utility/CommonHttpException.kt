// Stand-in for the vendor utility's HTTP error (com.bytedance.common.utility, not served): a failed request
// with its status code (0 when no answer came).
package com.bytedance.common.utility

class CommonHttpException(val statusCode: Int, message: String?) : Exception(message)
