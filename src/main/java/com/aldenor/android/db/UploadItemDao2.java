/*
 * Implements the upload-item and group-user-link data access methods on a Room database, using
 * insertion, deletion and update adapters and shared statements built once in the constructor.
 * Each UploadItem field is bound to, and read back from, a fixed column of upload_item by
 * position. A FileConverter turns the file value into a string on the way in and back into a file
 * on the way out. Every write runs in its own transaction, which is marked successful only after
 * the statement finishes and is ended in a finally block. Reads either map one row synchronously
 * or return a Maybe that runs the query when subscribed.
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

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * UploadItem getters map to columns by position in the insert and update SQL, not by name: count
 * goes to contentType, state to status, name to groupId, duration to groupType, url to token,
 * title to tosHost, ownerId to serverHost, ownerName to username, coverUrl to userkey, path to
 * imageUri, thumb to videoId, source to editId and remark to postId. Both readers below use the
 * same pairing, so changing one column means changing the inserter, the updater and both readers
 * together.
 */
public class UploadItemDao2 extends UploadItemDao {
    /**
     * Shared by both UploadItem binders and both readers, so the string written for a file is the
     * same one stringToFile later turns back.
     */
    private final FileConverter converter = new FileConverter();
    private final RoomDatabase database;
    private final EntityInsertionAdapter uploadItemInserter;
    private final EntityInsertionAdapter groupLinkInserter;
    private final EntityDeletionOrUpdateAdapter uploadItemDeleter;
    private final EntityDeletionOrUpdateAdapter uploadItemUpdater;
    /**
     * Compiled once and handed out by acquire; each caller releases it in a finally block so the
     * next call can reuse it.
     */
    private final SharedSQLiteStatement groupLinkDeleteStatement;
    private final SharedSQLiteStatement itemDeleteStatement;

