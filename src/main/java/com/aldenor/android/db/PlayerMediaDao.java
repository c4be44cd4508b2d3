/*
 * Persists media records in the player_media table and user-group links in group_user_link, and
 * reads them back, using the Room database passed to the constructor. The constructor builds
 * reusable insertion, deletion and update adapters plus shared prepared statements, and each write
 * method runs its statement inside beginTransaction, setTransactionSuccessful and endTransaction,
 * so a thrown exception ends the transaction without committing it. getMedia queries on the
 * calling thread, while the track list, the media page and the track count return RxJava Maybe or
 * Single sources whose query runs only when subscribed. Converter instances turn quality, file,
 * tag-list, URL-info and bit-rate values to and from text for their columns.
 */
package com.aldenor.android.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.aldenor.android.db.converter.BitRateInfoConverter;
import com.aldenor.android.db.converter.FileConverter;
import com.aldenor.android.db.converter.QualityConverter;
import com.aldenor.android.db.converter.TagListConverter;
import com.aldenor.android.db.converter.UrlInfoConverter;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Supplies the bodies of the MediaDao methods it overrides; raw adapter and list types are used
 * below, which is why unchecked warnings are suppressed.
 */
@SuppressWarnings("unchecked")
public class PlayerMediaDao extends MediaDao {
   /**
    * Database that every adapter and statement below is compiled against; it also owns the
    * transactions that the write methods open and close.
    */
   private final RoomDatabase __db;
   /**
    * Built once in the constructor and reused for every Media insert; the OR REPLACE clause makes
    * an insert that hits an existing key replace that row instead of failing.
    */
   private final EntityInsertionAdapter __insertionAdapterOfMedia;
   /**
    * Same replace-on-conflict behaviour as the Media adapter, applied to group_user_link rows.
    */
   private final EntityInsertionAdapter __insertionAdapterOfGroupUserLink;
   /**
    * Deletes one player_media row matched on vid; handle() reports how many rows went.
    */
   private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMedia;
   /**
    * Rewrites every column of the player_media row whose vid matches the entity's own vid.
    */
   private final EntityDeletionOrUpdateAdapter __updateAdapterOfMedia;
   /**
    * Each shared statement is compiled once and lent out by acquire(); every caller hands it back
    * with release() in a finally block so the next caller can reuse it.
    */
   private final SharedSQLiteStatement __preparedStmtOfDeleteByUser;
   private final SharedSQLiteStatement __preparedStmtOfDeleteAllMedia;
   private final SharedSQLiteStatement __preparedStmtOfDeleteMediaById;
   private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadProgress;
   private final SharedSQLiteStatement __preparedStmtOfUpdateMediaDetails;
   /**
    * The converters hold no per-call data in the code shown and are shared by all adapters and
    * queries in this object.
    */
   private final QualityConverter qualityConverter =new QualityConverter();
   private final FileConverter fileConverter =new FileConverter();
   private final TagListConverter stringListConverter =new TagListConverter();
   private final UrlInfoConverter imageConverter =new UrlInfoConverter();
   private final BitRateInfoConverter resolutionConverter =new BitRateInfoConverter();

   public PlayerMediaDao(RoomDatabase __db) {
      this.__db = __db;
      this.__insertionAdapterOfMedia = new EntityInsertionAdapter<Media>(__db) {
         @Override
         public String createQuery() {
            // Placeholders are bound by position in bind() below, so this column order decides
            // which getter feeds which column: getTitle fills groupId (3), getLevel fills loadType
            // (10), and getPlayerToken and getPlayerCode fill decryptKey (16) and contentType
            // (17).
            return "INSERT OR REPLACE INTO `player_media`(`vid`,`type`,`groupId`,`mediaId`,`playerVersion`,`authorization`,`urlPlayerInfo`,`videoUrl`,`updateTime`,`loadType`,`quality`,`downloadStatus`,`downloadProgress`,`downloadId`,`file`,`decryptKey`,`contentType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, Media value) {
            // Nullable strings get an explicit bindNull branch because the platform's bindString
            // does not accept a null value, so a null vid is stored as SQL NULL.
            if (value.getVid() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getVid());
            }

            // Primitive getters cannot be null, so they go straight to bindLong after widening to
            // long with no null branch.
            stmt.bindLong(2, (long)value.getSourceType());
            if (value.getTitle() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getTitle());
            }

            if (value.getMediaId() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getMediaId());
            }

