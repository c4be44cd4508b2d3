/*
 * Defines the schema for seventeen SQLite tables, opens the database file through a
 * RoomOpenHelper, and hands out data-access objects that are built lazily. createOpenHelper wires
 * an anonymous RoomOpenHelper.Delegate, and RoomOpenHelper calls its createAllTables,
 * dropAllTables, validateMigration, onCreate and onOpen hooks as the file is created, reset,
 * upgraded and opened. The same seventeen table names appear in createAllTables, dropAllTables,
 * validateMigration, clearAllTables and createInvalidationTracker, so a table added or renamed in
 * one of these places has to change in all five. Each DAO getter caches its instance in a volatile
 * field, guarded by this object's monitor, so every caller gets one shared instance per database
 * object.
 */
package com.aldenor.android.db;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Subclass of LavaDatabase that supplies the open helper, the invalidation tracker, table clearing
 * and eleven DAO accessors, all as overrides. The field names below do not match the DAO types
 * they hold, so always find a cache field through the getter that assigns it.
 */
public class LavaDatabase_Impl extends LavaDatabase {
    /**
     * Cache for the AlbumDao returned by albumDao(), filled with an AlbumDao_Impl. Because the
     * field is volatile, the getter's unlocked null check sees an instance that another thread has
     * fully published.
     */
    private volatile AlbumDao feedDao;

    /**
     * Cache for the ArtistDao returned by artistDao(), filled with an ArtistDaoImpl on first
     * request.
     */
    private volatile ArtistDao artistDao;

    /**
     * Cache for the FeedChannelDao returned by feedChannelDao(), filled with a FeedChannelDao_Impl
     * on first request.
     */
    private volatile FeedChannelDao channelDao;

    /**
     * Cache for the OwnerVibeDao returned by ownerVibeDao(), filled with a VibeDaoImpl on first
     * request.
     */
    private volatile OwnerVibeDao chartDao;

    /**
     * Cache for the PlaylistDao returned by playlistDao(), filled with a PlaylistDao2. albumDao()
     * never reads or writes this field.
     */
    private volatile PlaylistDao albumDao;

    /**
     * Cache for the MediaDao returned by mediaDao(), filled with a PlayerMediaDao on first
     * request.
     */
    private volatile MediaDao vibeDao;

    /**
     * Cache for the PlayingListDao returned by playingListDao(), filled with a PlayingListDaoImpl.
     * uploadItemDao() does not use this field.
     */
    private volatile PlayingListDao uploadItemDao;

    /**
     * Cache for the TrackDao returned by trackDao(), filled with a TrackDaoImpl on first request.
     */
    private volatile TrackDao mediaDao;

    /**
     * Cache for the TitleDao returned by titleDao(), filled with a TitleDaoImpl on first request.
     */
    private volatile TitleDao trackDao;

    /**
     * Cache for the UploadItemDao returned by uploadItemDao(), filled with an UploadItemDao2.
     * userDao() does not use this field.
     */
    private volatile UploadItemDao userDao;

    /**
     * Cache for the UserDao returned by userDao(), filled with a UserDaoImpl. playlistDao() does
     * not use this field.
     */
    private volatile UserDao playlistDao;

