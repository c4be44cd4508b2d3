/*
 * Implements FeedChannelDao on a Room database and reads and writes four tables: feed,
 * group_user_link, channel and chart. The constructor builds a reusable insertion, deletion,
 * update or shared-statement helper for most write operations. Each helper pairs an SQL string
 * with a bind routine that copies entity getters into numbered placeholders and writes SQL NULL
 * for null strings. Every write method runs its statement inside a database transaction, so a
 * thrown error rolls the write back. Read methods prepare and bind their query when called, but
 * only run it when the returned RxJava Maybe is subscribed, mapping cursor columns back onto new
 * entities.
 */
package com.aldenor.android.db;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.database.Cursor;

import com.aldenor.android.db.converter.UrlInfoConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Extends the abstract FeedChannelDao. Every field is final and assigned in the constructor, and
 * each method works only through the database and these prebuilt helpers.
 */
public class FeedChannelDao_Impl extends FeedChannelDao {
    /**
     * Shared by the channel insertion adapter and both channel read methods, so URL fields are
     * encoded and decoded by the same converter instance.
     */
    private final UrlInfoConverter converter = new UrlInfoConverter();
    /**
     * Supplies transactions, statement compilation and cursors to every method, and every helper
     * below is built against this same instance.
     */
    private final RoomDatabase database;
    /**
     * Used by insertFeed, and through it by insert, and by insertAll.
     */
    private final android.arch.persistence.room.EntityInsertionAdapter feedInsertionAdapter;
    /**
     * Used by insertLink and insertLinkList.
     */
    private final android.arch.persistence.room.EntityInsertionAdapter groupUserLinkInsertionAdapter;
    private final android.arch.persistence.room.EntityInsertionAdapter channelInsertionAdapter;
    private final android.arch.persistence.room.EntityInsertionAdapter chartInsertionAdapter;
    /**
     * Deletes a feed row by its id; used only by delete.
     */
    private final EntityDeletionOrUpdateAdapter feedDeletionAdapter;
    private final EntityDeletionOrUpdateAdapter feedUpdateAdapter;
    /**
     * Shared statements are handed out through acquire and release, so each delete method that
     * acquires one must release it when it finishes, including on failure.
     */
    private final android.arch.persistence.room.SharedSQLiteStatement deleteUserLinksStatement;
    private final android.arch.persistence.room.SharedSQLiteStatement deleteChannelsStatement;
    private final android.arch.persistence.room.SharedSQLiteStatement deleteFeedsStatement;

    /**
     * Delegates to insertFeed, so the same transaction and returned row id apply here.
     */
    @Override
    public long insert(FeedEntity item) {
        return insertFeed((FeedEntity) item);
    }

