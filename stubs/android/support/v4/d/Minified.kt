// The minified support-library name the code calls (android.support.v4.d.a = ArrayMap), mapped onto the served class.
package android.support.v4.d

typealias a<K, V> = android.support.v4.util.ArrayMap<K, V>
