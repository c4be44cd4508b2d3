/*
 * Stores playing-list entries and group-user links in a Room database. The constructor builds one
 * reusable insert, delete or update adapter per operation, plus shared delete statements. Each
 * public write method wraps its adapter or statement in a transaction that commits only if
 * setTransactionSuccessful is reached before endTransaction; otherwise endTransaction rolls it
 * back. Reads go through getPlayingList, which defers its query into an RxJava Maybe. Insert,
 * update and read use one fixed field-to-column pairing: id to id, updateTime to createTime, title
 * to playListId and extra to audioEventDataStr.
 */
package com.aldenor.android.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PlayingListDaoImpl extends PlayingListDao {
    /**
     * Single database handle behind every adapter, shared statement, transaction and query in this
     * class.
     */
    private final RoomDatabase __db;
    private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfPlayingListEntity;
    private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfGroupUserLink;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPlayingListEntity;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfPlayingListEntity;
    /**
     * Shared statements are acquired and released around each call, so one compiled statement is
     * reused whenever it is not already in use.
     */
    private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfDeleteGroupUserLink;
    private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfClear;

    // Untyped entry point that forwards to the typed insert.
    @Override
    public long insert(PlayingListEntity o) {
        return insertPlayingList((PlayingListEntity) o);
    }

    public PlayingListDaoImpl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfPlayingListEntity = new android.arch.persistence.room.EntityInsertionAdapter<PlayingListEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE deletes any row that conflicts on a unique or primary-key
                // constraint and writes the new one, instead of failing the insert.
                return "INSERT OR REPLACE INTO `playing_list`(`id`,`createTime`,`playListId`,`audioEventDataStr`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, PlayingListEntity playingListEntity) {
                // Null strings are bound with bindNull, because the framework's bindString does
                // not accept null.
                if (playingListEntity.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, playingListEntity.getId());
                }
                // Bound with bindLong and no null branch; the entity's update time is stored in
                // the createTime column and read back from it in getPlayingList.
                supportSQLiteStatement.bindLong(2, playingListEntity.getUpdateTime());
                if (playingListEntity.getTitle() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, playingListEntity.getTitle());
                }
                if (playingListEntity.getExtra() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, playingListEntity.getExtra());
                }
            }
        };
        this.__insertionAdapterOfGroupUserLink = new android.arch.persistence.room.EntityInsertionAdapter<GroupUserLink>(roomDatabase) {
            @Override
            public String createQuery() {
                // Same replace-on-conflict semantics for links; the five placeholders follow
                // column order and match bind positions 1 to 5 below.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, GroupUserLink groupUserLink) {
                if (groupUserLink.getGroupId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, groupUserLink.getGroupId());
                }
                // groupType, linkType and createTime are bound as longs with no null branch.
                supportSQLiteStatement.bindLong(2, groupUserLink.getGroupType());
                if (groupUserLink.getUserId() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, groupUserLink.getUserId());
                }
                supportSQLiteStatement.bindLong(4, groupUserLink.getLinkType());
                supportSQLiteStatement.bindLong(5, groupUserLink.getCreateTime());
            }
        };
        this.__deletionAdapterOfPlayingListEntity = new EntityDeletionOrUpdateAdapter<PlayingListEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // Rows are matched on id alone. With a null id the WHERE compares against NULL,
                // which is never true, so nothing is deleted.
                return "DELETE FROM `playing_list` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, PlayingListEntity playingListEntity) {
                if (playingListEntity.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, playingListEntity.getId());
                }
            }
        };
        this.__updateAdapterOfPlayingListEntity = new EntityDeletionOrUpdateAdapter<PlayingListEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // The id appears twice: position 1 for SET and position 5 for WHERE. Both get the
                // same value, so the row is found by its current id and the key cannot be changed
                // through this path. OR ABORT makes a constraint conflict fail the statement.
                return "UPDATE OR ABORT `playing_list` SET `id` = ?,`createTime` = ?,`playListId` = ?,`audioEventDataStr` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, PlayingListEntity playingListEntity) {
                if (playingListEntity.getId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, playingListEntity.getId());
                }
                supportSQLiteStatement.bindLong(2, playingListEntity.getUpdateTime());
                if (playingListEntity.getTitle() == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, playingListEntity.getTitle());
                }
                if (playingListEntity.getExtra() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, playingListEntity.getExtra());
                }
                // Fifth parameter feeds the WHERE clause and must match the id bound at position
                // 1.
                if (playingListEntity.getId() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, playingListEntity.getId());
                }
            }
        };
        this.__preparedStmtOfDeleteGroupUserLink = new android.arch.persistence.room.SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Its three placeholders are bound in deleteByUser in the order userId, linkType,
                // groupType.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        this.__preparedStmtOfClear = new android.arch.persistence.room.SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Has no parameters, so clearPlayingList executes it without binding anything.
                return "DELETE FROM playing_list";
            }
        };
    }

    /**
     * Returns the SQLite row id of the inserted or replacing row. If the adapter throws, the
     * transaction ends unsuccessful and nothing is written.
     */
    public long insertPlayingList(PlayingListEntity playingListEntity) {
        this.__db.beginTransaction();
        try {
            long insertAndReturnId = this.__insertionAdapterOfPlayingListEntity.insertAndReturnId(playingListEntity);
            this.__db.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<? extends PlayingListEntity> list) {
        this.__db.beginTransaction();
        try {
            // The whole list runs in one transaction, so a failure on any element also rolls back
            // the elements already inserted in the same call. The raw Iterable cast satisfies the
            // adapter's parameter type for the wildcard list.
            this.__insertionAdapterOfPlayingListEntity.insert((Iterable) list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Long> insertLinkList(List<GroupUserLink> list) {
        this.__db.beginTransaction();
        try {
            // Row ids come back in the same order as the input list.
            List<Long> ids = this.__insertionAdapterOfGroupUserLink.insertAndReturnIdsList(list);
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
            long insertAndReturnId = this.__insertionAdapterOfGroupUserLink.insertAndReturnId(groupUserLink);
            this.__db.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int delete(PlayingListEntity playingListEntity) {
        this.__db.beginTransaction();
        try {
            // handle returns the number of rows removed: 1 when a row with this id existed, 0 when
            // none matched.
            int count = 0 + this.__deletionAdapterOfPlayingListEntity.handle(playingListEntity);
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(PlayingListEntity playingListEntity) {
        this.__db.beginTransaction();
        try {
            // Returns the number of rows changed. It is 0 when no row has the entity's id, and no
            // row is created in that case.
            int count = 0 + this.__updateAdapterOfPlayingListEntity.handle(playingListEntity);
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        // Acquired before the transaction and released in finally after endTransaction, so the
        // shared statement is handed back even when binding or execution throws.
        SupportSQLiteStatement acquire = this.__preparedStmtOfDeleteGroupUserLink.acquire();
        this.__db.beginTransaction();
        try {
            if (userId == null) {
                acquire.bindNull(1);
            } else {
                acquire.bindString(1, userId);
            }
            acquire.bindLong(2, (long) linkType);
            acquire.bindLong(3, (long) groupType);
            // The count of removed rows is discarded; callers cannot tell whether anything
            // matched.
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteGroupUserLink.release(acquire);
        }
    }

    @Override
    public void clearPlayingList() {
        SupportSQLiteStatement acquire = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();
        try {
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(acquire);
        }
    }

    @Override
    public io.reactivex.Maybe<List<PlayingListEntity>> getPlayingList() {
        // Taken from Room's query pool with zero arguments. It is released only in finalize, when
        // the callable is garbage-collected, so repeated subscriptions reuse the same query.
        final android.arch.persistence.room.RoomSQLiteQuery query = android.arch.persistence.room.RoomSQLiteQuery.acquire("SELECT * FROM playing_list", 0);
        // fromCallable defers the query: it runs on every subscription, on the subscribing thread,
        // not when getPlayingList is called.
        return io.reactivex.Maybe.fromCallable(new Callable<List<PlayingListEntity>>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public List<PlayingListEntity> call() throws Exception {
                Cursor cursor = PlayingListDaoImpl.this.__db.query(query);
                try {
                    // Column indexes are resolved once by name before the loop;
                    // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("id");
                    int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("createTime");
                    int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("playListId");
                    int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("audioEventDataStr");
                    // Presized to the row count. An empty table yields an empty list, so the Maybe
                    // emits an empty list rather than completing without a value.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        PlayingListEntity playingListEntity = new PlayingListEntity();
                        playingListEntity.setId(cursor.getString(columnIndexOrThrow));
                        playingListEntity.setUpdateTime(cursor.getLong(columnIndexOrThrow2));
                        playingListEntity.setTitle(cursor.getString(columnIndexOrThrow3));
                        playingListEntity.setExtra(cursor.getString(columnIndexOrThrow4));
                        arrayList.add(playingListEntity);
                    }
                    return arrayList;
                } finally {
                    // Closed in finally so the cursor is freed whether mapping succeeds or throws.
                    cursor.close();
                }
            }
        });
    }

    @Override
    public void deleteByIds(List<String> list, String userId, int linkType, int groupType) {
        // The SQL text is rebuilt on every call because the placeholder count depends on the list.
        // With two ids the tail becomes "groupId IN (?,?)". A null list throws
        // NullPointerException at list.size().
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = ");
        builder.append("?");
        builder.append(" AND groupType = ");
        builder.append("?");
        builder.append(" AND groupId IN (");
        StringUtil.appendPlaceholders(builder, list.size());
        builder.append(")");
        // Compiled fresh rather than shared, since its text changes with the list length.
        SupportSQLiteStatement statement = this.__db.compileStatement(builder.toString());
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }
        statement.bindLong(2, (long) linkType);
        statement.bindLong(3, (long) groupType);
        // Group ids are bound after the three fixed parameters.
        int i3 = 4;
        // Example: for ids ["a", null], "a" is bound at 4 and NULL at 5. A NULL inside IN never
        // matches, so that entry removes nothing.
        for (String groupId : list) {
            if (groupId == null) {
                statement.bindNull(i3);
            } else {
                statement.bindString(i3, groupId);
            }
            i3++;
        }
        // Only execution runs inside the transaction; all binding is done before it begins.
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