    /**
     * Only builds the helpers. Each one supplies its SQL through createQuery, and none of them
     * runs a statement here.
     */
    public FeedChannelDao_Impl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.feedInsertionAdapter = new android.arch.persistence.room.EntityInsertionAdapter<FeedEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so an entity whose id is still 0 is not
                // written with the literal key 0. OR REPLACE replaces a row that clashes on a key
                // instead of failing. The six columns map in order to bind indices 1 to 6 below,
                // so the SQL and the bind routine must change together.
                return "INSERT OR REPLACE INTO `feed`(`id`,`groupId`,`groupType`,`createTime`,`channelId`,`requestId`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement, FeedEntity feedEntity) {
                // Binds the raw id. The SQL, not this code, turns 0 into NULL.
                statement.bindLong(1, feedEntity.getId());
                // A null field is never passed to bindString. It is written as SQL NULL with
                // bindNull instead, and the same pattern repeats for every nullable string in this
                // file.
                if (feedEntity.getGroupId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, feedEntity.getGroupId());
                }
                statement.bindLong(3, feedEntity.getGroupType());
                statement.bindLong(4, feedEntity.getCreateTime());
                if (feedEntity.getChannelId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, feedEntity.getChannelId());
                }
                // The entity's payload is stored in the requestId column. getFeedsPage reads that
                // column back through setPayload, so both sides must keep this pairing.
                if (feedEntity.getPayload() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, feedEntity.getPayload());
                }
            }
        };
        this.groupUserLinkInsertionAdapter = new android.arch.persistence.room.EntityInsertionAdapter<GroupUserLink>(roomDatabase) {
            @Override
            public String createQuery() {
                // Five columns bound 1 to 5 in this order. A row that clashes on a key is replaced
                // rather than making the insert fail.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement, GroupUserLink groupUserLink) {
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
        };
        this.channelInsertionAdapter = new android.arch.persistence.room.EntityInsertionAdapter<ChannelEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // Eight columns bound 1 to 8 in this order. The two URL columns hold strings
                // produced by the converter.
                return "INSERT OR REPLACE INTO `channel`(`channel_id`,`type`,`channelName`,`iconUrl`,`bgUrl`,`subTitle`,`desc`,`boostArtist`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement, ChannelEntity channelEntity) {
                if (channelEntity.getChannelId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, channelEntity.getChannelId());
                }
                if (channelEntity.getType() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, channelEntity.getType());
                }
                if (channelEntity.getChannelName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, channelEntity.getChannelName());
                }
                // The icon URL object is turned into a stored string first. A null result from the
                // converter is written as NULL.
                String fromUrlInfo = converter.fromUrlInfo(channelEntity.getIconUrl());
                if (fromUrlInfo == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, fromUrlInfo);
                }
                // The background URL goes through the same converter, and getAllChannels and
                // getChannel decode it with toUrlInfo.
                String fromUrlInfo2 = converter.fromUrlInfo(channelEntity.getBgUrl());
                if (fromUrlInfo2 == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, fromUrlInfo2);
                }
                if (channelEntity.getSubTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, channelEntity.getSubTitle());
                }
                if (channelEntity.getDesc() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, channelEntity.getDesc());
                }
                if (channelEntity.getBoostArtist() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, channelEntity.getBoostArtist());
                }
            }
        };
        this.chartInsertionAdapter = new android.arch.persistence.room.EntityInsertionAdapter<ChartEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // Column names and entity fields pair up as bound below, not by name. For example,
                // getSubtitle goes to id and getRank goes to countTracks. getChart reads them back
                // from the same columns, so any change must be made on both sides.
                return "INSERT OR REPLACE INTO `chart`(`chart_id`,`id`,`title`,`description`,`countTracks`,`duration`,`releaseDate`,`timeCreated`,`timeUpdated`,`shareUrl`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement, ChartEntity chartEntity) {
                if (chartEntity.getChartId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, chartEntity.getChartId());
                }
                // Subtitle is stored in the id column, and getChart restores it with setSubtitle
                // from that column.
                if (chartEntity.getSubtitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, chartEntity.getSubtitle());
                }
                if (chartEntity.getTitle() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, chartEntity.getTitle());
                }
                if (chartEntity.getDescription() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, chartEntity.getDescription());
                }
                // Rank, start time and end time go to countTracks, duration and releaseDate.
                // Create and update times go to timeCreated and timeUpdated.
                statement.bindLong(5, chartEntity.getRank());
                statement.bindLong(6, chartEntity.getStartTime());
                statement.bindLong(7, chartEntity.getEndTime());
                statement.bindLong(8, chartEntity.getCreateTime());
                statement.bindLong(9, chartEntity.getUpdateTime());
                // Cover is stored in shareUrl and read back into setCover by getChart.
                if (chartEntity.getCover() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, chartEntity.getCover());
                }
            }
        };
        this.feedDeletionAdapter = new EntityDeletionOrUpdateAdapter<FeedEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // Only the id is matched, so the entity's other fields have no effect on which row
                // is deleted.
                return "DELETE FROM `feed` WHERE `id` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement, FeedEntity feedEntity) {
                statement.bindLong(1, feedEntity.getId());
            }
        };
        this.feedUpdateAdapter = new EntityDeletionOrUpdateAdapter<FeedEntity>(roomDatabase) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation fail the statement with an exception. In
                // update, that skips setTransactionSuccessful, so the transaction rolls back.
                return "UPDATE OR ABORT `feed` SET `id` = ?,`groupId` = ?,`groupType` = ?,`createTime` = ?,`channelId` = ?,`requestId` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement, FeedEntity feedEntity) {
                // Placeholder 1 sets the id column to the same value that placeholder 7 matches,
                // so the key is rewritten to itself.
                statement.bindLong(1, feedEntity.getId());
                if (feedEntity.getGroupId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, feedEntity.getGroupId());
                }
                statement.bindLong(3, feedEntity.getGroupType());
                statement.bindLong(4, feedEntity.getCreateTime());
                if (feedEntity.getChannelId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, feedEntity.getChannelId());
                }
                if (feedEntity.getPayload() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, feedEntity.getPayload());
                }
                // Placeholder 7 is the WHERE key and reuses getId. An entity whose id is not
                // stored matches no row, and the update changes nothing.
                statement.bindLong(7, feedEntity.getId());
            }
        };
        this.deleteUserLinksStatement = new android.arch.persistence.room.SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // The three placeholders are bound by deleteByUser in this order: userId,
                // linkType, groupType.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        this.deleteChannelsStatement = new android.arch.persistence.room.SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // Has no parameters and clears every channel row; feed and chart rows are not
                // touched.
                return "Delete FROM channel";
            }
        };
        this.deleteFeedsStatement = new android.arch.persistence.room.SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // SQL equality with NULL is never true, so a null channelId bound here deletes no
                // rows.
                return "Delete FROM feed WHERE channelId = ?";
            }
        };
    }

    @Override
    public void insertAll(List<? extends FeedEntity> list) {
        // The whole list is written in one transaction. If any element fails, endTransaction runs
        // without the success flag, and every row from this call is rolled back.
        this.database.beginTransaction();
        try {
            // Each element runs the same insert statement in turn.
            this.feedInsertionAdapter.insert((Iterable) list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Inserts one feed row and returns the row id that the insert reports.
     */
    public long insertFeed(FeedEntity feedEntity) {
        this.database.beginTransaction();
        try {
            // The id is read before the commit but returned only after endTransaction in the
            // finally block has run.
            long id = this.feedInsertionAdapter.insertAndReturnId(feedEntity);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<Long> insertLinkList(List<GroupUserLink> list) {
        this.database.beginTransaction();
        try {
            // Returns one row id per element, in the same order as the input list.
            List<Long> ids = this.groupUserLinkInsertionAdapter.insertAndReturnIdsList(list);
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
            long id = this.groupUserLinkInsertionAdapter.insertAndReturnId(groupUserLink);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertChannels(List<ChannelEntity> list) {
        this.database.beginTransaction();
        try {
            // Channels missing from the list stay in the table. Clearing the table is the separate
            // deleteAllChannels call.
            this.channelInsertionAdapter.insert((Iterable) list);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertChart(ChartEntity chartEntity) {
        this.database.beginTransaction();
        try {
            // Inserts a single chart row; nothing is returned to the caller.
            this.chartInsertionAdapter.insert(chartEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(FeedEntity feedEntity) {
        this.database.beginTransaction();
        try {
            // handle reports how many rows the delete removed, which is 0 when no row has this id.
            int count = this.feedDeletionAdapter.handle(feedEntity) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int update(FeedEntity feedEntity) {
        this.database.beginTransaction();
        try {
            // Returns the number of rows changed, which is 0 when the id is not stored. A
            // constraint failure throws instead and rolls back.
            int count = this.feedUpdateAdapter.handle(feedEntity) + 0;
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        // The statement is acquired before the transaction starts. It is released in finally after
        // endTransaction, so it goes back to the shared helper even when the delete throws.
        android.arch.persistence.db.SupportSQLiteStatement statement = this.deleteUserLinksStatement.acquire();
        this.database.beginTransaction();
        try {
            // A null userId becomes NULL, and since userId = NULL never matches, nothing is
            // deleted in that case.
            if (userId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, userId);
            }
            statement.bindLong(2, linkType);
            statement.bindLong(3, groupType);
            // The affected-row count is discarded, so callers cannot tell whether any link was
            // removed.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteUserLinksStatement.release(statement);
        }
    }

    @Override
    public void deleteAllChannels() {
        // Follows the same acquire, transaction and release order as deleteByUser, with nothing to
        // bind.
        android.arch.persistence.db.SupportSQLiteStatement statement = this.deleteChannelsStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteChannelsStatement.release(statement);
        }
    }

    @Override
    public void deleteFeedsByChannel(String channelId) {
        // Follows the same acquire, transaction and release order as deleteByUser.
        android.arch.persistence.db.SupportSQLiteStatement statement = this.deleteFeedsStatement.acquire();
        this.database.beginTransaction();
        try {
            // A null channelId binds NULL, which matches no row, so nothing is deleted.
            if (channelId == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, channelId);
            }
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteFeedsStatement.release(statement);
        }
    }

    @Override
    public io.reactivex.Maybe<List<FeedEntity>> getFeedsPage(long minId, int limit, String channelId) {
        // The arguments are bound now, when the method is called, not at subscription. For
        // example, minId 100, limit 20 and channel "c" select up to 20 rows of "c" with id above
        // 100, with the latest createTime first.
        final android.arch.persistence.room.RoomSQLiteQuery query = android.arch.persistence.room.RoomSQLiteQuery.acquire("SELECT * FROM feed WHERE id > ? AND channelId =? ORDER BY createTime DESC LIMIT ? ", 3);
        query.bindLong(1, minId);
        if (channelId == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, channelId);
        }
        // In SQLite a negative LIMIT means no upper bound, so a negative limit returns every
        // matching row.
        query.bindLong(3, limit);
        // Nothing touches the database until subscription. Each subscription runs call again with
        // the same bound query. The list is never null, so the Maybe emits a list, which may be
        // empty, rather than completing without a value.
        return io.reactivex.Maybe.fromCallable(new Callable<List<FeedEntity>>() {
            @Override
            public List<FeedEntity> call() throws Exception {
                Cursor cursor = database.query(query);
                try {
                    // Column positions are looked up once before the loop. getColumnIndexOrThrow
                    // throws IllegalArgumentException if the table lacks a column.
                    int idIndex = cursor.getColumnIndexOrThrow("id");
                    int groupIdIndex = cursor.getColumnIndexOrThrow("groupId");
                    int groupTypeIndex = cursor.getColumnIndexOrThrow("groupType");
                    int createTimeIndex = cursor.getColumnIndexOrThrow("createTime");
                    int channelIdIndex = cursor.getColumnIndexOrThrow("channelId");
                    int requestIdIndex = cursor.getColumnIndexOrThrow("requestId");
                    // The list is sized to the cursor's row count so it does not need to grow
                    // while rows are added.
                    List<FeedEntity> feeds = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        FeedEntity feedEntity = new FeedEntity();
                        feedEntity.setId(cursor.getLong(idIndex));
                        feedEntity.setGroupId(cursor.getString(groupIdIndex));
                        feedEntity.setGroupType(cursor.getInt(groupTypeIndex));
                        feedEntity.setCreateTime(cursor.getLong(createTimeIndex));
                        feedEntity.setChannelId(cursor.getString(channelIdIndex));
                        // Restores the payload from requestId, mirroring the insert and update
                        // binds.
                        feedEntity.setPayload(cursor.getString(requestIdIndex));
                        feeds.add(feedEntity);
                    }
                    return feeds;
                } finally {
                    // Closing in finally frees the cursor even when mapping a row throws.
                    cursor.close();
                }
            }

            // Releases the pooled query once the callable is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    /**
     * Emits every channel row as a list, which may be empty, each time the Maybe is subscribed.
     */
    @Override
    public io.reactivex.Maybe<List<ChannelEntity>> getAllChannels() {
        // The query takes no arguments, so zero bind slots are requested.
        final android.arch.persistence.room.RoomSQLiteQuery query = android.arch.persistence.room.RoomSQLiteQuery.acquire("SELECT * FROM channel", 0);
        return io.reactivex.Maybe.fromCallable(new Callable<List<ChannelEntity>>() {
            @Override
            public List<ChannelEntity> call() throws Exception {
                Cursor cursor = database.query(query);
                try {
                    int channelIdIndex = cursor.getColumnIndexOrThrow("channel_id");
                    int typeIndex = cursor.getColumnIndexOrThrow("type");
                    int channelNameIndex = cursor.getColumnIndexOrThrow("channelName");
                    int iconUrlIndex = cursor.getColumnIndexOrThrow("iconUrl");
                    int bgUrlIndex = cursor.getColumnIndexOrThrow("bgUrl");
                    int subTitleIndex = cursor.getColumnIndexOrThrow("subTitle");
                    int descIndex = cursor.getColumnIndexOrThrow("desc");
                    int boostArtistIndex = cursor.getColumnIndexOrThrow("boostArtist");
                    List<ChannelEntity> channels = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        ChannelEntity channelEntity = new ChannelEntity();
                        channelEntity.setChannelId(cursor.getString(channelIdIndex));
                        channelEntity.setType(cursor.getString(typeIndex));
                        channelEntity.setChannelName(cursor.getString(channelNameIndex));
                        // Both URL columns are decoded with toUrlInfo, the reverse of the
                        // fromUrlInfo used when inserting channels.
                        channelEntity.setIconUrl(converter.toUrlInfo(cursor.getString(iconUrlIndex)));
                        channelEntity.setBgUrl(converter.toUrlInfo(cursor.getString(bgUrlIndex)));
                        channelEntity.setSubTitle(cursor.getString(subTitleIndex));
                        channelEntity.setDesc(cursor.getString(descIndex));
                        channelEntity.setBoostArtist(cursor.getString(boostArtistIndex));
                        channels.add(channelEntity);
                    }
                    return channels;
                } finally {
                    cursor.close();
                }
            }

            // Releases the pooled query once the callable is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public io.reactivex.Maybe<ChannelEntity> getChannel(String channelId) {
        // A null channelId binds NULL, which matches no row, so the Maybe then completes empty.
        final android.arch.persistence.room.RoomSQLiteQuery query = android.arch.persistence.room.RoomSQLiteQuery.acquire("SELECT * FROM channel where channel_id = ?", 1);
        if (channelId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, channelId);
        }
        return io.reactivex.Maybe.fromCallable(new Callable<ChannelEntity>() {
            @Override
            public ChannelEntity call() throws Exception {
                ChannelEntity channelEntity;
                Cursor cursor = database.query(query);
                try {
                    int channelIdIndex = cursor.getColumnIndexOrThrow("channel_id");
                    int typeIndex = cursor.getColumnIndexOrThrow("type");
                    int channelNameIndex = cursor.getColumnIndexOrThrow("channelName");
                    int iconUrlIndex = cursor.getColumnIndexOrThrow("iconUrl");
                    int bgUrlIndex = cursor.getColumnIndexOrThrow("bgUrl");
                    int subTitleIndex = cursor.getColumnIndexOrThrow("subTitle");
                    int descIndex = cursor.getColumnIndexOrThrow("desc");
                    int boostArtistIndex = cursor.getColumnIndexOrThrow("boostArtist");
                    // Only the first row is mapped; any further rows with the same channel_id are
                    // ignored.
                    if (cursor.moveToFirst()) {
                        channelEntity = new ChannelEntity();
                        channelEntity.setChannelId(cursor.getString(channelIdIndex));
                        channelEntity.setType(cursor.getString(typeIndex));
                        channelEntity.setChannelName(cursor.getString(channelNameIndex));
                        channelEntity.setIconUrl(converter.toUrlInfo(cursor.getString(iconUrlIndex)));
                        channelEntity.setBgUrl(converter.toUrlInfo(cursor.getString(bgUrlIndex)));
                        channelEntity.setSubTitle(cursor.getString(subTitleIndex));
                        channelEntity.setDesc(cursor.getString(descIndex));
                        channelEntity.setBoostArtist(cursor.getString(boostArtistIndex));
                    } else {
                        // Returning null from the callable makes RxJava's Maybe.fromCallable
                        // complete without emitting, which is how "no such channel" reaches the
                        // subscriber.
                        channelEntity = null;
                    }
                    return channelEntity;
                } finally {
                    cursor.close();
                }
            }

            // Releases the pooled query once the callable is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public io.reactivex.Maybe<ChartEntity> getChart(String chartId) {
        // Looks up one chart by chart_id with the same deferred pattern as getChannel; a null
        // chartId matches nothing.
        final android.arch.persistence.room.RoomSQLiteQuery query = android.arch.persistence.room.RoomSQLiteQuery.acquire("SELECT * FROM chart where chart_id = ?", 1);
        if (chartId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, chartId);
        }
        return io.reactivex.Maybe.fromCallable(new Callable<ChartEntity>() {
            @Override
            public ChartEntity call() throws Exception {
                ChartEntity chartEntity;
                Cursor cursor = database.query(query);
                try {
                    int chartIdIndex = cursor.getColumnIndexOrThrow("chart_id");
                    int idIndex = cursor.getColumnIndexOrThrow("id");
                    int titleIndex = cursor.getColumnIndexOrThrow("title");
                    int descriptionIndex = cursor.getColumnIndexOrThrow("description");
                    int countTracksIndex = cursor.getColumnIndexOrThrow("countTracks");
                    int durationIndex = cursor.getColumnIndexOrThrow("duration");
                    int releaseDateIndex = cursor.getColumnIndexOrThrow("releaseDate");
                    int timeCreatedIndex = cursor.getColumnIndexOrThrow("timeCreated");
                    int timeUpdatedIndex = cursor.getColumnIndexOrThrow("timeUpdated");
                    int shareUrlIndex = cursor.getColumnIndexOrThrow("shareUrl");
                    if (cursor.moveToFirst()) {
                        chartEntity = new ChartEntity();
                        chartEntity.setChartId(cursor.getString(chartIdIndex));
                        // Each column is read into the same field that the chart insertion adapter
                        // bound it from, for example id into subtitle and countTracks into rank.
                        chartEntity.setSubtitle(cursor.getString(idIndex));
                        chartEntity.setTitle(cursor.getString(titleIndex));
                        chartEntity.setDescription(cursor.getString(descriptionIndex));
                        chartEntity.setRank(cursor.getInt(countTracksIndex));
                        chartEntity.setStartTime(cursor.getLong(durationIndex));
                        chartEntity.setEndTime(cursor.getLong(releaseDateIndex));
                        chartEntity.setCreateTime(cursor.getLong(timeCreatedIndex));
                        chartEntity.setUpdateTime(cursor.getLong(timeUpdatedIndex));
                        chartEntity.setCover(cursor.getString(shareUrlIndex));
                    } else {
                        // No matching row gives null, so the Maybe completes empty.
                        chartEntity = null;
                    }
                    return chartEntity;
                } finally {
                    cursor.close();
                }
            }

            // Releases the pooled query once the callable is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public void deleteByIds(List<String> groupIds, String userId, int linkType, int groupType) {
        // The SQL is built per call because the number of placeholders in the IN list depends on
        // the size of groupIds.
        StringBuilder builder = android.arch.persistence.room.util.StringUtil.newStringBuilder();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = ");
        builder.append("?");
        builder.append(" AND groupType = ");
        builder.append("?");
        builder.append(" AND groupId IN (");
        // appendPlaceholders adds one comma-separated "?" per id. For example, ["a","b"] gives
        // "groupId IN (?,?)", bound at indices 4 and 5. A null list throws NullPointerException
        // here, before any statement is compiled.
        android.arch.persistence.room.util.StringUtil.appendPlaceholders(builder, groupIds.size());
        builder.append(")");
        // Compiled fresh on every call instead of being taken from a shared helper, since the SQL
        // text varies with the list length.
        android.arch.persistence.db.SupportSQLiteStatement statement = this.database.compileStatement(builder.toString());
        if (userId == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, userId);
        }
        statement.bindLong(2, linkType);
        statement.bindLong(3, groupType);
        // Indices 1 to 3 hold userId, linkType and groupType, so the group ids start at 4 and
        // follow list order.
        int index = 4;
        for (String groupId : groupIds) {
            // A null element binds NULL, which matches no groupId, so that entry removes nothing.
            if (groupId == null) {
                statement.bindNull(index);
            } else {
                statement.bindString(index, groupId);
            }
            index++;
        }
        // The transaction wraps only the execution; compiling and binding happen before it starts,
        // and an error during the delete rolls it back.
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
