/*
 * Defines the app's Room database over the listed entities at schema version 4, with one DAO
 * accessor per group of tables. getDatabase builds it lazily under a lock and registers a logging
 * callback and three migrations, which Room can chain to bring a file from version 1, 2 or 3 up to
 * 4. If the call that follows the build throws, the error is reported and a database built at the
 * same path without the migrations is used instead. The result is cached in the companion for
 * every later call.
 */
package com.aldenor.android.db

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.db.a
import android.arch.persistence.db.c
import android.arch.persistence.db.e
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.a
import android.arch.persistence.room.b
import android.arch.persistence.room.e
import android.arch.persistence.room.migration.Migration
import android.content.Context
import android.util.Log
import com.bytedance.article.common.monitor.report.ExceptionReporter
import com.bytedance.common.utility.DebugLogger

/**
 * Room checks this version against the one stored in the file when it opens it, so raising it
 * needs a Migration from the older number, added in getDatabase.
 */
@Database(entities = [
    User::class,
    PlaylistEntity::class,
    AlbumEntity::class , FeedEntity::class,
    Track::class,
    ArtistEntity::class,
    AlbumArtistLink::class,
    TrackPlaylistLink::class,
    Media::class,
    TrackArtistEntity::class,
    GroupUserLink::class,
    ChannelEntity::class,
    ChartEntity::class,
    OwnerVibe::class,
    PlayingListEntity::class,
    TitleEntity::class,
    UploadItem::class
], version = 4)
abstract class LavaDatabase : RoomDatabase() {
    private object VersionLogCallback : Callback() {
        /**
         * Runs each time Room opens the file and logs the result of db.e() under the DATABASE_NAME
         * tag.
         */
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            DebugLogger.i(DATABASE_NAME, "database version ${db.e()}")
        }
    }

    object MigrationV1ToV2 : Migration(1, 2) {
        /**
         * The column is added first so the copy below can select it from the old table; existing
         * rows get '{}' from the default.
         */
        override fun migrate(database: SupportSQLiteDatabase) {
            database.c("ALTER TABLE playing_list ADD COLUMN audioEventDataStr TEXT not null default('{}')")

            // Rebuilds playing_list through a temporary table keyed by id; dropping any leftover
            // temporary table first keeps the create from failing.
            database.c("DROP TABLE IF EXISTS playing_list_tmp")
            database.c("create TABLE playing_list_tmp (id TEXT NOT NULL, createTime INTEGER NOT NULL, playListId TEXT NOT NULL,audioEventDataStr TEXT not null default('{}'), PRIMARY KEY(id))")
            database.c("insert into playing_list_tmp select id,createTime,playListId,audioEventDataStr from playing_list")
            // The index is dropped before the old table and created again after the rename, so the
            // rebuilt table keeps the same index name on id.
            database.c("DROP INDEX IF EXISTS `index_playing_list_id`")
            database.c("drop TABLE playing_list")
            database.c("ALTER TABLE playing_list_tmp rename to playing_list")
            database.c("CREATE INDEX `index_playing_list_id` ON `playing_list` (`id`)")
        }
    }

    object MigrationV2ToV3: Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.c("ALTER TABLE `user` ADD COLUMN `countRecentlyPlayedPlaylist` INTEGER NOT NULL DEFAULT 0")
            database.c("ALTER TABLE `user` ADD COLUMN `countRecentlyPlayedAlbum` INTEGER NOT NULL DEFAULT 0")
        }
    }

    object MigrationV3ToV4 : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // These DROP INDEX statements have no IF EXISTS, so both indexes must exist at version
            // 3 or the migration throws.
            database.c("DROP  INDEX `index_playlist_playlistId`")
            database.c("DROP  INDEX `index_playlist_ownerId`")
            // The table is replaced rather than altered, so playlist rows stored before version 4
            // are not carried over; the new columns and indexes must match what Room expects for
            // the playlist entity.
            database.c("DROP TABLE playlist")
            database.c("CREATE TABLE IF NOT EXISTS `playlist` (`playlistId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `urlCover` TEXT NOT NULL, `urlBackground` TEXT NOT NULL, `countTracks` INTEGER NOT NULL, `tags` TEXT NOT NULL, `timeCreated` INTEGER NOT NULL, `timeUpdated` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `isCollected` INTEGER NOT NULL, `isPublic` INTEGER NOT NULL, `countCollected` INTEGER NOT NULL, `countShared` INTEGER NOT NULL, `countPlayed` INTEGER NOT NULL, `countComments` INTEGER NOT NULL, `ownerId` TEXT NOT NULL, `shareUrl` TEXT NOT NULL, `isDefaultCover` INTEGER NOT NULL, `isFeatured` INTEGER NOT NULL, `recommendReason` TEXT, PRIMARY KEY(`playlistId`))")
            database.c("CREATE  INDEX `index_playlist_playlistId` ON `playlist` (`playlistId`)")
            database.c("CREATE  INDEX `index_playlist_ownerId` ON `playlist` (`ownerId`)")
        }
    }

    companion object {
        /**
         * Used both as the database file name and as the log tag in VersionLogCallback.
         */
        private const val DATABASE_NAME = "drift_database.db"
        private var instance: LavaDatabase? = null
        private val LOCK = Object()
        fun getDatabase(context: Context): LavaDatabase {
            // The outer check skips the lock once the instance is set; the inner check stops a
            // thread that waited on LOCK from building a second database.
            if (instance == null) {
                synchronized(LOCK) {
                    if (instance == null) {
                        val databaseFile = context.getDatabasePath(DATABASE_NAME)
                        val databaseFilePath = databaseFile.absolutePath
                        Log.d("LavaDatabase", databaseFilePath)
                        // With all three migrations added, Room applies them in sequence, e.g. a
                        // version 2 file runs MigrationV2ToV3 and then MigrationV3ToV4.
                        val builder = Room.databaseBuilder(context, LavaDatabase::class.java, databaseFilePath)
                            .b()
                            .a()
                            .addCallback(VersionLogCallback)
                            .addMigrations(MigrationV1ToV2)
                            .addMigrations(MigrationV2ToV3)
                            .addMigrations(MigrationV3ToV4)
                        val db : LavaDatabase = builder.build()

                        // Any Exception from db.b().a() goes to the catch: e() is called on the
                        // first database, the error goes to ExceptionReporter, and the fallback
                        // becomes the instance.
                        try {
                            db.b().a()
                            instance = db as LavaDatabase
                        } catch (e: Exception) {
                            db.e()
                            ExceptionReporter.report(e)
                            instance = buildFallbackDatabase(context, databaseFilePath)
                        }

                    }
                }
            }
            // Both branches above assign instance, so it is non-null here; if the fallback build
            // throws, getDatabase exits before this line and the next call tries the whole build
            // again.
            return instance!!
        }

        /**
         * Uses the same path and the logging callback, but no migrations and no a() step.
         */
        private fun buildFallbackDatabase(context: Context, databaseFilePath: String) : LavaDatabase {
            val resultDb = Room.databaseBuilder(context, LavaDatabase::class.java, databaseFilePath)
                .b()
                .addCallback(VersionLogCallback).build()
            return resultDb as LavaDatabase
        }
    }

    /**
     * Room generates the bodies of these accessors.
     */
    abstract fun uploadItemDao() : UploadItemDao
    abstract fun userDao(): UserDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun albumDao(): AlbumDao
    abstract fun titleDao(): TitleDao
    abstract fun artistDao(): ArtistDao
    abstract fun trackDao(): TrackDao
    abstract fun feedChannelDao(): FeedChannelDao
    abstract fun ownerVibeDao(): OwnerVibeDao
    abstract fun mediaDao(): MediaDao
    abstract fun playingListDao(): PlayingListDao
}
