/*
 * Stores title records and group-user links in a Room database. Title rows carry title_id, title
 * and subListIds. The subListIds list is flattened into one string column by a TagListConverter on
 * insert and update, and rebuilt by the same converter in findById. Every write method runs its
 * adapter or statement in its own transaction, committing only when setTransactionSuccessful is
 * reached. The group_user_link insert and delete code is identical to the playing-list DAO's, so
 * both DAOs write the same link table with the same statements.
 */
package com.aldenor.android.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.List;
import java.util.concurrent.Callable;

import com.aldenor.android.db.converter.TagListConverter;

public class TitleDaoImpl extends TitleDao {
    private final RoomDatabase __db;
    private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfTitleEntity;
    private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfGroupUserLink;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTitleEntity;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfTitleEntity;
    private final android.arch.persistence.room.SharedSQLiteStatement __preparedStmtOfDeleteGroupUserLink;

    /**
     * One converter instance is shared by the insert and update adapters and by findById, so
     * stored text and parsed lists always use the same format.
     */
    private final TagListConverter stringListConverter = new TagListConverter();

    // Untyped entry point that forwards to the typed insert.
    @Override
    public long insert(TitleEntity o) {
        return insertTitle((TitleEntity) o);
    }

    public TitleDaoImpl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfTitleEntity = new android.arch.persistence.room.EntityInsertionAdapter<TitleEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a row that conflicts on a unique or primary-key
                // constraint instead of failing.
                return "INSERT OR REPLACE INTO `title`(`title_id`,`title`,`subListIds`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, TitleEntity titleEntity) {
                // Null strings go through bindNull, because the framework's bindString does not
                // accept null.
                if (titleEntity.getTitleId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, titleEntity.getTitleId());
                }
                if (titleEntity.getTitle() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, titleEntity.getTitle());
                }
                // The list is flattened into a single string before binding. A null result from
                // the converter is stored as SQL NULL.
                String fromTagList = TitleDaoImpl.this.stringListConverter.fromTagList(titleEntity.getSubListIds());
                if (fromTagList == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, fromTagList);
                }
            }
        };
        this.__insertionAdapterOfGroupUserLink = new android.arch.persistence.room.EntityInsertionAdapter<GroupUserLink>(roomDatabase) {
            @Override
            public String createQuery() {
                // Same five-column replace-on-conflict insert as the playing-list DAO's link
                // adapter; bind positions follow column order.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, GroupUserLink groupUserLink) {
                if (groupUserLink.getGroupId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, groupUserLink.getGroupId());
                }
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
        this.__deletionAdapterOfTitleEntity = new EntityDeletionOrUpdateAdapter<TitleEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // Deletion matches on title_id alone. A null title_id compares against NULL and
                // removes nothing.
                return "DELETE FROM `title` WHERE `title_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, TitleEntity titleEntity) {
                if (titleEntity.getTitleId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, titleEntity.getTitleId());
                }
            }
        };
        this.__updateAdapterOfTitleEntity = new EntityDeletionOrUpdateAdapter<TitleEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // title_id is bound at position 1 for SET and position 4 for WHERE with the same
                // value, so the row is located by its current key and the key itself never
                // changes. OR ABORT fails the statement on a constraint conflict.
                return "UPDATE OR ABORT `title` SET `title_id` = ?,`title` = ?,`subListIds` = ? WHERE `title_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, TitleEntity titleEntity) {
                if (titleEntity.getTitleId() == null) {
                    supportSQLiteStatement.bindNull(1);
                } else {
                    supportSQLiteStatement.bindString(1, titleEntity.getTitleId());
                }
                if (titleEntity.getTitle() == null) {
                    supportSQLiteStatement.bindNull(2);
                } else {
                    supportSQLiteStatement.bindString(2, titleEntity.getTitle());
                }
                // Uses the same conversion as the insert adapter, so updated rows parse back the
                // same way in findById.
                String fromTagList = TitleDaoImpl.this.stringListConverter.fromTagList(titleEntity.getSubListIds());
                if (fromTagList == null) {
                    supportSQLiteStatement.bindNull(3);
                } else {
                    supportSQLiteStatement.bindString(3, fromTagList);
                }
                if (titleEntity.getTitleId() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, titleEntity.getTitleId());
                }
            }
        };
        this.__preparedStmtOfDeleteGroupUserLink = new android.arch.persistence.room.SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Bound in deleteByUser in the order userId, linkType, groupType.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
    }

    public long insertTitle(TitleEntity titleEntity) {
        this.__db.beginTransaction();
        try {
            // Returns the row id of the written row. A throw skips setTransactionSuccessful, so
            // the insert is rolled back.
            long insertAndReturnId = this.__insertionAdapterOfTitleEntity.insertAndReturnId(titleEntity);
            this.__db.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertAll(List<? extends TitleEntity> list) {
        this.__db.beginTransaction();
        try {
            // One transaction for the whole list: a failure on any title undoes the titles already
            // inserted in this call.
            this.__insertionAdapterOfTitleEntity.insert((Iterable) list);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<Long> insertLinkList(List<GroupUserLink> list) {
        this.__db.beginTransaction();
        try {
            // Row ids are returned in input order.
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
    public int delete(TitleEntity titleEntity) {
        this.__db.beginTransaction();
        try {
            // Returns 1 if a row with this title_id was deleted, 0 if none matched.
            int count = 0 + this.__deletionAdapterOfTitleEntity.handle(titleEntity);
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public int update(TitleEntity titleEntity) {
        this.__db.beginTransaction();
        try {
            // Returns the number of changed rows; 0 means no row had that title_id, and no row is
            // created.
            int count = 0 + this.__updateAdapterOfTitleEntity.handle(titleEntity);
            this.__db.setTransactionSuccessful();
            return count;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        // Released in finally after endTransaction, so the shared statement returns to reuse even
        // when execution throws.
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
            acquire.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteGroupUserLink.release(acquire);
        }
    }

    @Override
    public io.reactivex.Maybe<TitleEntity> findById(String titleId) {
        // The argument is bound now, at call time, so the titleId is fixed even though the query
        // runs later. A null titleId binds NULL, which matches no row. The pooled query returns to
        // the pool only in finalize.
        final android.arch.persistence.room.RoomSQLiteQuery query = android.arch.persistence.room.RoomSQLiteQuery.acquire("SELECT * FROM title WHERE title_id = ?", 1);
        if (titleId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, titleId);
        }
        // fromCallable defers execution; each subscription re-runs the query on the subscribing
        // thread.
        return io.reactivex.Maybe.fromCallable(new Callable<TitleEntity>() {
            @Override
            protected void finalize() {
                query.release();
            }

            @Override
            public TitleEntity call() throws Exception {
                TitleEntity titleEntity;
                Cursor cursor = TitleDaoImpl.this.__db.query(query);
                try {
                    int columnIndexOrThrow = cursor.getColumnIndexOrThrow("title_id");
                    int columnIndexOrThrow2 = cursor.getColumnIndexOrThrow("title");
                    int columnIndexOrThrow3 = cursor.getColumnIndexOrThrow("subListIds");
                    // Only the first row is read. With no match the callable returns null, and
                    // RxJava's fromCallable then completes the Maybe without emitting a value.
                    if (cursor.moveToFirst()) {
                        titleEntity = new TitleEntity();
                        titleEntity.setTitleId(cursor.getString(columnIndexOrThrow));
                        titleEntity.setTitle(cursor.getString(columnIndexOrThrow2));
                        // The converter turns the stored string back into the list written by the
                        // insert and update adapters.
                        titleEntity.setSubListIds(TitleDaoImpl.this.stringListConverter.toTagList(cursor.getString(columnIndexOrThrow3)));
                    } else {
                        titleEntity = null;
                    }
                    return titleEntity;
                } finally {
                    // Closed in finally on both the mapped and the empty paths.
                    cursor.close();
                }
            }
        });
    }

    @Override
    public void deleteByIds(List<String> list, String userId, int linkType, int groupType) {
        // Rebuilt per call because the placeholder count follows the list size; three ids give
        // "groupId IN (?,?,?)", bound at indices 4 to 6. A null list throws NullPointerException
        // at list.size().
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
        // Compiled fresh instead of shared, since the statement text varies with the list length.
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
        for (String groupId : list) {
            // A null id binds NULL, which never matches inside IN, so that entry deletes nothing.
            if (groupId == null) {
                statement.bindNull(i3);
            } else {
                statement.bindString(i3, groupId);
            }
            i3++;
        }
        // Only execution is inside the transaction; binding finishes before it starts.
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }
}
