// The minified Room 1.1.1 names LavaDatabase calls, mapped onto the served android.arch.persistence.room API.
package android.arch.persistence.room

import android.arch.persistence.db.SupportSQLiteOpenHelper

fun <T : RoomDatabase> RoomDatabase.Builder<T>.a(): RoomDatabase.Builder<T> = allowMainThreadQueries()
fun <T : RoomDatabase> RoomDatabase.Builder<T>.b(): RoomDatabase.Builder<T> = fallbackToDestructiveMigration()
fun RoomDatabase.b(): SupportSQLiteOpenHelper = openHelper
fun RoomDatabase.e() = close()
