/*
 * Pairs each search action kind with the string value it carries.
 */
package com.aldenor.android.bach.search.model

enum class ActionType(val value: String) {
    Type("inputs"),
    Suggestion("correlate"),
    Hot("trends"),
    History("history")
}
