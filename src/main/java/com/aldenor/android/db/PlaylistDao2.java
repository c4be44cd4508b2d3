/*
 * Stores and reads playlists, user–group links and track–playlist links in the SQLite tables
 * playlist, group_user_link and track_playlist through one RoomDatabase, implementing the
 * operations declared by PlaylistDao. Single-entity writes go through insertion, deletion and
 * update adapters built once in the constructor. Fixed-shape deletes go through shared statements
 * that are acquired and released on each call. Every write runs in its own transaction that is
 * marked successful only after the statement returns. Reads bind their arguments at call time but
 * query only when the returned RxJava Maybe is subscribed, turning each cursor row back into a
 * PlaylistEntity with the same three converters the writes use. Deletes by id list build their SQL
 * on each call, because the number of IN placeholders follows the list size.
 */
package com.aldenor.android.db;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each method is a self-contained unit of work, and no call order between methods is required. All
 * of them share the one database handle and the prepared adapters and statements held in the
 * fields below.
 */
public class PlaylistDao2 extends PlaylistDao {
  /**
   * Opens and ends transactions, compiles the per-call statements and runs the read queries; every
   * adapter and shared statement is bound to this same instance.
   */
  private final RoomDatabase database;

  /**
   * Writes all 21 playlist columns with INSERT OR REPLACE, so a playlist that conflicts with an
   * existing row replaces that row instead of failing.
   */
  private final android.arch.persistence.room.EntityInsertionAdapter playlistInsertAdapter;

  /**
   * Turns the cover and background values into the text stored in urlCover and urlBackground and
   * back again; reads and writes must use this same converter for a stored value to round-trip.
   */
  private final com.aldenor.android.db.converter.UrlInfoConverter urlConverter = new com.aldenor.android.db.converter.UrlInfoConverter();

  /**
   * Turns the tag list into the single text value of the tags column and back.
   */
  private final com.aldenor.android.db.converter.TagListConverter tagsConverter = new com.aldenor.android.db.converter.TagListConverter();

  /**
   * Turns the recommend-reason list into the text of the recommendReason column and back; the
   * column name is singular while the entity accessors are plural.
   */
  private final com.aldenor.android.db.converter.RecommendReasonListConverter reasonConverter = new com.aldenor.android.db.converter.RecommendReasonListConverter();

  /**
   * Inserts into group_user_link with INSERT OR REPLACE; both insertLink and insertLinkList share
   * it.
   */
  private final android.arch.persistence.room.EntityInsertionAdapter groupLinkInsertAdapter;

  /**
   * Inserts into track_playlist with INSERT OR REPLACE; insertPlaylistTracks uses it.
   */
  private final android.arch.persistence.room.EntityInsertionAdapter trackLinkInsertAdapter;

  /**
   * Deletes the playlist row matching an entity's playlistId; no other field of the entity is
   * read.
   */
  private final EntityDeletionOrUpdateAdapter playlistDeleteAdapter;

  /**
   * Rewrites every column of the playlist row whose playlistId equals the entity's, and aborts the
   * statement on a constraint conflict instead of replacing.
   */
  private final EntityDeletionOrUpdateAdapter playlistUpdateAdapter;

  /**
   * Deletes links matched on user, link type and a caller-given group type, all three bound per
   * call.
   */
  private final android.arch.persistence.room.SharedSQLiteStatement deleteGroupLinksStatement;

  private final android.arch.persistence.room.SharedSQLiteStatement deletePlaylistStatement;

  /**
   * Like deleteGroupLinksStatement, but the group type is written into the SQL as 3, so only user
   * and link type are bound.
   */
  private final android.arch.persistence.room.SharedSQLiteStatement deleteGroupLinksByTypeStatement;

  /**
   * Deletes every playlist whose ownerId equals the bound value.
   */
  private final android.arch.persistence.room.SharedSQLiteStatement deletePlaylistsByOwnerStatement;

  /**
   * Deletes every track link of one playlist; the playlist row itself stays.
   */
  private final android.arch.persistence.room.SharedSQLiteStatement deleteTrackLinksStatement;