    /**
     * Builds the SupportSQLiteOpenHelper that the base class uses for connections. A
     * RoomOpenHelper is placed between the platform callback and the delegate below, so creation,
     * upgrade and open events reach the schema code in this file.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The 4 given to the Delegate is the schema version; RoomOpenHelper compares it with the
        // file's stored version to choose between create, upgrade and a plain open. The first
        // string passed after the delegate is the identity hash. It must equal the value that
        // createAllTables writes into room_master_table, because RoomOpenHelper checks the stored
        // hash on open and throws when they differ.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
            // Runs on a brand-new database file, and again after dropAllTables when a destructive
            // fallback resets the schema. Every statement uses CREATE TABLE IF NOT EXISTS, so a
            // table that already exists is left as it is.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The user table is keyed by the text uid. All nineteen columns are NOT NULL, so
                // every insert must provide a value for each one; otherwise SQLite rejects the row
                // with a constraint error.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`uid` TEXT NOT NULL, `shortId` TEXT NOT NULL, `nickname` TEXT NOT NULL, `uniqueName` TEXT NOT NULL, `birthday` TEXT NOT NULL, `avatarUrl` TEXT NOT NULL, `backgroundUrl` TEXT NOT NULL, `gender` TEXT NOT NULL, `signature` TEXT NOT NULL, `region` TEXT NOT NULL, `userSource` INTEGER NOT NULL, `countRecentlyPlayed` INTEGER NOT NULL, `countRecentlyPlayedPlaylist` INTEGER NOT NULL, `countRecentlyPlayedAlbum` INTEGER NOT NULL, `countTrackCollection` INTEGER NOT NULL, `countAlbumCollection` INTEGER NOT NULL, `countArtistCollection` INTEGER NOT NULL, `countPlaylistCollection` INTEGER NOT NULL, `tags` TEXT NOT NULL, PRIMARY KEY(`uid`))");
                // The playlist table is keyed by playlistId. Of its twenty-one columns,
                // recommendReason is the only one that may hold NULL, and validateMigration
                // mirrors this with notNull set to false for that column alone.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `playlist` (`playlistId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `urlCover` TEXT NOT NULL, `urlBackground` TEXT NOT NULL, `countTracks` INTEGER NOT NULL, `tags` TEXT NOT NULL, `timeCreated` INTEGER NOT NULL, `timeUpdated` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `isCollected` INTEGER NOT NULL, `isPublic` INTEGER NOT NULL, `countCollected` INTEGER NOT NULL, `countShared` INTEGER NOT NULL, `countPlayed` INTEGER NOT NULL, `countComments` INTEGER NOT NULL, `ownerId` TEXT NOT NULL, `shareUrl` TEXT NOT NULL, `isDefaultCover` INTEGER NOT NULL, `isFeatured` INTEGER NOT NULL, `recommendReason` TEXT, PRIMARY KEY(`playlistId`))");
                // A non-unique index on playlistId; it has no UNIQUE keyword, which matches the
                // false unique flag that validateMigration expects under this exact index name.
                _db.execSQL("CREATE  INDEX `index_playlist_playlistId` ON `playlist` (`playlistId`)");
                // Indexes playlist by ownerId so that queries filtering on the owner can avoid a
                // full table scan. validateMigration expects this index name as well.
                _db.execSQL("CREATE  INDEX `index_playlist_ownerId` ON `playlist` (`ownerId`)");
                // The album table is keyed by album_id; recommendReason is its only nullable
                // column, just as in playlist.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `album` (`album_id` TEXT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `subType` TEXT NOT NULL, `intro` TEXT NOT NULL, `company` TEXT NOT NULL, `countTracks` INTEGER NOT NULL, `urlPic` TEXT NOT NULL, `timePublished` INTEGER NOT NULL, `tags` TEXT NOT NULL, `countComment` INTEGER NOT NULL, `countCollected` INTEGER NOT NULL, `countShared` INTEGER NOT NULL, `countPlayed` INTEGER NOT NULL, `isCollected` INTEGER NOT NULL, `shareUrl` TEXT NOT NULL, `recommendReason` TEXT, PRIMARY KEY(`album_id`))");
                // A non-unique index on album's key column, named exactly as validateMigration
                // expects it.
                _db.execSQL("CREATE  INDEX `index_album_album_id` ON `album` (`album_id`)");
                // AUTOINCREMENT makes SQLite issue ever-increasing ids for feed rows and never
                // reuse the id of a deleted row. The counter lives in sqlite_sequence, which
                // clearAllTables does not reset.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `feed` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` TEXT NOT NULL, `groupType` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `channelId` TEXT NOT NULL, `requestId` TEXT NOT NULL)");
                // A composite index with groupId first. SQLite can use it for filters on groupId
                // alone or on groupId with groupType, but not for a filter on groupType alone.
                _db.execSQL("CREATE  INDEX `index_feed_groupId_groupType` ON `feed` (`groupId`, `groupType`)");
                // The track table is keyed by track_id. The column `from` must stay in backquotes
                // because FROM is an SQL keyword. album_id here is only a stored value; there is
                // no REFERENCES clause, so SQLite does not check it against the album table.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `track` (`track_id` TEXT NOT NULL, `name` TEXT NOT NULL, `alias` TEXT NOT NULL, `duration` INTEGER NOT NULL, `timePublished` INTEGER NOT NULL, `album_id` TEXT NOT NULL, `countComments` INTEGER NOT NULL, `countShared` INTEGER NOT NULL, `countCollected` INTEGER NOT NULL, `countPlayed` INTEGER NOT NULL, `isCollected` INTEGER NOT NULL, `isExplicit` INTEGER NOT NULL, `vid` TEXT NOT NULL, `shareUrl` TEXT NOT NULL, `immersionVid` TEXT NOT NULL, `immersionImage` TEXT NOT NULL, `defaultBgPic` TEXT NOT NULL, `size` INTEGER NOT NULL, `quality` TEXT NOT NULL, `hr` TEXT NOT NULL, `mr` TEXT NOT NULL, `lr` TEXT NOT NULL, `urlPlayerInfo` TEXT NOT NULL, `from` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`track_id`))");
                // A non-unique index on track_id, named to match the expected index in
                // validateMigration.
                _db.execSQL("CREATE  INDEX `index_track_track_id` ON `track` (`track_id`)");
                // The artist table is keyed by artist_id; all twelve columns are NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `artist` (`artist_id` TEXT NOT NULL, `name` TEXT NOT NULL, `alias` TEXT NOT NULL, `briefIntro` TEXT NOT NULL, `countTracks` INTEGER NOT NULL, `countAlbums` INTEGER NOT NULL, `countSingles` INTEGER NOT NULL, `countCollected` INTEGER NOT NULL, `countShared` INTEGER NOT NULL, `urlPic` TEXT NOT NULL, `coverUrlPic` TEXT NOT NULL, `isCollected` INTEGER NOT NULL, PRIMARY KEY(`artist_id`))");
                // A non-unique index on artist_id, named to match validateMigration.
                _db.execSQL("CREATE  INDEX `index_artist_artist_id` ON `artist` (`artist_id`)");
                // A link table whose composite key (album_id, artist_id) allows each album–artist
                // pair only once. Inserting the same pair a second time raises a conflict that the
                // inserting DAO must handle.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `album_artist` (`album_id` TEXT NOT NULL, `artist_id` TEXT NOT NULL, PRIMARY KEY(`album_id`, `artist_id`))");
                // The composite key (trackId, playlistId) stores a given track at most once per
                // playlist. addTime and sortIndex are ordinary NOT NULL columns kept alongside
                // each link.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `track_playlist` (`trackId` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `addTime` INTEGER NOT NULL, `sortIndex` INTEGER NOT NULL, PRIMARY KEY(`trackId`, `playlistId`))");
                // The player_media table is keyed by vid. authorization and file are its two
                // nullable columns; the other fifteen are NOT NULL.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `player_media` (`vid` TEXT NOT NULL, `type` INTEGER NOT NULL, `groupId` TEXT NOT NULL, `mediaId` TEXT NOT NULL, `playerVersion` INTEGER NOT NULL, `authorization` TEXT, `urlPlayerInfo` TEXT NOT NULL, `videoUrl` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, `loadType` INTEGER NOT NULL, `quality` TEXT NOT NULL, `downloadStatus` INTEGER NOT NULL, `downloadProgress` INTEGER NOT NULL, `downloadId` INTEGER NOT NULL, `file` TEXT, `decryptKey` TEXT NOT NULL, `contentType` TEXT NOT NULL, PRIMARY KEY(`vid`))");
                // A non-unique index on vid, named to match validateMigration.
                _db.execSQL("CREATE  INDEX `index_player_media_vid` ON `player_media` (`vid`)");
                // A link table keyed by the pair (trackId, artistId), so a track–artist pair can
                // appear only once.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `track_artist` (`trackId` TEXT NOT NULL, `artistId` TEXT NOT NULL, PRIMARY KEY(`trackId`, `artistId`))");
                // The key order is groupId, userId, groupType, which differs from the column
                // order. validateMigration therefore gives groupType key position 3 and userId
                // position 2.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `group_user_link` (`groupId` TEXT NOT NULL, `groupType` INTEGER NOT NULL, `userId` TEXT NOT NULL, `linkType` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `userId`, `groupType`))");
                // The channel table is keyed by channel_id. `desc` is quoted because DESC is an
                // SQL keyword.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `channel` (`channel_id` TEXT NOT NULL, `type` TEXT NOT NULL, `channelName` TEXT NOT NULL, `iconUrl` TEXT NOT NULL, `bgUrl` TEXT NOT NULL, `subTitle` TEXT NOT NULL, `desc` TEXT NOT NULL, `boostArtist` TEXT NOT NULL, PRIMARY KEY(`channel_id`))");
                // A non-unique index on channel_id, named to match validateMigration.
                _db.execSQL("CREATE  INDEX `index_channel_channel_id` ON `channel` (`channel_id`)");
                // The chart table is keyed by chart_id. The separate text column named id is not
                // part of the key and has no uniqueness rule.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `chart` (`chart_id` TEXT NOT NULL, `id` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `countTracks` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `releaseDate` INTEGER NOT NULL, `timeCreated` INTEGER NOT NULL, `timeUpdated` INTEGER NOT NULL, `shareUrl` TEXT NOT NULL, PRIMARY KEY(`chart_id`))");
                // A non-unique index on chart_id, named to match validateMigration.
                _db.execSQL("CREATE  INDEX `index_chart_chart_id` ON `chart` (`chart_id`)");
                // The ownerVibe table is keyed by vibe_id. Its mixed-case name must be spelled
                // identically in every table list in this file.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ownerVibe` (`vibe_id` TEXT NOT NULL, `title` TEXT NOT NULL, `bgTrackStartTime` INTEGER NOT NULL, `bgTrackDuration` INTEGER NOT NULL, `countComment` INTEGER NOT NULL, `countLiked` INTEGER NOT NULL, `countShared` INTEGER NOT NULL, `countPlayed` INTEGER NOT NULL, `isLiked` INTEGER NOT NULL, `shareUrl` TEXT NOT NULL, `videoInfo` TEXT NOT NULL, `ownerId` TEXT NOT NULL, `trackId` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`vibe_id`))");
                // A non-unique index on vibe_id, named to match validateMigration.
                _db.execSQL("CREATE  INDEX `index_ownerVibe_vibe_id` ON `ownerVibe` (`vibe_id`)");
                // The playing_list table is keyed by a text column named id; audioEventDataStr is
                // a NOT NULL text column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `playing_list` (`id` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `playListId` TEXT NOT NULL, `audioEventDataStr` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // A non-unique index on the id column of playing_list, named to match
                // validateMigration.
                _db.execSQL("CREATE  INDEX `index_playing_list_id` ON `playing_list` (`id`)");
                // A table named title that also has a column named title; subListIds is stored as
                // a single text value.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `title` (`title_id` TEXT NOT NULL, `title` TEXT NOT NULL, `subListIds` TEXT NOT NULL, PRIMARY KEY(`title_id`))");
                // A non-unique index on title_id, named to match validateMigration.
                _db.execSQL("CREATE  INDEX `index_title_title_id` ON `title` (`title_id`)");
                // upload_item rows get AUTOINCREMENT ids like feed rows. file is the only nullable
                // column; the other eighteen must hold values.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `upload_item` (`item_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file` TEXT, `extra` TEXT NOT NULL, `contentType` INTEGER NOT NULL, `status` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `groupId` TEXT NOT NULL, `groupType` INTEGER NOT NULL, `token` TEXT NOT NULL, `tosHost` TEXT NOT NULL, `serverHost` TEXT NOT NULL, `username` TEXT NOT NULL, `userkey` TEXT NOT NULL, `imageUri` TEXT NOT NULL, `videoId` TEXT NOT NULL, `editId` TEXT NOT NULL, `postId` TEXT NOT NULL)");
                // A non-unique index on item_id, named to match validateMigration.
                _db.execSQL("CREATE  INDEX `index_upload_item_item_id` ON `upload_item` (`item_id`)");
                // The bookkeeping table that holds the schema identity hash. It is not one of the
                // seventeen data tables, so dropAllTables and clearAllTables leave it alone.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE overwrites the existing row with the same id instead of
                // failing, so createAllTables can run again after dropAllTables. The quoted hash
                // must match the identity hash passed to RoomOpenHelper.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"48296635a9920a4e652dd72ca5e781ce\")");
            }

            // Drops the seventeen data tables when RoomOpenHelper falls back to a destructive
            // migration; createAllTables then rebuilds them. SQLite removes each table's indexes
            // along with the table, and room_master_table survives because the following INSERT OR
            // REPLACE overwrites its row.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // IF EXISTS keeps a table that is already missing from aborting the reset. No
                // table declares a foreign key, so the order of these drops does not matter.
                _db.execSQL("DROP TABLE IF EXISTS `user`");
                _db.execSQL("DROP TABLE IF EXISTS `playlist`");
                _db.execSQL("DROP TABLE IF EXISTS `album`");
                _db.execSQL("DROP TABLE IF EXISTS `feed`");
                _db.execSQL("DROP TABLE IF EXISTS `track`");
                _db.execSQL("DROP TABLE IF EXISTS `artist`");
                _db.execSQL("DROP TABLE IF EXISTS `album_artist`");
                _db.execSQL("DROP TABLE IF EXISTS `track_playlist`");
                _db.execSQL("DROP TABLE IF EXISTS `player_media`");
                _db.execSQL("DROP TABLE IF EXISTS `track_artist`");
                _db.execSQL("DROP TABLE IF EXISTS `group_user_link`");
                _db.execSQL("DROP TABLE IF EXISTS `channel`");
                _db.execSQL("DROP TABLE IF EXISTS `chart`");
                _db.execSQL("DROP TABLE IF EXISTS `ownerVibe`");
                _db.execSQL("DROP TABLE IF EXISTS `playing_list`");
                _db.execSQL("DROP TABLE IF EXISTS `title`");
                // The last of the seventeen drops; this list must stay in step with the CREATE
                // statements above.
                _db.execSQL("DROP TABLE IF EXISTS `upload_item`");
            }

            // Called once, after createAllTables has built a new file. It forwards the event to
            // any callbacks registered on the database, in list order.
            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered, and then nothing is
                // forwarded.
                if (LavaDatabase_Impl.this.mCallbacks != null) {
                    // The size is read once, so the loop walks exactly the callbacks present when
                    // it starts.
                    int _size = LavaDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        // Each callback receives the same database handle that createAllTables has
                        // just written to.
                        LavaDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Called on every open, after any create or upgrade has finished.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored on the base class before anything else here runs.
                LavaDatabase_Impl.this.mDatabase = _db;
                // Sets up invalidation tracking on this connection before the user callbacks run,
                // so the tracker is ready by the time any callback executes.
                LavaDatabase_Impl.this.internalInitInvalidationTracker(_db);
                // As in onCreate, a null callback list means there is nothing to notify.
                if (LavaDatabase_Impl.this.mCallbacks != null) {
                    int _size = LavaDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        // Callbacks are told of the open in registration order, one after another.
                        LavaDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // RoomOpenHelper calls this after running migrations. For each of the seventeen tables
            // it builds the expected TableInfo, reads the real one from the file, and throws
            // IllegalStateException at the first mismatch, which aborts the open. Tables outside
            // these seventeen are never examined.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // TableInfo.Column takes a name, a type affinity, a not-null flag and a
                // primary-key position, where 0 means the column is not part of the key. The map
                // capacity of 19 equals user's column count.
                final HashMap<String, TableInfo.Column> _columnsUser = new HashMap<String, TableInfo.Column>(19);
                // Position 1 marks uid as the first and only key column, matching PRIMARY
                // KEY(`uid`).
                _columnsUser.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
                _columnsUser.put("shortId", new TableInfo.Column("shortId", "TEXT", true, 0));
                _columnsUser.put("nickname", new TableInfo.Column("nickname", "TEXT", true, 0));
                _columnsUser.put("uniqueName", new TableInfo.Column("uniqueName", "TEXT", true, 0));
                _columnsUser.put("birthday", new TableInfo.Column("birthday", "TEXT", true, 0));
                _columnsUser.put("avatarUrl", new TableInfo.Column("avatarUrl", "TEXT", true, 0));
                _columnsUser.put("backgroundUrl", new TableInfo.Column("backgroundUrl", "TEXT", true, 0));
                _columnsUser.put("gender", new TableInfo.Column("gender", "TEXT", true, 0));
                _columnsUser.put("signature", new TableInfo.Column("signature", "TEXT", true, 0));
                _columnsUser.put("region", new TableInfo.Column("region", "TEXT", true, 0));
                // Columns declared INTEGER in the CREATE statement must appear here with the
                // INTEGER type; a migration that leaves one as TEXT fails the equals check.
                _columnsUser.put("userSource", new TableInfo.Column("userSource", "INTEGER", true, 0));
                _columnsUser.put("countRecentlyPlayed", new TableInfo.Column("countRecentlyPlayed", "INTEGER", true, 0));
                _columnsUser.put("countRecentlyPlayedPlaylist", new TableInfo.Column("countRecentlyPlayedPlaylist", "INTEGER", true, 0));
                _columnsUser.put("countRecentlyPlayedAlbum", new TableInfo.Column("countRecentlyPlayedAlbum", "INTEGER", true, 0));
                _columnsUser.put("countTrackCollection", new TableInfo.Column("countTrackCollection", "INTEGER", true, 0));
                _columnsUser.put("countAlbumCollection", new TableInfo.Column("countAlbumCollection", "INTEGER", true, 0));
                _columnsUser.put("countArtistCollection", new TableInfo.Column("countArtistCollection", "INTEGER", true, 0));
                _columnsUser.put("countPlaylistCollection", new TableInfo.Column("countPlaylistCollection", "INTEGER", true, 0));
                _columnsUser.put("tags", new TableInfo.Column("tags", "TEXT", true, 0));
                // No table in this schema declares a foreign key, so each expected foreign-key set
                // is empty.
                final HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<TableInfo.ForeignKey>(0);
                // user has no CREATE INDEX statement, so its expected index set is empty.
                final HashSet<TableInfo.Index> _indicesUser = new HashSet<TableInfo.Index>(0);
                // The expected description of user, built from the maps above.
                final TableInfo _infoUser = new TableInfo("user", _columnsUser, _foreignKeysUser, _indicesUser);
                // TableInfo.read queries the live file for this table's columns, foreign keys and
                // indexes.
                final TableInfo _existingUser = TableInfo.read(_db, "user");
                // Any difference in name, column, nullability, type or key position makes equals
                // fail for this table.
                if (! _infoUser.equals(_existingUser)) {
                    // The message includes both the expected and the found descriptions, so a
                    // failing migration can be diagnosed by comparing them.
                    throw new IllegalStateException("Migration didn't properly handle user(com.aldenor.android.db.User).\n"
                            + " Expected:\n" + _infoUser + "\n"
                            + " Found:\n" + _existingUser);
                }
                // Capacity 21 matches playlist's twenty-one columns.
                final HashMap<String, TableInfo.Column> _columnsPlaylist = new HashMap<String, TableInfo.Column>(21);
                _columnsPlaylist.put("playlistId", new TableInfo.Column("playlistId", "TEXT", true, 1));
                _columnsPlaylist.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                _columnsPlaylist.put("description", new TableInfo.Column("description", "TEXT", true, 0));
                _columnsPlaylist.put("urlCover", new TableInfo.Column("urlCover", "TEXT", true, 0));
                _columnsPlaylist.put("urlBackground", new TableInfo.Column("urlBackground", "TEXT", true, 0));
                _columnsPlaylist.put("countTracks", new TableInfo.Column("countTracks", "INTEGER", true, 0));
                _columnsPlaylist.put("tags", new TableInfo.Column("tags", "TEXT", true, 0));
                _columnsPlaylist.put("timeCreated", new TableInfo.Column("timeCreated", "INTEGER", true, 0));
                _columnsPlaylist.put("timeUpdated", new TableInfo.Column("timeUpdated", "INTEGER", true, 0));
                _columnsPlaylist.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
                _columnsPlaylist.put("isCollected", new TableInfo.Column("isCollected", "INTEGER", true, 0));
                _columnsPlaylist.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", true, 0));
                _columnsPlaylist.put("countCollected", new TableInfo.Column("countCollected", "INTEGER", true, 0));
                _columnsPlaylist.put("countShared", new TableInfo.Column("countShared", "INTEGER", true, 0));
                _columnsPlaylist.put("countPlayed", new TableInfo.Column("countPlayed", "INTEGER", true, 0));
                _columnsPlaylist.put("countComments", new TableInfo.Column("countComments", "INTEGER", true, 0));
                _columnsPlaylist.put("ownerId", new TableInfo.Column("ownerId", "TEXT", true, 0));
                _columnsPlaylist.put("shareUrl", new TableInfo.Column("shareUrl", "TEXT", true, 0));
                _columnsPlaylist.put("isDefaultCover", new TableInfo.Column("isDefaultCover", "INTEGER", true, 0));
                _columnsPlaylist.put("isFeatured", new TableInfo.Column("isFeatured", "INTEGER", true, 0));
                // notNull false matches recommendReason being the one column without NOT NULL in
                // the CREATE statement.
                _columnsPlaylist.put("recommendReason", new TableInfo.Column("recommendReason", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylist = new HashSet<TableInfo.ForeignKey>(0);
                // Two expected indexes, one for each CREATE INDEX on playlist.
                final HashSet<TableInfo.Index> _indicesPlaylist = new HashSet<TableInfo.Index>(2);
                // The false flag means non-unique, matching the CREATE INDEX that has no UNIQUE
                // keyword.
                _indicesPlaylist.add(new TableInfo.Index("index_playlist_playlistId", false, Arrays.asList("playlistId")));
                // The ownerId index must exist under exactly this name, or validation fails.
                _indicesPlaylist.add(new TableInfo.Index("index_playlist_ownerId", false, Arrays.asList("ownerId")));
                final TableInfo _infoPlaylist = new TableInfo("playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
                final TableInfo _existingPlaylist = TableInfo.read(_db, "playlist");
                if (! _infoPlaylist.equals(_existingPlaylist)) {
                    throw new IllegalStateException("Migration didn't properly handle playlist(com.aldenor.android.db.Playlist).\n"
                            + " Expected:\n" + _infoPlaylist + "\n"
                            + " Found:\n" + _existingPlaylist);
                }
                // Capacity 17 matches album's column count.
                final HashMap<String, TableInfo.Column> _columnsAlbum = new HashMap<String, TableInfo.Column>(17);
                _columnsAlbum.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 1));
                _columnsAlbum.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsAlbum.put("type", new TableInfo.Column("type", "TEXT", true, 0));
                _columnsAlbum.put("subType", new TableInfo.Column("subType", "TEXT", true, 0));
                _columnsAlbum.put("intro", new TableInfo.Column("intro", "TEXT", true, 0));
                _columnsAlbum.put("company", new TableInfo.Column("company", "TEXT", true, 0));
                _columnsAlbum.put("countTracks", new TableInfo.Column("countTracks", "INTEGER", true, 0));
                _columnsAlbum.put("urlPic", new TableInfo.Column("urlPic", "TEXT", true, 0));
                _columnsAlbum.put("timePublished", new TableInfo.Column("timePublished", "INTEGER", true, 0));
                _columnsAlbum.put("tags", new TableInfo.Column("tags", "TEXT", true, 0));
                _columnsAlbum.put("countComment", new TableInfo.Column("countComment", "INTEGER", true, 0));
                _columnsAlbum.put("countCollected", new TableInfo.Column("countCollected", "INTEGER", true, 0));
                _columnsAlbum.put("countShared", new TableInfo.Column("countShared", "INTEGER", true, 0));
                _columnsAlbum.put("countPlayed", new TableInfo.Column("countPlayed", "INTEGER", true, 0));
                _columnsAlbum.put("isCollected", new TableInfo.Column("isCollected", "INTEGER", true, 0));
                _columnsAlbum.put("shareUrl", new TableInfo.Column("shareUrl", "TEXT", true, 0));
                // album's only nullable column, as in playlist.
                _columnsAlbum.put("recommendReason", new TableInfo.Column("recommendReason", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAlbum = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAlbum = new HashSet<TableInfo.Index>(1);
                // Expected index on album_id, non-unique.
                _indicesAlbum.add(new TableInfo.Index("index_album_album_id", false, Arrays.asList("album_id")));
                final TableInfo _infoAlbum = new TableInfo("album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum);
                final TableInfo _existingAlbum = TableInfo.read(_db, "album");
                if (! _infoAlbum.equals(_existingAlbum)) {
                    throw new IllegalStateException("Migration didn't properly handle album(com.aldenor.android.db.Album).\n"
                            + " Expected:\n" + _infoAlbum + "\n"
                            + " Found:\n" + _existingAlbum);
                }
                // feed has six columns, including the AUTOINCREMENT id.
                final HashMap<String, TableInfo.Column> _columnsFeed = new HashMap<String, TableInfo.Column>(6);
                // The INTEGER id holds key position 1, matching its INTEGER PRIMARY KEY
                // declaration.
                _columnsFeed.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsFeed.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0));
                _columnsFeed.put("groupType", new TableInfo.Column("groupType", "INTEGER", true, 0));
                _columnsFeed.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
                _columnsFeed.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 0));
                _columnsFeed.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysFeed = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesFeed = new HashSet<TableInfo.Index>(1);
                // The column list order groupId, groupType must match the CREATE INDEX order; the
                // reversed order would not compare equal.
                _indicesFeed.add(new TableInfo.Index("index_feed_groupId_groupType", false, Arrays.asList("groupId", "groupType")));
                final TableInfo _infoFeed = new TableInfo("feed", _columnsFeed, _foreignKeysFeed, _indicesFeed);
                final TableInfo _existingFeed = TableInfo.read(_db, "feed");
                if (! _infoFeed.equals(_existingFeed)) {
                    throw new IllegalStateException("Migration didn't properly handle feed(com.aldenor.android.db.Feed).\n"
                            + " Expected:\n" + _infoFeed + "\n"
                            + " Found:\n" + _existingFeed);
                }
                // track has twenty-six columns, the most of any table here.
                final HashMap<String, TableInfo.Column> _columnsTrack = new HashMap<String, TableInfo.Column>(26);
                _columnsTrack.put("track_id", new TableInfo.Column("track_id", "TEXT", true, 1));
                _columnsTrack.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsTrack.put("alias", new TableInfo.Column("alias", "TEXT", true, 0));
                _columnsTrack.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
                _columnsTrack.put("timePublished", new TableInfo.Column("timePublished", "INTEGER", true, 0));
                _columnsTrack.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 0));
                _columnsTrack.put("countComments", new TableInfo.Column("countComments", "INTEGER", true, 0));
                _columnsTrack.put("countShared", new TableInfo.Column("countShared", "INTEGER", true, 0));
                _columnsTrack.put("countCollected", new TableInfo.Column("countCollected", "INTEGER", true, 0));
                _columnsTrack.put("countPlayed", new TableInfo.Column("countPlayed", "INTEGER", true, 0));
                _columnsTrack.put("isCollected", new TableInfo.Column("isCollected", "INTEGER", true, 0));
                _columnsTrack.put("isExplicit", new TableInfo.Column("isExplicit", "INTEGER", true, 0));
                _columnsTrack.put("vid", new TableInfo.Column("vid", "TEXT", true, 0));
                _columnsTrack.put("shareUrl", new TableInfo.Column("shareUrl", "TEXT", true, 0));
                _columnsTrack.put("immersionVid", new TableInfo.Column("immersionVid", "TEXT", true, 0));
                _columnsTrack.put("immersionImage", new TableInfo.Column("immersionImage", "TEXT", true, 0));
                _columnsTrack.put("defaultBgPic", new TableInfo.Column("defaultBgPic", "TEXT", true, 0));
                _columnsTrack.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
                _columnsTrack.put("quality", new TableInfo.Column("quality", "TEXT", true, 0));
                _columnsTrack.put("hr", new TableInfo.Column("hr", "TEXT", true, 0));
                _columnsTrack.put("mr", new TableInfo.Column("mr", "TEXT", true, 0));
                _columnsTrack.put("lr", new TableInfo.Column("lr", "TEXT", true, 0));
                _columnsTrack.put("urlPlayerInfo", new TableInfo.Column("urlPlayerInfo", "TEXT", true, 0));
                // Backquotes are needed only inside SQL text; the key and name here are the plain
                // string from.
                _columnsTrack.put("from", new TableInfo.Column("from", "INTEGER", true, 0));
                _columnsTrack.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
                _columnsTrack.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTrack = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTrack = new HashSet<TableInfo.Index>(1);
                // Expected non-unique index on track_id.
                _indicesTrack.add(new TableInfo.Index("index_track_track_id", false, Arrays.asList("track_id")));
                final TableInfo _infoTrack = new TableInfo("track", _columnsTrack, _foreignKeysTrack, _indicesTrack);
                final TableInfo _existingTrack = TableInfo.read(_db, "track");
                if (! _infoTrack.equals(_existingTrack)) {
                    throw new IllegalStateException("Migration didn't properly handle track(com.aldenor.android.db.Track).\n"
                            + " Expected:\n" + _infoTrack + "\n"
                            + " Found:\n" + _existingTrack);
                }
                // artist has twelve columns, all required.
                final HashMap<String, TableInfo.Column> _columnsArtist = new HashMap<String, TableInfo.Column>(12);
                _columnsArtist.put("artist_id", new TableInfo.Column("artist_id", "TEXT", true, 1));
                _columnsArtist.put("name", new TableInfo.Column("name", "TEXT", true, 0));
                _columnsArtist.put("alias", new TableInfo.Column("alias", "TEXT", true, 0));
                _columnsArtist.put("briefIntro", new TableInfo.Column("briefIntro", "TEXT", true, 0));
                _columnsArtist.put("countTracks", new TableInfo.Column("countTracks", "INTEGER", true, 0));
                _columnsArtist.put("countAlbums", new TableInfo.Column("countAlbums", "INTEGER", true, 0));
                _columnsArtist.put("countSingles", new TableInfo.Column("countSingles", "INTEGER", true, 0));
                _columnsArtist.put("countCollected", new TableInfo.Column("countCollected", "INTEGER", true, 0));
                _columnsArtist.put("countShared", new TableInfo.Column("countShared", "INTEGER", true, 0));
                _columnsArtist.put("urlPic", new TableInfo.Column("urlPic", "TEXT", true, 0));
                _columnsArtist.put("coverUrlPic", new TableInfo.Column("coverUrlPic", "TEXT", true, 0));
                _columnsArtist.put("isCollected", new TableInfo.Column("isCollected", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysArtist = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesArtist = new HashSet<TableInfo.Index>(1);
                // Expected non-unique index on artist_id.
                _indicesArtist.add(new TableInfo.Index("index_artist_artist_id", false, Arrays.asList("artist_id")));
                final TableInfo _infoArtist = new TableInfo("artist", _columnsArtist, _foreignKeysArtist, _indicesArtist);
                final TableInfo _existingArtist = TableInfo.read(_db, "artist");
                if (! _infoArtist.equals(_existingArtist)) {
                    throw new IllegalStateException("Migration didn't properly handle artist(com.aldenor.android.db.Artist).\n"
                            + " Expected:\n" + _infoArtist + "\n"
                            + " Found:\n" + _existingArtist);
                }
                // The two-column link table album_artist.
                final HashMap<String, TableInfo.Column> _columnsAlbumArtist = new HashMap<String, TableInfo.Column>(2);
                // Key position 1 puts album_id first in the composite key.
                _columnsAlbumArtist.put("album_id", new TableInfo.Column("album_id", "TEXT", true, 1));
                // Key position 2 puts artist_id second, matching PRIMARY KEY(`album_id`,
                // `artist_id`).
                _columnsAlbumArtist.put("artist_id", new TableInfo.Column("artist_id", "TEXT", true, 2));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAlbumArtist = new HashSet<TableInfo.ForeignKey>(0);
                // The link tables have no separate indexes, so this set stays empty.
                final HashSet<TableInfo.Index> _indicesAlbumArtist = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAlbumArtist = new TableInfo("album_artist", _columnsAlbumArtist, _foreignKeysAlbumArtist, _indicesAlbumArtist);
                final TableInfo _existingAlbumArtist = TableInfo.read(_db, "album_artist");
                if (! _infoAlbumArtist.equals(_existingAlbumArtist)) {
                    throw new IllegalStateException("Migration didn't properly handle album_artist(com.aldenor.android.db.AlbumArtistLink).\n"
                            + " Expected:\n" + _infoAlbumArtist + "\n"
                            + " Found:\n" + _existingAlbumArtist);
                }
                // track_playlist has four columns, two of them in the key.
                final HashMap<String, TableInfo.Column> _columnsTrackPlaylist = new HashMap<String, TableInfo.Column>(4);
                _columnsTrackPlaylist.put("trackId", new TableInfo.Column("trackId", "TEXT", true, 1));
                // playlistId is the second key column; addTime and sortIndex keep position 0.
                _columnsTrackPlaylist.put("playlistId", new TableInfo.Column("playlistId", "TEXT", true, 2));
                _columnsTrackPlaylist.put("addTime", new TableInfo.Column("addTime", "INTEGER", true, 0));
                _columnsTrackPlaylist.put("sortIndex", new TableInfo.Column("sortIndex", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTrackPlaylist = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTrackPlaylist = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTrackPlaylist = new TableInfo("track_playlist", _columnsTrackPlaylist, _foreignKeysTrackPlaylist, _indicesTrackPlaylist);
                final TableInfo _existingTrackPlaylist = TableInfo.read(_db, "track_playlist");
                if (! _infoTrackPlaylist.equals(_existingTrackPlaylist)) {
                    throw new IllegalStateException("Migration didn't properly handle track_playlist(com.aldenor.android.db.TrackPlaylistLink).\n"
                            + " Expected:\n" + _infoTrackPlaylist + "\n"
                            + " Found:\n" + _existingTrackPlaylist);
                }
                // player_media has seventeen columns.
                final HashMap<String, TableInfo.Column> _columnsPlayerMedia = new HashMap<String, TableInfo.Column>(17);
                _columnsPlayerMedia.put("vid", new TableInfo.Column("vid", "TEXT", true, 1));
                _columnsPlayerMedia.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
                _columnsPlayerMedia.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0));
                _columnsPlayerMedia.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 0));
                _columnsPlayerMedia.put("playerVersion", new TableInfo.Column("playerVersion", "INTEGER", true, 0));
                // authorization may be NULL, matching its declaration without NOT NULL.
                _columnsPlayerMedia.put("authorization", new TableInfo.Column("authorization", "TEXT", false, 0));
                _columnsPlayerMedia.put("urlPlayerInfo", new TableInfo.Column("urlPlayerInfo", "TEXT", true, 0));
                _columnsPlayerMedia.put("videoUrl", new TableInfo.Column("videoUrl", "TEXT", true, 0));
                _columnsPlayerMedia.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
                _columnsPlayerMedia.put("loadType", new TableInfo.Column("loadType", "INTEGER", true, 0));
                _columnsPlayerMedia.put("quality", new TableInfo.Column("quality", "TEXT", true, 0));
                _columnsPlayerMedia.put("downloadStatus", new TableInfo.Column("downloadStatus", "INTEGER", true, 0));
                _columnsPlayerMedia.put("downloadProgress", new TableInfo.Column("downloadProgress", "INTEGER", true, 0));
                _columnsPlayerMedia.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", true, 0));
                // file is the other nullable column in player_media.
                _columnsPlayerMedia.put("file", new TableInfo.Column("file", "TEXT", false, 0));
                _columnsPlayerMedia.put("decryptKey", new TableInfo.Column("decryptKey", "TEXT", true, 0));
                _columnsPlayerMedia.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlayerMedia = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlayerMedia = new HashSet<TableInfo.Index>(1);
                // Expected non-unique index on vid.
                _indicesPlayerMedia.add(new TableInfo.Index("index_player_media_vid", false, Arrays.asList("vid")));
                final TableInfo _infoPlayerMedia = new TableInfo("player_media", _columnsPlayerMedia, _foreignKeysPlayerMedia, _indicesPlayerMedia);
                final TableInfo _existingPlayerMedia = TableInfo.read(_db, "player_media");
                if (! _infoPlayerMedia.equals(_existingPlayerMedia)) {
                    throw new IllegalStateException("Migration didn't properly handle player_media(com.aldenor.android.db.Media).\n"
                            + " Expected:\n" + _infoPlayerMedia + "\n"
                            + " Found:\n" + _existingPlayerMedia);
                }
                // track_artist's two columns form its whole key.
                final HashMap<String, TableInfo.Column> _columnsTrackArtist = new HashMap<String, TableInfo.Column>(2);
                _columnsTrackArtist.put("trackId", new TableInfo.Column("trackId", "TEXT", true, 1));
                // artistId is the second key column after trackId.
                _columnsTrackArtist.put("artistId", new TableInfo.Column("artistId", "TEXT", true, 2));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTrackArtist = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTrackArtist = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTrackArtist = new TableInfo("track_artist", _columnsTrackArtist, _foreignKeysTrackArtist, _indicesTrackArtist);
                final TableInfo _existingTrackArtist = TableInfo.read(_db, "track_artist");
                if (! _infoTrackArtist.equals(_existingTrackArtist)) {
                    throw new IllegalStateException("Migration didn't properly handle track_artist(com.aldenor.android.db.TrackArtistLink).\n"
                            + " Expected:\n" + _infoTrackArtist + "\n"
                            + " Found:\n" + _existingTrackArtist);
                }
                // group_user_link has five columns, three of them in the key.
                final HashMap<String, TableInfo.Column> _columnsGroupUserLink = new HashMap<String, TableInfo.Column>(5);
                // groupId is key column 1.
                _columnsGroupUserLink.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 1));
                // groupType is key column 3 even though it is the second column in the table,
                // because the PRIMARY KEY clause lists it last.
                _columnsGroupUserLink.put("groupType", new TableInfo.Column("groupType", "INTEGER", true, 3));
                // userId is key column 2. Swapping these positions would make validation fail
                // against a table created by createAllTables.
                _columnsGroupUserLink.put("userId", new TableInfo.Column("userId", "TEXT", true, 2));
                _columnsGroupUserLink.put("linkType", new TableInfo.Column("linkType", "INTEGER", true, 0));
                _columnsGroupUserLink.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGroupUserLink = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGroupUserLink = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGroupUserLink = new TableInfo("group_user_link", _columnsGroupUserLink, _foreignKeysGroupUserLink, _indicesGroupUserLink);
                final TableInfo _existingGroupUserLink = TableInfo.read(_db, "group_user_link");
                if (! _infoGroupUserLink.equals(_existingGroupUserLink)) {
                    throw new IllegalStateException("Migration didn't properly handle group_user_link(com.aldenor.android.db.GroupUserLink).\n"
                            + " Expected:\n" + _infoGroupUserLink + "\n"
                            + " Found:\n" + _existingGroupUserLink);
                }
                // channel has eight columns, all required.
                final HashMap<String, TableInfo.Column> _columnsChannel = new HashMap<String, TableInfo.Column>(8);
                _columnsChannel.put("channel_id", new TableInfo.Column("channel_id", "TEXT", true, 1));
                _columnsChannel.put("type", new TableInfo.Column("type", "TEXT", true, 0));
                _columnsChannel.put("channelName", new TableInfo.Column("channelName", "TEXT", true, 0));
                _columnsChannel.put("iconUrl", new TableInfo.Column("iconUrl", "TEXT", true, 0));
                _columnsChannel.put("bgUrl", new TableInfo.Column("bgUrl", "TEXT", true, 0));
                _columnsChannel.put("subTitle", new TableInfo.Column("subTitle", "TEXT", true, 0));
                // The map key is desc without quotes; the quotes appear only in SQL text.
                _columnsChannel.put("desc", new TableInfo.Column("desc", "TEXT", true, 0));
                _columnsChannel.put("boostArtist", new TableInfo.Column("boostArtist", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChannel = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChannel = new HashSet<TableInfo.Index>(1);
                // Expected non-unique index on channel_id.
                _indicesChannel.add(new TableInfo.Index("index_channel_channel_id", false, Arrays.asList("channel_id")));
                final TableInfo _infoChannel = new TableInfo("channel", _columnsChannel, _foreignKeysChannel, _indicesChannel);
                final TableInfo _existingChannel = TableInfo.read(_db, "channel");
                if (! _infoChannel.equals(_existingChannel)) {
                    throw new IllegalStateException("Migration didn't properly handle channel(com.aldenor.android.db.Channel).\n"
                            + " Expected:\n" + _infoChannel + "\n"
                            + " Found:\n" + _existingChannel);
                }
                // chart has ten columns.
                final HashMap<String, TableInfo.Column> _columnsChart = new HashMap<String, TableInfo.Column>(10);
                _columnsChart.put("chart_id", new TableInfo.Column("chart_id", "TEXT", true, 1));
                // Position 0: this id column is not part of chart's key, which is chart_id alone.
                _columnsChart.put("id", new TableInfo.Column("id", "TEXT", true, 0));
                _columnsChart.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                _columnsChart.put("description", new TableInfo.Column("description", "TEXT", true, 0));
                _columnsChart.put("countTracks", new TableInfo.Column("countTracks", "INTEGER", true, 0));
                _columnsChart.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
                _columnsChart.put("releaseDate", new TableInfo.Column("releaseDate", "INTEGER", true, 0));
                _columnsChart.put("timeCreated", new TableInfo.Column("timeCreated", "INTEGER", true, 0));
                _columnsChart.put("timeUpdated", new TableInfo.Column("timeUpdated", "INTEGER", true, 0));
                _columnsChart.put("shareUrl", new TableInfo.Column("shareUrl", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysChart = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesChart = new HashSet<TableInfo.Index>(1);
                // Expected non-unique index on chart_id.
                _indicesChart.add(new TableInfo.Index("index_chart_chart_id", false, Arrays.asList("chart_id")));
                final TableInfo _infoChart = new TableInfo("chart", _columnsChart, _foreignKeysChart, _indicesChart);
                final TableInfo _existingChart = TableInfo.read(_db, "chart");
                if (! _infoChart.equals(_existingChart)) {
                    throw new IllegalStateException("Migration didn't properly handle chart(com.aldenor.android.db.Chart).\n"
                            + " Expected:\n" + _infoChart + "\n"
                            + " Found:\n" + _existingChart);
                }
                // ownerVibe has fourteen columns.
                final HashMap<String, TableInfo.Column> _columnsOwnerVibe = new HashMap<String, TableInfo.Column>(14);
                // vibe_id is the single key column.
                _columnsOwnerVibe.put("vibe_id", new TableInfo.Column("vibe_id", "TEXT", true, 1));
                _columnsOwnerVibe.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                _columnsOwnerVibe.put("bgTrackStartTime", new TableInfo.Column("bgTrackStartTime", "INTEGER", true, 0));
                _columnsOwnerVibe.put("bgTrackDuration", new TableInfo.Column("bgTrackDuration", "INTEGER", true, 0));
                _columnsOwnerVibe.put("countComment", new TableInfo.Column("countComment", "INTEGER", true, 0));
                _columnsOwnerVibe.put("countLiked", new TableInfo.Column("countLiked", "INTEGER", true, 0));
                _columnsOwnerVibe.put("countShared", new TableInfo.Column("countShared", "INTEGER", true, 0));
                _columnsOwnerVibe.put("countPlayed", new TableInfo.Column("countPlayed", "INTEGER", true, 0));
                _columnsOwnerVibe.put("isLiked", new TableInfo.Column("isLiked", "INTEGER", true, 0));
                _columnsOwnerVibe.put("shareUrl", new TableInfo.Column("shareUrl", "TEXT", true, 0));
                _columnsOwnerVibe.put("videoInfo", new TableInfo.Column("videoInfo", "TEXT", true, 0));
                _columnsOwnerVibe.put("ownerId", new TableInfo.Column("ownerId", "TEXT", true, 0));
                _columnsOwnerVibe.put("trackId", new TableInfo.Column("trackId", "TEXT", true, 0));
                _columnsOwnerVibe.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOwnerVibe = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOwnerVibe = new HashSet<TableInfo.Index>(1);
                // Expected index on vibe_id, under the mixed-case table name in its index name.
                _indicesOwnerVibe.add(new TableInfo.Index("index_ownerVibe_vibe_id", false, Arrays.asList("vibe_id")));
                final TableInfo _infoOwnerVibe = new TableInfo("ownerVibe", _columnsOwnerVibe, _foreignKeysOwnerVibe, _indicesOwnerVibe);
                final TableInfo _existingOwnerVibe = TableInfo.read(_db, "ownerVibe");
                if (! _infoOwnerVibe.equals(_existingOwnerVibe)) {
                    throw new IllegalStateException("Migration didn't properly handle ownerVibe(com.aldenor.android.db.Vibe).\n"
                            + " Expected:\n" + _infoOwnerVibe + "\n"
                            + " Found:\n" + _existingOwnerVibe);
                }
                // playing_list has four columns.
                final HashMap<String, TableInfo.Column> _columnsPlayingList = new HashMap<String, TableInfo.Column>(4);
                // The text id is the key here, unlike the INTEGER id of feed.
                _columnsPlayingList.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsPlayingList.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
                _columnsPlayingList.put("playListId", new TableInfo.Column("playListId", "TEXT", true, 0));
                _columnsPlayingList.put("audioEventDataStr", new TableInfo.Column("audioEventDataStr", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPlayingList = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPlayingList = new HashSet<TableInfo.Index>(1);
                // The index column is id, matching the CREATE INDEX on playing_list.
                _indicesPlayingList.add(new TableInfo.Index("index_playing_list_id", false, Arrays.asList("id")));
                final TableInfo _infoPlayingList = new TableInfo("playing_list", _columnsPlayingList, _foreignKeysPlayingList, _indicesPlayingList);
                final TableInfo _existingPlayingList = TableInfo.read(_db, "playing_list");
                if (! _infoPlayingList.equals(_existingPlayingList)) {
                    throw new IllegalStateException("Migration didn't properly handle playing_list(com.aldenor.android.db.PlayingListItem).\n"
                            + " Expected:\n" + _infoPlayingList + "\n"
                            + " Found:\n" + _existingPlayingList);
                }
                // title has three columns.
                final HashMap<String, TableInfo.Column> _columnsTitle = new HashMap<String, TableInfo.Column>(3);
                // title_id is the key; the column named title is not part of it.
                _columnsTitle.put("title_id", new TableInfo.Column("title_id", "TEXT", true, 1));
                _columnsTitle.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                _columnsTitle.put("subListIds", new TableInfo.Column("subListIds", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTitle = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTitle = new HashSet<TableInfo.Index>(1);
                // Expected non-unique index on title_id.
                _indicesTitle.add(new TableInfo.Index("index_title_title_id", false, Arrays.asList("title_id")));
                final TableInfo _infoTitle = new TableInfo("title", _columnsTitle, _foreignKeysTitle, _indicesTitle);
                final TableInfo _existingTitle = TableInfo.read(_db, "title");
                if (! _infoTitle.equals(_existingTitle)) {
                    throw new IllegalStateException("Migration didn't properly handle title(com.aldenor.android.db.Title).\n"
                            + " Expected:\n" + _infoTitle + "\n"
                            + " Found:\n" + _existingTitle);
                }
                // upload_item has nineteen columns.
                final HashMap<String, TableInfo.Column> _columnsUploadItem = new HashMap<String, TableInfo.Column>(19);
                // item_id is the INTEGER key that SQLite assigns through AUTOINCREMENT.
                _columnsUploadItem.put("item_id", new TableInfo.Column("item_id", "INTEGER", true, 1));
                // file is the only nullable column in upload_item.
                _columnsUploadItem.put("file", new TableInfo.Column("file", "TEXT", false, 0));
                _columnsUploadItem.put("extra", new TableInfo.Column("extra", "TEXT", true, 0));
                _columnsUploadItem.put("contentType", new TableInfo.Column("contentType", "INTEGER", true, 0));
                _columnsUploadItem.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                _columnsUploadItem.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0));
                _columnsUploadItem.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
                _columnsUploadItem.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
                _columnsUploadItem.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0));
                _columnsUploadItem.put("groupType", new TableInfo.Column("groupType", "INTEGER", true, 0));
                _columnsUploadItem.put("token", new TableInfo.Column("token", "TEXT", true, 0));
                _columnsUploadItem.put("tosHost", new TableInfo.Column("tosHost", "TEXT", true, 0));
                _columnsUploadItem.put("serverHost", new TableInfo.Column("serverHost", "TEXT", true, 0));
                _columnsUploadItem.put("username", new TableInfo.Column("username", "TEXT", true, 0));
                _columnsUploadItem.put("userkey", new TableInfo.Column("userkey", "TEXT", true, 0));
                _columnsUploadItem.put("imageUri", new TableInfo.Column("imageUri", "TEXT", true, 0));
                _columnsUploadItem.put("videoId", new TableInfo.Column("videoId", "TEXT", true, 0));
                _columnsUploadItem.put("editId", new TableInfo.Column("editId", "TEXT", true, 0));
                _columnsUploadItem.put("postId", new TableInfo.Column("postId", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysUploadItem = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUploadItem = new HashSet<TableInfo.Index>(1);
                // Expected non-unique index on item_id. This is the last table checked, so
                // reaching the end of this method means all seventeen matched.
                _indicesUploadItem.add(new TableInfo.Index("index_upload_item_item_id", false, Arrays.asList("item_id")));
                final TableInfo _infoUploadItem = new TableInfo("upload_item", _columnsUploadItem, _foreignKeysUploadItem, _indicesUploadItem);
                final TableInfo _existingUploadItem = TableInfo.read(_db, "upload_item");
                if (! _infoUploadItem.equals(_existingUploadItem)) {
                    throw new IllegalStateException("Migration didn't properly handle upload_item(com.aldenor.android.db.UploadItem).\n"
                            + " Expected:\n" + _infoUploadItem + "\n"
                            + " Found:\n" + _existingUploadItem);
                }
            }
        }, "48296635a9920a4e652dd72ca5e781ce", "d02a71da8c16a95748ecf1073f9e66b6");
        // The platform configuration carries the context and database name from the Room
        // configuration, with RoomOpenHelper as its callback, so the SQLite lifecycle events pass
        // through the delegate above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        // The factory supplied in the Room configuration decides which SQLite open-helper
        // implementation wraps the file.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        // The base class keeps this helper and returns it from getOpenHelper, which clearAllTables
        // uses.
        return _helper;
    }

    /**
     * Deletes every row from the seventeen data tables in one transaction while keeping the schema
     * and room_master_table. Afterwards it checkpoints the write-ahead log and compacts the file.
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the deletes and VACUUM below can take a
        // long time.
        super.assertNotMainThread();
        // Gets the writable connection, opening the database first if it is not yet open.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The transaction is started through the base class so its own transaction bookkeeping
            // sees it.
            super.beginTransaction();
            // The same seventeen names as in createAllTables, excluding room_master_table.
            for (String _table : new String[] {"user","playlist","album","feed","track","artist","album_artist","track_playlist","player_media","track_artist","group_user_link","channel","chart","ownerVibe","playing_list","title","upload_item"}) {
                // A DELETE with no WHERE clause removes all rows but leaves sqlite_sequence alone.
                // If feed's highest id was 57 before clearing, the next inserted feed row still
                // receives 58.
                _db.execSQL("DELETE FROM `" + _table + "`");
            }
            // Reached only if all seventeen deletes succeed; if any one throws, endTransaction
            // rolls them all back and the exception propagates after the finally block.
            super.setTransactionSuccessful();
        } finally {
            // Runs whether or not the deletes succeeded, so the transaction is always closed.
            super.endTransaction();
            // A full checkpoint copies logged pages back into the main file. The returned cursor
            // is closed at once because only the side effect matters, and the checkpoint runs even
            // after a rollback.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction. If the caller already holds an outer
            // transaction, inTransaction is still true here and the compaction is skipped.
            if (!super.inTransaction()) {
                // VACUUM rebuilds the file to release the pages freed by the deletes.
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Creates the tracker that watches the seventeen data tables. Observers registered by table
     * name are told when writes change those tables, so each name must match a table created
     * above.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "user","playlist","album","feed","track","artist","album_artist","track_playlist","player_media","track_artist","group_user_link","channel","chart","ownerVibe","playing_list","title","upload_item");
    }

    /**
     * Returns the one UploadItemDao for this database, creating an UploadItemDao2 on first use.
     * Every other getter below follows the same double-checked pattern, each with its own field.
     */
    @Override
    public UploadItemDao uploadItemDao() {
        // The fast path reads the volatile field without a lock. No code shown ever clears the
        // field, so once it is set every later call returns here.
        if (userDao != null) {
            return userDao;
        } else {
            // Locks this object, the same monitor all eleven getters share, so two getters
            // creating DAOs at once wait on each other.
            synchronized(this) {
                // A second check inside the lock is needed. If threads A and B both see null, A
                // creates the instance, and when B then gets the lock it finds the field set and
                // returns A's instance instead of building another.
                if(userDao == null) {
                    userDao = new UploadItemDao2(this);
                }
                // Returned from inside the lock so the caller always gets the value that was just
                // checked or assigned.
                return userDao;
            }
        }
    }

