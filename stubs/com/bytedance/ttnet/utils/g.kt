// Stand-in for TTNet's exception text helper (com.bytedance.ttnet.utils, not served; minified g): a(t) the
// throwable's class and message, null without one.
package com.bytedance.ttnet.utils

object g {
    @JvmStatic fun a(t: Throwable?): String? = t?.let { "${it.javaClass.name}: ${it.message}" }
}
