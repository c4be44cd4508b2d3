/*
 * Maps artist rows, user-to-group link rows and track-to-artist rows between SQLite tables and
 * entity objects through Room adapters and hand-built cursor loops. Each write opens a transaction
 * on the shared RoomDatabase, runs one adapter or statement, marks success and ends the
 * transaction in a finally block, so a thrown error rolls the write back. Reads bind their
 * arguments into a pooled RoomSQLiteQuery, walk a Cursor and rebuild each ArtistEntity column by
 * column. Alias lists and URL objects pass through the two converter fields in both directions,
 * and the collected flag is stored as 1 or 0.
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

import com.aldenor.android.db.converter.TagListConverter;
import com.aldenor.android.db.converter.UrlInfoConverter;
import com.aldenor.android.entities.UrlInfo;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the abstract ArtistDao; the short insert, delete and update overrides forward to the
 * artist-specific methods below, which own the transaction handling.
 */
public class ArtistDaoImpl extends ArtistDao {

    /**
     * Every adapter, shared statement and query in this class runs against this one database, and
     * all transactions are opened and closed on it.
     */
    private final RoomDatabase database;
    /**
     * Turns the alias list into a single string column on write and back into an ArrayList on
     * read; one instance is shared by the insert and update adapters and all three artist readers.
     */
    private final TagListConverter aliasConverter = new TagListConverter();
    /**
     * Serialises a UrlInfo into a string column and parses it back; used for both the picture
     * column and the cover column.
     */
    private final UrlInfoConverter urlConverter = new UrlInfoConverter();
    /**
     * Writes whole artist rows with INSERT OR REPLACE; used by insertAll and insertArtist.
     */
    private final EntityInsertionAdapter<ArtistEntity> artistInsertionAdapter;
    /**
     * Writes group_user_link rows with INSERT OR REPLACE; used by insertLink and insertLinkList.
     */
    private final EntityInsertionAdapter<GroupUserLink> groupUserLinkInsertionAdapter;
    /**
     * Holds an INSERT OR IGNORE statement for track_artist pairs; no method shown here calls it.
     */
    private final EntityInsertionAdapter<TrackArtistEntity> trackArtistInsertionAdapter;
    /**
     * Deletes one artist row matched by its artist_id; used by deleteArtist.
     */
    private final EntityDeletionOrUpdateAdapter<ArtistEntity> artistDeletionAdapter;
    /**
     * Rewrites every column of one artist row matched by its artist_id; used by updateArtist.
     */
    private final EntityDeletionOrUpdateAdapter<ArtistEntity> artistUpdateAdapter;
    /**
     * One reusable compiled DELETE for group_user_link rows filtered by user, link type and group
     * type; acquired and released inside deleteByUser.
     */
    private final SharedSQLiteStatement groupUserLinkDeleteStatement;

