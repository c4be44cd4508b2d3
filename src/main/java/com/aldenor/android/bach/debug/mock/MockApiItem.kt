/*
 * Holds one mock-able API endpoint, with its path, its method and whether its switch is on; two
 * items are compared by path and method.
 */
package com.aldenor.android.bach.debug.mock

class MockApiItem {
    fun getPath() = apiPath
    fun getMethod() = apiMethod

    fun setEnabled(enabled: Boolean) {
        mockEnabled = enabled
    }
    fun isEnabled() = mockEnabled

    private var name = ""
    private var apiPath = ""
    private var apiMethod = ""
    private var mockEnabled = false

    /**
     * The name and the enabled state play no part in equality.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? MockApiItem)?.let { it.apiPath == apiPath && it.apiMethod == apiMethod } ?: false
    }
}