  /**
   * Creates each adapter and shared statement against the given database; each one keeps its own
   * SQL text and receives its values per call.
   */
  public PlaylistDao2(RoomDatabase database) {
    this.database = database;
    this.playlistInsertAdapter = new android.arch.persistence.room.EntityInsertionAdapter<PlaylistEntity>(database) {
      @Override
      public String createQuery() {
        // The column list, the count of 21 placeholders and the positions used in bind below must
        // stay in the same order; adding a column means changing all three together.
        return "INSERT OR REPLACE INTO `playlist`(`playlistId`,`title`,`description`,`urlCover`,`urlBackground`,`countTracks`,`tags`,`timeCreated`,`timeUpdated`,`duration`,`isCollected`,`isPublic`,`countCollected`,`countShared`,`countPlayed`,`countComments`,`ownerId`,`shareUrl`,`isDefaultCover`,`isFeatured`,`recommendReason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, PlaylistEntity value) {
        // bindString is only reached with a non-null value; a null field stores SQL NULL instead.
        if (value.getPlaylistId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPlaylistId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        final String _tmp;
        // The null check is on the converter's output, not on the entity field, so the converter's
        // result for a missing cover decides whether the column is NULL or text.
        _tmp = PlaylistDao2.this.urlConverter.fromUrlInfo(value.getUrlCover());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = PlaylistDao2.this.urlConverter.fromUrlInfo(value.getUrlBackground());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        // Counts, times and duration are bound directly as integers, with no null branch.
        stmt.bindLong(6, value.getCountTracks());
        final String _tmp_2;
        _tmp_2 = PlaylistDao2.this.tagsConverter.fromTagList(value.getTags());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        stmt.bindLong(8, value.getTimeCreated());
        stmt.bindLong(9, value.getTimeUpdated());
        stmt.bindLong(10, value.getDuration());
        final int _tmp_3;
        // Booleans are stored as 1 or 0; the read side maps any nonzero value back to true.
        _tmp_3 = value.getCollected() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isPublic() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        stmt.bindLong(13, value.getCountCollected());
        stmt.bindLong(14, value.getCountShared());
        stmt.bindLong(15, value.getCountPlayed());
        stmt.bindLong(16, value.getCountComments());
        if (value.getOwnerId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getOwnerId());
        }
        if (value.getShareUrl() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getShareUrl());
        }
        final int _tmp_5;
        _tmp_5 = value.getDefaultCover() ? 1 : 0;
        stmt.bindLong(19, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getFeatured() ? 1 : 0;
        stmt.bindLong(20, _tmp_6);
        // Position 21 takes the converted reason list; a null converter result stores NULL.
        final String _tmp_7;
        _tmp_7 = PlaylistDao2.this.reasonConverter.fromRecommendReasonList(value.getRecommendReasons());
        if (_tmp_7 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_7);
        }
      }
    };
    // Binds the five link columns in the order of the INSERT list; groupType, linkType and
    // createTime go in as integers.
    this.groupLinkInsertAdapter = new android.arch.persistence.room.EntityInsertionAdapter<GroupUserLink>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, GroupUserLink value) {
        if (value.getGroupId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGroupId());
        }
        // Group type is bound as a number; the deletes and the joined query below match on this
        // same integer.
        stmt.bindLong(2, value.getGroupType());
        if (value.getUserId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUserId());
        }
        stmt.bindLong(4, value.getLinkType());
        stmt.bindLong(5, value.getCreateTime());
      }
    };
    // Links a track to a playlist with an add time and a sort position.
    this.trackLinkInsertAdapter = new android.arch.persistence.room.EntityInsertionAdapter<TrackPlaylistLink>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `track_playlist`(`trackId`,`playlistId`,`addTime`,`sortIndex`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, TrackPlaylistLink value) {
        if (value.getTrackId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getTrackId());
        }
        if (value.getPlaylistId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPlaylistId());
        }
        // The entity's create time fills the addTime column, so reads of this table must use
        // addTime for that value.
        stmt.bindLong(3, value.getCreateTime());
        // sortIndex is stored as given; nothing here renumbers the other links of the playlist.
        stmt.bindLong(4, value.getSortIndex());
      }
    };
    // Only the key is bound, at position 1; handle reports how many rows the DELETE removed.
    this.playlistDeleteAdapter = new EntityDeletionOrUpdateAdapter<PlaylistEntity>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `playlist` WHERE `playlistId` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, PlaylistEntity value) {
        if (value.getPlaylistId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPlaylistId());
        }
      }
    };
    // Uses the same 21 bindings as the insert adapter, plus the key again at position 22.
    this.playlistUpdateAdapter = new EntityDeletionOrUpdateAdapter<PlaylistEntity>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `playlist` SET `playlistId` = ?,`title` = ?,`description` = ?,`urlCover` = ?,`urlBackground` = ?,`countTracks` = ?,`tags` = ?,`timeCreated` = ?,`timeUpdated` = ?,`duration` = ?,`isCollected` = ?,`isPublic` = ?,`countCollected` = ?,`countShared` = ?,`countPlayed` = ?,`countComments` = ?,`ownerId` = ?,`shareUrl` = ?,`isDefaultCover` = ?,`isFeatured` = ?,`recommendReason` = ? WHERE `playlistId` = ?";
      }

      @Override
      public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, PlaylistEntity value) {
        // Position 1 sets playlistId to the value the WHERE clause matches, so this update never
        // moves a row to a new id.
        if (value.getPlaylistId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPlaylistId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        final String _tmp;
        _tmp = PlaylistDao2.this.urlConverter.fromUrlInfo(value.getUrlCover());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = PlaylistDao2.this.urlConverter.fromUrlInfo(value.getUrlBackground());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        stmt.bindLong(6, value.getCountTracks());
        final String _tmp_2;
        _tmp_2 = PlaylistDao2.this.tagsConverter.fromTagList(value.getTags());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        stmt.bindLong(8, value.getTimeCreated());
        stmt.bindLong(9, value.getTimeUpdated());
        stmt.bindLong(10, value.getDuration());
        final int _tmp_3;
        _tmp_3 = value.getCollected() ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isPublic() ? 1 : 0;
        stmt.bindLong(12, _tmp_4);
        stmt.bindLong(13, value.getCountCollected());
        stmt.bindLong(14, value.getCountShared());
        stmt.bindLong(15, value.getCountPlayed());
        stmt.bindLong(16, value.getCountComments());
        if (value.getOwnerId() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getOwnerId());
        }
        if (value.getShareUrl() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getShareUrl());
        }
        final int _tmp_5;
        _tmp_5 = value.getDefaultCover() ? 1 : 0;
        stmt.bindLong(19, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getFeatured() ? 1 : 0;
        stmt.bindLong(20, _tmp_6);
        final String _tmp_7;
        _tmp_7 = PlaylistDao2.this.reasonConverter.fromRecommendReasonList(value.getRecommendReasons());
        if (_tmp_7 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_7);
        }
        // key of the WHERE clause
        if (value.getPlaylistId() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getPlaylistId());
        }
      }
    };
    // Reused across calls; each caller binds all three placeholders again, so no values carry over
    // from an earlier use.
    this.deleteGroupLinksStatement = new android.arch.persistence.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
        return _query;
      }
    };
    this.deletePlaylistStatement = new android.arch.persistence.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from playlist WHERE playlistId = ?";
        return _query;
      }
    };
    // Only positions 1 and 2 exist; the group type is part of the SQL text.
    this.deleteGroupLinksByTypeStatement = new android.arch.persistence.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = 3";
        return _query;
      }
    };
    // Removes only playlist rows; links in the other two tables are not touched by this statement.
    this.deletePlaylistsByOwnerStatement = new android.arch.persistence.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM playlist WHERE ownerId = ?";
        return _query;
      }
    };
    // Removes all track links of the bound playlist id.
    this.deleteTrackLinksStatement = new android.arch.persistence.room.SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM track_playlist WHERE playlistId = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts every playlist in one transaction. If any row throws, endTransaction runs without the
   * success mark, so all rows from this call roll back and the exception propagates. No row ids
   * are returned.
   */
  @Override
  public void insertAll(List<? extends PlaylistEntity> list) {
    // setTransactionSuccessful is reached only when the insert returns normally; the finally block
    // then commits, or rolls back when an exception skipped the mark.
    this.database.beginTransaction();
    try {
      // The raw Iterable cast lets the wildcard-typed list reach the adapter's insert method.
      playlistInsertAdapter.insert((Iterable)list);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Inserts one playlist in its own transaction and returns its row id.
   */
  @Override
  public long insert(PlaylistEntity item) {
    this.database.beginTransaction();
    try {
      // Gives the SQLite row id of the row just written, including when it replaced a conflicting
      // row.
      long _result = playlistInsertAdapter.insertAndReturnId(item);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Inserts all links in one transaction; a failure on any link rolls back the whole list.
   */
  @Override
  public List<Long> insertLinkList(List<GroupUserLink> list) {
    this.database.beginTransaction();
    try {
      // One id per link, in the same order as the input list.
      List<Long> _result = groupLinkInsertAdapter.insertAndReturnIdsList(list);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Single-link form of insertLinkList, with the same replace-on-conflict behaviour.
   */
  @Override
  public long insertLink(GroupUserLink item) {
    this.database.beginTransaction();
    try {
      long _result = groupLinkInsertAdapter.insertAndReturnId(item);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Inserts all track links in one transaction and rolls back every one of them if any insert
   * throws.
   */
  @Override
  public Long[] insertPlaylistTracks(ArrayList<TrackPlaylistLink> list) {
    this.database.beginTransaction();
    try {
      // Returns a boxed Long array with the same length and order as the input list.
      Long[] _result = trackLinkInsertAdapter.insertAndReturnIdsArrayBox(list);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Deletes the playlist whose id matches the entity's and returns how many rows were removed.
   */
  @Override
  public int delete(PlaylistEntity playlistEntity) {
    int _total = 0;
    this.database.beginTransaction();
    try {
      // handle returns the rows removed, 0 when no row has that id; adding it to a total that
      // starts at 0 makes that count the result.
      _total +=playlistDeleteAdapter.handle(playlistEntity);
      this.database.setTransactionSuccessful();
      return _total;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Writes every field of the entity over the stored row that has the same playlistId.
   */
  @Override
  public int update(PlaylistEntity list) {
    int _total = 0;
    this.database.beginTransaction();
    try {
      // Returns the rows changed; when no playlist has the entity's id this is 0, and no row is
      // inserted.
      _total +=playlistUpdateAdapter.handle(list);
      this.database.setTransactionSuccessful();
      return _total;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Deletes the user's links for the given link type and group type; the parameter is named
   * linkedType but it is bound to the linkType column.
   */
  @Override
  public void deleteByUser(String userId, int linkedType, int groupType) {
    // The statement is acquired before the transaction and released in finally only after it ends,
    // so the next caller can reuse it even when execution throws.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = deleteGroupLinksStatement.acquire();
    this.database.beginTransaction();
    try {
      // A null user id binds NULL, and in SQL `userId = NULL` is never true, so the delete then
      // matches no row.
      if (userId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, userId);
      }
      _stmt.bindLong(2, linkedType);
      _stmt.bindLong(3, groupType);
      // The count of removed rows is discarded; callers of this method cannot tell whether
      // anything was deleted.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      deleteGroupLinksStatement.release(_stmt);
    }
  }

  /**
   * Deletes the user's links of one link type where the group type is 3, and returns how many were
   * removed.
   */
  @Override
  public int deleteUserLinks(String userId, int linkType) {
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = deleteGroupLinksByTypeStatement.acquire();
    this.database.beginTransaction();
    try {
      if (userId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, userId);
      }
      _stmt.bindLong(2, linkType);
      // For example, a user with no links of this type under group type 3 gives 0.
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
      deleteGroupLinksByTypeStatement.release(_stmt);
    }
  }

  /**
   * Deletes every playlist of an owner and returns how many rows went; a null owner id matches
   * nothing.
   */
  @Override
  public int deleteByOwnerId(String ownerId) {
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = deletePlaylistsByOwnerStatement.acquire();
    this.database.beginTransaction();
    try {
      if (ownerId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, ownerId);
      }
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
      deletePlaylistsByOwnerStatement.release(_stmt);
    }
  }

  /**
   * Deletes all track links of one playlist and returns how many were removed.
   */
  @Override
  public int deleteTracksByPlaylistId(String playlistId) {
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = deleteTrackLinksStatement.acquire();
    this.database.beginTransaction();
    try {
      if (playlistId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, playlistId);
      }
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
      deleteTrackLinksStatement.release(_stmt);
    }
  }

  /**
   * Returns all playlists of an owner, most recently updated first. The argument is bound now, but
   * the query runs only when the Maybe is subscribed, on the subscribing thread, and each
   * subscription runs it again with the same bound statement. With no match the Maybe emits an
   * empty list rather than completing without a value.
   */
  @Override
  public io.reactivex.Maybe<List<PlaylistEntity>> findByOwnerId(String ownerId) {
    final String _sql = "SELECT * FROM playlist WHERE ownerId = ? ORDER BY timeUpdated DESC";
    // Takes a pooled query object with room for one argument; finalize below returns it to the
    // pool.
    final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 1);
    if (ownerId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, ownerId);
    }
    // fromCallable reports any exception thrown while reading as an error of the Maybe.
    return io.reactivex.Maybe.fromCallable(new Callable<List<PlaylistEntity>>() {
      @Override
      public List<PlaylistEntity> call() throws Exception {
        // Closing the cursor in finally frees it even when a column lookup or a converter throws.
        final Cursor _cursor = database.query(_statement);
        try {
          // Column positions are looked up once per query, not once per row; getColumnIndexOrThrow
          // throws if an expected column is absent from the result.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("playlistId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfUrlCover = _cursor.getColumnIndexOrThrow("urlCover");
          final int _cursorIndexOfUrlBackground = _cursor.getColumnIndexOrThrow("urlBackground");
          final int _cursorIndexOfCountTracks = _cursor.getColumnIndexOrThrow("countTracks");
          final int _cursorIndexOfTags = _cursor.getColumnIndexOrThrow("tags");
          final int _cursorIndexOfTimeCreated = _cursor.getColumnIndexOrThrow("timeCreated");
          final int _cursorIndexOfTimeUpdated = _cursor.getColumnIndexOrThrow("timeUpdated");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfIsCollected = _cursor.getColumnIndexOrThrow("isCollected");
          final int _cursorIndexOfIsPublic = _cursor.getColumnIndexOrThrow("isPublic");
          final int _cursorIndexOfCountCollected = _cursor.getColumnIndexOrThrow("countCollected");
          final int _cursorIndexOfCountShared = _cursor.getColumnIndexOrThrow("countShared");
          final int _cursorIndexOfCountPlayed = _cursor.getColumnIndexOrThrow("countPlayed");
          final int _cursorIndexOfCountComments = _cursor.getColumnIndexOrThrow("countComments");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
          final int _cursorIndexOfShareUrl = _cursor.getColumnIndexOrThrow("shareUrl");
          final int _cursorIndexOfIsDefaultCover = _cursor.getColumnIndexOrThrow("isDefaultCover");
          final int _cursorIndexOfIsFeatured = _cursor.getColumnIndexOrThrow("isFeatured");
          final int _cursorIndexOfRecommendReasons = _cursor.getColumnIndexOrThrow("recommendReason");
          // Sizes the list to the row count up front.
          final List<PlaylistEntity> _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaylistEntity _item;
            _item = new PlaylistEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setPlaylistId(_tmpId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUrlCover);
            // The converter rebuilds the URL value from its stored text.
            _item.setUrlCover(urlConverter.toUrlInfo(_tmp));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfUrlBackground);
            _item.setUrlBackground(urlConverter.toUrlInfo(_tmp_1));
            final int _tmpCountTracks;
            _tmpCountTracks = _cursor.getInt(_cursorIndexOfCountTracks);
            _item.setCountTracks(_tmpCountTracks);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfTags);
            _item.setTags(tagsConverter.toTagList(_tmp_2));
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _item.setTimeCreated(_tmpTimeCreated);
            final long _tmpTimeUpdated;
            _tmpTimeUpdated = _cursor.getLong(_cursorIndexOfTimeUpdated);
            _item.setTimeUpdated(_tmpTimeUpdated);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final boolean _tmpIsCollected;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCollected);
            // Any nonzero stored value reads as true: for example 1 gives true and 0 gives false.
            _tmpIsCollected = _tmp_3 != 0;
            _item.setCollected(_tmpIsCollected);
            final boolean _tmpIsPublic;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPublic);
            _tmpIsPublic = _tmp_4 != 0;
            _item.setPublic(_tmpIsPublic);
            final long _tmpCountCollected;
            _tmpCountCollected = _cursor.getLong(_cursorIndexOfCountCollected);
            _item.setCountCollected(_tmpCountCollected);
            final int _tmpCountShared;
            _tmpCountShared = _cursor.getInt(_cursorIndexOfCountShared);
            _item.setCountShared(_tmpCountShared);
            final int _tmpCountPlayed;
            _tmpCountPlayed = _cursor.getInt(_cursorIndexOfCountPlayed);
            _item.setCountPlayed(_tmpCountPlayed);
            final int _tmpCountComments;
            _tmpCountComments = _cursor.getInt(_cursorIndexOfCountComments);
            _item.setCountComments(_tmpCountComments);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            _item.setOwnerId(_tmpOwnerId);
            final String _tmpShareUrl;
            _tmpShareUrl = _cursor.getString(_cursorIndexOfShareUrl);
            _item.setShareUrl(_tmpShareUrl);
            final boolean _tmpIsDefaultCover;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDefaultCover);
            _tmpIsDefaultCover = _tmp_5 != 0;
            _item.setDefaultCover(_tmpIsDefaultCover);
            final boolean _tmpIsFeatured;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsFeatured);
            _tmpIsFeatured = _tmp_6 != 0;
            _item.setFeatured(_tmpIsFeatured);
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfRecommendReasons);
            _item.setRecommendReasons(reasonConverter.toRecommendReasonList(_tmp_7));
            _result.add(_item);
          }
          // The list holds one entity per row, in the ORDER BY order of the query.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Gives the pooled query back only when this callable is garbage collected, because a
      // subscriber may run call() any number of times before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns the playlists linked to a user with the given link type and group type 3, newest link
   * first by the link's createTime.
   */
  @Override
  public io.reactivex.Maybe<List<PlaylistEntity>> findByUserAndLinkType(String userId, int linkedType) {
    // Although written as a LEFT JOIN, the WHERE conditions on c.userId and c.linkType drop every
    // playlist that has no matching link row, since those columns are NULL for such a playlist.
    // The unqualified groupType=3 is part of the same filter.
    final String _sql = "SELECT t.* FROM playlist AS t LEFT JOIN group_user_link as c ON t.playlistId = c.groupId WHERE c.userId = ? AND c.linkType = ? AND groupType=3 ORDER BY c.createTime DESC";
    final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 2);
    if (userId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, userId);
    }
    // Position 2 takes the link type; the group type needs no binding because it is part of the
    // SQL text.
    _statement.bindLong(2, linkedType);
    // Runs lazily like findByOwnerId: the query happens per subscription, and an empty match emits
    // an empty list.
    return io.reactivex.Maybe.fromCallable(new Callable<List<PlaylistEntity>>() {
      @Override
      public List<PlaylistEntity> call() throws Exception {
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("playlistId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfUrlCover = _cursor.getColumnIndexOrThrow("urlCover");
          final int _cursorIndexOfUrlBackground = _cursor.getColumnIndexOrThrow("urlBackground");
          final int _cursorIndexOfCountTracks = _cursor.getColumnIndexOrThrow("countTracks");
          final int _cursorIndexOfTags = _cursor.getColumnIndexOrThrow("tags");
          final int _cursorIndexOfTimeCreated = _cursor.getColumnIndexOrThrow("timeCreated");
          final int _cursorIndexOfTimeUpdated = _cursor.getColumnIndexOrThrow("timeUpdated");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfIsCollected = _cursor.getColumnIndexOrThrow("isCollected");
          final int _cursorIndexOfIsPublic = _cursor.getColumnIndexOrThrow("isPublic");
          final int _cursorIndexOfCountCollected = _cursor.getColumnIndexOrThrow("countCollected");
          final int _cursorIndexOfCountShared = _cursor.getColumnIndexOrThrow("countShared");
          final int _cursorIndexOfCountPlayed = _cursor.getColumnIndexOrThrow("countPlayed");
          final int _cursorIndexOfCountComments = _cursor.getColumnIndexOrThrow("countComments");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
          final int _cursorIndexOfShareUrl = _cursor.getColumnIndexOrThrow("shareUrl");
          final int _cursorIndexOfIsDefaultCover = _cursor.getColumnIndexOrThrow("isDefaultCover");
          final int _cursorIndexOfIsFeatured = _cursor.getColumnIndexOrThrow("isFeatured");
          final int _cursorIndexOfRecommendReasons = _cursor.getColumnIndexOrThrow("recommendReason");
          // Rows are mapped exactly as in findByOwnerId: the converters handle cover, background,
          // tags and reasons, and nonzero integers become true.
          final List<PlaylistEntity> _result = new ArrayList<PlaylistEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PlaylistEntity _item;
            _item = new PlaylistEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setPlaylistId(_tmpId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.setTitle(_tmpTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _item.setDescription(_tmpDescription);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUrlCover);
            _item.setUrlCover(urlConverter.toUrlInfo(_tmp));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfUrlBackground);
            _item.setUrlBackground(urlConverter.toUrlInfo(_tmp_1));
            final int _tmpCountTracks;
            _tmpCountTracks = _cursor.getInt(_cursorIndexOfCountTracks);
            _item.setCountTracks(_tmpCountTracks);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfTags);
            _item.setTags(tagsConverter.toTagList(_tmp_2));
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _item.setTimeCreated(_tmpTimeCreated);
            final long _tmpTimeUpdated;
            _tmpTimeUpdated = _cursor.getLong(_cursorIndexOfTimeUpdated);
            _item.setTimeUpdated(_tmpTimeUpdated);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final boolean _tmpIsCollected;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCollected);
            _tmpIsCollected = _tmp_3 != 0;
            _item.setCollected(_tmpIsCollected);
            final boolean _tmpIsPublic;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPublic);
            _tmpIsPublic = _tmp_4 != 0;
            _item.setPublic(_tmpIsPublic);
            final long _tmpCountCollected;
            _tmpCountCollected = _cursor.getLong(_cursorIndexOfCountCollected);
            _item.setCountCollected(_tmpCountCollected);
            final int _tmpCountShared;
            _tmpCountShared = _cursor.getInt(_cursorIndexOfCountShared);
            _item.setCountShared(_tmpCountShared);
            final int _tmpCountPlayed;
            _tmpCountPlayed = _cursor.getInt(_cursorIndexOfCountPlayed);
            _item.setCountPlayed(_tmpCountPlayed);
            final int _tmpCountComments;
            _tmpCountComments = _cursor.getInt(_cursorIndexOfCountComments);
            _item.setCountComments(_tmpCountComments);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            _item.setOwnerId(_tmpOwnerId);
            final String _tmpShareUrl;
            _tmpShareUrl = _cursor.getString(_cursorIndexOfShareUrl);
            _item.setShareUrl(_tmpShareUrl);
            final boolean _tmpIsDefaultCover;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDefaultCover);
            _tmpIsDefaultCover = _tmp_5 != 0;
            _item.setDefaultCover(_tmpIsDefaultCover);
            final boolean _tmpIsFeatured;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsFeatured);
            _tmpIsFeatured = _tmp_6 != 0;
            _item.setFeatured(_tmpIsFeatured);
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfRecommendReasons);
            _item.setRecommendReasons(reasonConverter.toRecommendReasonList(_tmp_7));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query when the callable is collected, as in findByOwnerId.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Looks up one playlist by id, with the query deferred to subscription time.
   */
  @Override
  public io.reactivex.Maybe<PlaylistEntity> findById(String playlistId) {
    final String _sql = "SELECT * FROM playlist WHERE playlistId = ?";
    final android.arch.persistence.room.RoomSQLiteQuery _statement = android.arch.persistence.room.RoomSQLiteQuery.acquire(_sql, 1);
    if (playlistId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, playlistId);
    }
    // The callable may return null, and a null result makes the Maybe complete without emitting.
    return io.reactivex.Maybe.fromCallable(new Callable<PlaylistEntity>() {
      @Override
      public PlaylistEntity call() throws Exception {
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("playlistId");
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
          final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
          final int _cursorIndexOfUrlCover = _cursor.getColumnIndexOrThrow("urlCover");
          final int _cursorIndexOfUrlBackground = _cursor.getColumnIndexOrThrow("urlBackground");
          final int _cursorIndexOfCountTracks = _cursor.getColumnIndexOrThrow("countTracks");
          final int _cursorIndexOfTags = _cursor.getColumnIndexOrThrow("tags");
          final int _cursorIndexOfTimeCreated = _cursor.getColumnIndexOrThrow("timeCreated");
          final int _cursorIndexOfTimeUpdated = _cursor.getColumnIndexOrThrow("timeUpdated");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfIsCollected = _cursor.getColumnIndexOrThrow("isCollected");
          final int _cursorIndexOfIsPublic = _cursor.getColumnIndexOrThrow("isPublic");
          final int _cursorIndexOfCountCollected = _cursor.getColumnIndexOrThrow("countCollected");
          final int _cursorIndexOfCountShared = _cursor.getColumnIndexOrThrow("countShared");
          final int _cursorIndexOfCountPlayed = _cursor.getColumnIndexOrThrow("countPlayed");
          final int _cursorIndexOfCountComments = _cursor.getColumnIndexOrThrow("countComments");
          final int _cursorIndexOfOwnerId = _cursor.getColumnIndexOrThrow("ownerId");
          final int _cursorIndexOfShareUrl = _cursor.getColumnIndexOrThrow("shareUrl");
          final int _cursorIndexOfIsDefaultCover = _cursor.getColumnIndexOrThrow("isDefaultCover");
          final int _cursorIndexOfIsFeatured = _cursor.getColumnIndexOrThrow("isFeatured");
          final int _cursorIndexOfRecommendReasons = _cursor.getColumnIndexOrThrow("recommendReason");
          final PlaylistEntity _result;
          // Only the first row is read; any further matching rows are ignored.
          if(_cursor.moveToFirst()) {
            _result = new PlaylistEntity();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _result.setPlaylistId(_tmpId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _result.setTitle(_tmpTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            _result.setDescription(_tmpDescription);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfUrlCover);
            _result.setUrlCover(urlConverter.toUrlInfo(_tmp));
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfUrlBackground);
            _result.setUrlBackground(urlConverter.toUrlInfo(_tmp_1));
            final int _tmpCountTracks;
            _tmpCountTracks = _cursor.getInt(_cursorIndexOfCountTracks);
            _result.setCountTracks(_tmpCountTracks);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfTags);
            _result.setTags(tagsConverter.toTagList(_tmp_2));
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _result.setTimeCreated(_tmpTimeCreated);
            final long _tmpTimeUpdated;
            _tmpTimeUpdated = _cursor.getLong(_cursorIndexOfTimeUpdated);
            _result.setTimeUpdated(_tmpTimeUpdated);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _result.setDuration(_tmpDuration);
            final boolean _tmpIsCollected;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsCollected);
            _tmpIsCollected = _tmp_3 != 0;
            _result.setCollected(_tmpIsCollected);
            final boolean _tmpIsPublic;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsPublic);
            _tmpIsPublic = _tmp_4 != 0;
            _result.setPublic(_tmpIsPublic);
            final long _tmpCountCollected;
            _tmpCountCollected = _cursor.getLong(_cursorIndexOfCountCollected);
            _result.setCountCollected(_tmpCountCollected);
            final int _tmpCountShared;
            _tmpCountShared = _cursor.getInt(_cursorIndexOfCountShared);
            _result.setCountShared(_tmpCountShared);
            final int _tmpCountPlayed;
            _tmpCountPlayed = _cursor.getInt(_cursorIndexOfCountPlayed);
            _result.setCountPlayed(_tmpCountPlayed);
            final int _tmpCountComments;
            _tmpCountComments = _cursor.getInt(_cursorIndexOfCountComments);
            _result.setCountComments(_tmpCountComments);
            final String _tmpOwnerId;
            _tmpOwnerId = _cursor.getString(_cursorIndexOfOwnerId);
            _result.setOwnerId(_tmpOwnerId);
            final String _tmpShareUrl;
            _tmpShareUrl = _cursor.getString(_cursorIndexOfShareUrl);
            _result.setShareUrl(_tmpShareUrl);
            final boolean _tmpIsDefaultCover;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDefaultCover);
            _tmpIsDefaultCover = _tmp_5 != 0;
            _result.setDefaultCover(_tmpIsDefaultCover);
            final boolean _tmpIsFeatured;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfIsFeatured);
            _tmpIsFeatured = _tmp_6 != 0;
            _result.setFeatured(_tmpIsFeatured);
            final String _tmp_7;
            _tmp_7 = _cursor.getString(_cursorIndexOfRecommendReasons);
            _result.setRecommendReasons(reasonConverter.toRecommendReasonList(_tmp_7));
          } else {
            // No row gives null, so a subscriber sees completion with no value instead of an item.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Removes the user's links to the listed groups that match the link type and group type. The SQL
   * is built on every call because the IN list needs one placeholder per id. For example, two ids
   * give "... AND groupId IN (?,?)", with user, link type and group type at positions 1 to 3 and
   * the ids at 4 and 5. ids must not be null, since its size is read before anything else.
   */
  @Override
  public void deleteByIds(List<String> ids, String userId, int linkType, int groupType) {
    // Starts an empty builder for the SQL text.
    final StringBuilder _stringBuilder = android.arch.persistence.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM group_user_link WHERE userId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND linkType = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND groupType = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND groupId IN (");
    final int _inputSize = ids.size();
    // appendPlaceholders writes `?` as many times as given, separated by commas; an empty list
    // writes nothing, so the text ends in "IN ()".
    android.arch.persistence.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // This statement is compiled fresh on each call and is not pooled, unlike the shared
    // statements above.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    if (userId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, userId);
    }
    // The three fixed parameters take positions 1 to 3, in the order they appear in the SQL text.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, linkType);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, groupType);
    _argIndex = 4;
    // The ids fill positions 4 onward in list order; a null id binds NULL and matches no row.
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution is inside the transaction, because compiling and binding happen before it
    // begins. The count of removed rows is discarded.
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Deletes the playlists whose ids are in the list and returns how many rows were removed. For
   * example, three ids build "DELETE from playlist WHERE playlistId IN (?,?,?)" and bind them at
   * positions 1 to 3.
   */
  @Override
  public int deleteByIds(List<String> ids) {
    final StringBuilder _stringBuilder = android.arch.persistence.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE from playlist WHERE playlistId IN (");
    final int _inputSize = ids.size();
    // One placeholder per id; the list size fixes both the SQL text and the number of bindings
    // below.
    android.arch.persistence.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled per call, because its text changes with the list size.
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Runs the delete inside a transaction and returns the count only after the success mark is
    // set.
    this.database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * Removes the listed tracks from one playlist and returns how many links went. For example, two
   * track ids give "... AND trackId in (?,?)", with the playlist id at position 1 and the tracks
   * at 2 and 3.
   */
  @Override
  public int deleteTrackLinks(List<String> ids, String playlistId) {
    final StringBuilder _stringBuilder = android.arch.persistence.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM track_playlist WHERE playlistId = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND trackId in (");
    final int _inputSize = ids.size();
    android.arch.persistence.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final android.arch.persistence.db.SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    if (playlistId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, playlistId);
    }
    // Track ids start at position 2, right after the playlist id.
    _argIndex = 2;
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // A failure during execution skips the success mark, so no links are removed and the exception
    // propagates.
    this.database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }
}