    /**
     * Returns the cached UserDaoImpl, which is stored in the field named playlistDao.
     */
    @Override
    public UserDao userDao() {
        if (playlistDao != null) {
            return playlistDao;
        } else {
            synchronized(this) {
                if(playlistDao == null) {
                    // Built with this database, so the DAO shares its open helper and
                    // transactions.
                    playlistDao = new UserDaoImpl(this);
                }
                return playlistDao;
            }
        }
    }

    /**
     * Returns the cached PlaylistDao2, which is stored in the field named albumDao.
     */
    @Override
    public PlaylistDao playlistDao() {
        if (albumDao != null) {
            return albumDao;
        } else {
            synchronized(this) {
                if(albumDao == null) {
                    albumDao = new PlaylistDao2(this);
                }
                return albumDao;
            }
        }
    }

    /**
     * Returns the cached AlbumDao_Impl, which is stored in the field named feedDao.
     */
    @Override
    public AlbumDao albumDao() {
        if (feedDao != null) {
            return feedDao;
        } else {
            synchronized(this) {
                if(feedDao == null) {
                    feedDao = new AlbumDao_Impl(this);
                }
                return feedDao;
            }
        }
    }

    /**
     * Returns the cached TitleDaoImpl, which is stored in the field named trackDao.
     */
    @Override
    public TitleDao titleDao() {
        if (trackDao != null) {
            return trackDao;
        } else {
            synchronized(this) {
                if(trackDao == null) {
                    trackDao = new TitleDaoImpl(this);
                }
                return trackDao;
            }
        }
    }

