/*
 * Empty class in the converter package, holding no fields or methods.
 */
package com.aldenor.android.db.converter

class EmptyConverterI {
}
