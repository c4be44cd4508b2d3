/*
 * Stores album rows, user-to-group link rows and album-to-artist link rows in SQLite through
 * Room's adapter and statement helpers, and reads albums back as RxJava Maybe values. The
 * constructor builds one adapter or reusable statement per kind of write. Each pairs a fixed SQL
 * string with a bind method that maps entity getters to numbered placeholders. The three converter
 * fields turn the cover URL, tag list and recommend-reason list into strings on the way in, and
 * back into objects on the way out. Every write runs inside a transaction on the shared
 * RoomDatabase, so an exception before setTransactionSuccessful rolls the write back. Reads bind
 * their arguments at once but only query the database when the returned Maybe invokes its
 * callable.
 */
package com.aldenor.android.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.aldenor.android.db.converter.RecommendReasonListConverter;
import com.aldenor.android.db.converter.TagListConverter;
import com.aldenor.android.db.converter.UrlInfoConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AlbumDao_Impl extends AlbumDao {
    /**
     * Every adapter and statement is built against this database. It also opens and ends the
     * transaction around each write and supplies the cursors the read callables iterate.
     */
    private final RoomDatabase database;
    /**
     * Writes a full album row and is shared by insertAll and insert. Its INSERT OR REPLACE means a
     * row that clashes with an existing unique key replaces the old row instead of raising an
     * error.
     */
    private final EntityInsertionAdapter albumInsertionAdapter;
    /**
     * Inserts group_user_link rows for insertLink and insertLinkList. It also uses REPLACE on
     * conflict, so re-inserting a clashing link overwrites it, including its createTime.
     */
    private final EntityInsertionAdapter groupUserLinkInsertionAdapter;
    private final EntityInsertionAdapter albumArtistInsertionAdapter;
    /**
     * Deletes and updates are both keyed only on album_id, so an entity with a null id matches no
     * row.
     */
    private final EntityDeletionOrUpdateAdapter albumDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter albumUpdateAdapter;
    /**
     * Reusable compiled statements. Each caller acquires one, binds it, executes it and releases
     * it back so the next call can reuse it.
     */
    private final SharedSQLiteStatement deleteByUserStatement;
    private final SharedSQLiteStatement deleteUserLinksStatement;
    /**
     * The three converters are shared by the insert, update and read paths. Changing a converter's
     * string format changes what new rows store, and the reverse method must still decode rows
     * already stored.
     */
    private final UrlInfoConverter urlInfoConverter = new UrlInfoConverter();
    private final TagListConverter tagListConverter = new TagListConverter();
    private final RecommendReasonListConverter recommendReasonListConverter = new RecommendReasonListConverter();

    public AlbumDao_Impl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        // The bind method fills the 17 placeholders of createQuery in the same order as its column
        // list. Placeholder n must stay aligned with the nth column name, or values land in the
        // wrong columns without any error.
        this.albumInsertionAdapter = new EntityInsertionAdapter<AlbumEntity>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, AlbumEntity albumEntity) {
                // Each nullable string column is bound with bindNull when the getter returns null,
                // so the column stores SQL NULL and reads back as null.
                if (albumEntity.getAlbumId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, albumEntity.getAlbumId());
                }
                if (albumEntity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, albumEntity.getName());
                }
                if (albumEntity.getType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, albumEntity.getType());
                }
                if (albumEntity.getSubType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, albumEntity.getSubType());
                }
                if (albumEntity.getIntro() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, albumEntity.getIntro());
                }
                if (albumEntity.getCompany() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, albumEntity.getCompany());
                }
                // Primitive values such as the track count have no null case and are bound
                // directly as longs.
                statement.bindLong(7, albumEntity.getCountTracks());
                // The cover URL object is serialised to text for the urlPic column. A null result
                // from the converter is stored as NULL, the same as a missing plain string.
                String urlPic = AlbumDao_Impl.this.urlInfoConverter.fromUrlInfo(albumEntity.getCoverUrl());
                if (urlPic == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, urlPic);
                }
                statement.bindLong(9, albumEntity.getTimePublished());
                // The tag list is flattened into the single tags text column by the converter. The
                // read path rebuilds it with toTagList.
                String tags = AlbumDao_Impl.this.tagListConverter.fromTagList(albumEntity.getTags());
                if (tags == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, tags);
                }
                // The four counters go into countComment, countCollected, countShared and
                // countPlayed, in that order. The getters carry a trailing 2 but the column names
                // do not.
                statement.bindLong(11, albumEntity.getCountComment2());
                statement.bindLong(12, albumEntity.getCountCollected2());
                statement.bindLong(13, albumEntity.getCountShared2());
                statement.bindLong(14, albumEntity.getCountPlayed2());
                // The boolean is stored as 1 or 0. The read path treats any nonzero value as true,
                // so 1 becomes true and 0 becomes false.
                statement.bindLong(15, (long) (albumEntity.getCollected() ? 1 : 0));
                if (albumEntity.getShareUrl() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, albumEntity.getShareUrl());
                }
                // The recommendation list is stored in the recommendReason column; the column name
                // is singular and the getter is plural.
                String recommendReasons = AlbumDao_Impl.this.recommendReasonListConverter.fromRecommendReasonList(albumEntity.getRecommendReasons());
                if (recommendReasons == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, recommendReasons);
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `album`(`album_id`,`name`,`type`,`subType`,`intro`,`company`,`countTracks`,`urlPic`,`timePublished`,`tags`,`countComment`,`countCollected`,`countShared`,`countPlayed`,`isCollected`,`shareUrl`,`recommendReason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds the five link columns. groupType, linkType and createTime are primitives bound as
        // longs. createTime is the value observeUserAlbums sorts by, newest first.
        this.groupUserLinkInsertionAdapter = new EntityInsertionAdapter<GroupUserLink>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, GroupUserLink groupUserLink) {
                if (groupUserLink.getGroupId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, groupUserLink.getGroupId());
                }
                // The int group type is widened to long for binding. The read query filters on
                // groupType=2 for album links.
                statement.bindLong(2, groupUserLink.getGroupType());
                if (groupUserLink.getUserId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, groupUserLink.getUserId());
                }
                statement.bindLong(4, groupUserLink.getLinkType());
                statement.bindLong(5, groupUserLink.getCreateTime());
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }
        };
        // Binds the two ids of an album-to-artist pair, each of which may be NULL.
        this.albumArtistInsertionAdapter = new EntityInsertionAdapter<AlbumArtistLink>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, AlbumArtistLink albumArtistLink) {
                if (albumArtistLink.getAlbumId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, albumArtistLink.getAlbumId());
                }
                if (albumArtistLink.getArtistId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, albumArtistLink.getArtistId());
                }
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `album_artist`(`album_id`,`artist_id`) VALUES (?,?)";
            }
        };
        // Binds only the album id. Every other field of the passed entity is ignored, so any
        // entity carrying the right id deletes that row.
        this.albumDeletionAdapter = new EntityDeletionOrUpdateAdapter<AlbumEntity>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, AlbumEntity albumEntity) {
                if (albumEntity.getAlbumId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, albumEntity.getAlbumId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `album` WHERE `album_id` = ?";
            }
        };
        // Binds 18 placeholders: the 17 SET values in column order, then the album id once more
        // for the WHERE key.
        this.albumUpdateAdapter = new EntityDeletionOrUpdateAdapter<AlbumEntity>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, AlbumEntity albumEntity) {
                if (albumEntity.getAlbumId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, albumEntity.getAlbumId());
                }
                if (albumEntity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, albumEntity.getName());
                }
                if (albumEntity.getType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, albumEntity.getType());
                }
                if (albumEntity.getSubType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, albumEntity.getSubType());
                }
                if (albumEntity.getIntro() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, albumEntity.getIntro());
                }
                if (albumEntity.getCompany() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, albumEntity.getCompany());
                }
                statement.bindLong(7, albumEntity.getCountTracks());
                // The same conversions as the insert path are applied, so an updated row stores
                // values in the same format as an inserted one.
                String urlPic = AlbumDao_Impl.this.urlInfoConverter.fromUrlInfo(albumEntity.getCoverUrl());
                if (urlPic == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, urlPic);
                }
                statement.bindLong(9, albumEntity.getTimePublished());
                String tags = AlbumDao_Impl.this.tagListConverter.fromTagList(albumEntity.getTags());
                if (tags == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, tags);
                }
                statement.bindLong(11, albumEntity.getCountComment2());
                statement.bindLong(12, albumEntity.getCountCollected2());
                statement.bindLong(13, albumEntity.getCountShared2());
                statement.bindLong(14, albumEntity.getCountPlayed2());
                statement.bindLong(15, (long) (albumEntity.getCollected() ? 1 : 0));
                if (albumEntity.getShareUrl() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, albumEntity.getShareUrl());
                }
                String recommendReasons = AlbumDao_Impl.this.recommendReasonListConverter.fromRecommendReasonList(albumEntity.getRecommendReasons());
                if (recommendReasons == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, recommendReasons);
                }
                // WHERE clause key
                if (albumEntity.getAlbumId() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, albumEntity.getAlbumId());
                }
            }

            @Override
            public String createQuery() {
                // Both the SET album_id and the WHERE key are bound from the same getter, so this
                // update never changes a row's album_id. OR ABORT makes a constraint clash throw,
                // which skips setTransactionSuccessful in update.
                return "UPDATE OR ABORT `album` SET `album_id` = ?,`name` = ?,`type` = ?,`subType` = ?,`intro` = ?,`company` = ?,`countTracks` = ?,`urlPic` = ?,`timePublished` = ?,`tags` = ?,`countComment` = ?,`countCollected` = ?,`countShared` = ?,`countPlayed` = ?,`isCollected` = ?,`shareUrl` = ?,`recommendReason` = ? WHERE `album_id` = ?";
            }
        };
        this.deleteByUserStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Takes three arguments: user id, link type and group type, bound in that order by
                // deleteByUser.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        this.deleteUserLinksStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // The group type is fixed at 2 in the SQL text, so this statement takes only the
                // user id and link type.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = 2";
            }
        };
    }

    /**
     * All albums in the list go into one transaction. If any row throws while binding or
     * inserting, endTransaction runs without the success mark and none of the rows are kept. An
     * empty list simply commits nothing.
     */
    @Override
    public void insertAll(List<? extends AlbumEntity> list) {
        this.database.beginTransaction();
        try {
            // The wildcard-typed list is passed as a raw Iterable so it can reach the adapter's
            // insert method.
            this.albumInsertionAdapter.insert((Iterable) list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the row id SQLite assigns to the inserted or replacing row, as reported by
     * insertAndReturnId.
     */
    public long insert(AlbumEntity albumEntity) {
        this.database.beginTransaction();
        try {
            long id = this.albumInsertionAdapter.insertAndReturnId(albumEntity);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns one row id per link, in the same order as the input list.
     */
    @Override
    public List<Long> insertLinkList(List<GroupUserLink> list) {
        this.database.beginTransaction();
        try {
            List<Long> ids = this.groupUserLinkInsertionAdapter.insertAndReturnIdsList(list);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Inserts a single link in its own transaction and returns its row id.
     */
    @Override
    public long insertLink(GroupUserLink groupUserLink) {
        this.database.beginTransaction();
        try {
            long id = this.groupUserLinkInsertionAdapter.insertAndReturnId(groupUserLink);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Inserts every pair in one transaction and returns the row ids in input order. A failure on
     * any pair discards all of them.
     */
    @Override
    public List<Long> insertAlbumArtists(ArrayList<AlbumArtistLink> links) {
        this.database.beginTransaction();
        try {
            List<Long> ids = this.albumArtistInsertionAdapter.insertAndReturnIdsList(links);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows handle removed: 1 when the album id matched, 0 when it did not.
     */
    public int delete(AlbumEntity albumEntity) {
        this.database.beginTransaction();
        try {
            int count = this.albumDeletionAdapter.handle(albumEntity) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows changed. It is 0 when no row has the entity's album id, since the
     * UPDATE does not insert a missing row.
     */
    public int update(AlbumEntity albumEntity) {
        this.database.beginTransaction();
        try {
            int count = this.albumUpdateAdapter.handle(albumEntity) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * The shared statement is acquired before the transaction begins. It is released in finally
     * after endTransaction, so it returns to reuse even when binding or execution throws. The
     * deleted-row count is not returned.
     */
    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        SupportSQLiteStatement statement = this.deleteByUserStatement.acquire();
        this.database.beginTransaction();
        try {
            if (userId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, userId);
            }
            statement.bindLong(2, linkType);
            statement.bindLong(3, groupType);
            // executeUpdateDelete runs the bound DELETE. Its row count is discarded here, unlike
            // in deleteUserLinks.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByUserStatement.release(statement);
        }
    }

    /**
     * Works like deleteByUser with the group type fixed at 2, but returns how many link rows were
     * deleted. For example, it returns 0 when the user has no matching links.
     */
    @Override
    public int deleteUserLinks(String userId, int linkType) {
        SupportSQLiteStatement statement = this.deleteUserLinksStatement.acquire();
        this.database.beginTransaction();
        try {
            if (userId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, userId);
            }
            statement.bindLong(2, linkType);
            int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
            this.deleteUserLinksStatement.release(statement);
        }
    }

    @Override
    public io.reactivex.Maybe<AlbumEntity> observeAlbum(String albumId) {
        // The query is acquired with one argument slot and bound right away. The database is read
        // only later, when the Maybe's callable runs.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM album WHERE album_id = ? LIMIT 1", 1);
        if (albumId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, albumId);
        }
        // The callable yields null when no album matches. How an empty result reaches subscribers
        // depends on io.reactivex.Maybe.fromCallable, not on this code.
        return io.reactivex.Maybe.fromCallable(new Callable<AlbumEntity>() {
            @Override
            public AlbumEntity call() throws Exception {
                return loadAlbum();
            }

            // Column positions are looked up by name before the cursor moves.
            // getColumnIndexOrThrow throws if the selected row set lacks any expected column.
            public AlbumEntity loadAlbum() throws Exception {
                AlbumEntity albumEntity;
                Cursor cursor = AlbumDao_Impl.this.database.query(query);
                try {
                    int albumIdIndex = cursor.getColumnIndexOrThrow("album_id");
                    int nameIndex = cursor.getColumnIndexOrThrow("name");
                    int typeIndex = cursor.getColumnIndexOrThrow("type");
                    int subTypeIndex = cursor.getColumnIndexOrThrow("subType");
                    int introIndex = cursor.getColumnIndexOrThrow("intro");
                    int companyIndex = cursor.getColumnIndexOrThrow("company");
                    int countTracksIndex = cursor.getColumnIndexOrThrow("countTracks");
                    int urlPicIndex = cursor.getColumnIndexOrThrow("urlPic");
                    int timePublishedIndex = cursor.getColumnIndexOrThrow("timePublished");
                    int tagsIndex = cursor.getColumnIndexOrThrow("tags");
                    int countCommentIndex = cursor.getColumnIndexOrThrow("countComment");
                    int countCollectedIndex = cursor.getColumnIndexOrThrow("countCollected");
                    int countSharedIndex = cursor.getColumnIndexOrThrow("countShared");
                    int countPlayedIndex = cursor.getColumnIndexOrThrow("countPlayed");
                    int isCollectedIndex = cursor.getColumnIndexOrThrow("isCollected");
                    int shareUrlIndex = cursor.getColumnIndexOrThrow("shareUrl");
                    int recommendReasonIndex = cursor.getColumnIndexOrThrow("recommendReason");
                    // moveToFirst returns false for an empty result, so a missing album id leads
                    // to the null branch. With LIMIT 1, at most one row is ever read.
                    if (cursor.moveToFirst()) {
                        albumEntity = new AlbumEntity();
                        albumEntity.setAlbumId(cursor.getString(albumIdIndex));
                        albumEntity.setName(cursor.getString(nameIndex));
                        albumEntity.setType(cursor.getString(typeIndex));
                        albumEntity.setSubType(cursor.getString(subTypeIndex));
                        albumEntity.setIntro(cursor.getString(introIndex));
                        albumEntity.setCompany(cursor.getString(companyIndex));
                        // The counts are read as ints, except countCollected, which is read with
                        // getLong to match its setter.
                        albumEntity.setCountTracks(cursor.getInt(countTracksIndex));
                        // Each stored text is decoded by the same converter that wrote it. A NULL
                        // column is passed to the converter as a null string.
                        albumEntity.setCoverUrl(AlbumDao_Impl.this.urlInfoConverter.toUrlInfo(cursor.getString(urlPicIndex)));
                        albumEntity.setTimePublished(cursor.getLong(timePublishedIndex));
                        albumEntity.setTags(AlbumDao_Impl.this.tagListConverter.toTagList(cursor.getString(tagsIndex)));
                        albumEntity.setCountComment2(cursor.getInt(countCommentIndex));
                        albumEntity.setCountCollected2(cursor.getLong(countCollectedIndex));
                        albumEntity.setCountShared2(cursor.getInt(countSharedIndex));
                        albumEntity.setCountPlayed2(cursor.getInt(countPlayedIndex));
                        // Any nonzero stored value becomes true, which mirrors the 1 or 0 written
                        // by the insert and update paths.
                        albumEntity.setCollected(cursor.getInt(isCollectedIndex) != 0);
                        albumEntity.setShareUrl(cursor.getString(shareUrlIndex));
                        albumEntity.setRecommendReasons(AlbumDao_Impl.this.recommendReasonListConverter.toRecommendReasonList(cursor.getString(recommendReasonIndex)));
                    } else {
                        albumEntity = null;
                    }
                    return albumEntity;
                } finally {
                    // The cursor is closed on the row path, the empty path, and when any getter or
                    // converter throws.
                    cursor.close();
                }
            }

            // The query is released once the callable is garbage collected
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public io.reactivex.Maybe<List<AlbumEntity>> observeUserAlbums(String userId, int linkType) {
        // Each album is returned once per matching link row. The WHERE on c.userId and c.linkType
        // drops albums with no link, since those columns would be NULL. For example, links with
        // createTime 300 and 100 give the first album first.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT t.* FROM album AS t LEFT JOIN group_user_link as c ON t.album_id = c.groupId WHERE c.userId = ? AND c.linkType = ? AND groupType=2 ORDER BY c.createTime DESC", 2);
        if (userId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, userId);
        }
        // The user id goes in slot 1 and the link type in slot 2. The group type is fixed at 2 in
        // the SQL itself.
        query.bindLong(2, linkType);
        return io.reactivex.Maybe.fromCallable(new Callable<List<AlbumEntity>>() {
            @Override
            public List<AlbumEntity> call() throws Exception {
                return loadAlbums();
            }

            // Builds one AlbumEntity per cursor row using the same column-to-setter mapping as
            // loadAlbum, so a new column must be added in both places.
            public List<AlbumEntity> loadAlbums() throws Exception {
                List<AlbumEntity> albums;
                Cursor cursor = AlbumDao_Impl.this.database.query(query);
                try {
                    int albumIdIndex = cursor.getColumnIndexOrThrow("album_id");
                    int nameIndex = cursor.getColumnIndexOrThrow("name");
                    int typeIndex = cursor.getColumnIndexOrThrow("type");
                    int subTypeIndex = cursor.getColumnIndexOrThrow("subType");
                    int introIndex = cursor.getColumnIndexOrThrow("intro");
                    int companyIndex = cursor.getColumnIndexOrThrow("company");
                    int countTracksIndex = cursor.getColumnIndexOrThrow("countTracks");
                    int urlPicIndex = cursor.getColumnIndexOrThrow("urlPic");
                    int timePublishedIndex = cursor.getColumnIndexOrThrow("timePublished");
                    int tagsIndex = cursor.getColumnIndexOrThrow("tags");
                    int countCommentIndex = cursor.getColumnIndexOrThrow("countComment");
                    int countCollectedIndex = cursor.getColumnIndexOrThrow("countCollected");
                    int countSharedIndex = cursor.getColumnIndexOrThrow("countShared");
                    int countPlayedIndex = cursor.getColumnIndexOrThrow("countPlayed");
                    int isCollectedIndex = cursor.getColumnIndexOrThrow("isCollected");
                    int shareUrlIndex = cursor.getColumnIndexOrThrow("shareUrl");
                    int recommendReasonIndex = cursor.getColumnIndexOrThrow("recommendReason");
                    // The list is sized from the cursor's row count so it does not grow while rows
                    // are added.
                    albums = new ArrayList<>(cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row once.
                    // A user with no links gets an empty list, never null.
                    while (cursor.moveToNext()) {
                        AlbumEntity albumEntity = new AlbumEntity();
                        albumEntity.setAlbumId(cursor.getString(albumIdIndex));
                        albumEntity.setName(cursor.getString(nameIndex));
                        albumEntity.setType(cursor.getString(typeIndex));
                        albumEntity.setSubType(cursor.getString(subTypeIndex));
                        albumEntity.setIntro(cursor.getString(introIndex));
                        albumEntity.setCompany(cursor.getString(companyIndex));
                        albumEntity.setCountTracks(cursor.getInt(countTracksIndex));
                        albumEntity.setCoverUrl(AlbumDao_Impl.this.urlInfoConverter.toUrlInfo(cursor.getString(urlPicIndex)));
                        albumEntity.setTimePublished(cursor.getLong(timePublishedIndex));
                        albumEntity.setTags(AlbumDao_Impl.this.tagListConverter.toTagList(cursor.getString(tagsIndex)));
                        albumEntity.setCountComment2(cursor.getInt(countCommentIndex));
                        albumEntity.setCountCollected2(cursor.getLong(countCollectedIndex));
                        albumEntity.setCountShared2(cursor.getInt(countSharedIndex));
                        albumEntity.setCountPlayed2(cursor.getInt(countPlayedIndex));
                        albumEntity.setCollected(cursor.getInt(isCollectedIndex) != 0);
                        albumEntity.setShareUrl(cursor.getString(shareUrlIndex));
                        albumEntity.setRecommendReasons(AlbumDao_Impl.this.recommendReasonListConverter.toRecommendReasonList(cursor.getString(recommendReasonIndex)));
                        // Entities are appended in cursor order, so the list keeps the descending
                        // createTime order of the query.
                        albums.add(albumEntity);
                    }
                    return albums;
                } finally {
                    cursor.close();
                }
            }

            // The query is released once the callable is garbage collected
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public void deleteByIds(List<String> list, String userId, int linkType, int groupType) {
        // The SQL is built for each call because the number of IN placeholders follows the list
        // size. For a list of three ids, the clause ends with groupId IN (?,?,?) and the ids are
        // bound to slots 4, 5 and 6.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = ");
        builder.append("?");
        builder.append(" AND groupType = ");
        builder.append("?");
        builder.append(" AND groupId IN (");
        // appendPlaceholders writes one question mark per id, separated by commas, which matches
        // the binding loop below.
        StringUtil.appendPlaceholders(builder, list.size());
        builder.append(")");
        // A fresh statement is compiled for each call instead of using a shared one, because its
        // SQL text changes with the list length.
        SupportSQLiteStatement statement = this.database.compileStatement(builder.toString());
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }
        statement.bindLong(2, linkType);
        statement.bindLong(3, groupType);
        // group ids are bound after the three fixed arguments
        int argIndex = 4;
        // Ids are bound in list order starting at slot 4. A null id binds NULL, and since groupId
        // IN (NULL) never matches under SQL comparison rules, such an entry deletes nothing.
        for (String groupId : list) {
            if (groupId == null) {
                statement.bindNull(argIndex);
            } else {
                statement.bindString(argIndex, groupId);
            }
            argIndex++;
        }
        // Only execution runs inside the transaction; compiling and binding happen before it
        // begins. The deleted-row count is not returned.
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
