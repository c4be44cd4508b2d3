/*
 * Stores users in the `user` table and user-to-group links in the `group_user_link` table of a
 * Room database, and reads one user back by uid as an RxJava Maybe. The constructor builds every
 * insert, delete and update adapter and each shared statement once, against the same database.
 * Each write method opens a transaction on that database, runs one adapter or statement, marks the
 * transaction successful, and ends it in a finally block, so a throw rolls the write back. The
 * same converter instances map avatar and background URL info, gender, account source and tags to
 * column values when writing, and back again in observeUser.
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

import com.aldenor.android.db.converter.GenderConverter;
import com.aldenor.android.db.converter.UrlInfoConverter;

import io.reactivex.Maybe;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Concrete UserDao whose adapters and statements are tied to the single database passed to its
 * constructor; an instance must not be shared across databases.
 */
public class UserDaoImpl extends UserDao {
    /**
     * Every adapter and statement below compiles against this database, and every method begins
     * and ends its transaction here.
     */
    private final RoomDatabase __db;
    /**
     * INSERT OR REPLACE adapter used by insertAll and insert: a row that breaks a uniqueness
     * constraint is removed and replaced instead of raising an error.
     */
    private final EntityInsertionAdapter __insertionAdapterOfUser;
    /**
     * INSERT OR REPLACE adapter for link rows, used by insertLinkList and insertLink.
     */
    private final EntityInsertionAdapter __insertionAdapterOfGroupUserLink;
    /**
     * INSERT OR ABORT variant used only by insertUser: a constraint conflict throws instead of
     * replacing the existing row.
     */
    private final EntityInsertionAdapter __insertOrAbortAdapterOfUser;
    /**
     * Deletes by uid alone; the other fields of the passed User are ignored.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUser;
    /**
     * Rewrites every column of the row whose uid matches the passed User.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUser;
    /**
     * The converters turn objects into stored strings or ints when binding and turn them back when
     * reading; changing one direction without the other breaks round trips.
     */
    private final UrlInfoConverter urlConverter = new UrlInfoConverter();
    private final GenderConverter genderConverter = new GenderConverter();
    private final User.AccountSourceConverter userSourceConverter = new User.AccountSourceConverter();
    private final User.TagListConverter tagListConverter = new User.TagListConverter();
    /**
     * Shared statements reuse one compiled statement per query; each acquire must be matched by a
     * release, as deleteByUser does in its finally block.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteGroupUserLinkQuery;
    private final SharedSQLiteStatement __preparedStmtOfUpdateNicknameQuery;
    private final SharedSQLiteStatement __preparedStmtOfUpdateAvatarUrlQuery;
    private final SharedSQLiteStatement __preparedStmtOfUpdateCountRecentlyPlayedQuery;

    /**
     * Only builds adapters and statements; a query string is compiled when its adapter or
     * statement is first used.
     */
    public UserDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The bind method fills the placeholders of createQuery in column order, so placeholder n
        // holds the n-th column listed, for example 6 is avatarUrl and 11 is userSource.
        this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
            public void bind(SupportSQLiteStatement stmt, User value) {
                // Each nullable string field is checked first: bindString is not given null, and a
                // null field is stored as SQL NULL.
                if (value.getUserId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUserId());
                }

