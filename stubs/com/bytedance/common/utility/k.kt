// Stand-in for the vendor's string utility (com.bytedance.common.utility, not served; minified k): a(s) is "null or empty".
package com.bytedance.common.utility

object k {
    @JvmStatic fun a(s: CharSequence?): Boolean = s.isNullOrEmpty()
}