            stmt.bindLong(5, (long)value.getPlayerVersion());
            if (value.getAuthorization() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getAuthorization());
            }

            if (value.getUrlPlayerInfo() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getUrlPlayerInfo());
            }

            if (value.getSourceUrl() == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindString(8, value.getSourceUrl());
            }

            stmt.bindLong(9, (long)value.getTimeUpdated());
            stmt.bindLong(10, (long)value.getLevel());
            // Quality is stored as text; if the converter yields null the column is set to NULL
            // rather than an empty string.
            String _tmp = PlayerMediaDao.this.qualityConverter.fromQuality(value.getQuality());
            if (_tmp == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindString(11, _tmp);
            }

            // Download state, count and type land in downloadStatus, downloadProgress and
            // downloadId respectively, matching positions 12 to 14 of the column list.
            stmt.bindLong(12, (long)value.getDownloadState());
            stmt.bindLong(13, (long)value.getDownloadCount());
            stmt.bindLong(14, (long)value.getDownloadType());
            // The File is turned into text by the file converter; getMedia and getMediaPage
            // reverse this with stringToFile.
            String _tmp_1 = PlayerMediaDao.this.fileConverter.fileToString(value.getFile());
            if (_tmp_1 == null) {
               stmt.bindNull(15);
            } else {
               stmt.bindString(15, _tmp_1);
            }

            if (value.getPlayerToken() == null) {
               stmt.bindNull(16);
            } else {
               stmt.bindString(16, value.getPlayerToken());
            }

            if (value.getPlayerCode() == null) {
               stmt.bindNull(17);
            } else {
               stmt.bindString(17, value.getPlayerCode());
            }

         }
      };
      this.__insertionAdapterOfGroupUserLink = new EntityInsertionAdapter<GroupUserLink>(__db) {
         @Override
         public String createQuery() {
            // Five placeholders in column order; bind() fills groupId and userId as strings or
            // NULL and the three int fields as longs.
            return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, GroupUserLink value) {
            if (value.getGroupId() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getGroupId());
            }

            stmt.bindLong(2, (long)value.getGroupType());
            if (value.getUserId() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getUserId());
            }

            stmt.bindLong(4, (long)value.getLinkType());
            stmt.bindLong(5, (long)value.getCreateTime());
         }
      };
      this.__deletionAdapterOfMedia = new EntityDeletionOrUpdateAdapter<Media>(__db) {
         @Override
         public String createQuery() {
            // A Media whose vid is null binds NULL here, and since vid = NULL is never true in
            // SQL, such a delete removes nothing and reports 0.
            return "DELETE FROM `player_media` WHERE `vid` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, Media value) {
            if (value.getVid() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getVid());
            }

         }
      };
      this.__updateAdapterOfMedia = new EntityDeletionOrUpdateAdapter<Media>(__db) {
         @Override
         public String createQuery() {
            // OR ABORT makes a constraint violation abort this statement and surface as an
            // exception; the eighteenth placeholder is the WHERE key, filled with the same vid as
            // the first, so the key column is rewritten with its current value.
            return "UPDATE OR ABORT `player_media` SET `vid` = ?,`type` = ?,`groupId` = ?,`mediaId` = ?,`playerVersion` = ?,`authorization` = ?,`urlPlayerInfo` = ?,`videoUrl` = ?,`updateTime` = ?,`loadType` = ?,`quality` = ?,`downloadStatus` = ?,`downloadProgress` = ?,`downloadId` = ?,`file` = ?,`decryptKey` = ?,`contentType` = ? WHERE `vid` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement stmt, Media value) {
            // Positions 1 to 17 are bound exactly as in the insertion adapter, so both adapters
            // write the same getter to the same column.
            if (value.getVid() == null) {
               stmt.bindNull(1);
            } else {
               stmt.bindString(1, value.getVid());
            }

            stmt.bindLong(2, (long)value.getSourceType());
            if (value.getTitle() == null) {
               stmt.bindNull(3);
            } else {
               stmt.bindString(3, value.getTitle());
            }

            if (value.getMediaId() == null) {
               stmt.bindNull(4);
            } else {
               stmt.bindString(4, value.getMediaId());
            }

            stmt.bindLong(5, (long)value.getPlayerVersion());
            if (value.getAuthorization() == null) {
               stmt.bindNull(6);
            } else {
               stmt.bindString(6, value.getAuthorization());
            }

            if (value.getUrlPlayerInfo() == null) {
               stmt.bindNull(7);
            } else {
               stmt.bindString(7, value.getUrlPlayerInfo());
            }

            if (value.getSourceUrl() == null) {
               stmt.bindNull(8);
            } else {
               stmt.bindString(8, value.getSourceUrl());
            }

            stmt.bindLong(9, (long)value.getTimeUpdated());
            stmt.bindLong(10, (long)value.getLevel());
            String _tmp = PlayerMediaDao.this.qualityConverter.fromQuality(value.getQuality());
            if (_tmp == null) {
               stmt.bindNull(11);
            } else {
               stmt.bindString(11, _tmp);
            }

            stmt.bindLong(12, (long)value.getDownloadState());
            stmt.bindLong(13, (long)value.getDownloadCount());
            stmt.bindLong(14, (long)value.getDownloadType());
            String _tmp_1 = PlayerMediaDao.this.fileConverter.fileToString(value.getFile());
            if (_tmp_1 == null) {
               stmt.bindNull(15);
            } else {
               stmt.bindString(15, _tmp_1);
            }

            if (value.getPlayerToken() == null) {
               stmt.bindNull(16);
            } else {
               stmt.bindString(16, value.getPlayerToken());
            }

            if (value.getPlayerCode() == null) {
               stmt.bindNull(17);
            } else {
               stmt.bindString(17, value.getPlayerCode());
            }

            // key for the WHERE clause
            if (value.getVid() == null) {
               stmt.bindNull(18);
            } else {
               stmt.bindString(18, value.getVid());
            }

         }
      };
      this.__preparedStmtOfDeleteByUser = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // All three filters must match for a link row to be removed; with a null userId
            // nothing matches, since userId = NULL is never true.
            return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
         }
      };
      this.__preparedStmtOfDeleteAllMedia = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Has no WHERE clause, so executing it empties player_media entirely.
            return "DELETE FROM player_media";
         }
      };
      this.__preparedStmtOfDeleteMediaById = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM player_media WHERE vid = ?";
         }
      };
      this.__preparedStmtOfUpdateDownloadProgress = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Changes only the two download columns of the row with the given vid, leaving the
            // rest of the record untouched.
            return "UPDATE player_media SET downloadStatus = ?,  downloadProgress=? where vid= ?";
         }
      };
      this.__preparedStmtOfUpdateMediaDetails = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Placeholder order here is file, urlPlayerInfo, downloadId, decryptKey, vid, which
            // differs from the parameter order of updateMediaDetails; the binding there follows
            // this SQL order.
            return "UPDATE player_media SET file = ?,  urlPlayerInfo=?, downloadId=?, decryptKey =? where vid= ?";
         }
      };
   }

   @Override
   public void insertAll(final List<? extends Media> list) {
      this.__db.beginTransaction();

      try {
         this.__insertionAdapterOfMedia.insert((Iterable)list);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   @Override
   public long insert(final Media media) {
      this.__db.beginTransaction();

      long _result;
      try {
         // The id is captured inside the try so it is only returned after the transaction has been
         // marked successful and ended.
         _result = this.__insertionAdapterOfMedia.insertAndReturnId(media);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return _result;
   }

   @Override
   public List<Long> insertLinkList(final List<GroupUserLink> list) {
      this.__db.beginTransaction();

      List _result;
      try {
         _result = this.__insertionAdapterOfGroupUserLink.insertAndReturnIdsList(list);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return _result;
   }

   @Override
   public long insertLink(final GroupUserLink link) {
      this.__db.beginTransaction();

      long _result;
      try {
         _result = this.__insertionAdapterOfGroupUserLink.insertAndReturnId(link);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return _result;
   }

   @Override
   public int delete(final Media media) {
      this.__db.beginTransaction();

      int _result;
      try {
         _result = this.__deletionAdapterOfMedia.handle(media) + 0;
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return _result;
   }

   @Override
   public int update(final Media media) {
      this.__db.beginTransaction();

      int _result;
      try {
         _result = this.__updateAdapterOfMedia.handle(media) + 0;
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return _result;
   }

   @Override
   public void deleteByUser(final String userId, final int linkType, final int groupType) {
      // Acquired before the transaction starts; the finally block ends the transaction first and
      // then releases the statement, so it returns to the shared pool even when execution throws.
      SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByUser.acquire();
      this.__db.beginTransaction();

      try {
         if (userId == null) {
            _stmt.bindNull(1);
         } else {
            _stmt.bindString(1, userId);
         }

         // Index 1 is the user id, then linkType and groupType in the order the SQL names them.
         _stmt.bindLong(2, (long)linkType);
         _stmt.bindLong(3, (long)groupType);
         _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         this.__preparedStmtOfDeleteByUser.release(_stmt);
      }

   }

   @Override
   public int deleteMedia(final String vid) {
      SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteMediaById.acquire();
      this.__db.beginTransaction();

      int _result;
      try {
         if (vid == null) {
            _stmt.bindNull(1);
         } else {
            _stmt.bindString(1, vid);
         }

         _result = _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         this.__preparedStmtOfDeleteMediaById.release(_stmt);
      }

      return _result;
   }

   @Override
   public int updateDownloadProgress(final String _vid, final int downloadStatus, final int downloadProgress) {
      SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateDownloadProgress.acquire();
      this.__db.beginTransaction();

      int _result;
      try {
         // Binding follows the SQL: status at 1, progress at 2 and the vid for the WHERE clause at
         // 3.
         _stmt.bindLong(1, (long)downloadStatus);
         _stmt.bindLong(2, (long)downloadProgress);
         if (_vid == null) {
            _stmt.bindNull(3);
         } else {
            _stmt.bindString(3, _vid);
         }

         _result = _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         this.__preparedStmtOfUpdateDownloadProgress.release(_stmt);
      }

      return _result;
   }

   @Override
   public int updateMediaDetails(final String _vid, final File _file, final int downloadId, final String _urlPlayerInfo, final String _decryptKey) {
      SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateMediaDetails.acquire();
      this.__db.beginTransaction();

      int _result;
      try {
         // Uses the same file converter as the adapters so the stored text matches what
         // stringToFile reads back.
         String _tmp = this.fileConverter.fileToString(_file);
         if (_tmp == null) {
            _stmt.bindNull(1);
         } else {
            _stmt.bindString(1, _tmp);
         }

         if (_urlPlayerInfo == null) {
            _stmt.bindNull(2);
         } else {
            _stmt.bindString(2, _urlPlayerInfo);
         }

         _stmt.bindLong(3, (long)downloadId);
         if (_decryptKey == null) {
            _stmt.bindNull(4);
         } else {
            _stmt.bindString(4, _decryptKey);
         }

         if (_vid == null) {
            _stmt.bindNull(5);
         } else {
            _stmt.bindString(5, _vid);
         }

         _result = _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
         this.__preparedStmtOfUpdateMediaDetails.release(_stmt);
      }

      return _result;
   }

   @Override
   public Media getMedia(final String _vid) {
      // RoomSQLiteQuery.acquire takes a pooled query object sized for one argument; it goes back
      // to the pool through release() in the finally block.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM player_media WHERE vid =?", 1);
      if (_vid == null) {
         _statement.bindNull(1);
      } else {
         _statement.bindString(1, _vid);
      }

      Cursor _cursor = this.__db.query(_statement);

      Media _result;
      try {
         // Columns are looked up by name, so a change in table column order does not break the
         // read; a missing column makes getColumnIndexOrThrow throw.
         int _cursorIndexOfVid = _cursor.getColumnIndexOrThrow("vid");
         int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
         int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
         int _cursorIndexOfMediaId = _cursor.getColumnIndexOrThrow("mediaId");
         int _cursorIndexOfPlayerVersion = _cursor.getColumnIndexOrThrow("playerVersion");
         int _cursorIndexOfAuthorization = _cursor.getColumnIndexOrThrow("authorization");
         int _cursorIndexOfUrlPlayerInfo = _cursor.getColumnIndexOrThrow("urlPlayerInfo");
         int _cursorIndexOfVideoUrl = _cursor.getColumnIndexOrThrow("videoUrl");
         int _cursorIndexOfTimeUpdated = _cursor.getColumnIndexOrThrow("updateTime");
         int _cursorIndexOfLoadType = _cursor.getColumnIndexOrThrow("loadType");
         int _cursorIndexOfQuality = _cursor.getColumnIndexOrThrow("quality");
         int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("downloadStatus");
         int _cursorIndexOfDownloadProgress = _cursor.getColumnIndexOrThrow("downloadProgress");
         int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
         int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
         int _cursorIndexOfDecryptKey = _cursor.getColumnIndexOrThrow("decryptKey");
         int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
         // Only the first row is read; an empty cursor leaves the result null.
         if (_cursor.moveToFirst()) {
            _result = new Media();
            _result.setVid(_cursor.getString(_cursorIndexOfVid));
            _result.setSourceType(_cursor.getInt(_cursorIndexOfType));
            // Mirrors the write side: groupId is read back into the title, and the other columns
            // return to the setters matching the getters that wrote them.
            _result.setTitle(_cursor.getString(_cursorIndexOfGroupId));
            _result.setMediaId(_cursor.getString(_cursorIndexOfMediaId));
            _result.setPlayerVersion(_cursor.getInt(_cursorIndexOfPlayerVersion));
            _result.setAuthorization(_cursor.getString(_cursorIndexOfAuthorization));
            _result.setUrlPlayerInfo(_cursor.getString(_cursorIndexOfUrlPlayerInfo));
            _result.setSourceUrl(_cursor.getString(_cursorIndexOfVideoUrl));
            _result.setTimeUpdated(_cursor.getLong(_cursorIndexOfTimeUpdated));
            _result.setLevel(_cursor.getInt(_cursorIndexOfLoadType));
            // The quality and file columns pass through the same converters used on write, in the
            // reverse direction.
            String _tmp = _cursor.getString(_cursorIndexOfQuality);
            _result.setQuality(this.qualityConverter.toQuality(_tmp));
            _result.setDownloadState(_cursor.getInt(_cursorIndexOfDownloadStatus));
            _result.setDownloadCount(_cursor.getInt(_cursorIndexOfDownloadProgress));
            _result.setDownloadType(_cursor.getInt(_cursorIndexOfDownloadId));
            String _tmp_1 = _cursor.getString(_cursorIndexOfFile);
            _result.setFile(this.fileConverter.stringToFile(_tmp_1));
            _result.setPlayerToken(_cursor.getString(_cursorIndexOfDecryptKey));
            _result.setPlayerCode(_cursor.getString(_cursorIndexOfContentType));
         } else {
            _result = null;
         }
      } finally {
         // Closing the cursor before releasing the statement frees both even if a getter or
         // converter throws.
         _cursor.close();
         _statement.release();
      }

      return _result;
   }

   @Override
   public Maybe<List<Track>> getDownloadedTracks() {
      // The statement is acquired when this method is called, but the query itself runs inside the
      // callable, on whatever thread subscribes.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT t.* FROM track as t join player_media as p ON p.groupId == t.track_id WHERE p.loadType >= 4 AND p.type = 1 ORDER BY p.updateTime DESC", 0);
      // The callable always returns a list, so the Maybe emits a value, an empty list when nothing
      // matches, rather than completing empty.
      return Maybe.fromCallable(new Callable<List<Track>>() {
         public List<Track> call() throws Exception {
            Cursor _cursor = PlayerMediaDao.this.__db.query(_statement);

            List<Track> _result;
            try {
               // Only t.* is selected, so every column here, including updateTime, comes from the
               // track table, not from player_media.
               int _cursorIndexOfTrackId = _cursor.getColumnIndexOrThrow("track_id");
               int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
               int _cursorIndexOfArtistIds = _cursor.getColumnIndexOrThrow("alias");
               int _cursorIndexOfAddTime = _cursor.getColumnIndexOrThrow("duration");
               int _cursorIndexOfUpdateTime = _cursor.getColumnIndexOrThrow("timePublished");
               int _cursorIndexOfAlbumId = _cursor.getColumnIndexOrThrow("album_id");
               int _cursorIndexOfTrackNumber = _cursor.getColumnIndexOrThrow("countComments");
               int _cursorIndexOfDiscNumber = _cursor.getColumnIndexOrThrow("countShared");
               int _cursorIndexOfPlayCount = _cursor.getColumnIndexOrThrow("countCollected");
               int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("countPlayed");
               int _cursorIndexOfAvailable = _cursor.getColumnIndexOrThrow("isCollected");
               int _cursorIndexOfHidden = _cursor.getColumnIndexOrThrow("isExplicit");
               int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("vid");
               int _cursorIndexOfAlbumName = _cursor.getColumnIndexOrThrow("shareUrl");
               int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("immersionVid");
               int _cursorIndexOfCoverUrl = _cursor.getColumnIndexOrThrow("immersionImage");
               int _cursorIndexOfLargeCoverUrl = _cursor.getColumnIndexOrThrow("defaultBgPic");
               int _cursorIndexOfExpireTime = _cursor.getColumnIndexOrThrow("size");
               int _cursorIndexOfQuality = _cursor.getColumnIndexOrThrow("quality");
               int _cursorIndexOfLowBitRate = _cursor.getColumnIndexOrThrow("hr");
               int _cursorIndexOfMediumBitRate = _cursor.getColumnIndexOrThrow("mr");
               int _cursorIndexOfHighBitRate = _cursor.getColumnIndexOrThrow("lr");
               int _cursorIndexOfLyricsId = _cursor.getColumnIndexOrThrow("urlPlayerInfo");
               int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("from");
               int _cursorIndexOfFileSize = _cursor.getColumnIndexOrThrow("createTime");
               int _cursorIndexOfLastPlayTime = _cursor.getColumnIndexOrThrow("updateTime");
               // Sized to the row count so the list does not grow while rows are added.
               _result = new ArrayList<>(_cursor.getCount());

               boolean _tmpHidden;
               // moveToNext on a fresh cursor lands on the first row, so each row is visited once
               // and an empty result skips the loop.
               while (_cursor.moveToNext()) {
                  Track _item = new Track();
                  _item.setTrackId(_cursor.getString(_cursorIndexOfTrackId));
                  _item.setName(_cursor.getString(_cursorIndexOfName));
                  String _tmp = _cursor.getString(_cursorIndexOfArtistIds);
                  _item.setArtistIds(PlayerMediaDao.this.stringListConverter.toTagList(_tmp));
                  _item.setAddTime(_cursor.getLong(_cursorIndexOfAddTime));
                  _item.setUpdateTime(_cursor.getLong(_cursorIndexOfUpdateTime));
                  _item.setAlbumId(_cursor.getString(_cursorIndexOfAlbumId));
                  _item.setTrackNumber(_cursor.getInt(_cursorIndexOfTrackNumber));
                  _item.setDiscNumber(_cursor.getInt(_cursorIndexOfDiscNumber));
                  _item.setPlayCount(_cursor.getInt(_cursorIndexOfPlayCount));
                  _item.setDuration(_cursor.getInt(_cursorIndexOfDuration));
                  // SQLite stores booleans as integers; any nonzero value maps to true, so 0 gives
                  // false while 1 or 2 give true.
                  boolean _temp = false;
                  if (_cursor.getInt(_cursorIndexOfAvailable) != 0) {
                     _temp = true;
                  }

                  _item.setAvailable(_temp);
                  _tmpHidden = false;
                  if (_cursor.getInt(_cursorIndexOfHidden) != 0) {
                     _tmpHidden = true;
                  }

                  _item.setHidden(_tmpHidden);
                  _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                  _item.setAlbumName(_cursor.getString(_cursorIndexOfAlbumName));
                  _item.setSource(_cursor.getString(_cursorIndexOfSource));
                  String _tmp_1 = _cursor.getString(_cursorIndexOfCoverUrl);
                  // Both image columns go through the URL-info converter and may yield whatever
                  // that converter returns for a NULL column.
                  _item.setCoverUrl(PlayerMediaDao.this.imageConverter.toUrlInfo(_tmp_1));
                  String _tmp_2 = _cursor.getString(_cursorIndexOfLargeCoverUrl);
                  _item.setLargeCoverUrl(PlayerMediaDao.this.imageConverter.toUrlInfo(_tmp_2));
                  _item.setExpireTime(_cursor.getLong(_cursorIndexOfExpireTime));
                  String _tmp_3 = _cursor.getString(_cursorIndexOfQuality);
                  _item.setQuality(PlayerMediaDao.this.qualityConverter.toQuality(_tmp_3));
                  String _tmp_4 = _cursor.getString(_cursorIndexOfLowBitRate);
                  // The hr, mr and lr columns are each decoded by the same bit-rate converter into
                  // the low, medium and high bit-rate fields.
                  _item.setLowBitRate(PlayerMediaDao.this.resolutionConverter.toBitRateInfo(_tmp_4));
                  String _tmp_5 = _cursor.getString(_cursorIndexOfMediumBitRate);
                  _item.setMediumBitRate(PlayerMediaDao.this.resolutionConverter.toBitRateInfo(_tmp_5));
                  String _tmp_6 = _cursor.getString(_cursorIndexOfHighBitRate);
                  _item.setHighBitRate(PlayerMediaDao.this.resolutionConverter.toBitRateInfo(_tmp_6));
                  _item.setLyricsId(_cursor.getString(_cursorIndexOfLyricsId));
                  _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                  _item.setFileSize(_cursor.getLong(_cursorIndexOfFileSize));
                  _item.setLastPlayTime(_cursor.getLong(_cursorIndexOfLastPlayTime));
                  _result.add(_item);
               }
            } finally {
               _cursor.close();
            }

            return _result;
         }

         // The pooled statement is returned only when the callable is finalized, so every
         // subscription to the same Maybe reruns the same bound query.
         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public Maybe<List<Media>> getMediaPage(long lastUpdateTime, int count) {
      // The strict less-than means rows whose updateTime equals the passed bound are excluded from
      // the page.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM player_media WHERE updateTime < ? ORDER BY updateTime DESC LIMIT ?", 2);
      // Both arguments are bound now, at call time, so each returned Maybe is fixed to this bound
      // and page size; SQLite treats a negative LIMIT as no limit.
      _statement.bindLong(1, lastUpdateTime);
      _statement.bindLong(2, (long)count);
      return Maybe.fromCallable(new Callable<List<Media>>() {
         public List<Media> call() throws Exception {
            Cursor _cursor = PlayerMediaDao.this.__db.query(_statement);

            List<Media> _result;
            try {
               int _cursorIndexOfVid = _cursor.getColumnIndexOrThrow("vid");
               int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
               int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("groupId");
               int _cursorIndexOfMediaId = _cursor.getColumnIndexOrThrow("mediaId");
               int _cursorIndexOfPlayerVersion = _cursor.getColumnIndexOrThrow("playerVersion");
               int _cursorIndexOfAuthorization = _cursor.getColumnIndexOrThrow("authorization");
               int _cursorIndexOfUrlPlayerInfo = _cursor.getColumnIndexOrThrow("urlPlayerInfo");
               int _cursorIndexOfVideoUrl = _cursor.getColumnIndexOrThrow("videoUrl");
               int _cursorIndexOfTimeUpdated = _cursor.getColumnIndexOrThrow("updateTime");
               int _cursorIndexOfLoadType = _cursor.getColumnIndexOrThrow("loadType");
               int _cursorIndexOfQuality = _cursor.getColumnIndexOrThrow("quality");
               int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("downloadStatus");
               int _cursorIndexOfDownloadProgress = _cursor.getColumnIndexOrThrow("downloadProgress");
               int _cursorIndexOfDownloadId = _cursor.getColumnIndexOrThrow("downloadId");
               int _cursorIndexOfFile = _cursor.getColumnIndexOrThrow("file");
               int _cursorIndexOfDecryptKey = _cursor.getColumnIndexOrThrow("decryptKey");
               int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
               // Each row becomes a Media by the same column-to-setter mapping as getMedia.
               _result = new ArrayList<>(_cursor.getCount());

               while (_cursor.moveToNext()) {
                  Media _item = new Media();
                  _item.setVid(_cursor.getString(_cursorIndexOfVid));
                  _item.setSourceType(_cursor.getInt(_cursorIndexOfType));
                  _item.setTitle(_cursor.getString(_cursorIndexOfGroupId));
                  _item.setMediaId(_cursor.getString(_cursorIndexOfMediaId));
                  _item.setPlayerVersion(_cursor.getInt(_cursorIndexOfPlayerVersion));
                  _item.setAuthorization(_cursor.getString(_cursorIndexOfAuthorization));
                  _item.setUrlPlayerInfo(_cursor.getString(_cursorIndexOfUrlPlayerInfo));
                  _item.setSourceUrl(_cursor.getString(_cursorIndexOfVideoUrl));
                  _item.setTimeUpdated(_cursor.getLong(_cursorIndexOfTimeUpdated));
                  _item.setLevel(_cursor.getInt(_cursorIndexOfLoadType));
                  String _tmp = _cursor.getString(_cursorIndexOfQuality);
                  _item.setQuality(PlayerMediaDao.this.qualityConverter.toQuality(_tmp));
                  _item.setDownloadState(_cursor.getInt(_cursorIndexOfDownloadStatus));
                  _item.setDownloadCount(_cursor.getInt(_cursorIndexOfDownloadProgress));
                  _item.setDownloadType(_cursor.getInt(_cursorIndexOfDownloadId));
                  String _tmp_1 = _cursor.getString(_cursorIndexOfFile);
                  _item.setFile(PlayerMediaDao.this.fileConverter.stringToFile(_tmp_1));
                  _item.setPlayerToken(_cursor.getString(_cursorIndexOfDecryptKey));
                  _item.setPlayerCode(_cursor.getString(_cursorIndexOfContentType));
                  _result.add(_item);
               }
            } finally {
               _cursor.close();
            }

            return _result;
         }

         // Releases the pooled query only when the callable is garbage collected, keeping the
         // bound arguments usable across resubscriptions.
         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public Single<Integer> countLoadedTracks() {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(t.track_id) FROM track as t join player_media as p ON p.groupId == t.track_id WHERE p.loadType >= 4 AND p.type = 1", 0);
      return Single.fromCallable(new Callable<Integer>() {
         public Integer call() throws Exception {
            Cursor _cursor = PlayerMediaDao.this.__db.query(_statement);

            Integer _result;
            try {
               // count() yields one row even when nothing matches, so no downloaded tracks gives
               // 0, which is emitted as 0 rather than as an error.
               if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                  _result = _cursor.getInt(0);
               } else {
                  _result = null;
               }

               // Single cannot emit null, so a missing or NULL count is turned into
               // EmptyResultSetException, which the Single delivers as an error.
               if (_result == null) {
                  throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
               }
            } finally {
               _cursor.close();
            }

            return _result;
         }

         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public void deleteByIds(final List<String> groupIds, final String userId, final int linkType, final int groupType) {
      StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      _stringBuilder.append("DELETE FROM group_user_link WHERE userId = ");
      _stringBuilder.append("?");
      _stringBuilder.append(" AND linkType = ");
      _stringBuilder.append("?");
      _stringBuilder.append(" AND groupType = ");
      _stringBuilder.append("?");
      _stringBuilder.append(" AND groupId IN (");
      // One placeholder is appended per id, so the SQL is compiled fresh on each call. With three
      // ids the query ends in groupId IN (?,?,?) and the ids bind at positions 4, 5 and 6.
      int _inputSize = groupIds.size();
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      String _query = _stringBuilder.toString();
      SupportSQLiteStatement _stmt = this.__db.compileStatement(_query);
      if (userId == null) {
         _stmt.bindNull(1);
      } else {
         _stmt.bindString(1, userId);
      }

      _stmt.bindLong(2, (long)linkType);
      _stmt.bindLong(3, (long)groupType);
      // Positions 1 to 3 are taken by userId, linkType and groupType, so the ids start at 4.
      int _argIndex = 4;
      for (String _item : groupIds) {
         if (_item == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindString(_argIndex, _item);
         }

         ++_argIndex;
      }

      // Binding happens before the transaction opens; only the execution is inside it.
      this.__db.beginTransaction();

      try {
         _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

   }

   @Override
   public int clearUrlPlayerInfo(final String[] ids) {
      StringBuilder _stringBuilder = StringUtil.newStringBuilder();
      // With updateTime set to 0, these rows sort last in getMediaPage and fall inside any page
      // whose bound is above 0.
      _stringBuilder.append("UPDATE player_media SET  urlPlayerInfo='', updateTime = 0 where vid in (");
      int _inputSize = ids.length;
      // Two ids give vid in (?,?), bound at positions 1 and 2; null entries bind NULL and match no
      // row.
      StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
      _stringBuilder.append(")");
      String _query = _stringBuilder.toString();
      SupportSQLiteStatement _stmt = this.__db.compileStatement(_query);
      int _argIndex = 1;
      for (String _item : ids) {
         if (_item == null) {
            _stmt.bindNull(_argIndex);
         } else {
            _stmt.bindString(_argIndex, _item);
         }

         ++_argIndex;
      }

      this.__db.beginTransaction();

      int _result;
      try {
         // The count covers only vids that exist, so it can be smaller than the array length.
         _result = _stmt.executeUpdateDelete();
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return _result;
   }
}
