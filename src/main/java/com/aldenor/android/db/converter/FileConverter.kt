/*
 * Room converters that map a nullable File to its path string and back.
 */
package com.aldenor.android.db.converter

import android.arch.persistence.room.TypeConverter
import java.io.File

class FileConverter {
    @TypeConverter
    fun fileToString(file: File?): String {
        return file?.path ?: ""
    }

    @TypeConverter
    fun stringToFile(value: String): File? {
        // The empty string stands for a null File, which mirrors fileToString writing "" for null.
        return if (value == "") null else {
            File(value)
        }
    }
}