    public ArtistDaoImpl(RoomDatabase database) {
        this.database = database;
        // The twelve placeholders are bound in the same order as the column list in the query, so
        // adding a column means changing both the query text and every index after it.
        artistInsertionAdapter = new EntityInsertionAdapter<ArtistEntity>(database) {
            @Override
            public String createQuery() {
                // On a uniqueness conflict SQLite deletes the old row and inserts this one, so an
                // existing artist is fully overwritten rather than merged.
                return "INSERT OR REPLACE INTO `artist`(`artist_id`,`name`,`alias`,`briefIntro`,`countTracks`,`countAlbums`,`countSingles`,`countCollected`,`countShared`,`urlPic`,`coverUrlPic`,`isCollected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, ArtistEntity artist) {
                // A null id is bound as SQL NULL instead of failing; whether the row is accepted
                // then depends on the table's constraints.
                if (artist.getArtistId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, artist.getArtistId());
                }
                if (artist.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, artist.getName());
                }
                String _tmp;
                // If the converter returns null the alias column is stored as NULL, and reading it
                // back hands that null to toTagList.
                _tmp = aliasConverter.fromTagList(artist.getAlias());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                if (artist.getBriefIntro() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, artist.getBriefIntro());
                }
                // The five counts are plain ints widened to long, so they are never NULL in the
                // stored row.
                statement.bindLong(5, artist.getTrackCount());
                statement.bindLong(6, artist.getAlbumCount());
                statement.bindLong(7, artist.getSingleCount());
                statement.bindLong(8, artist.getCollectedCount());
                statement.bindLong(9, artist.getSharedCount());
                String _tmp_1;
                // The picture and cover URLs use the same converter, bound to columns 10 and 11
                // respectively.
                _tmp_1 = urlConverter.fromUrlInfo(artist.getPicUrl());
                if (_tmp_1 == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, _tmp_1);
                }
                String _tmp_2;
                _tmp_2 = urlConverter.fromUrlInfo(artist.getCoverUrl());
                if (_tmp_2 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, _tmp_2);
                }
                final int _tmp_3;
                // Booleans are stored as integers: true becomes 1, false becomes 0.
                _tmp_3 = artist.getCollected() ? 1 : 0;
                statement.bindLong(12, _tmp_3);
            }
        };
        // Link rows carry two string keys and three numeric fields; groupType, linkType and
        // createTime are bound as longs and are never NULL.
        groupUserLinkInsertionAdapter = new EntityInsertionAdapter<GroupUserLink>(database) {
            @Override
            public String createQuery() {
                // A conflicting link row is replaced, so re-inserting the same link refreshes its
                // createTime instead of failing.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, GroupUserLink value) {
                if (value.getGroupId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getGroupId());
                }
                // Readers filter on this value, so a link must carry the expected groupType to be
                // found by getUserArtists or removed by the delete methods.
                statement.bindLong(2, value.getGroupType());
                if (value.getUserId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getUserId());
                }
                statement.bindLong(4, value.getLinkType());
                statement.bindLong(5, value.getCreateTime());
            }
        };
        // Binds a track id and artist id pair; either may be bound as NULL.
        trackArtistInsertionAdapter = new EntityInsertionAdapter<TrackArtistEntity>(database) {
            @Override
            public String createQuery() {
                // OR IGNORE skips a pair that would violate a constraint instead of raising an
                // error or replacing the existing row.
                return "INSERT OR IGNORE INTO `track_artist`(`trackId`,`artistId`) VALUES (?,?)";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, TrackArtistEntity value) {
                if (value.getTrackId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getTrackId());
                }
                if (value.getArtistId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getArtistId());
                }
            }
        };
        // Deletion binds only the id, so the other fields of the passed entity have no effect.
        artistDeletionAdapter = new EntityDeletionOrUpdateAdapter<ArtistEntity>(database) {
            @Override
            public String createQuery() {
                // Matching a NULL id with = never succeeds in SQL, so deleting an entity whose id
                // is null removes nothing and reports 0.
                return "DELETE FROM `artist` WHERE `artist_id` = ?";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, ArtistEntity artist) {
                if (artist.getArtistId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, artist.getArtistId());
                }
            }
        };
        // The update binds all twelve columns and then the id a second time for the WHERE clause,
        // thirteen placeholders in all.
        artistUpdateAdapter = new EntityDeletionOrUpdateAdapter<ArtistEntity>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation fail this statement with an error, undoing
                // its changes; setting artist_id to the same value it is matched on leaves the key
                // unchanged.
                return "UPDATE OR ABORT `artist` SET `artist_id` = ?,`name` = ?,`alias` = ?,`briefIntro` = ?,`countTracks` = ?,`countAlbums` = ?,`countSingles` = ?,`countCollected` = ?,`countShared` = ?,`urlPic` = ?,`coverUrlPic` = ?,`isCollected` = ? WHERE `artist_id` = ?";
            }
            @Override
            public void bind(SupportSQLiteStatement statement, ArtistEntity artist) {
                // Parameters 1 to 12 follow exactly the binding order of the insert adapter; only
                // parameter 13 is extra.
                if (artist.getArtistId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, artist.getArtistId());
                }
                if (artist.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, artist.getName());
                }
                String _tmp;
                _tmp = aliasConverter.fromTagList(artist.getAlias());
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                if (artist.getBriefIntro() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, artist.getBriefIntro());
                }
                statement.bindLong(5, artist.getTrackCount());
                statement.bindLong(6, artist.getAlbumCount());
                statement.bindLong(7, artist.getSingleCount());
                statement.bindLong(8, artist.getCollectedCount());
                statement.bindLong(9, artist.getSharedCount());
                String _tmp_1;
                _tmp_1 = urlConverter.fromUrlInfo(artist.getPicUrl());
                if (_tmp_1 == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, _tmp_1);
                }
                String _tmp_2;
                _tmp_2 = urlConverter.fromUrlInfo(artist.getCoverUrl());
                if (_tmp_2 == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, _tmp_2);
                }
                final int _tmp_3;
                _tmp_3 = artist.getCollected() ? 1 : 0;
                statement.bindLong(12, _tmp_3);
                // Key for the WHERE clause
                if (artist.getArtistId() == null) {
                    // With a null id the WHERE clause compares against NULL, matches no row, and
                    // handle reports 0.
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, artist.getArtistId());
                }
            }
        };
        // SharedSQLiteStatement compiles this query once and lets callers reuse it; each acquire
        // must be paired with a release.
        groupUserLinkDeleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The three placeholders are bound as userId, linkType and groupType in
                // deleteByUser.
                final String _query = "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertAll(final List<? extends ArtistEntity> artists) {
        // The whole list is written in one transaction: if the third of five artists throws,
        // endTransaction runs without success being set and none of the five are kept.
        database.beginTransaction();
        try {
            // The raw cast lets a List of any ArtistEntity subtype reach insert, whose parameter
            // is typed for ArtistEntity exactly.
            artistInsertionAdapter.insert((Iterable) artists);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insert(ArtistEntity obj) {
        // Returns the SQLite row id of the written row, as produced by insertArtist.
        return insertArtist(obj);
    }

    @Override
    public List<Long> insertLinkList(final List<GroupUserLink> links) {
        database.beginTransaction();
        try {
            // The returned list holds one row id per link, in the same order as the input list.
            final List<Long> _result = groupUserLinkInsertionAdapter.insertAndReturnIdsList(links);
            database.setTransactionSuccessful();
            // Returning from inside try still runs endTransaction in finally, after success has
            // already been marked.
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    public long insertArtist(final ArtistEntity artist) {
        database.beginTransaction();
        try {
            // The row id is taken before setTransactionSuccessful; if insertion throws, success is
            // never marked and the insert is rolled back.
            final long _result = artistInsertionAdapter.insertAndReturnId(artist);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long insertLink(final GroupUserLink link) {
        database.beginTransaction();
        try {
            // Same pattern as insertArtist, writing one link row and returning its row id.
            final long _result = groupUserLinkInsertionAdapter.insertAndReturnId(link);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int delete(ArtistEntity obj) {
        // Returns the number of rows removed, 0 or 1 for a single id match.
        return deleteArtist(obj);
    }

    public int deleteArtist(final ArtistEntity artist) {
        // The counter starts at 0 and gains the count from one handle call, so the result is
        // exactly the number of rows that call deleted.
        int _total = 0;
        database.beginTransaction();
        try {
            _total +=artistDeletionAdapter.handle(artist);
            database.setTransactionSuccessful();
            return _total;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public int update(ArtistEntity obj) {
        // Returns the number of rows changed; 0 means no artist had the entity's id.
        return updateArtist(obj);
    }

    public int updateArtist(final ArtistEntity artist) {
        int _total = 0;
        database.beginTransaction();
        try {
            // handle binds the entity and runs the update, returning how many rows it affected.
            _total +=artistUpdateAdapter.handle(artist);
            database.setTransactionSuccessful();
            return _total;
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteByUser(final String userId, final int linkType,
            final int groupType) {
        // The statement is acquired before the transaction so the release in finally always has
        // something to return, even if binding or execution throws.
        final SupportSQLiteStatement _stmt = groupUserLinkDeleteStatement.acquire();
        database.beginTransaction();
        try {
            // A null userId is bound as NULL, and since = never matches NULL, the delete then
            // removes no rows.
            if (userId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, userId);
            }
            _stmt.bindLong(2, linkType);
            _stmt.bindLong(3, groupType);
            // The affected row count is discarded; the caller cannot tell whether any link was
            // removed.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Release comes after endTransaction so the shared statement is handed back only once
            // the transaction is finished.
            groupUserLinkDeleteStatement.release(_stmt);
        }
    }

    @Override
    public Maybe<ArtistEntity> getArtist(final String artistId) {
        // LIMIT 1 plus moveToFirst means at most one artist is built even if the id were not
        // unique.
        final String _sql = "SELECT * FROM artist WHERE artist_id = ? LIMIT 1";
        // The second argument is the number of bind arguments, here one for the id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (artistId == null) {
            _statement.bindNull(1);
        } else {
            // Binding happens when getArtist is called, not when the Maybe is subscribed, so every
            // subscription reuses this bound id.
            _statement.bindString(1, artistId);
        }
        // In RxJava 2 a callable that returns null makes Maybe complete without a value, so a
        // missing artist yields an empty Maybe rather than an error.
        return Maybe.fromCallable(new Callable<ArtistEntity>() {
            @Override
            public ArtistEntity call() throws Exception {
                // The query runs on whatever thread subscribes, and again on each new
                // subscription.
                final Cursor _cursor = database.query(_statement);
                try {
                    // Each column index is looked up once before reading rows; a renamed or
                    // missing column throws IllegalArgumentException here.
                    final int _cursorIndexOfArtistId = _cursor.getColumnIndexOrThrow("artist_id");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfAlias = _cursor.getColumnIndexOrThrow("alias");
                    final int _cursorIndexOfBriefIntro = _cursor.getColumnIndexOrThrow("briefIntro");
                    final int _cursorIndexOfCountTracks = _cursor.getColumnIndexOrThrow("countTracks");
                    final int _cursorIndexOfCountAlbums = _cursor.getColumnIndexOrThrow("countAlbums");
                    final int _cursorIndexOfCountSingles = _cursor.getColumnIndexOrThrow("countSingles");
                    final int _cursorIndexOfCountCollected = _cursor.getColumnIndexOrThrow("countCollected");
                    final int _cursorIndexOfCountShared = _cursor.getColumnIndexOrThrow("countShared");
                    final int _cursorIndexOfUrlPic = _cursor.getColumnIndexOrThrow("urlPic");
                    final int _cursorIndexOfCoverUrlPic = _cursor.getColumnIndexOrThrow("coverUrlPic");
                    final int _cursorIndexOfIsCollected = _cursor.getColumnIndexOrThrow("isCollected");
                    final ArtistEntity _result;
                    if(_cursor.moveToFirst()) {
                        _result = new ArtistEntity();
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfArtistId);
                        _result.setArtistId(_tmpId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _result.setName(_tmpName);
                        final ArrayList<String> _tmpAlias;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfAlias);
                        // The stored string goes back through the alias converter, reversing what
                        // the insert and update adapters did.
                        _tmpAlias = aliasConverter.toTagList(_tmp);
                        _result.setAlias(_tmpAlias);
                        final String _tmpBriefIntro;
                        _tmpBriefIntro = _cursor.getString(_cursorIndexOfBriefIntro);
                        _result.setBriefIntro(_tmpBriefIntro);
                        final int _tmpCountTracks;
                        _tmpCountTracks = _cursor.getInt(_cursorIndexOfCountTracks);
                        _result.setTrackCount(_tmpCountTracks);
                        final int _tmpCountAlbums;
                        _tmpCountAlbums = _cursor.getInt(_cursorIndexOfCountAlbums);
                        _result.setAlbumCount(_tmpCountAlbums);
                        final int _tmpCountSingles;
                        _tmpCountSingles = _cursor.getInt(_cursorIndexOfCountSingles);
                        _result.setSingleCount(_tmpCountSingles);
                        final int _tmpCountCollected;
                        _tmpCountCollected = _cursor.getInt(_cursorIndexOfCountCollected);
                        _result.setCollectedCount(_tmpCountCollected);
                        final int _tmpCountShared;
                        _tmpCountShared = _cursor.getInt(_cursorIndexOfCountShared);
                        _result.setSharedCount(_tmpCountShared);
                        final UrlInfo _tmpUrlPic;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfUrlPic);
                        _tmpUrlPic = urlConverter.toUrlInfo(_tmp_1);
                        _result.setPicUrl(_tmpUrlPic);
                        final UrlInfo _tmpCoverUrlPic;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfCoverUrlPic);
                        _tmpCoverUrlPic = urlConverter.toUrlInfo(_tmp_2);
                        _result.setCoverUrl(_tmpCoverUrlPic);
                        final boolean _tmpIsCollected;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCollected);
                        // Any nonzero stored value reads as true, for example 1 or 2; only 0 reads
                        // as false.
                        _tmpIsCollected = _tmp_3 != 0;
                        _result.setCollected(_tmpIsCollected);
                    } else {
                        // No matching row leaves the result null, which the Maybe turns into
                        // completion with no item.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // The cursor is closed even if a converter throws while the row is read.
                    _cursor.close();
                }
            }

            // The pooled query is released once the callable is garbage collected
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public List<ArtistEntity> getTrackArtists(final String trackId) {
        // The WHERE on t.trackId discards artists without a matching track_artist row, so only
        // artists linked to this track are returned, ordered by artist_id as text descending.
        final String _sql = "SELECT * FROM artist AS a LEFT JOIN track_artist as t ON a.artist_id = t.artistId WHERE t.trackId = ? ORDER BY a.artist_id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (trackId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, trackId);
        }
        // Unlike getArtist this runs immediately on the calling thread and returns a finished
        // list.
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfArtistId = _cursor.getColumnIndexOrThrow("artist_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfAlias = _cursor.getColumnIndexOrThrow("alias");
            final int _cursorIndexOfBriefIntro = _cursor.getColumnIndexOrThrow("briefIntro");
            final int _cursorIndexOfCountTracks = _cursor.getColumnIndexOrThrow("countTracks");
            final int _cursorIndexOfCountAlbums = _cursor.getColumnIndexOrThrow("countAlbums");
            final int _cursorIndexOfCountSingles = _cursor.getColumnIndexOrThrow("countSingles");
            final int _cursorIndexOfCountCollected = _cursor.getColumnIndexOrThrow("countCollected");
            final int _cursorIndexOfCountShared = _cursor.getColumnIndexOrThrow("countShared");
            final int _cursorIndexOfUrlPic = _cursor.getColumnIndexOrThrow("urlPic");
            final int _cursorIndexOfCoverUrlPic = _cursor.getColumnIndexOrThrow("coverUrlPic");
            final int _cursorIndexOfIsCollected = _cursor.getColumnIndexOrThrow("isCollected");
            // The list is presized to the row count; a track with no linked artists gives an empty
            // list, never null.
            final List<ArtistEntity> _result = new ArrayList<ArtistEntity>(_cursor.getCount());
            // moveToNext starts before the first row, so every row is visited once, including the
            // first.
            while(_cursor.moveToNext()) {
                final ArtistEntity _item;
                _item = new ArtistEntity();
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfArtistId);
                _item.setArtistId(_tmpId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final ArrayList<String> _tmpAlias;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAlias);
                _tmpAlias = aliasConverter.toTagList(_tmp);
                _item.setAlias(_tmpAlias);
                final String _tmpBriefIntro;
                _tmpBriefIntro = _cursor.getString(_cursorIndexOfBriefIntro);
                _item.setBriefIntro(_tmpBriefIntro);
                final int _tmpCountTracks;
                _tmpCountTracks = _cursor.getInt(_cursorIndexOfCountTracks);
                _item.setTrackCount(_tmpCountTracks);
                final int _tmpCountAlbums;
                _tmpCountAlbums = _cursor.getInt(_cursorIndexOfCountAlbums);
                _item.setAlbumCount(_tmpCountAlbums);
                final int _tmpCountSingles;
                _tmpCountSingles = _cursor.getInt(_cursorIndexOfCountSingles);
                _item.setSingleCount(_tmpCountSingles);
                final int _tmpCountCollected;
                _tmpCountCollected = _cursor.getInt(_cursorIndexOfCountCollected);
                _item.setCollectedCount(_tmpCountCollected);
                final int _tmpCountShared;
                _tmpCountShared = _cursor.getInt(_cursorIndexOfCountShared);
                _item.setSharedCount(_tmpCountShared);
                final UrlInfo _tmpUrlPic;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfUrlPic);
                _tmpUrlPic = urlConverter.toUrlInfo(_tmp_1);
                _item.setPicUrl(_tmpUrlPic);
                final UrlInfo _tmpCoverUrlPic;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfCoverUrlPic);
                _tmpCoverUrlPic = urlConverter.toUrlInfo(_tmp_2);
                _item.setCoverUrl(_tmpCoverUrlPic);
                final boolean _tmpIsCollected;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsCollected);
                _tmpIsCollected = _tmp_3 != 0;
                _item.setCollected(_tmpIsCollected);
                // One ArtistEntity is added per joined row, so an artist linked to the same track
                // twice would appear twice.
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The pooled query is released only after the cursor is closed, and both happen on
            // success and on error.
            _statement.release();
        }
    }

    @Override
    public Maybe<List<ArtistEntity>> getUserArtists(final String userId, final int linkType) {
        // Only links whose groupType is 1 and that match the user and link type are joined;
        // artists are ordered newest createTime first, and each matching link row adds one artist.
        final String _sql = "SELECT t.* FROM artist AS t LEFT JOIN group_user_link as c ON t.artist_id = c.groupId WHERE c.userId = ? AND c.linkType = ? AND groupType=1 ORDER BY c.createTime DESC";
        // Two bind arguments: userId at 1 and linkType at 2; the groupType value is written into
        // the SQL text.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }
        // linkType is bound as a long; a user with no links of this type gives an empty list.
        _statement.bindLong(2, linkType);
        // The callable always returns a list, possibly empty, so this Maybe emits one item instead
        // of completing empty.
        return Maybe.fromCallable(new Callable<List<ArtistEntity>>() {
            @Override
            public List<ArtistEntity> call() throws Exception {
                final Cursor _cursor = database.query(_statement);
                try {
                    final int _cursorIndexOfArtistId = _cursor.getColumnIndexOrThrow("artist_id");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfAlias = _cursor.getColumnIndexOrThrow("alias");
                    final int _cursorIndexOfBriefIntro = _cursor.getColumnIndexOrThrow("briefIntro");
                    final int _cursorIndexOfCountTracks = _cursor.getColumnIndexOrThrow("countTracks");
                    final int _cursorIndexOfCountAlbums = _cursor.getColumnIndexOrThrow("countAlbums");
                    final int _cursorIndexOfCountSingles = _cursor.getColumnIndexOrThrow("countSingles");
                    final int _cursorIndexOfCountCollected = _cursor.getColumnIndexOrThrow("countCollected");
                    final int _cursorIndexOfCountShared = _cursor.getColumnIndexOrThrow("countShared");
                    final int _cursorIndexOfUrlPic = _cursor.getColumnIndexOrThrow("urlPic");
                    final int _cursorIndexOfCoverUrlPic = _cursor.getColumnIndexOrThrow("coverUrlPic");
                    final int _cursorIndexOfIsCollected = _cursor.getColumnIndexOrThrow("isCollected");
                    // Capacity comes from the cursor count so the list does not grow while rows
                    // are added.
                    final List<ArtistEntity> _result = new ArrayList<ArtistEntity>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final ArtistEntity _item;
                        _item = new ArtistEntity();
                        final String _tmpId;
                        _tmpId = _cursor.getString(_cursorIndexOfArtistId);
                        _item.setArtistId(_tmpId);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        final ArrayList<String> _tmpAlias;
                        final String _tmp;
                        _tmp = _cursor.getString(_cursorIndexOfAlias);
                        _tmpAlias = aliasConverter.toTagList(_tmp);
                        _item.setAlias(_tmpAlias);
                        final String _tmpBriefIntro;
                        _tmpBriefIntro = _cursor.getString(_cursorIndexOfBriefIntro);
                        _item.setBriefIntro(_tmpBriefIntro);
                        final int _tmpCountTracks;
                        _tmpCountTracks = _cursor.getInt(_cursorIndexOfCountTracks);
                        _item.setTrackCount(_tmpCountTracks);
                        final int _tmpCountAlbums;
                        _tmpCountAlbums = _cursor.getInt(_cursorIndexOfCountAlbums);
                        _item.setAlbumCount(_tmpCountAlbums);
                        final int _tmpCountSingles;
                        _tmpCountSingles = _cursor.getInt(_cursorIndexOfCountSingles);
                        _item.setSingleCount(_tmpCountSingles);
                        final int _tmpCountCollected;
                        _tmpCountCollected = _cursor.getInt(_cursorIndexOfCountCollected);
                        _item.setCollectedCount(_tmpCountCollected);
                        final int _tmpCountShared;
                        _tmpCountShared = _cursor.getInt(_cursorIndexOfCountShared);
                        _item.setSharedCount(_tmpCountShared);
                        final UrlInfo _tmpUrlPic;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfUrlPic);
                        _tmpUrlPic = urlConverter.toUrlInfo(_tmp_1);
                        _item.setPicUrl(_tmpUrlPic);
                        final UrlInfo _tmpCoverUrlPic;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfCoverUrlPic);
                        _tmpCoverUrlPic = urlConverter.toUrlInfo(_tmp_2);
                        _item.setCoverUrl(_tmpCoverUrlPic);
                        final boolean _tmpIsCollected;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCollected);
                        _tmpIsCollected = _tmp_3 != 0;
                        _item.setCollected(_tmpIsCollected);
                        _result.add(_item);
                    }
                    // An empty result is still a non-null list, which the Maybe emits as its item.
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled query is released once the callable is garbage collected
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public List<ArtistEntity> getAlbumArtists(final String albumId) {
        // Selecting only a.* keeps album_artist columns out of the cursor, and the WHERE on
        // t.album_id keeps only artists linked to this album.
        final String _sql = "SELECT a.* FROM artist as a LEFT JOIN album_artist as t ON a.artist_id = t.artist_id WHERE t.album_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (albumId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, albumId);
        }
        // Runs synchronously on the calling thread, like getTrackArtists.
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfArtistId = _cursor.getColumnIndexOrThrow("artist_id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfAlias = _cursor.getColumnIndexOrThrow("alias");
            final int _cursorIndexOfBriefIntro = _cursor.getColumnIndexOrThrow("briefIntro");
            final int _cursorIndexOfCountTracks = _cursor.getColumnIndexOrThrow("countTracks");
            final int _cursorIndexOfCountAlbums = _cursor.getColumnIndexOrThrow("countAlbums");
            final int _cursorIndexOfCountSingles = _cursor.getColumnIndexOrThrow("countSingles");
            final int _cursorIndexOfCountCollected = _cursor.getColumnIndexOrThrow("countCollected");
            final int _cursorIndexOfCountShared = _cursor.getColumnIndexOrThrow("countShared");
            final int _cursorIndexOfUrlPic = _cursor.getColumnIndexOrThrow("urlPic");
            final int _cursorIndexOfCoverUrlPic = _cursor.getColumnIndexOrThrow("coverUrlPic");
            final int _cursorIndexOfIsCollected = _cursor.getColumnIndexOrThrow("isCollected");
            // No ORDER BY is given, so the order of the returned artists is whatever SQLite
            // produces.
            final List<ArtistEntity> _result = new ArrayList<ArtistEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final ArtistEntity _item;
                _item = new ArtistEntity();
                final String _tmpId;
                _tmpId = _cursor.getString(_cursorIndexOfArtistId);
                _item.setArtistId(_tmpId);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final ArrayList<String> _tmpAlias;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAlias);
                _tmpAlias = aliasConverter.toTagList(_tmp);
                _item.setAlias(_tmpAlias);
                final String _tmpBriefIntro;
                _tmpBriefIntro = _cursor.getString(_cursorIndexOfBriefIntro);
                _item.setBriefIntro(_tmpBriefIntro);
                final int _tmpCountTracks;
                _tmpCountTracks = _cursor.getInt(_cursorIndexOfCountTracks);
                _item.setTrackCount(_tmpCountTracks);
                final int _tmpCountAlbums;
                _tmpCountAlbums = _cursor.getInt(_cursorIndexOfCountAlbums);
                _item.setAlbumCount(_tmpCountAlbums);
                final int _tmpCountSingles;
                _tmpCountSingles = _cursor.getInt(_cursorIndexOfCountSingles);
                _item.setSingleCount(_tmpCountSingles);
                final int _tmpCountCollected;
                _tmpCountCollected = _cursor.getInt(_cursorIndexOfCountCollected);
                _item.setCollectedCount(_tmpCountCollected);
                final int _tmpCountShared;
                _tmpCountShared = _cursor.getInt(_cursorIndexOfCountShared);
                _item.setSharedCount(_tmpCountShared);
                final UrlInfo _tmpUrlPic;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfUrlPic);
                _tmpUrlPic = urlConverter.toUrlInfo(_tmp_1);
                _item.setPicUrl(_tmpUrlPic);
                final UrlInfo _tmpCoverUrlPic;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfCoverUrlPic);
                _tmpCoverUrlPic = urlConverter.toUrlInfo(_tmp_2);
                _item.setCoverUrl(_tmpCoverUrlPic);
                final boolean _tmpIsCollected;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsCollected);
                _tmpIsCollected = _tmp_3 != 0;
                _item.setCollected(_tmpIsCollected);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Closing the cursor before releasing the query keeps the pooled statement from being
            // reused while its cursor is still open.
            _statement.release();
        }
    }

    @Override
    public void deleteByIds(final List<String> groupIds,
            final String userId,
            final int linkType,
            final int groupType) {
        // The SQL is built per call because the number of placeholders in the IN list depends on
        // how many group ids are passed.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM group_user_link WHERE userId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND linkType = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND groupType = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND groupId IN (");
        // groupIds must be non-null, since size is called on it before anything is bound.
        final int _inputSize = groupIds.size();
        // appendPlaceholders writes one question mark per id, separated by commas; for three ids
        // the clause reads IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // A fresh statement is compiled each call, since its text varies with the list size and so
        // cannot be shared like groupUserLinkDeleteStatement.
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        if (userId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            // A null userId binds NULL, so no link row can match and nothing is deleted.
            _stmt.bindString(_argIndex, userId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, linkType);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, groupType);
        // Group ids fill the IN (...) placeholders
        _argIndex = 4;
        // Each id takes the next index after the three fixed arguments: with ids a and b, a is
        // bound at 4 and b at 5.
        for (String _item : groupIds) {
            // A null id binds NULL inside the IN list; it matches no row but does not stop the
            // other ids from matching.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex ++;
        }
        // The transaction wraps only the execution; compiling and binding happen before it starts.
        database.beginTransaction();
        try {
            // The number of deleted rows is not returned, so callers cannot tell how many of the
            // ids were found.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