    public UploadItemDao2(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.uploadItemInserter = new EntityInsertionAdapter<UploadItem>(roomDatabase) {
            // Binds 19 values in the column order of the INSERT below; a null string field is
            // bound with bindNull instead of being passed to bindString.
            @Override
            public void bind(SupportSQLiteStatement statement, UploadItem uploadItem) {
                statement.bindLong(1, uploadItem.getItemId());
                // When the converter returns null, the file column is stored as NULL.
                String fileToString = UploadItemDao2.this.converter.fileToString(uploadItem.getFile());
                if (fileToString == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, fileToString);
                }
                if (uploadItem.getExtra() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, uploadItem.getExtra());
                }
                // The numeric fields are bound directly as longs, with no null branch.
                statement.bindLong(4, uploadItem.getCount());
                statement.bindLong(5, uploadItem.getState());
                statement.bindLong(6, uploadItem.getProgress());
                statement.bindLong(7, uploadItem.getCreateTime());
                statement.bindLong(8, uploadItem.getUpdateTime());
                if (uploadItem.getName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, uploadItem.getName());
                }
                statement.bindLong(10, uploadItem.getDuration());
                if (uploadItem.getUrl() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, uploadItem.getUrl());
                }
                if (uploadItem.getTitle() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, uploadItem.getTitle());
                }
                if (uploadItem.getOwnerId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, uploadItem.getOwnerId());
                }
                if (uploadItem.getOwnerName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, uploadItem.getOwnerName());
                }
                if (uploadItem.getCoverUrl() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, uploadItem.getCoverUrl());
                }
                if (uploadItem.getPath() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, uploadItem.getPath());
                }
                if (uploadItem.getThumb() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, uploadItem.getThumb());
                }
                if (uploadItem.getSource() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, uploadItem.getSource());
                }
                if (uploadItem.getRemark() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, uploadItem.getRemark());
                }
            }

            @Override
            public String createQuery() {
                // INSERT OR REPLACE replaces an existing row that clashes on a unique key such as
                // item_id, instead of failing. nullif(?, 0) turns an item id of 0 into NULL, so an
                // item with id 0 is written with a NULL key, while an item with id 42 keeps 42;
                // the id that insert returns is the row id the database reports for the stored
                // row.
                return "INSERT OR REPLACE INTO `upload_item`(`item_id`,`file`,`extra`,`contentType`,`status`,`progress`,`createTime`,`updateTime`,`groupId`,`groupType`,`token`,`tosHost`,`serverHost`,`username`,`userkey`,`imageUri`,`videoId`,`editId`,`postId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds groupId, groupType, userId, linkType and createTime at positions 1 to 5, matching
        // the column list of the INSERT below; null ids are bound as SQL NULL.
        this.groupLinkInserter = new EntityInsertionAdapter<GroupUserLink>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, GroupUserLink groupUserLink) {
                if (groupUserLink.getGroupId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, groupUserLink.getGroupId());
                }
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
                // OR REPLACE means a link that clashes with an existing row's unique key
                // overwrites that row rather than raising a constraint error.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }
        };
        // Only the item id is bound, so every other field of the passed item is ignored; an item
        // holding just the right id is enough to remove the stored row.
        this.uploadItemDeleter = new EntityDeletionOrUpdateAdapter<UploadItem>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, UploadItem uploadItem) {
                statement.bindLong(1, uploadItem.getItemId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `upload_item` WHERE `item_id` = ?";
            }
        };
        // Binds the same 19 values as the inserter, then the item id again at position 20 for the
        // WHERE clause, so the SQL needs 20 placeholders in all. Because item_id is set to the
        // same bound id it is matched on, the row keeps its key, and a different id cannot be
        // written through this adapter.
        this.uploadItemUpdater = new EntityDeletionOrUpdateAdapter<UploadItem>(roomDatabase) {
            @Override
            public void bind(SupportSQLiteStatement statement, UploadItem uploadItem) {
                statement.bindLong(1, uploadItem.getItemId());
                String fileToString = UploadItemDao2.this.converter.fileToString(uploadItem.getFile());
                if (fileToString == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, fileToString);
                }
                if (uploadItem.getExtra() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, uploadItem.getExtra());
                }
                statement.bindLong(4, uploadItem.getCount());
                statement.bindLong(5, uploadItem.getState());
                statement.bindLong(6, uploadItem.getProgress());
                statement.bindLong(7, uploadItem.getCreateTime());
                statement.bindLong(8, uploadItem.getUpdateTime());
                if (uploadItem.getName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, uploadItem.getName());
                }
                statement.bindLong(10, uploadItem.getDuration());
                if (uploadItem.getUrl() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, uploadItem.getUrl());
                }
                if (uploadItem.getTitle() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, uploadItem.getTitle());
                }
                if (uploadItem.getOwnerId() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, uploadItem.getOwnerId());
                }
                if (uploadItem.getOwnerName() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, uploadItem.getOwnerName());
                }
                if (uploadItem.getCoverUrl() == null) {
                    statement.bindNull(15);
                } else {
                    statement.bindString(15, uploadItem.getCoverUrl());
                }
                if (uploadItem.getPath() == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, uploadItem.getPath());
                }
                if (uploadItem.getThumb() == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, uploadItem.getThumb());
                }
                if (uploadItem.getSource() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, uploadItem.getSource());
                }
                if (uploadItem.getRemark() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, uploadItem.getRemark());
                }
                // WHERE `item_id` = ?
                statement.bindLong(20, uploadItem.getItemId());
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation stop this statement and throw, which skips
                // setTransactionSuccessful in update(), so endTransaction rolls the transaction
                // back. An id with no matching row updates nothing and is not an error.
                return "UPDATE OR ABORT `upload_item` SET `item_id` = ?,`file` = ?,`extra` = ?,`contentType` = ?,`status` = ?,`progress` = ?,`createTime` = ?,`updateTime` = ?,`groupId` = ?,`groupType` = ?,`token` = ?,`tosHost` = ?,`serverHost` = ?,`username` = ?,`userkey` = ?,`imageUri` = ?,`videoId` = ?,`editId` = ?,`postId` = ? WHERE `item_id` = ?";
            }
        };
        this.groupLinkDeleteStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // deleteByUser binds userId, linkType and groupType to these placeholders in this
                // order.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        this.itemDeleteStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Deletes by key alone, like uploadItemDeleter, but takes a raw id instead of an
                // entity.
                return "DELETE FROM upload_item WHERE item_id=?";
            }
        };
    }

    @Override
    public void insertAll(List<? extends UploadItem> list) {
        // All inserts share one transaction, so if any item fails none of the list is kept; an
        // empty list commits with nothing written.
        this.database.beginTransaction();
        try {
            this.uploadItemInserter.insert((Iterable) list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the row id the database reports for the new or replacing row, not a value read from
     * uploadItem.
     */
    @Override
    public long insert(UploadItem uploadItem) {
        this.database.beginTransaction();
        try {
            long id = this.uploadItemInserter.insertAndReturnId(uploadItem);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns one row id per link, in input order; the whole list is committed or rolled back
     * together.
     */
    @Override
    public List<Long> insertLinkList(List<GroupUserLink> list) {
        this.database.beginTransaction();
        try {
            List<Long> ids = this.groupLinkInserter.insertAndReturnIdsList(list);
            this.database.setTransactionSuccessful();
            return ids;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public long insertLink(GroupUserLink groupUserLink) {
        this.database.beginTransaction();
        try {
            long id = this.groupLinkInserter.insertAndReturnId(groupUserLink);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns how many rows the delete removed, 0 when no stored row has the item's id.
     */
    @Override
    public int delete(UploadItem uploadItem) {
        this.database.beginTransaction();
        try {
            int count = this.uploadItemDeleter.handle(uploadItem) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the number of rows updated, 0 when no stored row has the item's id; the passed item
     * is not modified.
     */
    @Override
    public int update(UploadItem uploadItem) {
        this.database.beginTransaction();
        try {
            int count = this.uploadItemUpdater.handle(uploadItem) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        // Acquired before the transaction and released after endTransaction in the finally block,
        // so the shared statement is given back even if binding or executing throws.
        SupportSQLiteStatement statement = this.groupLinkDeleteStatement.acquire();
        this.database.beginTransaction();
        try {
            // With a null userId the condition userId = NULL is never true in SQL, so no rows are
            // deleted.
            if (userId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, userId);
            }
            statement.bindLong(2, linkType);
            statement.bindLong(3, groupType);
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.groupLinkDeleteStatement.release(statement);
        }
    }

    /**
     * Returns the number of removed rows, 0 when no row has that id.
     */
    @Override
    public int deleteUploadItem(long itemId) {
        SupportSQLiteStatement statement = this.itemDeleteStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.bindLong(1, itemId);
            int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
            this.itemDeleteStatement.release(statement);
        }
    }

    /**
     * Runs synchronously on the calling thread and returns null when no row matches; if several
     * rows come back, only the first is mapped.
     */
    @Override
    public UploadItem getUploadItem(long itemId) {
        UploadItem uploadItem;
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM upload_item WHERE item_id = ?", 1);
        query.bindLong(1, itemId);
        Cursor cursor = this.database.query(query);
        try {
            // Every column index is looked up before any row is read, so a result missing one of
            // these columns throws IllegalArgumentException even when no row matches.
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow("item_id");
            int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("file");
            int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("extra");
            int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("contentType");
            int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("status");
            int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("progress");
            int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("createTime");
            int columnIndexOrThrow8 = cursor.getColumnIndexOrThrow("updateTime");
            int columnIndexOrThrow9 = cursor.getColumnIndexOrThrow("groupId");
            int columnIndexOrThrow10 = cursor.getColumnIndexOrThrow("groupType");
            int columnIndexOrThrow11 = cursor.getColumnIndexOrThrow("token");
            int columnIndexOrThrow12 = cursor.getColumnIndexOrThrow("tosHost");
            int columnIndexOrThrow13 = cursor.getColumnIndexOrThrow("serverHost");
            int columnIndexOrThrow14 = cursor.getColumnIndexOrThrow("username");
            int columnIndexOrThrow15 = cursor.getColumnIndexOrThrow("userkey");
            int columnIndexOrThrow16 = cursor.getColumnIndexOrThrow("imageUri");
            int columnIndexOrThrow17 = cursor.getColumnIndexOrThrow("videoId");
            int columnIndexOrThrow18 = cursor.getColumnIndexOrThrow("editId");
            int columnIndexOrThrow19 = cursor.getColumnIndexOrThrow("postId");
            if (cursor.moveToFirst()) {
                uploadItem = new UploadItem();
                uploadItem.setItemId(cursor.getLong(columnIndexOrThrow));
                // The stored string goes back through the same converter that fileToString used on
                // write, restoring the file value.
                uploadItem.setFile(this.converter.stringToFile(cursor.getString(columnIndexOrThrow2)));
                uploadItem.setExtra(cursor.getString(columnIndexOrThrow3));
                uploadItem.setCount(cursor.getInt(columnIndexOrThrow4));
                uploadItem.setState(cursor.getInt(columnIndexOrThrow5));
                uploadItem.setProgress(cursor.getInt(columnIndexOrThrow6));
                uploadItem.setCreateTime(cursor.getLong(columnIndexOrThrow7));
                uploadItem.setUpdateTime(cursor.getLong(columnIndexOrThrow8));
                uploadItem.setName(cursor.getString(columnIndexOrThrow9));
                uploadItem.setDuration(cursor.getInt(columnIndexOrThrow10));
                uploadItem.setUrl(cursor.getString(columnIndexOrThrow11));
                uploadItem.setTitle(cursor.getString(columnIndexOrThrow12));
                uploadItem.setOwnerId(cursor.getString(columnIndexOrThrow13));
                uploadItem.setOwnerName(cursor.getString(columnIndexOrThrow14));
                uploadItem.setCoverUrl(cursor.getString(columnIndexOrThrow15));
                uploadItem.setPath(cursor.getString(columnIndexOrThrow16));
                uploadItem.setThumb(cursor.getString(columnIndexOrThrow17));
                uploadItem.setSource(cursor.getString(columnIndexOrThrow18));
                uploadItem.setRemark(cursor.getString(columnIndexOrThrow19));
            } else {
                uploadItem = null;
            }
            return uploadItem;
        } finally {
            // Both run in finally, so the cursor is closed and the pooled query is returned even
            // when mapping throws.
            cursor.close();
            query.release();
        }
    }

    /**
     * Nothing is queried until the Maybe is subscribed, and each subscription runs the query again
     * on the subscriber's thread. Because call never returns null, the Maybe emits a list, empty
     * when the table has no rows, rather than completing without a value; a failing query is
     * signalled as an error.
     */
    @Override
    public Maybe<List<UploadItem>> getAllUploadItems() {
        // The query has no arguments, so it is acquired with a count of 0.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM upload_item", 0);
        return Maybe.fromCallable(new Callable<List<UploadItem>>() {
            // The query is shared by every subscription, so it is released only when the callable is collected.
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public List<UploadItem> call() throws Exception {
                Cursor cursor = UploadItemDao2.this.database.query(query);
                try {
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("item_id");
                    int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("file");
                    int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("extra");
                    int columnIndexOrThrow4 = cursor.getColumnIndexOrThrow("contentType");
                    int columnIndexOrThrow5 = cursor.getColumnIndexOrThrow("status");
                    int columnIndexOrThrow6 = cursor.getColumnIndexOrThrow("progress");
                    int columnIndexOrThrow7 = cursor.getColumnIndexOrThrow("createTime");
                    int columnIndexOrThrow8 = cursor.getColumnIndexOrThrow("updateTime");
                    int columnIndexOrThrow9 = cursor.getColumnIndexOrThrow("groupId");
                    int columnIndexOrThrow10 = cursor.getColumnIndexOrThrow("groupType");
                    int columnIndexOrThrow11 = cursor.getColumnIndexOrThrow("token");
                    int columnIndexOrThrow12 = cursor.getColumnIndexOrThrow("tosHost");
                    int columnIndexOrThrow13 = cursor.getColumnIndexOrThrow("serverHost");
                    int columnIndexOrThrow14 = cursor.getColumnIndexOrThrow("username");
                    int columnIndexOrThrow15 = cursor.getColumnIndexOrThrow("userkey");
                    int columnIndexOrThrow16 = cursor.getColumnIndexOrThrow("imageUri");
                    int columnIndexOrThrow17 = cursor.getColumnIndexOrThrow("videoId");
                    int columnIndexOrThrow18 = cursor.getColumnIndexOrThrow("editId");
                    int columnIndexOrThrow19 = cursor.getColumnIndexOrThrow("postId");
                    // Sized from the row count, so adding every row never grows the list;
                    // moveToNext starts before the first row, so the loop visits each row once,
                    // beginning with the first.
                    List<UploadItem> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        UploadItem uploadItem = new UploadItem();
                        uploadItem.setItemId(cursor.getLong(columnIndexOrThrow));
                        uploadItem.setFile(UploadItemDao2.this.converter.stringToFile(cursor.getString(columnIndexOrThrow2)));
                        uploadItem.setExtra(cursor.getString(columnIndexOrThrow3));
                        uploadItem.setCount(cursor.getInt(columnIndexOrThrow4));
                        uploadItem.setState(cursor.getInt(columnIndexOrThrow5));
                        uploadItem.setProgress(cursor.getInt(columnIndexOrThrow6));
                        uploadItem.setCreateTime(cursor.getLong(columnIndexOrThrow7));
                        uploadItem.setUpdateTime(cursor.getLong(columnIndexOrThrow8));
                        uploadItem.setName(cursor.getString(columnIndexOrThrow9));
                        uploadItem.setDuration(cursor.getInt(columnIndexOrThrow10));
                        uploadItem.setUrl(cursor.getString(columnIndexOrThrow11));
                        uploadItem.setTitle(cursor.getString(columnIndexOrThrow12));
                        uploadItem.setOwnerId(cursor.getString(columnIndexOrThrow13));
                        uploadItem.setOwnerName(cursor.getString(columnIndexOrThrow14));
                        uploadItem.setCoverUrl(cursor.getString(columnIndexOrThrow15));
                        uploadItem.setPath(cursor.getString(columnIndexOrThrow16));
                        uploadItem.setThumb(cursor.getString(columnIndexOrThrow17));
                        uploadItem.setSource(cursor.getString(columnIndexOrThrow18));
                        uploadItem.setRemark(cursor.getString(columnIndexOrThrow19));
                        arrayList.add(uploadItem);
                    }
                    return arrayList;
                } finally {
                    // Only the cursor is closed here; the query object stays alive so later
                    // subscriptions can run it again.
                    cursor.close();
                }
            }
        });
    }

    /**
     * Deletes the links that match one user, link type and group type and whose groupId is in
     * groupIds. The SQL is built on each call because the number of placeholders depends on the
     * list size, so a shared statement cannot be used.
     */
    @Override
    public void deleteByIds(List<String> groupIds, String userId, int linkType, int groupType) {
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = ");
        builder.append("?");
        builder.append(" AND groupType = ");
        builder.append("?");
        builder.append(" AND groupId IN (");
        // Adds one comma-separated placeholder per id: with ids a and b the clause ends IN (?,?),
        // and a and b are bound at positions 4 and 5. A null list throws here, before anything is
        // compiled.
        StringUtil.appendPlaceholders(builder, groupIds.size());
        builder.append(")");
        // The statement is compiled and bound before the transaction opens; only the execution
        // runs inside it.
        SupportSQLiteStatement statement = this.database.compileStatement(builder.toString());
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }
        statement.bindLong(2, linkType);
        statement.bindLong(3, groupType);
        // Group ids follow the three fixed arguments.
        int index = 4;
        // A null entry is bound as NULL, which the groupId IN (...) test never matches.
        for (String groupId : groupIds) {
            if (groupId == null) {
                statement.bindNull(index);
            } else {
                statement.bindString(index, groupId);
            }
            index++;
        }
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