    /**
     * Returns the cached ArtistDaoImpl; here the field name and the getter name agree.
     */
    @Override
    public ArtistDao artistDao() {
        if (artistDao != null) {
            return artistDao;
        } else {
            synchronized(this) {
                if(artistDao == null) {
                    artistDao = new ArtistDaoImpl(this);
                }
                return artistDao;
            }
        }
    }

    /**
     * Returns the cached TrackDaoImpl, which is stored in the field named mediaDao.
     */
    @Override
    public TrackDao trackDao() {
        if (mediaDao != null) {
            return mediaDao;
        } else {
            synchronized(this) {
                if(mediaDao == null) {
                    mediaDao = new TrackDaoImpl(this);
                }
                return mediaDao;
            }
        }
    }

    /**
     * Returns the cached FeedChannelDao_Impl, which is stored in the field named channelDao.
     */
    @Override
    public FeedChannelDao feedChannelDao() {
        if (channelDao != null) {
            return channelDao;
        } else {
            synchronized(this) {
                if(channelDao == null) {
                    channelDao = new FeedChannelDao_Impl(this);
                }
                return channelDao;
            }
        }
    }

    /**
     * Returns the cached VibeDaoImpl, which is stored in the field named chartDao.
     */
    @Override
    public OwnerVibeDao ownerVibeDao() {
        if (chartDao != null) {
            return chartDao;
        } else {
            synchronized(this) {
                if(chartDao == null) {
                    chartDao = new VibeDaoImpl(this);
                }
                return chartDao;
            }
        }
    }

    /**
     * Returns the cached PlayerMediaDao, which is stored in the field named vibeDao.
     */
    @Override
    public MediaDao mediaDao() {
        if (vibeDao != null) {
            return vibeDao;
        } else {
            synchronized(this) {
                if(vibeDao == null) {
                    vibeDao = new PlayerMediaDao(this);
                }
                return vibeDao;
            }
        }
    }

    /**
     * Returns the cached PlayingListDaoImpl, which is stored in the field named uploadItemDao.
     */
    @Override
    public PlayingListDao playingListDao() {
        if (uploadItemDao != null) {
            return uploadItemDao;
        } else {
            synchronized(this) {
                if(uploadItemDao == null) {
                    uploadItemDao = new PlayingListDaoImpl(this);
                }
                // As in the other getters, a caller arriving after creation gets this same
                // instance through the unlocked fast path.
                return uploadItemDao;
            }
        }
    }
}
