/*
 * Stores and loads music track rows, user–group link rows and track–artist rows in a SQLite
 * database through Room's statement helpers, converting between a Track object and a 26-column
 * row. The constructor builds the insertion, update and deletion adapters and the reusable delete
 * statements once, and each write method wraps its call in a transaction that commits only if the
 * call returns without throwing. Read methods bind parameters into a pooled RoomSQLiteQuery, walk
 * the cursor and rebuild each Track column by column, with four converter fields turning list,
 * image, quality and bit-rate values to and from strings. Three reads run at once on the caller's
 * thread; the others are wrapped in an RxJava Maybe or Single, so their query runs only when a
 * subscriber triggers the callable. Every write and read uses the same pairing of column names to
 * Track properties, so a change to that pairing must be made in the adapters and in every read
 * loop together.
 */
package com.aldenor.android.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.util.StringUtil;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.aldenor.android.db.converter.BitRateInfoConverter;
import com.aldenor.android.db.converter.QualityConverter;
import com.aldenor.android.db.converter.TagListConverter;
import com.aldenor.android.db.converter.UrlInfoConverter;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the abstract TrackDao against one RoomDatabase. Every field is final and is assigned
 * at construction, so the adapters, shared statements and converters are built once and reused by
 * every call on this instance.
 */
public class TrackDaoImpl extends TrackDao {
    /**
     * Database that every adapter, shared statement and query in this class runs against. It also
     * owns the transactions that the write methods open and close.
     */
    private final RoomDatabase __db;
    /**
     * Writes a whole Track with INSERT OR REPLACE. insertAll and insert both use it, so both of
     * them replace a conflicting row instead of failing.
     */
    private final EntityInsertionAdapter __insertionAdapterOfTrack;
    /**
     * Writes GroupUserLink rows for insertLinkList and the GroupUserLink overload of insertLink.
     */
    private final EntityInsertionAdapter __insertionAdapterOfGroupUserLink;
    /**
     * Writes track–artist pairs for the TrackArtistEntity overload of insertLink.
     */
    private final EntityInsertionAdapter __insertionAdapterOfTrackArtistEntity;

    /**
     * Deletes a Track by its key alone, so only the track id of the object passed to delete
     * matters.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTrack;

    /**
     * Rewrites every column of the track row whose track_id matches; used by update.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfTrack;
    /**
     * Reusable compiled statement for deleteByUser. The SharedSQLiteStatement fields must be taken
     * with acquire and handed back with release around each use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByUser;
    private final SharedSQLiteStatement __preparedStmtOfDeleteLikedLinks;
    private final SharedSQLiteStatement __preparedStmtOfDeleteLinksByType;
    private final SharedSQLiteStatement __preparedStmtOfDeleteTrackById;

    /**
     * Reusable statement behind deleteOnlineTracks, which removes every row whose from column is
     * 1.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteOnlineTracks;

    /**
     * Turns the artist id list into the single string stored in the alias column and back again.
     * The write adapters and every read loop share this one instance, so whatever string it writes
     * must read back to the same list.
     */
    private final TagListConverter aliasConverter = new TagListConverter();
    /**
     * Converts both cover image values, the cover and the large cover, to and from strings.
     */
    private final UrlInfoConverter imageConverter = new UrlInfoConverter();

    private final QualityConverter qualityConverter = new QualityConverter();
    /**
     * Converts the three bit-rate values written to the hr, mr and lr columns.
     */
    private final BitRateInfoConverter urlConverter = new BitRateInfoConverter();

    /**
     * Builds each adapter and shared statement around database. Each one supplies its SQL through
     * createQuery and its parameter binding through bind; the later methods only call them.
     */
    public TrackDaoImpl(RoomDatabase database) {
        this.__db = database;
        __insertionAdapterOfTrack = new EntityInsertionAdapter<Track>(database) {
            @Override
            public String createQuery() {
                // There are 26 columns and 26 placeholders, and bind below must fill them in this
                // exact order. For example, placeholder 4 is the duration column, which bind fills
                // from getAddTime.
                return "INSERT OR REPLACE INTO `track`(`track_id`,`name`,`alias`,`duration`,`timePublished`,`album_id`,`countComments`,`countShared`,`countCollected`,`countPlayed`,`isCollected`,`isExplicit`,`vid`,`shareUrl`,`immersionVid`,`immersionImage`,`defaultBgPic`,`size`,`quality`,`hr`,`mr`,`lr`,`urlPlayerInfo`,`from`,`createTime`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Track track) {
                // A null string goes in through bindNull because Android's SQLite bindString
                // rejects a null value. The same pattern guards every nullable string below.
                if (track.getTrackId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, track.getTrackId());
                }

                if (track.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, track.getName());
                }

                // The artist id list is stored in the alias column as one converted string. A null
                // from the converter is written as SQL NULL.
                String artistIds = aliasConverter.fromTagList(track.getArtistIds());
                if (artistIds == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, artistIds);
                }

