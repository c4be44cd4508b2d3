/*
 * Reads and writes vibe rows in the ownerVibe table and membership rows in group_user_link through
 * Room's SQLite wrappers. The constructor builds one reusable adapter or shared statement for each
 * fixed write. Each write method then runs its statement inside a transaction on the database.
 * That transaction is marked successful only after the statement returns, so an exception rolls
 * the change back. Video info goes through a converter: it is turned into a string column on write
 * and parsed back on read. Reads page backward by update time, while deleteByIds builds its SQL on
 * every call because the number of group ids varies.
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

import com.aldenor.android.db.converter.FileConverter;
import com.aldenor.android.db.converter.QualityConverter;
import com.aldenor.android.db.converter.VideoInfoConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every adapter and statement below is created against the same database as __db, so the
 * transactions begun on __db cover their writes.
 */
public class VibeDaoImpl extends OwnerVibeDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter vibeInsertAdapter;
    private final EntityInsertionAdapter groupLinkInsertAdapter;
    private final EntityDeletionOrUpdateAdapter vibeDeleteAdapter;
    private final EntityDeletionOrUpdateAdapter vibeUpdateAdapter;
    private final SharedSQLiteStatement groupLinkDeleteStatement;
    private final SharedSQLiteStatement vibeDeleteAllStatement;
    /**
     * Turns the video info into the string bound at position 11 of the insert and update
     * statements, and turns that string back into an object in getVibesBefore.
     */
    private final VideoInfoConverter objectConverter = new VideoInfoConverter();
    private final QualityConverter listConverter = new QualityConverter();
    private final FileConverter dateConverter = new FileConverter();

    public VibeDaoImpl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        // INSERT OR REPLACE makes a row that clashes on a unique key get deleted and the new one
        // written, so inserting the same vibe twice overwrites instead of failing.
        this.vibeInsertAdapter = new EntityInsertionAdapter<OwnerVibe>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ownerVibe`(`vibe_id`,`title`,`bgTrackStartTime`,`bgTrackDuration`,`countComment`,`countLiked`,`countShared`,`countPlayed`,`isLiked`,`shareUrl`,`videoInfo`,`ownerId`,`trackId`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, OwnerVibe ownerVibe) {
                // Null strings go through bindNull so the column stores SQL NULL rather than a
                // text value.
                if (ownerVibe.getVibeId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, ownerVibe.getVibeId());
                }
                if (ownerVibe.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, ownerVibe.getTitle());
                }
                statement.bindLong(3, ownerVibe.getBgTrackStartTime());
                statement.bindLong(4, ownerVibe.getBgTrackDuration());
                statement.bindLong(5, (long) ownerVibe.getLikeCount());
                statement.bindLong(6, (long) ownerVibe.getCommentCount());
                statement.bindLong(7, (long) ownerVibe.getShareCount());
                statement.bindLong(8, (long) ownerVibe.getPlayCount());
                // The boolean is stored as 1 or 0; getVibesBefore reads any nonzero value back as
                // true.
                statement.bindLong(9, ownerVibe.getLiked() ? 1 : 0);
                if (ownerVibe.getShareUrl() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, ownerVibe.getShareUrl());
                }
                // When the converter yields null, the videoInfo column stores NULL.
                String fromVideoInfo = VibeDaoImpl.this.objectConverter.fromVideoInfo(ownerVibe.getVideoInfo());
                if (fromVideoInfo == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, fromVideoInfo);
                }
                if (ownerVibe.getOwnerId() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, ownerVibe.getOwnerId());
                }
                if (ownerVibe.getBgTrackId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, ownerVibe.getBgTrackId());
                }
                statement.bindLong(14, ownerVibe.getUpdateTime());
            }
        };
        // Links use the same replace-on-conflict rule; the int group and link types are widened to
        // long for binding.
        this.groupLinkInsertAdapter = new EntityInsertionAdapter<GroupUserLink>(roomDatabase) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupUserLink groupUserLink) {
                if (groupUserLink.getGroupId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, groupUserLink.getGroupId());
                }
                statement.bindLong(2, (long) groupUserLink.getGroupType());
                if (groupUserLink.getUserId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, groupUserLink.getUserId());
                }
                statement.bindLong(4, (long) groupUserLink.getLinkType());
                statement.bindLong(5, groupUserLink.getCreateTime());
            }
        };
        // Deletes by vibe_id alone; a null id binds NULL, and since vibe_id = NULL is never true
        // in SQL, no row is removed.
        this.vibeDeleteAdapter = new EntityDeletionOrUpdateAdapter<OwnerVibe>(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM `ownerVibe` WHERE `vibe_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, OwnerVibe ownerVibe) {
                if (ownerVibe.getVibeId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, ownerVibe.getVibeId());
                }
            }
        };
        // UPDATE OR ABORT stops the statement and undoes its own change if it breaks a constraint,
        // and the exception it throws also rolls back the enclosing transaction in update.
        this.vibeUpdateAdapter = new EntityDeletionOrUpdateAdapter<OwnerVibe>(roomDatabase) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `ownerVibe` SET `vibe_id` = ?,`title` = ?,`bgTrackStartTime` = ?,`bgTrackDuration` = ?,`countComment` = ?,`countLiked` = ?,`countShared` = ?,`countPlayed` = ?,`isLiked` = ?,`shareUrl` = ?,`videoInfo` = ?,`ownerId` = ?,`trackId` = ?,`updateTime` = ? WHERE `vibe_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, OwnerVibe ownerVibe) {
                if (ownerVibe.getVibeId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, ownerVibe.getVibeId());
                }
                if (ownerVibe.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, ownerVibe.getTitle());
                }
                statement.bindLong(3, ownerVibe.getBgTrackStartTime());
                statement.bindLong(4, ownerVibe.getBgTrackDuration());
                statement.bindLong(5, (long) ownerVibe.getLikeCount());
                statement.bindLong(6, (long) ownerVibe.getCommentCount());
                statement.bindLong(7, (long) ownerVibe.getShareCount());
                statement.bindLong(8, (long) ownerVibe.getPlayCount());
                statement.bindLong(9, ownerVibe.getLiked() ? 1 : 0);
                if (ownerVibe.getShareUrl() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, ownerVibe.getShareUrl());
                }
                String fromVideoInfo = VibeDaoImpl.this.objectConverter.fromVideoInfo(ownerVibe.getVideoInfo());
                if (fromVideoInfo == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, fromVideoInfo);
                }
                if (ownerVibe.getOwnerId() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, ownerVibe.getOwnerId());
                }
                if (ownerVibe.getBgTrackId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, ownerVibe.getBgTrackId());
                }
                statement.bindLong(14, ownerVibe.getUpdateTime());
                // The id is bound again for the WHERE clause
                if (ownerVibe.getVibeId() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, ownerVibe.getVibeId());
                }
            }
        };
        // A shared statement is compiled once and handed out by acquire; each caller must release
        // it so later calls can reuse the compiled form.
        this.groupLinkDeleteStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        this.vibeDeleteAllStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "DELETE FROM ownerVibe";
            }
        };
    }

    /**
     * Delegates to insertVibe so the single-row path and its transaction live in one place.
     */
    @Override
    public long insert(OwnerVibe obj) {
        return insertVibe((OwnerVibe) obj);
    }

    @Override
    public void insertAll(List<? extends OwnerVibe> list) {
        // All rows go in under one transaction, so an exception on any row rolls back the rows
        // before it; an empty list commits with no change.
        this.__db.beginTransaction();
        try {
            this.vibeInsertAdapter.insert((Iterable) list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    public long insertVibe(OwnerVibe ownerVibe) {
        this.__db.beginTransaction();
        try {
            // Returns the SQLite row id assigned to the written row.
            long id = this.vibeInsertAdapter.insertAndReturnId(ownerVibe);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Long> insertLinkList(List<GroupUserLink> list) {
        this.__db.beginTransaction();
        try {
            // Returns one row id per link, in the order of the input list.
            List<Long> ids = this.groupLinkInsertAdapter.insertAndReturnIdsList(list);
            this.__db.setTransactionSuccessful();
            return ids;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public long insertLink(GroupUserLink groupUserLink) {
        this.__db.beginTransaction();
        try {
            long id = this.groupLinkInsertAdapter.insertAndReturnId(groupUserLink);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Same batch insert and all-or-nothing rollback as insertAll, taking a concrete List.
     */
    @Override
    public void insertVibes(List<OwnerVibe> list) {
        this.__db.beginTransaction();
        try {
            this.vibeInsertAdapter.insert((Iterable) list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int delete(OwnerVibe ownerVibe) {
        this.__db.beginTransaction();
        try {
            // handle returns how many rows the DELETE removed, 0 when no row had that vibe_id;
            // adding 0 leaves the count unchanged.
            int count = this.vibeDeleteAdapter.handle(ownerVibe) + 0;
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(OwnerVibe ownerVibe) {
        this.__db.beginTransaction();
        try {
            // Returns how many rows the UPDATE changed, 0 when no row has that vibe_id, which
            // callers can use to tell a missing row from a written one.
            int count = this.vibeUpdateAdapter.handle(ownerVibe) + 0;
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        // Acquired before the transaction and released in finally after endTransaction, so the
        // statement is handed back for reuse even when the delete throws.
        SupportSQLiteStatement statement = this.groupLinkDeleteStatement.acquire();
        this.__db.beginTransaction();
        try {
            // A null userId binds NULL, and userId = NULL matches no row, so nothing is deleted.
            if (userId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, userId);
            }
            statement.bindLong(2, (long) linkType);
            statement.bindLong(3, (long) groupType);
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.groupLinkDeleteStatement.release(statement);
        }
    }

    @Override
    public List<OwnerVibe> getVibesBefore(long updateTime, int limit) {
        // Pages backward in time: rows strictly older than updateTime, newest first, at most limit
        // of them. With rows at 100, 200 and 300, getVibesBefore(300, 2) returns 200 then 100, and
        // passing 100 next returns only rows older than that.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM ownerVibe WHERE updateTime < ? ORDER BY updateTime DESC LIMIT ?", 2);
        query.bindLong(1, updateTime);
        query.bindLong(2, (long) limit);
        Cursor cursor = this.__db.query(query);
        List<OwnerVibe> arrayList;
        try {
            // Column positions are looked up by name once, before the loop, so SELECT * maps
            // correctly whatever order the table's columns have; a missing column throws before
            // any row is read.
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("vibe_id");
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("title");
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("bgTrackStartTime");
            int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("bgTrackDuration");
            int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("countComment");
            int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("countLiked");
            int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("countShared");
            int columnIndexOrThrow8 = cursor.getColumnIndexOrThrow("countPlayed");
            int columnIndexOrThrow9 = cursor.getColumnIndexOrThrow("isLiked");
            int columnIndexOrThrow10 = cursor.getColumnIndexOrThrow("shareUrl");
            int columnIndexOrThrow11 = cursor.getColumnIndexOrThrow("videoInfo");
            int columnIndexOrThrow12 = cursor.getColumnIndexOrThrow("ownerId");
            int columnIndexOrThrow13 = cursor.getColumnIndexOrThrow("trackId");
            int columnIndexOrThrow14 = cursor.getColumnIndexOrThrow("updateTime");
            // Sized to the row count so the list does not grow inside the loop; when no row
            // matches, the result is an empty list, not null.
            arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                OwnerVibe ownerVibe = new OwnerVibe();
                ownerVibe.setVibeId(cursor.getString(columnIndexOrThrow));
                ownerVibe.setTitle(cursor.getString(columnIndexOrThrow2));
                ownerVibe.setBgTrackStartTime(cursor.getLong(columnIndexOrThrow3));
                ownerVibe.setBgTrackDuration(cursor.getLong(columnIndexOrThrow4));
                ownerVibe.setLikeCount(cursor.getInt(columnIndexOrThrow5));
                ownerVibe.setCommentCount(cursor.getInt(columnIndexOrThrow6));
                ownerVibe.setShareCount(cursor.getInt(columnIndexOrThrow7));
                ownerVibe.setPlayCount(cursor.getInt(columnIndexOrThrow8));
                // Reverses the 1 or 0 encoding used when binding, treating any nonzero value as
                // liked.
                ownerVibe.setLiked(cursor.getInt(columnIndexOrThrow9) != 0);
                ownerVibe.setShareUrl(cursor.getString(columnIndexOrThrow10));
                // Parsed by the same converter instance that serialized the value on insert or
                // update.
                ownerVibe.setVideoInfo(this.objectConverter.toVideoInfo(cursor.getString(columnIndexOrThrow11)));
                ownerVibe.setOwnerId(cursor.getString(columnIndexOrThrow12));
                ownerVibe.setBgTrackId(cursor.getString(columnIndexOrThrow13));
                ownerVibe.setUpdateTime(cursor.getLong(columnIndexOrThrow14));
                arrayList.add(ownerVibe);
            }
        } finally {
            // The cursor is closed and the query released even if mapping a row throws; release
            // hands the query object back to Room for reuse.
            cursor.close();
            query.release();
        }
        return arrayList;
    }

    @Override
    public void deleteByIds(List<String> list, String userId, int linkType, int groupType) {
        // The IN list needs one placeholder per id, so this SQL is built and compiled on each call
        // instead of being a shared statement; for three ids it ends with groupId IN (?,?,?).
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = ");
        builder.append("?");
        builder.append(" AND groupType = ");
        builder.append("?");
        builder.append(" AND groupId IN (");
        // Appends list.size() comma-separated question marks, for example ?,?,? for a size of 3.
        StringUtil.appendPlaceholders(builder, list.size());
        builder.append(")");
        SupportSQLiteStatement statement = this.__db.compileStatement(builder.toString());
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }
        statement.bindLong(2, (long) linkType);
        statement.bindLong(3, (long) groupType);
        // Group ids follow the three fixed parameters
        int index = 4;
        // Binds ids in list order to positions 4 upward; a null id binds NULL and matches no row.
        for (String groupId : list) {
            if (groupId == null) {
                statement.bindNull(index);
            } else {
                statement.bindString(index, groupId);
            }
            index++;
        }
        // Only execution runs inside the transaction; the binding above changes no table, so an
        // exception while binding leaves nothing to roll back.
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