                if (value.getShortId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getShortId());
                }

                if (value.getNickname() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getNickname());
                }

                if (value.getUniqueName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getUniqueName());
                }

                if (value.getBirthday() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getBirthday());
                }

                // The URL converter may return null, for example for a missing avatar, and that
                // null is bound as SQL NULL just like a null plain field.
                String _tmpAvatarUrl = UserDaoImpl.this.urlConverter.fromUrlInfo(value.getAvatarUrl());
                if (_tmpAvatarUrl == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmpAvatarUrl);
                }

                String _tmpBackgroundUrl = UserDaoImpl.this.urlConverter.fromUrlInfo(value.getBackgroundUrl());
                if (_tmpBackgroundUrl == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmpBackgroundUrl);
                }

                // Gender is stored as the string the converter produces, not as the enum or object
                // itself.
                String _tmpGender = UserDaoImpl.this.genderConverter.fromGender(value.getGender());
                if (_tmpGender == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmpGender);
                }

                if (value.getSignature() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getSignature());
                }

                if (value.getRegion() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getRegion());
                }

                // Account source is stored as an integer through its converter; this and the
                // counts are int values widened to long, the only integer type the statement
                // binds.
                stmt.bindLong(11, (long) UserDaoImpl.this.userSourceConverter.accountSourceToInt(value.getAccountSource()));
                stmt.bindLong(12, (long) value.getCountRecentlyPlayed());
                stmt.bindLong(13, (long) value.getCountRecentPlayedPlaylists());
                stmt.bindLong(14, (long) value.getCountRecentPlayedAlbums());
                stmt.bindLong(15, (long) value.getCountTrackCollection());
                stmt.bindLong(16, (long) value.getCountAlbumCollection());
                stmt.bindLong(17, (long) value.getCountArtistCollection());
                stmt.bindLong(18, (long) value.getCountPlaylistCollection());
                // Tags are stored as one JSON string; a null result from the converter is stored
                // as SQL NULL.
                String _tmpTags = UserDaoImpl.this.tagListConverter.tagsToJson(value.getTags());
                if (_tmpTags == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, _tmpTags);
                }

            }

            // Nineteen columns and nineteen placeholders; adding a column means changing the list,
            // the placeholder count and the bind indices together.
            public String createQuery() {
                return "INSERT OR REPLACE INTO `user`(`uid`,`shortId`,`nickname`,`uniqueName`,`birthday`,`avatarUrl`,`backgroundUrl`,`gender`,`signature`,`region`,`userSource`,`countRecentlyPlayed`,`countRecentlyPlayedPlaylist`,`countRecentlyPlayedAlbum`,`countTrackCollection`,`countAlbumCollection`,`countArtistCollection`,`countPlaylistCollection`,`tags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__insertionAdapterOfGroupUserLink = new EntityInsertionAdapter<GroupUserLink>(__db) {
            // Binds groupId, groupType, userId, linkType and createTime in that order at positions
            // 1 to 5.
            public void bind(SupportSQLiteStatement stmt, GroupUserLink value) {
                if (value.getGroupId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getGroupId());
                }

                // Group and link types are ints widened to long; createTime below is bound as it
                // is with no cast.
                stmt.bindLong(2, (long) value.getGroupType());
                if (value.getUserId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUserId());
                }

                stmt.bindLong(4, (long) value.getLinkType());
                stmt.bindLong(5, value.getCreateTime());
            }

            public String createQuery() {
                // With OR REPLACE, a link that conflicts with an existing row on a unique
                // constraint replaces that row instead of failing.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }
        };
        // Binding here repeats the replace adapter exactly; only the conflict clause in
        // createQuery differs.
        this.__insertOrAbortAdapterOfUser = new EntityInsertionAdapter<User>(__db) {
            public void bind(SupportSQLiteStatement stmt, User value) {
                if (value.getUserId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUserId());
                }

                if (value.getShortId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getShortId());
                }

                if (value.getNickname() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getNickname());
                }

                if (value.getUniqueName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getUniqueName());
                }

                if (value.getBirthday() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getBirthday());
                }

                String _tmpAvatarUrl = UserDaoImpl.this.urlConverter.fromUrlInfo(value.getAvatarUrl());
                if (_tmpAvatarUrl == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmpAvatarUrl);
                }

                String _tmpBackgroundUrl = UserDaoImpl.this.urlConverter.fromUrlInfo(value.getBackgroundUrl());
                if (_tmpBackgroundUrl == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmpBackgroundUrl);
                }

                String _tmpGender = UserDaoImpl.this.genderConverter.fromGender(value.getGender());
                if (_tmpGender == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmpGender);
                }

                if (value.getSignature() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getSignature());
                }

                if (value.getRegion() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getRegion());
                }

                stmt.bindLong(11, (long) UserDaoImpl.this.userSourceConverter.accountSourceToInt(value.getAccountSource()));
                stmt.bindLong(12, (long) value.getCountRecentlyPlayed());
                stmt.bindLong(13, (long) value.getCountRecentPlayedPlaylists());
                stmt.bindLong(14, (long) value.getCountRecentPlayedAlbums());
                stmt.bindLong(15, (long) value.getCountTrackCollection());
                stmt.bindLong(16, (long) value.getCountAlbumCollection());
                stmt.bindLong(17, (long) value.getCountArtistCollection());
                stmt.bindLong(18, (long) value.getCountPlaylistCollection());
                String _tmpTags = UserDaoImpl.this.tagListConverter.tagsToJson(value.getTags());
                if (_tmpTags == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, _tmpTags);
                }

            }

            public String createQuery() {
                // OR ABORT makes a conflicting insert throw, and the caller's transaction is then
                // rolled back.
                return "INSERT OR ABORT INTO `user`(`uid`,`shortId`,`nickname`,`uniqueName`,`birthday`,`avatarUrl`,`backgroundUrl`,`gender`,`signature`,`region`,`userSource`,`countRecentlyPlayed`,`countRecentlyPlayedPlaylist`,`countRecentlyPlayedAlbum`,`countTrackCollection`,`countAlbumCollection`,`countArtistCollection`,`countPlaylistCollection`,`tags`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
            // Only the uid is bound, at position 1, for the WHERE clause.
            public void bind(SupportSQLiteStatement stmt, User value) {
                if (value.getUserId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUserId());
                }

            }

            public String createQuery() {
                return "DELETE FROM `user` WHERE `uid` = ?";
            }
        };
        this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(__db) {
            // Positions 1 to 19 fill the SET list in column order, and position 20 is the uid
            // again for the WHERE clause.
            public void bind(SupportSQLiteStatement stmt, User value) {
                if (value.getUserId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUserId());
                }

                if (value.getShortId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getShortId());
                }

                if (value.getNickname() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getNickname());
                }

                if (value.getUniqueName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getUniqueName());
                }

                if (value.getBirthday() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getBirthday());
                }

                String _tmpAvatarUrl = UserDaoImpl.this.urlConverter.fromUrlInfo(value.getAvatarUrl());
                if (_tmpAvatarUrl == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, _tmpAvatarUrl);
                }

                String _tmpBackgroundUrl = UserDaoImpl.this.urlConverter.fromUrlInfo(value.getBackgroundUrl());
                if (_tmpBackgroundUrl == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmpBackgroundUrl);
                }

                String _tmpGender = UserDaoImpl.this.genderConverter.fromGender(value.getGender());
                if (_tmpGender == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmpGender);
                }

                if (value.getSignature() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getSignature());
                }

                if (value.getRegion() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getRegion());
                }

                stmt.bindLong(11, (long) UserDaoImpl.this.userSourceConverter.accountSourceToInt(value.getAccountSource()));
                stmt.bindLong(12, (long) value.getCountRecentlyPlayed());
                stmt.bindLong(13, (long) value.getCountRecentPlayedPlaylists());
                stmt.bindLong(14, (long) value.getCountRecentPlayedAlbums());
                stmt.bindLong(15, (long) value.getCountTrackCollection());
                stmt.bindLong(16, (long) value.getCountAlbumCollection());
                stmt.bindLong(17, (long) value.getCountArtistCollection());
                stmt.bindLong(18, (long) value.getCountPlaylistCollection());
                String _tmpTags = UserDaoImpl.this.tagListConverter.tagsToJson(value.getTags());
                if (_tmpTags == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, _tmpTags);
                }

                // The WHERE value comes from the same getter as SET position 1, so the matched row
                // keeps its uid; a User whose uid matches no row updates nothing.
                if (value.getUserId() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getUserId());
                }

            }

            public String createQuery() {
                // OR ABORT makes an update that breaks a constraint throw instead of replacing.
                return "UPDATE OR ABORT `user` SET `uid` = ?,`shortId` = ?,`nickname` = ?,`uniqueName` = ?,`birthday` = ?,`avatarUrl` = ?,`backgroundUrl` = ?,`gender` = ?,`signature` = ?,`region` = ?,`userSource` = ?,`countRecentlyPlayed` = ?,`countRecentlyPlayedPlaylist` = ?,`countRecentlyPlayedAlbum` = ?,`countTrackCollection` = ?,`countAlbumCollection` = ?,`countArtistCollection` = ?,`countPlaylistCollection` = ?,`tags` = ? WHERE `uid` = ?";
            }
        };
        // Three parameters: userId at 1, linkType at 2, groupType at 3, matching the binding in
        // deleteByUser.
        this.__preparedStmtOfDeleteGroupUserLinkQuery = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        // This and the next two statements each take the new value at position 1 and the uid at
        // position 2, and change one column only.
        this.__preparedStmtOfUpdateNicknameQuery = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "UPDATE user SET `nickname` = ? WHERE uid = ?";
            }
        };
        this.__preparedStmtOfUpdateAvatarUrlQuery = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "UPDATE user SET `avatarUrl` = ? WHERE uid = ?";
            }
        };
        this.__preparedStmtOfUpdateCountRecentlyPlayedQuery = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "UPDATE user SET `countRecentlyPlayed` = ? WHERE uid = ?";
            }
        };
    }

    /**
     * The whole list is inserted inside one transaction, so if any row throws,
     * setTransactionSuccessful is never reached and endTransaction rolls back every row of the
     * batch.
     */
    public void insertAll(List<? extends User> users) {
        this.__db.beginTransaction();

        try {
            // The raw Iterable cast passes the wildcard list to the adapter's insert method; each
            // element is bound and run through the same compiled statement.
            this.__insertionAdapterOfUser.insert((Iterable) users);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    /**
     * Returns the rowid that SQLite assigns to the inserted or replacing row, read inside the
     * transaction before it ends.
     */
    public long insert(User value) {
        this.__db.beginTransaction();

        long id;
        try {
            id = this.__insertionAdapterOfUser.insertAndReturnId(value);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return id;
    }

    /**
     * Returns one rowid per link in list order, all inserted in one transaction, so a failure
     * keeps none of them.
     */
    public List<Long> insertLinkList(List<GroupUserLink> links) {
        this.__db.beginTransaction();

        List ids;
        try {
            ids = this.__insertionAdapterOfGroupUserLink.insertAndReturnIdsList(links);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return ids;
    }

    /**
     * Single-link variant of insertLinkList; a conflicting link replaces the existing row and the
     * new rowid is returned.
     */
    public long insertLink(GroupUserLink value) {
        this.__db.beginTransaction();

        long id;
        try {
            id = this.__insertionAdapterOfGroupUserLink.insertAndReturnId(value);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return id;
    }

    /**
     * Unlike insert, a conflict here throws out of insertAndReturnId; the finally block still ends
     * the transaction, which then rolls back, and no id is returned.
     */
    public long insertUser(User user) {
        this.__db.beginTransaction();

        long id;
        try {
            id = this.__insertOrAbortAdapterOfUser.insertAndReturnId(user);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return id;
    }

    /**
     * Returns the number of rows removed, 0 when no row has the user's uid; count starts at 0 so
     * an empty delete returns 0.
     */
    public int delete(User user) {
        this.__db.beginTransaction();

        int count = 0;

        try {
            count += this.__deletionAdapterOfUser.handle(user);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return count;
    }

    /**
     * Returns the number of rows changed, 0 when no row has the user's uid.
     */
    public int update(User user) {
        this.__db.beginTransaction();

        int count = 0;

        try {
            count += this.__updateAdapterOfUser.handle(user);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

        return count;
    }

    /**
     * Removes the links of one user that match both linkType and groupType, whatever their group
     * id.
     */
    public void deleteByUser(String userId, int linkType, int groupType) {
        // The statement is acquired before the transaction starts and is released only after
        // endTransaction, so it goes back to the pool even when execution throws.
        SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteGroupUserLinkQuery.acquire();
        this.__db.beginTransaction();

        try {
            if (userId == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, userId);
            }

            stmt.bindLong(2, (long) linkType);
            stmt.bindLong(3, (long) groupType);
            // The count of deleted rows is not returned; deleting zero rows is not an error.
            stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteGroupUserLinkQuery.release(stmt);
        }

    }

    /**
     * The uid is bound as soon as this method is called, but the query runs only when the Maybe is
     * subscribed, and again on each new subscription, each time against the same bound statement.
     */
    public Maybe<User> observeUser(String userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM user WHERE uid = ?", 1);
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }

        return Maybe.fromCallable(new Callable<User>() {
            public User call() throws Exception {
                // Runs on whatever thread subscribes, since the Maybe sets no scheduler of its
                // own.
                Cursor _cursor = UserDaoImpl.this.__db.query(_statement);

                User loadedUser;
                try {
                    // Columns are looked up by name, so the column order of SELECT * does not
                    // matter; a missing column throws IllegalArgumentException before any row is
                    // read.
                    int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("uid");
                    int _cursorIndexOfShortId = _cursor.getColumnIndexOrThrow("shortId");
                    int _cursorIndexOfNickname = _cursor.getColumnIndexOrThrow("nickname");
                    int _cursorIndexOfUniqueName = _cursor.getColumnIndexOrThrow("uniqueName");
                    int _cursorIndexOfBirthday = _cursor.getColumnIndexOrThrow("birthday");
                    int _cursorIndexOfAvatarUrl = _cursor.getColumnIndexOrThrow("avatarUrl");
                    int _cursorIndexOfBackgroundUrl = _cursor.getColumnIndexOrThrow("backgroundUrl");
                    int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
                    int _cursorIndexOfSignature = _cursor.getColumnIndexOrThrow("signature");
                    int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
                    int _cursorIndexOfAccountSource = _cursor.getColumnIndexOrThrow("userSource");
                    int _cursorIndexOfCountRecentlyPlayed = _cursor.getColumnIndexOrThrow("countRecentlyPlayed");
                    int _cursorIndexOfCountRecentPlayedPlaylists = _cursor.getColumnIndexOrThrow("countRecentlyPlayedPlaylist");
                    int _cursorIndexOfCountRecentPlayedAlbums = _cursor.getColumnIndexOrThrow("countRecentlyPlayedAlbum");
                    int _cursorIndexOfCountTrackCollection = _cursor.getColumnIndexOrThrow("countTrackCollection");
                    int _cursorIndexOfCountAlbumCollection = _cursor.getColumnIndexOrThrow("countAlbumCollection");
                    int _cursorIndexOfCountArtistCollection = _cursor.getColumnIndexOrThrow("countArtistCollection");
                    int _cursorIndexOfCountPlaylistCollection = _cursor.getColumnIndexOrThrow("countPlaylistCollection");
                    int _cursorIndexOfTagList = _cursor.getColumnIndexOrThrow("tags");
                    // Stays null when the cursor is empty, and RxJava 2 fromCallable then
                    // completes the Maybe without a value instead of emitting null.
                    User _result = null;
                    // Only the first row is mapped; any further rows in the cursor are ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new User();
                        _result.setUserId(_cursor.getString(_cursorIndexOfUserId));
                        _result.setShortId(_cursor.getString(_cursorIndexOfShortId));
                        _result.setNickname(_cursor.getString(_cursorIndexOfNickname));
                        _result.setUniqueName(_cursor.getString(_cursorIndexOfUniqueName));
                        _result.setBirthday(_cursor.getString(_cursorIndexOfBirthday));
                        // Stored strings go back through the same converters used when binding, so
                        // a value written by an insert adapter reads back as the same kind of
                        // object.
                        String _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
                        _result.setAvatarUrl(UserDaoImpl.this.urlConverter.toUrlInfo(_tmpAvatarUrl));
                        String _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
                        _result.setBackgroundUrl(UserDaoImpl.this.urlConverter.toUrlInfo(_tmpBackgroundUrl));
                        String _tmpGender = _cursor.getString(_cursorIndexOfGender);
                        _result.setGender(UserDaoImpl.this.genderConverter.toGender(_tmpGender));
                        _result.setSignature(_cursor.getString(_cursorIndexOfSignature));
                        _result.setRegion(_cursor.getString(_cursorIndexOfRegion));
                        // Account source is read as an int and mapped back by the converter that
                        // produced it in bind.
                        int _tmpAccountSource = _cursor.getInt(_cursorIndexOfAccountSource);
                        _result.setAccountSource(UserDaoImpl.this.userSourceConverter.accountSourceFromInt(_tmpAccountSource));
                        _result.setCountRecentlyPlayed(_cursor.getInt(_cursorIndexOfCountRecentlyPlayed));
                        _result.setCountRecentPlayedPlaylists(_cursor.getInt(_cursorIndexOfCountRecentPlayedPlaylists));
                        _result.setCountRecentPlayedAlbums(_cursor.getInt(_cursorIndexOfCountRecentPlayedAlbums));
                        _result.setCountTrackCollection(_cursor.getInt(_cursorIndexOfCountTrackCollection));
                        _result.setCountAlbumCollection(_cursor.getInt(_cursorIndexOfCountAlbumCollection));
                        _result.setCountArtistCollection(_cursor.getInt(_cursorIndexOfCountArtistCollection));
                        _result.setCountPlaylistCollection(_cursor.getInt(_cursorIndexOfCountPlaylistCollection));
                        String _tmpTagList = _cursor.getString(_cursorIndexOfTagList);
                        // The tag JSON string goes back through the converter to a list of Tag
                        // objects.
                        List<User.Tag> _tmpTags = UserDaoImpl.this.tagListConverter.tagsFromJson(_tmpTagList);
                        _result.setTags(_tmpTags);
                    }

                    loadedUser = _result;
                } finally {
                    // The cursor is closed in the finally block even if a converter throws while
                    // mapping.
                    _cursor.close();
                }

                return loadedUser;
            }

            // The pooled query goes back only when this callable is finalized by garbage
            // collection, so it stays bound and usable for every subscription until then.
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * The SQL is built on each call because the IN list must hold one placeholder per group id;
     * groupIds must not be null, since its size is read first.
     */
    public void deleteByIds(List<String> groupIds, String userId, int linkType, int groupType) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM group_user_link WHERE userId = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND linkType = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND groupType = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND groupId IN (");
        int _inputSize = groupIds.size();
        // Appends one placeholder per id with commas between them, for example three ids give "IN
        // (?,?,?)"; an empty list gives "IN ()" and no id parameters.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        String _sql = _stringBuilder.toString();
        // Compiled fresh on every call rather than taken from a shared statement pool, because the
        // SQL text changes with the list length.
        SupportSQLiteStatement _stmt = this.__db.compileStatement(_sql);
        if (userId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, userId);
        }

        _stmt.bindLong(2, (long) linkType);
        _stmt.bindLong(3, (long) groupType);
        // Ids start at position 4, after userId, linkType and groupType; for ids a, b and c the
        // positions are 4, 5 and 6.
        int _argIndex = 4;
        Iterator<String> groupIdIterator = groupIds.iterator();

        while (groupIdIterator.hasNext()) {
            String _item = groupIdIterator.next();
            // A null id is bound as SQL NULL, which an IN comparison never matches.
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }

            ++_argIndex;
        }

        // Only the execution runs inside the transaction; compiling and binding happen before it
        // starts, so a failure there leaves no transaction open.
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

}