                // Column names and Track properties differ here: duration holds getAddTime and
                // timePublished holds getUpdateTime. The read loops map them back the same way,
                // with setAddTime and setUpdateTime.
                statement.bindLong(4, track.getAddTime());
                statement.bindLong(5, track.getUpdateTime());
                if (track.getAlbumId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, track.getAlbumId());
                }

                // Placeholders 7 to 10, the countComments, countShared, countCollected and
                // countPlayed columns, hold track number, disc number, play count and duration, in
                // that order.
                statement.bindLong(7, track.getTrackNumber());
                statement.bindLong(8, track.getDiscNumber());
                statement.bindLong(9, track.getPlayCount());
                statement.bindLong(10, track.getDuration());
                // Booleans are stored as 1 or 0. isCollected holds getAvailable and isExplicit
                // holds getHidden, and the readers treat any nonzero value as true.
                statement.bindLong(11, (long) (track.getAvailable() ? 1 : 0));
                statement.bindLong(12, (long) (track.getHidden() ? 1 : 0));
                // vid holds the title, shareUrl the album name and immersionVid the source.
                if (track.getTitle() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, track.getTitle());
                }

                if (track.getAlbumName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, track.getAlbumName());
                }

                if (track.getSource() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, track.getSource());
                }

                // The cover goes to immersionImage and the large cover to defaultBgPic. Both use
                // the same converter and the same null check.
                String value = imageConverter.fromUrlInfo(track.getCoverUrl());
                if (value == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value);
                }

                value = imageConverter.fromUrlInfo(track.getLargeCoverUrl());
                if (value == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value);
                }

                // The size column holds the expire time, not a file size; the file size goes in
                // createTime at placeholder 25.
                statement.bindLong(18, track.getExpireTime());

                value = qualityConverter.fromQuality(track.getQuality());
                if (value == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, value);
                }

                // The low, medium and high bit rates go to hr, mr and lr respectively, and the
                // read loops use that same order when they load them back.
                value = urlConverter.fromBitRateInfo(track.getLowBitRate());
                if (value == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, value);
                }

                value = urlConverter.fromBitRateInfo(track.getMediumBitRate());
                if (value == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value);
                }

                value = urlConverter.fromBitRateInfo(track.getHighBitRate());
                if (value == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, value);
                }

                // urlPlayerInfo holds the lyrics id.
                if (track.getLyricsId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, track.getLyricsId());
                }

                // from holds getStatus. deleteOnlineTracks, getTracksBefore and countTracks all
                // filter on from = 1, so this status value decides which rows those methods touch.
                statement.bindLong(24, track.getStatus());
                statement.bindLong(25, track.getFileSize());
                // updateTime holds the last play time, and createTime just above holds the file
                // size. getTracksBefore pages and sorts on this updateTime column.
                statement.bindLong(26, track.getLastPlayTime());
            }
        };
        this.__insertionAdapterOfGroupUserLink = new EntityInsertionAdapter<GroupUserLink>(database) {
            @Override
            public String createQuery() {
                // Replaces a conflicting link row, if the table's constraints define one, instead
                // of failing the insert.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupUserLink link) {
                if (link.getGroupId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, link.getGroupId());
                }

                // groupType and linkType are plain ints. Several deletes and getLinkedTracks
                // filter on groupType 0, and two statements also fix linkType at 1.
                statement.bindLong(2, link.getGroupType());
                if (link.getUserId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, link.getUserId());
                }

                statement.bindLong(4, link.getLinkType());
                statement.bindLong(5, link.getCreateTime());
            }
        };
        this.__insertionAdapterOfTrackArtistEntity = new EntityInsertionAdapter<TrackArtistEntity>(database) {
            @Override
            public String createQuery() {
                // Each row pairs one track id with one artist id; INSERT OR REPLACE makes
                // re-inserting a conflicting pair a replace.
                return "INSERT OR REPLACE INTO `track_artist`(`trackId`,`artistId`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TrackArtistEntity entity) {
                if (entity.getTrackId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getTrackId());
                }

                if (entity.getArtistId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getArtistId());
                }

            }
        };
        this.__deletionAdapterOfTrack = new EntityDeletionOrUpdateAdapter<Track>(database) {
            @Override
            public String createQuery() {
                // Only the key is bound, so every other field of the Track passed in is ignored.
                return "DELETE FROM `track` WHERE `track_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Track item) {
                // A null track id binds NULL, and track_id = NULL is never true in SQL, so such a
                // delete removes no row and returns 0.
                if (item.getTrackId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, item.getTrackId());
                }

            }
        };
        this.__updateAdapterOfTrack = new EntityDeletionOrUpdateAdapter<Track>(database) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT has 27 placeholders: 26 in the SET list, in the same order as
                // the insert, and one more for the WHERE key.
                return "UPDATE OR ABORT `track` SET `track_id` = ?,`name` = ?,`alias` = ?,`duration` = ?,`timePublished` = ?,`album_id` = ?,`countComments` = ?,`countShared` = ?,`countCollected` = ?,`countPlayed` = ?,`isCollected` = ?,`isExplicit` = ?,`vid` = ?,`shareUrl` = ?,`immersionVid` = ?,`immersionImage` = ?,`defaultBgPic` = ?,`size` = ?,`quality` = ?,`hr` = ?,`mr` = ?,`lr` = ?,`urlPlayerInfo` = ?,`from` = ?,`createTime` = ?,`updateTime` = ? WHERE `track_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Track track) {
                if (track.getTrackId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, track.getTrackId());
                }

                if (track.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, track.getName());
                }

                String artistIds = aliasConverter.fromTagList(track.getArtistIds());
                if (artistIds == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, artistIds);
                }

                statement.bindLong(4, track.getAddTime());
                statement.bindLong(5, track.getUpdateTime());
                if (track.getAlbumId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, track.getAlbumId());
                }

                statement.bindLong(7, track.getTrackNumber());
                statement.bindLong(8, track.getDiscNumber());
                statement.bindLong(9, track.getPlayCount());
                statement.bindLong(10, track.getDuration());
                statement.bindLong(11, (long) (track.getAvailable() ? 1 : 0));
                statement.bindLong(12, (long) (track.getHidden() ? 1 : 0));
                if (track.getTitle() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, track.getTitle());
                }

                if (track.getAlbumName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, track.getAlbumName());
                }

                if (track.getSource() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, track.getSource());
                }

                String value = imageConverter.fromUrlInfo(track.getCoverUrl());
                if (value == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, value);
                }

                value = imageConverter.fromUrlInfo(track.getLargeCoverUrl());
                if (value == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, value);
                }

                statement.bindLong(18, track.getExpireTime());

                value = qualityConverter.fromQuality(track.getQuality());
                if (value == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, value);
                }

                value = urlConverter.fromBitRateInfo(track.getLowBitRate());
                if (value == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, value);
                }

                value = urlConverter.fromBitRateInfo(track.getMediumBitRate());
                if (value == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value);
                }

                value = urlConverter.fromBitRateInfo(track.getHighBitRate());
                if (value == null) {
                    statement.bindNull(22);
                } else {
                    statement.bindString(22, value);
                }

                if (track.getLyricsId() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindString(23, track.getLyricsId());
                }

                statement.bindLong(24, track.getStatus());
                statement.bindLong(25, track.getFileSize());
                statement.bindLong(26, track.getLastPlayTime());
                // Placeholder 27 is the WHERE key. The same id is also written as the new
                // track_id, so the key never changes, and a Track whose id is not in the table
                // updates 0 rows.
                if (track.getTrackId() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, track.getTrackId());
                }

            }
        };
        this.__preparedStmtOfDeleteByUser = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // All three of userId, linkType and groupType must match for a link to be removed.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        this.__preparedStmtOfDeleteLikedLinks = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Fixes linkType at 1 and groupType at 0, leaving only the user id as a parameter.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = 1 AND groupType = 0";
            }
        };
        this.__preparedStmtOfDeleteLinksByType = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Fixes groupType at 0 and takes the user id and link type as parameters.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = 0";
            }
        };

        this.__preparedStmtOfDeleteTrackById = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM track where track.track_id = ? ";
            }
        };

        this.__preparedStmtOfDeleteOnlineTracks = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Takes no parameters; it removes every track row whose from column is 1.
                return "DELETE FROM track WHERE `from` = 1";
            }
        };
    }


    @Override
    public void insertAll(List<? extends Track> tracks) {
        // Every track in the list is written inside one transaction. If any row throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the rows already
        // written.
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfTrack.insert(tracks);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has the track's id.
     */
    public int delete(Track track) {
        this.__db.beginTransaction();

        int count;
        try {
            count = this.__deletionAdapterOfTrack.handle(track) + 0;
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return count;
    }

    /**
     * Returns the number of rows changed. 0 means no row has this track id, and nothing is
     * inserted in that case.
     */
    public int update(Track track) {
        this.__db.beginTransaction();

        int count;
        try {
            count = this.__updateAdapterOfTrack.handle(track) + 0;
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return count;
    }

    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        // The statement is acquired before the transaction and released in the finally block after
        // endTransaction, so it goes back for reuse even when execution throws.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteByUser.acquire();
        this.__db.beginTransaction();

        try {
            if (userId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, userId);
            }

            // Parameters 2 and 3 follow the order of the WHERE clause, linkType before groupType,
            // while the method takes them as (userId, linkType, groupType).
            statement.bindLong(2, linkType);
            statement.bindLong(3, groupType);
            // The count of deleted rows is discarded; this method returns nothing.
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteByUser.release(statement);
        }

    }


    @Override
    public void deleteLinksByType(String userId, int linkType) {
        // Same acquire, bind, execute and release order as deleteByUser, with groupType fixed at 0
        // by the SQL.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteLinksByType.acquire();
        this.__db.beginTransaction();

        try {
            if (userId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, userId);
            }

            statement.bindLong(2, linkType);
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteLinksByType.release(statement);
        }

    }

    @Override
    public void deleteOnlineTracks() {
        // Nothing to bind; the statement always removes every track row whose from column is 1.
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteOnlineTracks.acquire();
        this.__db.beginTransaction();

        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteOnlineTracks.release(statement);
        }
    }

    @Override
    public Maybe<List<Track>> getLinkedTracks(String userId, int linkType, int limit) {
        // The WHERE clause tests columns of the link table c, so a track with no matching link is
        // dropped even though the join is a LEFT JOIN. Results are ordered newest link first by
        // c.createTime and capped at limit; SQLite treats a negative LIMIT as no limit.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT t.* FROM track  as t  LEFT JOIN group_user_link AS c ON t.track_id = c.groupId WHERE c.userId = ? AND c.linkType = ? AND groupType=0 ORDER BY c.createTime DESC LIMIT ?", 3);
        // Parameters are bound now, while the query runs later inside call(). A null userId binds
        // NULL, which matches no link, so the list comes back empty.
        if (userId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, userId);
        }

        query.bindLong(2, linkType);
        query.bindLong(3, limit);

        // The query runs each time a subscriber triggers call(), not when this method returns.
        return Maybe.fromCallable(new Callable<List<Track>>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public List<Track> call() throws Exception {
                // The cursor is opened per call and closed in the finally block even if reading a
                // row throws.
                Cursor cursor = __db.query(query);

                List result;
                try {
                    // Each index is looked up by column name, and the lookup throws if the select
                    // list lacks that column. t.* supplies every column of the track table.
                    int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
                    int indexName = cursor.getColumnIndexOrThrow("name");
                    int indexAlias = cursor.getColumnIndexOrThrow("alias");
                    int indexDuration = cursor.getColumnIndexOrThrow("duration");
                    int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
                    int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
                    int indexCountComments = cursor.getColumnIndexOrThrow("countComments");
                    int indexCountShared = cursor.getColumnIndexOrThrow("countShared");
                    int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
                    int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
                    int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
                    int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
                    int indexVid = cursor.getColumnIndexOrThrow("vid");
                    int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
                    int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
                    int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");
                    int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");

                    int indexSize = cursor.getColumnIndexOrThrow("size");
                    int indexQuality = cursor.getColumnIndexOrThrow("quality");

                    int indexHr = cursor.getColumnIndexOrThrow("hr");
                    int indexMr = cursor.getColumnIndexOrThrow("mr");
                    int indexLr = cursor.getColumnIndexOrThrow("lr");
                    int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");

                    int indexFrom = cursor.getColumnIndexOrThrow("from");

                    int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
                    int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");

                    // The list is pre-sized to the cursor's row count; with no matching rows it
                    // stays empty rather than null.
                    List<Track> tracks = new ArrayList(cursor.getCount());

                    while (cursor.moveToNext()) {
                        Track track = new Track();
                        track.setTrackId(cursor.getString(indexTrackId));
                        track.setName(cursor.getString(indexName));

                        String value = cursor.getString(indexAlias);

                        track.setArtistIds(aliasConverter.toTagList(value));

                        // This read mirrors the write binding: duration goes to setAddTime and
                        // timePublished to setUpdateTime. Changing the pairing on one side alone
                        // would swap these values on a round trip.
                        track.setAddTime(cursor.getLong(indexDuration));
                        track.setUpdateTime(cursor.getLong(indexTimePublished));

                        track.setAlbumId(cursor.getString(indexAlbumId));

                        track.setTrackNumber(cursor.getInt(indexCountComments));

                        track.setDiscNumber(cursor.getInt(indexCountShared));

                        track.setPlayCount(cursor.getInt(indexCountCollected));

                        track.setDuration(cursor.getInt(indexCountPlayed));
                        boolean flag;
                        // Any nonzero stored value reads as true, so 1 from the writer gives true
                        // and 0 gives false.
                        flag = cursor.getInt(indexIsCollected) != 0;

                        track.setAvailable(flag);
                        flag = cursor.getInt(indexIsExplicit) != 0;
                        track.setHidden(flag);
                        track.setTitle(cursor.getString(indexVid));

                        track.setAlbumName(cursor.getString(indexShareUrl));

                        track.setSource(cursor.getString(indexImmersionVid));

                        value = cursor.getString(indexImmersionImage);
                        track.setCoverUrl(imageConverter.toUrlInfo(value));

                        value = cursor.getString(indexDefaultBgPic);
                        track.setLargeCoverUrl(imageConverter.toUrlInfo(value));


                        // The size column carries the expire time back into setExpireTime,
                        // matching placeholder 18 of the writer.
                        track.setExpireTime(cursor.getLong(indexSize));

                        value = cursor.getString(indexQuality);
                        track.setQuality(qualityConverter.toQuality(value));

                        // hr is read into the low bit rate, mr into the medium and lr into the
                        // high, matching placeholders 20 to 22.
                        value = cursor.getString(indexHr);
                        track.setLowBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexMr);
                        track.setMediumBitRate(urlConverter.toBitRateInfo(value));
                        value = cursor.getString(indexLr);
                        track.setHighBitRate(urlConverter.toBitRateInfo(value));
                        track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                        // from becomes the status again, and createTime and updateTime become the
                        // file size and last play time.
                        track.setStatus(cursor.getInt(indexFrom));

                        track.setFileSize(cursor.getLong(indexCreateTime));

                        track.setLastPlayTime(cursor.getLong(indexUpdateTime));
                        tracks.add(track);
                    }

                    result = tracks;
                } finally {
                    cursor.close();
                }

                return result;
            }
        });
    }

    @Override
    public Track getTrackById(String trackId) {
        // Runs on the caller's thread at once. The pooled query and the cursor are both released
        // in the finally block before the method returns.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM track WHERE track_id = ?", 1);
        if (trackId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, trackId);
        }

        Cursor cursor = this.__db.query(query);

        try {
            int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
            int indexName = cursor.getColumnIndexOrThrow("name");
            int indexAlias = cursor.getColumnIndexOrThrow("alias");
            int indexDuration = cursor.getColumnIndexOrThrow("duration");
            int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
            int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
            int indexCountComments = cursor.getColumnIndexOrThrow("countComments");

            int indexCountShared = cursor.getColumnIndexOrThrow("countShared");

            int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
            int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
            int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
            int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
            int indexVid = cursor.getColumnIndexOrThrow("vid");
            int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
            int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
            int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

            int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
            int indexSize = cursor.getColumnIndexOrThrow("size");
            int indexQuality = cursor.getColumnIndexOrThrow("quality");
            int indexHr = cursor.getColumnIndexOrThrow("hr");
            int indexMr = cursor.getColumnIndexOrThrow("mr");
            int indexLr = cursor.getColumnIndexOrThrow("lr");
            int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
            int indexFrom = cursor.getColumnIndexOrThrow("from");
            int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
            int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
            Track track;
            // Only the first row is read. With no matching row, or with a null trackId, which
            // binds NULL and matches nothing, the method returns null.
            if (cursor.moveToFirst()) {
                track = new Track();
                String value;
                track.setTrackId(cursor.getString(indexTrackId));
                track.setName(cursor.getString(indexName));
                value = cursor.getString(indexAlias);

                track.setArtistIds(aliasConverter.toTagList(value));
                track.setAddTime(cursor.getLong(indexDuration));
                track.setUpdateTime(cursor.getLong(indexTimePublished));
                track.setAlbumId(cursor.getString(indexAlbumId));
                track.setTrackNumber(cursor.getInt(indexCountComments));

                track.setDiscNumber(cursor.getInt(indexCountShared));
                track.setPlayCount(cursor.getInt(indexCountCollected));

                track.setDuration(cursor.getInt(indexCountPlayed));

                boolean flag;
                flag = cursor.getInt(indexIsCollected) != 0;

                track.setAvailable(flag);
                flag = cursor.getInt(indexIsExplicit) != 0;
                track.setHidden(flag);
                track.setTitle(cursor.getString(indexVid));

                track.setAlbumName(cursor.getString(indexShareUrl));

                track.setSource(cursor.getString(indexImmersionVid));

                value = cursor.getString(indexImmersionImage);
                track.setCoverUrl(imageConverter.toUrlInfo(value));

                value = cursor.getString(indexDefaultBgPic);
                track.setLargeCoverUrl(imageConverter.toUrlInfo(value));

                track.setExpireTime(cursor.getLong(indexSize));


                value = cursor.getString(indexQuality);
                track.setQuality(qualityConverter.toQuality(value));

                value = cursor.getString(indexHr);
                track.setLowBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexMr);
                track.setMediumBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexLr);
                track.setHighBitRate(urlConverter.toBitRateInfo(value));

                track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                track.setStatus(cursor.getInt(indexFrom));

                track.setFileSize(cursor.getLong(indexCreateTime));

                track.setLastPlayTime(cursor.getLong(indexUpdateTime));
            } else {
                track = null;
            }

            return track;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Maybe<Track> getTrackByIdLive(String trackId) {
        // Same lookup as getTrackById, but it is deferred to a Maybe that runs once per
        // subscription. Nothing here reruns it when the table changes.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM track WHERE track_id = ?", 1);
        if (trackId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, trackId);
        }

        // As in getLinkedTracks, the bound query stays with the callable and is released only from
        // finalize.
        return Maybe.fromCallable(new Callable<Track>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public Track call() throws Exception {
                // Opens a new cursor each time call() runs and closes it in the finally block, so
                // a subscription that is repeated reads the table again.
                Cursor cursor = __db.query(query);

                Track track;
                try {
                    int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
                    int indexName = cursor.getColumnIndexOrThrow("name");
                    int indexAlias = cursor.getColumnIndexOrThrow("alias");
                    int indexDuration = cursor.getColumnIndexOrThrow("duration");
                    int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
                    int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
                    int indexCountComments = cursor.getColumnIndexOrThrow("countComments");
                    int indexCountShared = cursor.getColumnIndexOrThrow("countShared");
                    int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
                    int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
                    int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
                    int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
                    int indexVid = cursor.getColumnIndexOrThrow("vid");
                    int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
                    int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
                    int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");
                    int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
                    int indexSize = cursor.getColumnIndexOrThrow("size");
                    int indexQuality = cursor.getColumnIndexOrThrow("quality");

                    int indexHr = cursor.getColumnIndexOrThrow("hr");
                    int indexMr = cursor.getColumnIndexOrThrow("mr");
                    int indexLr = cursor.getColumnIndexOrThrow("lr");
                    int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");

                    int indexFrom = cursor.getColumnIndexOrThrow("from");

                    int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
                    int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");

                    // No matching row makes call() return null. What the wrapping source does with
                    // a null result is decided by Maybe.fromCallable, not here.
                    if (cursor.moveToFirst()) {
                        track = new Track();
                        String value;

                        track.setTrackId(cursor.getString(indexTrackId));
                        track.setName(cursor.getString(indexName));
                        value = cursor.getString(indexAlias);

                        track.setArtistIds(aliasConverter.toTagList(value));
                        track.setAddTime(cursor.getLong(indexDuration));
                        track.setUpdateTime(cursor.getLong(indexTimePublished));
                        track.setAlbumId(cursor.getString(indexAlbumId));
                        track.setTrackNumber(cursor.getInt(indexCountComments));
                        track.setDiscNumber(cursor.getInt(indexCountShared));

                        track.setPlayCount(cursor.getInt(indexCountCollected));

                        track.setDuration(cursor.getInt(indexCountPlayed));
                        boolean flag;
                        flag = cursor.getInt(indexIsCollected) != 0;

                        track.setAvailable(flag);
                        flag = cursor.getInt(indexIsExplicit) != 0;
                        track.setHidden(flag);
                        track.setTitle(cursor.getString(indexVid));

                        track.setAlbumName(cursor.getString(indexShareUrl));

                        track.setSource(cursor.getString(indexImmersionVid));

                        value = cursor.getString(indexImmersionImage);
                        track.setCoverUrl(imageConverter.toUrlInfo(value));

                        value = cursor.getString(indexDefaultBgPic);
                        track.setLargeCoverUrl(imageConverter.toUrlInfo(value));
                        track.setExpireTime(cursor.getLong(indexSize));


                        value = cursor.getString(indexQuality);
                        track.setQuality(qualityConverter.toQuality(value));

                        value = cursor.getString(indexHr);
                        track.setLowBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexMr);
                        track.setMediumBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexLr);
                        track.setHighBitRate(urlConverter.toBitRateInfo(value));

                        track.setLyricsId(cursor.getString(indexUrlPlayerInfo));
                        track.setStatus(cursor.getInt(indexFrom));

                        track.setFileSize(cursor.getLong(indexCreateTime));

                        track.setLastPlayTime(cursor.getLong(indexUpdateTime));
                    } else {
                        track = null;
                    }
                } finally {
                    cursor.close();
                }

                return track;
            }
        });
    }


    @Override
    public List<Track> getPlaylistTracks(String playlistId) {
        // Tracks are joined to track_playlist by trackId and ordered by c.sortIndex, highest
        // first. A null playlistId binds NULL, which matches nothing, so the list is empty.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT t.* FROM track  as t  LEFT JOIN track_playlist AS c ON t.track_id = c.trackId WHERE c.playlistId = ? ORDER BY c.sortIndex DESC", 1);
        if (playlistId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, playlistId);
        }

        // Runs on the caller's thread. The cursor and the pooled query are both released in the
        // finally block, even if building a Track throws.
        Cursor cursor = this.__db.query(query);

        List tracks;
        try {
            int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
            int indexName = cursor.getColumnIndexOrThrow("name");
            int indexAlias = cursor.getColumnIndexOrThrow("alias");
            int indexDuration = cursor.getColumnIndexOrThrow("duration");
            int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
            int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
            int indexCountComments = cursor.getColumnIndexOrThrow("countComments");

            int indexCountShared = cursor.getColumnIndexOrThrow("countShared");

            int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");

            int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
            int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
            int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
            int indexVid = cursor.getColumnIndexOrThrow("vid");
            int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
            int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
            int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

            int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
            int indexSize = cursor.getColumnIndexOrThrow("size");
            int indexQuality = cursor.getColumnIndexOrThrow("quality");
            int indexHr = cursor.getColumnIndexOrThrow("hr");
            int indexMr = cursor.getColumnIndexOrThrow("mr");
            int indexLr = cursor.getColumnIndexOrThrow("lr");
            int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
            int indexFrom = cursor.getColumnIndexOrThrow("from");
            int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
            int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
            // The list is sized from the cursor's row count before the loop, so it is never null
            // and is empty when no track matches.
            tracks = new ArrayList(cursor.getCount());

            // Each row builds a new Track using the same column-to-property pairing as the write
            // adapters.
            while (cursor.moveToNext()) {
                Track track = new Track();
                String value;
                track.setTrackId(cursor.getString(indexTrackId));
                track.setName(cursor.getString(indexName));
                value = cursor.getString(indexAlias);

                track.setArtistIds(aliasConverter.toTagList(value));
                track.setAddTime(cursor.getLong(indexDuration));
                track.setUpdateTime(cursor.getLong(indexTimePublished));
                track.setAlbumId(cursor.getString(indexAlbumId));

                track.setTrackNumber(cursor.getInt(indexCountComments));


                track.setDiscNumber(cursor.getInt(indexCountShared));

                track.setPlayCount(cursor.getInt(indexCountCollected));

                track.setDuration(cursor.getInt(indexCountPlayed));


                boolean flag;
                flag = cursor.getInt(indexIsCollected) != 0;

                track.setAvailable(flag);

                flag = cursor.getInt(indexIsExplicit) != 0;
                track.setHidden(flag);

                track.setTitle(cursor.getString(indexVid));

                track.setAlbumName(cursor.getString(indexShareUrl));

                track.setSource(cursor.getString(indexImmersionVid));

                value = cursor.getString(indexImmersionImage);
                track.setCoverUrl(imageConverter.toUrlInfo(value));


                value = cursor.getString(indexDefaultBgPic);
                track.setLargeCoverUrl(imageConverter.toUrlInfo(value));


                track.setExpireTime(cursor.getLong(indexSize));

                value = cursor.getString(indexQuality);
                track.setQuality(qualityConverter.toQuality(value));

                value = cursor.getString(indexHr);
                track.setLowBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexMr);
                track.setMediumBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexLr);
                track.setHighBitRate(urlConverter.toBitRateInfo(value));

                track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                track.setStatus(cursor.getInt(indexFrom));

                track.setFileSize(cursor.getLong(indexCreateTime));

                track.setLastPlayTime(cursor.getLong(indexUpdateTime));

                tracks.add(track);
            }
        } finally {
            cursor.close();
            query.release();
        }

        return tracks;
    }

    @Override
    public List<Track> getAlbumTracks(String albumId) {
        // There is no ORDER BY, so the order of the returned tracks is whatever order SQLite
        // yields. A null albumId binds NULL and matches no row.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT t.* FROM track as t WHERE t.album_id = ?", 1);
        if (albumId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, albumId);
        }

        // Same synchronous pattern as getPlaylistTracks: query now, then close the cursor and
        // release the query in the finally block.
        Cursor cursor = this.__db.query(query);

        List tracks;
        try {
            int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
            int indexName = cursor.getColumnIndexOrThrow("name");
            int indexAlias = cursor.getColumnIndexOrThrow("alias");
            int indexDuration = cursor.getColumnIndexOrThrow("duration");
            int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
            int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
            int indexCountComments = cursor.getColumnIndexOrThrow("countComments");

            int indexCountShared = cursor.getColumnIndexOrThrow("countShared");

            int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");

            int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
            int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
            int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
            int indexVid = cursor.getColumnIndexOrThrow("vid");
            int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
            int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
            int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

            int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
            int indexSize = cursor.getColumnIndexOrThrow("size");
            int indexQuality = cursor.getColumnIndexOrThrow("quality");
            int indexHr = cursor.getColumnIndexOrThrow("hr");
            int indexMr = cursor.getColumnIndexOrThrow("mr");
            int indexLr = cursor.getColumnIndexOrThrow("lr");
            int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
            int indexFrom = cursor.getColumnIndexOrThrow("from");
            int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
            int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
            tracks = new ArrayList(cursor.getCount());

            // Builds one Track per row with the same pairing as the other read loops; for example,
            // the stored hr string becomes the low bit rate.
            while (cursor.moveToNext()) {
                String value;
                Track track = new Track();

                track.setTrackId(cursor.getString(indexTrackId));
                track.setName(cursor.getString(indexName));

                value = cursor.getString(indexAlias);
                track.setArtistIds(aliasConverter.toTagList(value));
                track.setAddTime(cursor.getLong(indexDuration));
                track.setUpdateTime(cursor.getLong(indexTimePublished));
                track.setAlbumId(cursor.getString(indexAlbumId));

                track.setTrackNumber(cursor.getInt(indexCountComments));

                track.setDiscNumber(cursor.getInt(indexCountShared));

                track.setPlayCount(cursor.getInt(indexCountCollected));

                track.setDuration(cursor.getInt(indexCountPlayed));

                boolean flag;
                flag = cursor.getInt(indexIsCollected) != 0;

                track.setAvailable(flag);

                flag = cursor.getInt(indexIsExplicit) != 0;
                track.setHidden(flag);
                track.setTitle(cursor.getString(indexVid));

                track.setAlbumName(cursor.getString(indexShareUrl));

                track.setSource(cursor.getString(indexImmersionVid));
                value = cursor.getString(indexImmersionImage);
                track.setCoverUrl(imageConverter.toUrlInfo(value));

                value = cursor.getString(indexDefaultBgPic);
                track.setLargeCoverUrl(imageConverter.toUrlInfo(value));

                track.setExpireTime(cursor.getLong(indexSize));

                value = cursor.getString(indexQuality);
                track.setQuality(qualityConverter.toQuality(value));

                value = cursor.getString(indexHr);
                track.setLowBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexMr);
                track.setMediumBitRate(urlConverter.toBitRateInfo(value));


                value = cursor.getString(indexLr);
                track.setHighBitRate(urlConverter.toBitRateInfo(value));

                track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                track.setStatus(cursor.getInt(indexFrom));

                track.setFileSize(cursor.getLong(indexCreateTime));

                track.setLastPlayTime(cursor.getLong(indexUpdateTime));

                tracks.add(track);
            }
        } finally {
            cursor.close();
            query.release();
        }

        return tracks;
    }

    @Override
    public Maybe<List<Track>> getTracksBefore(final long updateTime, int limit) {
        // Pages backwards through rows whose from column is 1, using updateTime, which holds the
        // last play time. For example, with stored values 500, 400, 300 and 200, a call with (450,
        // 2) yields 400 and 300, and a follow-up with (300, 2) yields 200. Rows equal to the
        // passed value are excluded because the test is strictly less than.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT t.* FROM track as t WHERE t.updateTime < ? AND `from` = 1 ORDER BY t.updateTime DESC LIMIT ?", 2);
        // updateTime fills the first placeholder and limit the second, matching their order in the
        // SQL.
        query.bindLong(1, updateTime);
        query.bindLong(2, limit);

        // Deferred like getLinkedTracks: the bound query runs on each subscription and is released
        // only from finalize.
        return Maybe.fromCallable(new Callable<List<Track>>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public List<Track> call() throws Exception {
                Cursor cursor = __db.query(query);

                List result;
                try {
                    int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
                    int indexName = cursor.getColumnIndexOrThrow("name");
                    int indexAlias = cursor.getColumnIndexOrThrow("alias");
                    int indexDuration = cursor.getColumnIndexOrThrow("duration");
                    int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
                    int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
                    int indexCountComments = cursor.getColumnIndexOrThrow("countComments");
                    int indexCountShared = cursor.getColumnIndexOrThrow("countShared");
                    int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
                    int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
                    int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
                    int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
                    int indexVid = cursor.getColumnIndexOrThrow("vid");
                    int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
                    int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
                    int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

                    int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
                    int indexSize = cursor.getColumnIndexOrThrow("size");
                    int indexQuality = cursor.getColumnIndexOrThrow("quality");
                    int indexHr = cursor.getColumnIndexOrThrow("hr");
                    int indexMr = cursor.getColumnIndexOrThrow("mr");
                    int indexLr = cursor.getColumnIndexOrThrow("lr");
                    int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
                    int indexFrom = cursor.getColumnIndexOrThrow("from");

                    int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");

                    int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
                    // The list is pre-sized from the cursor count and is empty, not null, when no
                    // row is older than the given time.
                    List<Track> tracks = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Track track = new Track();
                        track.setTrackId(cursor.getString(indexTrackId));
                        track.setName(cursor.getString(indexName));

                        String value = cursor.getString(indexAlias);
                        track.setArtistIds(aliasConverter.toTagList(value));
                        track.setAddTime(cursor.getLong(indexDuration));
                        track.setUpdateTime(cursor.getLong(indexTimePublished));

                        track.setAlbumId(cursor.getString(indexAlbumId));

                        track.setTrackNumber(cursor.getInt(indexCountComments));
                        track.setDiscNumber(cursor.getInt(indexCountShared));

                        track.setPlayCount(cursor.getInt(indexCountCollected));
                        track.setDuration(cursor.getInt(indexCountPlayed));
                        boolean flag;
                        flag = cursor.getInt(indexIsCollected) != 0;

                        track.setAvailable(flag);

                        flag = cursor.getInt(indexIsExplicit) != 0;
                        track.setHidden(flag);
                        track.setTitle(cursor.getString(indexVid));

                        track.setAlbumName(cursor.getString(indexShareUrl));

                        track.setSource(cursor.getString(indexImmersionVid));
                        value = cursor.getString(indexImmersionImage);
                        track.setCoverUrl(imageConverter.toUrlInfo(value));

                        value = cursor.getString(indexDefaultBgPic);
                        track.setLargeCoverUrl(imageConverter.toUrlInfo(value));

                        track.setExpireTime(cursor.getLong(indexSize));

                        value = cursor.getString(indexQuality);
                        track.setQuality(qualityConverter.toQuality(value));

                        value = cursor.getString(indexHr);
                        track.setLowBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexMr);
                        track.setMediumBitRate(urlConverter.toBitRateInfo(value));


                        value = cursor.getString(indexLr);
                        track.setHighBitRate(urlConverter.toBitRateInfo(value));
                        track.setLyricsId(cursor.getString(indexUrlPlayerInfo));
                        track.setStatus(cursor.getInt(indexFrom));


                        track.setFileSize(cursor.getLong(indexCreateTime));

                        track.setLastPlayTime(cursor.getLong(indexUpdateTime));

                        tracks.add(track);
                    }

                    result = tracks;
                } finally {
                    cursor.close();
                }

                return result;
            }
        });
    }

    @Override
    public Single<Integer> countTracks() {
        // The query counts only rows with from = 1. The source is built with Single.fromCallable, unlike the list
        // queries, which use Maybe.fromCallable.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT count(*) FROM TRACK WHERE `from` == 1", 0);

        // An exception thrown from call(), including the EmptyResultSetException below, reaches
        // the subscriber as an error of this Single.
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public Integer call() throws Exception {
                // count(*) is read from column 0 of the first row; the cursor is closed in the
                // finally block whether or not a value is found.
                Cursor cursor = __db.query(query);

                Integer count;
                try {
                    count = null;
                    // A missing first row or a NULL in column 0 leaves count null, which leads to
                    // the exception below.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        count = cursor.getInt(0);
                    }

                    if (count == null) {
                        // The message includes the SQL text from query.getSql() to identify which query
                        // came back empty.
                        throw new EmptyResultSetException("Query returned empty result set: " + query.getSql());
                    }
                } finally {
                    cursor.close();
                }

                return count;
            }
        });
    }

    @Override
    public void deleteByIds(List<String> ids, String userId, int linkType, int groupType) {
        // The SQL is rebuilt on every call because the number of placeholders in the IN list
        // depends on ids.size(). For example, two ids give an IN list of two placeholders, bound
        // at positions 4 and 5. A null ids list throws at ids.size().
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = ");
        builder.append("?");
        builder.append(" AND groupType = ");
        builder.append("?");
        builder.append(" AND groupId IN (");
        // With an empty ids list no placeholder is appended; SQLite accepts an empty IN list, and
        // it matches no row.
        StringUtil.appendPlaceholders(builder, ids.size());
        builder.append(")");

        String sql = builder.toString();
        // A new statement is compiled for this one call rather than taken from a shared statement,
        // since its SQL changes with the list length.
        SupportSQLiteStatement statement = __db.compileStatement(sql);

        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }

        statement.bindLong(2, linkType);
        statement.bindLong(3, groupType);

        // Positions 1 to 3 hold userId, linkType and groupType, so the ids start at 4 and follow
        // the list's order. A null id binds NULL, which matches no groupId.
        int argIndex = 4;

        for (String id : ids) {
            if (id == null) {
                statement.bindNull(argIndex);
            } else {
                statement.bindString(argIndex, id);
            }

            ++argIndex;
        }
        // Binding happens before the transaction opens; only the execution runs inside it, and it
        // is rolled back if it throws.
        __db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }

    }

    @Override
    public int deleteLinksByIds(String userId, List<String> ids) {
        // Removes the given groups' links for userId with linkType fixed at 1 and groupType at 0,
        // and returns how many rows were deleted.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = 1 AND groupType = 0 AND groupId in (");
        // The IN list gets one placeholder per id, so an empty ids list deletes nothing and
        // returns 0.
        StringUtil.appendPlaceholders(builder, ids.size());
        builder.append(")");

        String sql = builder.toString();
        SupportSQLiteStatement statement = __db.compileStatement(sql);
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }

        // The user id takes position 1, so the ids are bound from position 2 onward, in list
        // order.
        int argIndex = 2;

        for (String id : ids) {
            if (id == null) {
                statement.bindNull(argIndex);
            } else {
                statement.bindString(argIndex, id);
            }

            ++argIndex;
        }

        __db.beginTransaction();
        int count;
        try {
            // The deleted-row count from executeUpdateDelete is kept and returned after the
            // transaction ends.
            count = statement.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }

        return count;
    }


    /**
     * Returns the row id that SQLite assigns to the written row. Because the adapter uses INSERT
     * OR REPLACE, a conflicting row is replaced and the new row's id is returned.
     */
    public long insert(Track track) {
        this.__db.beginTransaction();

        long rowId;
        try {
            rowId = this.__insertionAdapterOfTrack.insertAndReturnId(track);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return rowId;
    }

    /**
     * Inserts every link in one transaction and returns their row ids in the same order as the
     * input list. A failure on any link rolls back all of them.
     */
    @Override
    public List<Long> insertLinkList(List<GroupUserLink> links) {
        this.__db.beginTransaction();

        List rowIds;
        try {
            rowIds = this.__insertionAdapterOfGroupUserLink.insertAndReturnIdsList(links);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return rowIds;
    }

    /**
     * Writes one link with INSERT OR REPLACE and returns its row id.
     */
    @Override
    public long insertLink(GroupUserLink link) {
        this.__db.beginTransaction();

        long rowId;
        try {
            rowId = this.__insertionAdapterOfGroupUserLink.insertAndReturnId(link);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return rowId;
    }


    /**
     * This overload takes a track–artist pair and returns nothing, unlike the GroupUserLink
     * overload above, which returns the row id.
     */
    @Override
    public void insertLink(TrackArtistEntity entity) {
        this.__db.beginTransaction();

        try {
            // Writes the single pair with INSERT OR REPLACE inside its own transaction, which
            // rolls back if the insert throws.
            this.__insertionAdapterOfTrackArtistEntity.insert(entity);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }
}
