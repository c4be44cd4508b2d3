// Stand-in for the vendor's Retrofit fork annotations (com.bytedance.retrofit2.http, not served):
// read by com.bytedance.retrofit2.Retrofit to build the HTTP request of an interface method.
package com.bytedance.retrofit2.http

annotation class GET(val value: String)
annotation class POST(val value: String)
annotation class DELETE(val value: String)
/** A query parameter; an array or Iterable (e.g. a vararg) repeats it, null leaves it out. */
annotation class Query(val value: String)
/** A form field of a @FormUrlEncoded body; arrays and Iterables repeat it. */
annotation class Field(val value: String)
annotation class FieldMap
annotation class FormUrlEncoded
annotation class Header(val value: String)
annotation class Body
/** The url, relative to the base url, replacing the method's path. */
annotation class Url
/** Headers from a Map of name to value; null adds none. */
annotation class HeaderMap
/** Headers from a List of com.bytedance.retrofit2.a.b; null adds none. */
annotation class HeaderList
