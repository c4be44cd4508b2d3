// The minified android.arch.persistence.db names LavaDatabase calls, mapped onto the served API.
package android.arch.persistence.db

fun SupportSQLiteDatabase.c(sql: String) = execSQL(sql)
fun SupportSQLiteDatabase.e(): Int = version
fun SupportSQLiteOpenHelper.a(): SupportSQLiteDatabase = writableDatabase
