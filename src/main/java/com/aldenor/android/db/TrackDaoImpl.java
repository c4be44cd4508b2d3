package com.aldenor.android.db;

import android.arch.persistence.a.f;
import android.arch.persistence.room.EmptyResultSetException;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.b_2;
import android.arch.persistence.room.c;
import android.arch.persistence.room.h;
import android.arch.persistence.room.i;
import android.database.Cursor;

import com.aldenor.android.db.converter.BitRateInfoConverter;
import com.aldenor.android.db.converter.QualityConverter;
import com.aldenor.android.db.converter.TagListConverter;
import com.aldenor.android.db.converter.UrlInfoConverter;

import io.reactivex.k;
import io.reactivex.x;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TrackDaoImpl extends TrackDao {
    private final RoomDatabase __db;
    private final c __insertionAdapterOfTrack;
    private final c __insertionAdapterOfGroupUserLink;
    private final c __insertionAdapterOfTrackArtistEntity;

    private final b_2 __deletionAdapterOfTrack;

    private final b_2 __updateAdapterOfTrack;
    private final i __preparedStmtOfDeleteByUser;
    private final i __preparedStmtOfDeleteLikedLinks;
    private final i __preparedStmtOfDeleteLinksByType;
    private final i __preparedStmtOfDeleteTrackById;

    private final i __preparedStmtOfDeleteOnlineTracks;

    private final TagListConverter aliasConverter = new TagListConverter();
    private final UrlInfoConverter imageConverter = new UrlInfoConverter();

    private final QualityConverter qualityConverter = new QualityConverter();
    private final BitRateInfoConverter urlConverter = new BitRateInfoConverter();

    public TrackDaoImpl(RoomDatabase database) {
        this.__db = database;
        __insertionAdapterOfTrack = new c<Track>(database) {
            @Override
            public String a() {
                // Column names and Track properties do not match one to one. The order of the
                // placeholders is the contract with the binder below: duration holds addTime,
                // timePublished holds updateTime, the count* columns hold trackNumber, discNumber,
                // playCount and duration, and so on. Every reader in this class uses the same
                // pairing. Any change here must be made in the update SQL, in both binders, and in
                // all five row readers.
                return "INSERT OR REPLACE INTO `track`(`track_id`,`name`,`alias`,`duration`,`timePublished`,`album_id`,`countComments`,`countShared`,`countCollected`,`countPlayed`,`isCollected`,`isExplicit`,`vid`,`shareUrl`,`immersionVid`,`immersionImage`,`defaultBgPic`,`size`,`quality`,`hr`,`mr`,`lr`,`urlPlayerInfo`,`from`,`createTime`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(f statement, Track track) {
                if (track.getTrackId() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, track.getTrackId());
                }

                if (track.getName() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, track.getName());
                }

                String artistIds = aliasConverter.fromTagList(track.getArtistIds());
                if (artistIds == null) {
                    statement.a(3);
                } else {
                    statement.a(3, artistIds);
                }

                statement.a(4, track.getAddTime());
                statement.a(5, track.getUpdateTime());
                if (track.getAlbumId() == null) {
                    statement.a(6);
                } else {
                    statement.a(6, track.getAlbumId());
                }

                statement.a(7, track.getTrackNumber());
                statement.a(8, track.getDiscNumber());
                statement.a(9, track.getPlayCount());
                statement.a(10, track.getDuration());
                // Booleans are stored as 1 or 0. The readers turn any non-zero value back into
                // true, so values other than 1 also read as true.
                statement.a(11, (long) (track.isAvailable() ? 1 : 0));
                statement.a(12, (long) (track.isHidden() ? 1 : 0));
                if (track.getTitle() == null) {
                    statement.a(13);
                } else {
                    statement.a(13, track.getTitle());
                }

                if (track.getAlbumName() == null) {
                    statement.a(14);
                } else {
                    statement.a(14, track.getAlbumName());
                }

                if (track.getSource() == null) {
                    statement.a(15);
                } else {
                    statement.a(15, track.getSource());
                }

                // Cover and large cover go through the same converter into immersionImage and
                // defaultBgPic. A null result from the converter takes the null branch rather than
                // binding a string.
                String value = imageConverter.toUrlInfoJson(track.getCoverUrl());
                if (value == null) {
                    statement.a(16);
                } else {
                    statement.a(16, value);
                }

                value = imageConverter.toUrlInfoJson(track.getLargeCoverUrl());
                if (value == null) {
                    statement.a(17);
                } else {
                    statement.a(17, value);
                }

                statement.a(18, track.getExpireTime());

                value = qualityConverter.fromQuality(track.getQuality());
                if (value == null) {
                    statement.a(19);
                } else {
                    statement.a(19, value);
                }

                // The low bit rate goes to hr and the high bit rate to lr. The readers undo this
                // by reading hr into setLowBitRate and lr into setHighBitRate, so the two sides
                // must stay paired.
                value = urlConverter.fromBitRateInfo(track.getLowBitRate());
                if (value == null) {
                    statement.a(20);
                } else {
                    statement.a(20, value);
                }

                value = urlConverter.fromBitRateInfo(track.getMediumBitRate());
                if (value == null) {
                    statement.a(21);
                } else {
                    statement.a(21, value);
                }

                value = urlConverter.fromBitRateInfo(track.getHighBitRate());
                if (value == null) {
                    statement.a(22);
                } else {
                    statement.a(22, value);
                }

                if (track.getLyricsId() == null) {
                    statement.a(23);
                } else {
                    statement.a(23, track.getLyricsId());
                }

                // The from column holds status. deleteOnlineTracks, getTracksBefore and
                // countTracks all filter on from = 1. The value written here therefore decides
                // whether a row falls under those queries.
                statement.a(24, track.getStatus());
                statement.a(25, track.getFileSize());
                statement.a(26, track.getLastPlayTime());
            }
        };
        this.__insertionAdapterOfGroupUserLink = new c<GroupUserLink>(database) {
            @Override
            public String a() {
                // groupType, linkType and createTime are bound as numbers. The delete statements
                // and getLinkedTracks filter on linkType and groupType, and getLinkedTracks sorts
                // by createTime.
                return "INSERT OR REPLACE INTO `group_user_link`(`groupId`,`groupType`,`userId`,`linkType`,`createTime`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void a(f statement, GroupUserLink link) {
                if (link.getGroupId() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, link.getGroupId());
                }

                statement.a(2, link.getGroupType());
                if (link.getUserId() == null) {
                    statement.a(3);
                } else {
                    statement.a(3, link.getUserId());
                }

                statement.a(4, link.getLinkType());
                statement.a(5, link.getCreateTime());
            }
        };
        this.__insertionAdapterOfTrackArtistEntity = new c<TrackArtistEntity>(database) {
            @Override
            public String a() {
                // A repeated insert for the same pair replaces the row rather than failing.
                return "INSERT OR REPLACE INTO `track_artist`(`trackId`,`artistId`) VALUES (?,?)";
            }

            @Override
            public void a(f statement, TrackArtistEntity entity) {
                if (entity.getTrackId() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, entity.getTrackId());
                }

                if (entity.getArtistId() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, entity.getArtistId());
                }

            }
        };
        this.__deletionAdapterOfTrack = new b_2<Track>(database) {
            @Override
            public String a() {
                // Only track_id is bound, so other fields of the passed Track have no effect on
                // what gets deleted.
                return "DELETE FROM `track` WHERE `track_id` = ?";
            }

            @Override
            public void a(f statement, Track item) {
                if (item.getTrackId() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, item.getTrackId());
                }

            }
        };
        this.__updateAdapterOfTrack = new b_2<Track>(database) {
            @Override
            public String a() {
                // The 27th placeholder belongs to the WHERE clause and repeats the track id, while
                // the first 26 set the columns. A row is matched by the id already held in the
                // object. The track_id column is also rewritten to that same value.
                return "UPDATE OR ABORT `track` SET `track_id` = ?,`name` = ?,`alias` = ?,`duration` = ?,`timePublished` = ?,`album_id` = ?,`countComments` = ?,`countShared` = ?,`countCollected` = ?,`countPlayed` = ?,`isCollected` = ?,`isExplicit` = ?,`vid` = ?,`shareUrl` = ?,`immersionVid` = ?,`immersionImage` = ?,`defaultBgPic` = ?,`size` = ?,`quality` = ?,`hr` = ?,`mr` = ?,`lr` = ?,`urlPlayerInfo` = ?,`from` = ?,`createTime` = ?,`updateTime` = ? WHERE `track_id` = ?";
            }

            @Override
            public void a(f statement, Track track) {
                if (track.getTrackId() == null) {
                    statement.a(1);
                } else {
                    statement.a(1, track.getTrackId());
                }

                if (track.getName() == null) {
                    statement.a(2);
                } else {
                    statement.a(2, track.getName());
                }

                String artistIds = aliasConverter.fromTagList(track.getArtistIds());
                if (artistIds == null) {
                    statement.a(3);
                } else {
                    statement.a(3, artistIds);
                }

                statement.a(4, track.getAddTime());
                statement.a(5, track.getUpdateTime());
                if (track.getAlbumId() == null) {
                    statement.a(6);
                } else {
                    statement.a(6, track.getAlbumId());
                }

                statement.a(7, track.getTrackNumber());
                statement.a(8, track.getDiscNumber());
                statement.a(9, track.getPlayCount());
                statement.a(10, track.getDuration());
                statement.a(11, (long) (track.isAvailable() ? 1 : 0));
                statement.a(12, (long) (track.isHidden() ? 1 : 0));
                if (track.getTitle() == null) {
                    statement.a(13);
                } else {
                    statement.a(13, track.getTitle());
                }

                if (track.getAlbumName() == null) {
                    statement.a(14);
                } else {
                    statement.a(14, track.getAlbumName());
                }

                if (track.getSource() == null) {
                    statement.a(15);
                } else {
                    statement.a(15, track.getSource());
                }

                String value = imageConverter.toUrlInfoJson(track.getCoverUrl());
                if (value == null) {
                    statement.a(16);
                } else {
                    statement.a(16, value);
                }

                value = imageConverter.toUrlInfoJson(track.getLargeCoverUrl());
                if (value == null) {
                    statement.a(17);
                } else {
                    statement.a(17, value);
                }

                statement.a(18, track.getExpireTime());

                value = qualityConverter.fromQuality(track.getQuality());
                if (value == null) {
                    statement.a(19);
                } else {
                    statement.a(19, value);
                }

                value = urlConverter.fromBitRateInfo(track.getLowBitRate());
                if (value == null) {
                    statement.a(20);
                } else {
                    statement.a(20, value);
                }

                value = urlConverter.fromBitRateInfo(track.getMediumBitRate());
                if (value == null) {
                    statement.a(21);
                } else {
                    statement.a(21, value);
                }

                value = urlConverter.fromBitRateInfo(track.getHighBitRate());
                if (value == null) {
                    statement.a(22);
                } else {
                    statement.a(22, value);
                }

                if (track.getLyricsId() == null) {
                    statement.a(23);
                } else {
                    statement.a(23, track.getLyricsId());
                }

                statement.a(24, track.getStatus());
                statement.a(25, track.getFileSize());
                statement.a(26, track.getLastPlayTime());
                // Index 27 must be bound after the 26 SET values so that it reaches the WHERE
                // placeholder. If getTrackId() is null here, the WHERE compares track_id with null
                // and matches nothing.
                if (track.getTrackId() == null) {
                    statement.a(27);
                } else {
                    statement.a(27, track.getTrackId());
                }

            }
        };
        this.__preparedStmtOfDeleteByUser = new i(database) {
            @Override
            public String a() {
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = ?";
            }
        };
        this.__preparedStmtOfDeleteLikedLinks = new i(database) {
            @Override
            public String a() {
                // linkType 1 and groupType 0 are written into the SQL, so only userId is bound.
                // The same pair is fixed in deleteLinksByIds.
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = 1 AND groupType = 0";
            }
        };
        this.__preparedStmtOfDeleteLinksByType = new i(database) {
            @Override
            public String a() {
                return "DELETE FROM group_user_link WHERE userId = ? AND linkType = ? AND groupType = 0";
            }
        };

        this.__preparedStmtOfDeleteTrackById = new i(database) {
            @Override
            public String a() {
                // Same effect as the deletion adapter, but it is keyed by a bare id instead of a
                // Track.
                return "DELETE FROM track where track.track_id = ? ";
            }
        };

        this.__preparedStmtOfDeleteOnlineTracks = new i(database) {
            @Override
            public String a() {
                // Paired with countTracks and getTracksBefore, which select the same from = 1
                // rows.
                return "DELETE FROM track WHERE `from` = 1";
            }
        };
    }


    @Override
    public void insertAll(List<? extends Track> tracks) {
        // Every write follows the same order: g(), then the work, then i() only when the work did
        // not throw, then h() in finally. Moving i() before the work or out of the try block
        // changes what a failed write leaves behind.
        this.__db.g();

        try {
            // The list form of the adapter runs once per element. Tracks whose track_id already
            // exists are replaced under INSERT OR REPLACE.
            this.__insertionAdapterOfTrack.a(tracks);
            this.__db.i();
        } finally {
            this.__db.h();
        }
    }

    public int deleteTrack(Track track) {
        this.__db.g();

        int count;
        try {
            // The count comes from the deletion adapter. A track whose id is missing, or null,
            // matches no row.
            count = this.__deletionAdapterOfTrack.a(track) + 0;
            this.__db.i();
        } finally {
            this.__db.h();
        }

        return count;
    }

    public int updateTrack(Track track) {
        this.__db.g();

        int count;
        try {
            // The update uses OR ABORT, so a constraint violation throws out of this call. In that
            // case i() is skipped.
            count = this.__updateAdapterOfTrack.a(track) + 0;
            this.__db.i();
        } finally {
            this.__db.h();
        }

        return count;
    }

    @Override
    public void deleteByUser(String userId, int linkType, int groupType) {
        // The statement is taken from the shared holder and handed back to it in finally. This
        // holds even when binding or execution throws, so the holder is never left without its
        // statement.
        f statement = this.__preparedStmtOfDeleteByUser.c();
        this.__db.g();

        try {
            if (userId == null) {
                statement.a(1);
            } else {
                statement.a(1, userId);
            }

            // linkType and groupType are bound as parameters here. deleteLinksByType instead fixes
            // groupType at 0 in its SQL.
            statement.a(2, linkType);
            statement.a(3, groupType);
            statement.a();
            this.__db.i();
        } finally {
            this.__db.h();
            // The statement is handed back only after h(), so it is returned after the write
            // sequence ends.
            this.__preparedStmtOfDeleteByUser.a(statement);
        }

    }


    @Override
    public void deleteLinksByType(String userId, int linkType) {
        // Only groupType 0 rows are removed. linkType comes from the caller.
        f statement = this.__preparedStmtOfDeleteLinksByType.c();
        this.__db.g();

        try {
            if (userId == null) {
                statement.a(1);
            } else {
                statement.a(1, userId);
            }

            statement.a(2, linkType);
            statement.a();
            this.__db.i();
        } finally {
            this.__db.h();
            this.__preparedStmtOfDeleteLinksByType.a(statement);
        }

    }

    @Override
    public void deleteOnlineTracks() {
        // Every row with from = 1 is removed, with no parameters. Link rows in group_user_link are
        // left as they are.
        f statement = this.__preparedStmtOfDeleteOnlineTracks.c();
        this.__db.g();

        try {
            statement.a();
            this.__db.i();
        } finally {
            this.__db.h();
            this.__preparedStmtOfDeleteOnlineTracks.a(statement);
        }
    }

    @Override
    public k<List<Track>> getLinkedTracks(String userId, int linkType, int limit) {
        // The LEFT JOIN behaves like an inner join because the WHERE clause tests columns of c.
        // Tracks with no matching link row never appear. The bare groupType resolves to the link
        // table, since track has no column with that name. Rows come newest link first, and limit
        // caps the count.
        final h query = h.a("SELECT t.* FROM track  as t  LEFT JOIN group_user_link AS c ON t.track_id = c.groupId WHERE c.userId = ? AND c.linkType = ? AND groupType=0 ORDER BY c.createTime DESC LIMIT ?", 3);
        if (userId == null) {
            query.a(1);
        } else {
            query.a(1, userId);
        }

        query.a(2, linkType);
        query.a(3, limit);

        // Nothing runs until the returned source is subscribed. The query is released in finalize
        // rather than after call(), so the same bound query can run again on each subscription.
        return k.a(new Callable<List<Track>>() {
            @Override
            protected void finalize() {
                query.b();
            }

            @Override
            public List<Track> call() throws Exception {
                Cursor cursor = __db.a(query);

                List result;
                try {
                    int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
                    int indexName = cursor.getColumnIndexOrThrow("name");
                    int indexAlias = cursor.getColumnIndexOrThrow("alias");
                    int indexDuration = cursor.getColumnIndexOrThrow("duration");
                    int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
                    int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
                    int indexCountComments = cursor.getColumnIndexOrThrow("countComments");
                    int indexCountShared = cursor.getColumnIndexOrThrow("countShared");
                    int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
                    int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
                    int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
                    int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
                    int indexVid = cursor.getColumnIndexOrThrow("vid");
                    int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
                    int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
                    int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");
                    int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");

                    int indexSize = cursor.getColumnIndexOrThrow("size");
                    int indexQuality = cursor.getColumnIndexOrThrow("quality");

                    int indexHr = cursor.getColumnIndexOrThrow("hr");
                    int indexMr = cursor.getColumnIndexOrThrow("mr");
                    int indexLr = cursor.getColumnIndexOrThrow("lr");
                    int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");

                    int indexFrom = cursor.getColumnIndexOrThrow("from");

                    int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
                    int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");

                    // The list is sized from the row count. An empty result gives an empty list,
                    // never null.
                    List<Track> tracks = new ArrayList(cursor.getCount());

                    while (cursor.moveToNext()) {
                        Track track = new Track();
                        track.setTrackId(cursor.getString(indexTrackId));
                        track.setName(cursor.getString(indexName));

                        String value = cursor.getString(indexAlias);

                        track.setArtistIds(aliasConverter.toTagList(value));

                        // Column duration feeds addTime and timePublished feeds updateTime,
                        // mirroring slots 4 and 5 of the binder.
                        track.setAddTime(cursor.getLong(indexDuration));
                        track.setUpdateTime(cursor.getLong(indexTimePublished));

                        track.setAlbumId(cursor.getString(indexAlbumId));

                        // The count* columns map in order to trackNumber, discNumber, playCount
                        // and duration, as in slots 7 to 10.
                        track.setTrackNumber(cursor.getInt(indexCountComments));

                        track.setDiscNumber(cursor.getInt(indexCountShared));

                        track.setPlayCount(cursor.getInt(indexCountCollected));

                        track.setDuration(cursor.getInt(indexCountPlayed));
                        boolean flag;
                        flag = cursor.getInt(indexIsCollected) != 0;

                        track.setAvailable(flag);
                        flag = cursor.getInt(indexIsExplicit) != 0;
                        track.setHidden(flag);
                        track.setTitle(cursor.getString(indexVid));

                        track.setAlbumName(cursor.getString(indexShareUrl));

                        track.setSource(cursor.getString(indexImmersionVid));

                        value = cursor.getString(indexImmersionImage);
                        track.setCoverUrl(imageConverter.toUrlInfo(value));

                        value = cursor.getString(indexDefaultBgPic);
                        track.setLargeCoverUrl(imageConverter.toUrlInfo(value));


                        // Column size holds expireTime, mirroring slot 18.
                        track.setExpireTime(cursor.getLong(indexSize));

                        value = cursor.getString(indexQuality);
                        track.setQuality(qualityConverter.toQuality(value));

                        // hr is read into the low bit rate and lr into the high bit rate, matching
                        // slots 20 and 22.
                        value = cursor.getString(indexHr);
                        track.setLowBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexMr);
                        track.setMediumBitRate(urlConverter.toBitRateInfo(value));
                        value = cursor.getString(indexLr);
                        track.setHighBitRate(urlConverter.toBitRateInfo(value));
                        track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                        // from holds status, createTime holds fileSize, and updateTime holds
                        // lastPlayTime, as in slots 24 to 26.
                        track.setStatus(cursor.getInt(indexFrom));

                        track.setFileSize(cursor.getLong(indexCreateTime));

                        track.setLastPlayTime(cursor.getLong(indexUpdateTime));
                        tracks.add(track);
                    }

                    result = tracks;
                } finally {
                    cursor.close();
                }

                return result;
            }
        });
    }

    @Override
    public Track getTrackById(String trackId) {
        // track_id is used as the single key for lookups. Only the first row is read even if more
        // match.
        final h query = h.a("SELECT * FROM track WHERE track_id = ?", 1);
        if (trackId == null) {
            query.a(1);
        } else {
            query.a(1, trackId);
        }

        // This call runs on the calling thread, unlike the deferred variants. The query is
        // released in the finally block together with the cursor.
        Cursor cursor = this.__db.a(query);

        try {
            int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
            int indexName = cursor.getColumnIndexOrThrow("name");
            int indexAlias = cursor.getColumnIndexOrThrow("alias");
            int indexDuration = cursor.getColumnIndexOrThrow("duration");
            int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
            int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
            int indexCountComments = cursor.getColumnIndexOrThrow("countComments");

            int indexCountShared = cursor.getColumnIndexOrThrow("countShared");

            int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
            int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
            int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
            int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
            int indexVid = cursor.getColumnIndexOrThrow("vid");
            int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
            int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
            int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

            int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
            int indexSize = cursor.getColumnIndexOrThrow("size");
            int indexQuality = cursor.getColumnIndexOrThrow("quality");
            int indexHr = cursor.getColumnIndexOrThrow("hr");
            int indexMr = cursor.getColumnIndexOrThrow("mr");
            int indexLr = cursor.getColumnIndexOrThrow("lr");
            int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
            int indexFrom = cursor.getColumnIndexOrThrow("from");
            int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
            int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
            Track track;
            // With no matching row the method returns null rather than throwing, so callers must
            // check for null.
            if (cursor.moveToFirst()) {
                track = new Track();
                String value;
                track.setTrackId(cursor.getString(indexTrackId));
                track.setName(cursor.getString(indexName));
                value = cursor.getString(indexAlias);

                track.setArtistIds(aliasConverter.toTagList(value));
                track.setAddTime(cursor.getLong(indexDuration));
                track.setUpdateTime(cursor.getLong(indexTimePublished));
                track.setAlbumId(cursor.getString(indexAlbumId));
                track.setTrackNumber(cursor.getInt(indexCountComments));

                track.setDiscNumber(cursor.getInt(indexCountShared));
                track.setPlayCount(cursor.getInt(indexCountCollected));

                track.setDuration(cursor.getInt(indexCountPlayed));

                boolean flag;
                flag = cursor.getInt(indexIsCollected) != 0;

                track.setAvailable(flag);
                flag = cursor.getInt(indexIsExplicit) != 0;
                track.setHidden(flag);
                track.setTitle(cursor.getString(indexVid));

                track.setAlbumName(cursor.getString(indexShareUrl));

                track.setSource(cursor.getString(indexImmersionVid));

                value = cursor.getString(indexImmersionImage);
                track.setCoverUrl(imageConverter.toUrlInfo(value));

                value = cursor.getString(indexDefaultBgPic);
                track.setLargeCoverUrl(imageConverter.toUrlInfo(value));

                track.setExpireTime(cursor.getLong(indexSize));


                value = cursor.getString(indexQuality);
                track.setQuality(qualityConverter.toQuality(value));

                value = cursor.getString(indexHr);
                track.setLowBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexMr);
                track.setMediumBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexLr);
                track.setHighBitRate(urlConverter.toBitRateInfo(value));

                track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                track.setStatus(cursor.getInt(indexFrom));

                track.setFileSize(cursor.getLong(indexCreateTime));

                track.setLastPlayTime(cursor.getLong(indexUpdateTime));
            } else {
                track = null;
            }

            return track;
        } finally {
            cursor.close();
            query.b();
        }
    }

    @Override
    public k<Track> getTrackByIdLive(String trackId) {
        // The query is bound once here and then reused by every call() on subscription.
        final h query = h.a("SELECT * FROM track WHERE track_id = ?", 1);
        if (trackId == null) {
            query.a(1);
        } else {
            query.a(1, trackId);
        }

        return k.a(new Callable<Track>() {
            @Override
            protected void finalize() {
                query.b();
            }

            @Override
            public Track call() throws Exception {
                Cursor cursor = __db.a(query);

                Track track;
                try {
                    int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
                    int indexName = cursor.getColumnIndexOrThrow("name");
                    int indexAlias = cursor.getColumnIndexOrThrow("alias");
                    int indexDuration = cursor.getColumnIndexOrThrow("duration");
                    int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
                    int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
                    int indexCountComments = cursor.getColumnIndexOrThrow("countComments");
                    int indexCountShared = cursor.getColumnIndexOrThrow("countShared");
                    int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
                    int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
                    int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
                    int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
                    int indexVid = cursor.getColumnIndexOrThrow("vid");
                    int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
                    int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
                    int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");
                    int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
                    int indexSize = cursor.getColumnIndexOrThrow("size");
                    int indexQuality = cursor.getColumnIndexOrThrow("quality");

                    int indexHr = cursor.getColumnIndexOrThrow("hr");
                    int indexMr = cursor.getColumnIndexOrThrow("mr");
                    int indexLr = cursor.getColumnIndexOrThrow("lr");
                    int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");

                    int indexFrom = cursor.getColumnIndexOrThrow("from");

                    int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
                    int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");

                    // No matching row makes call() return null. What the wrapping source does with
                    // a null result is decided by k.a, not here.
                    if (cursor.moveToFirst()) {
                        track = new Track();
                        String value;

                        track.setTrackId(cursor.getString(indexTrackId));
                        track.setName(cursor.getString(indexName));
                        value = cursor.getString(indexAlias);

                        track.setArtistIds(aliasConverter.toTagList(value));
                        track.setAddTime(cursor.getLong(indexDuration));
                        track.setUpdateTime(cursor.getLong(indexTimePublished));
                        track.setAlbumId(cursor.getString(indexAlbumId));
                        track.setTrackNumber(cursor.getInt(indexCountComments));
                        track.setDiscNumber(cursor.getInt(indexCountShared));

                        track.setPlayCount(cursor.getInt(indexCountCollected));

                        track.setDuration(cursor.getInt(indexCountPlayed));
                        boolean flag;
                        flag = cursor.getInt(indexIsCollected) != 0;

                        track.setAvailable(flag);
                        flag = cursor.getInt(indexIsExplicit) != 0;
                        track.setHidden(flag);
                        track.setTitle(cursor.getString(indexVid));

                        track.setAlbumName(cursor.getString(indexShareUrl));

                        track.setSource(cursor.getString(indexImmersionVid));

                        value = cursor.getString(indexImmersionImage);
                        track.setCoverUrl(imageConverter.toUrlInfo(value));

                        value = cursor.getString(indexDefaultBgPic);
                        track.setLargeCoverUrl(imageConverter.toUrlInfo(value));
                        track.setExpireTime(cursor.getLong(indexSize));


                        value = cursor.getString(indexQuality);
                        track.setQuality(qualityConverter.toQuality(value));

                        value = cursor.getString(indexHr);
                        track.setLowBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexMr);
                        track.setMediumBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexLr);
                        track.setHighBitRate(urlConverter.toBitRateInfo(value));

                        track.setLyricsId(cursor.getString(indexUrlPlayerInfo));
                        track.setStatus(cursor.getInt(indexFrom));

                        track.setFileSize(cursor.getLong(indexCreateTime));

                        track.setLastPlayTime(cursor.getLong(indexUpdateTime));
                    } else {
                        track = null;
                    }
                } finally {
                    cursor.close();
                }

                return track;
            }
        });
    }


    @Override
    public List<Track> getPlaylistTracks(String playlistId) {
        // As in getLinkedTracks, the WHERE on c.playlistId turns the LEFT JOIN into an inner join,
        // so only tracks listed in the playlist come back. Higher sortIndex values come first. A
        // track listed twice in the playlist appears twice.
        final h query = h.a("SELECT t.* FROM track  as t  LEFT JOIN track_playlist AS c ON t.track_id = c.trackId WHERE c.playlistId = ? ORDER BY c.sortIndex DESC", 1);
        if (playlistId == null) {
            query.a(1);
        } else {
            query.a(1, playlistId);
        }

        // This runs on the calling thread. The query is released in finally whether or not reading
        // succeeds.
        Cursor cursor = this.__db.a(query);

        List tracks;
        try {
            int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
            int indexName = cursor.getColumnIndexOrThrow("name");
            int indexAlias = cursor.getColumnIndexOrThrow("alias");
            int indexDuration = cursor.getColumnIndexOrThrow("duration");
            int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
            int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
            int indexCountComments = cursor.getColumnIndexOrThrow("countComments");

            int indexCountShared = cursor.getColumnIndexOrThrow("countShared");

            int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");

            int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
            int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
            int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
            int indexVid = cursor.getColumnIndexOrThrow("vid");
            int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
            int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
            int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

            int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
            int indexSize = cursor.getColumnIndexOrThrow("size");
            int indexQuality = cursor.getColumnIndexOrThrow("quality");
            int indexHr = cursor.getColumnIndexOrThrow("hr");
            int indexMr = cursor.getColumnIndexOrThrow("mr");
            int indexLr = cursor.getColumnIndexOrThrow("lr");
            int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
            int indexFrom = cursor.getColumnIndexOrThrow("from");
            int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
            int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
            tracks = new ArrayList(cursor.getCount());

            while (cursor.moveToNext()) {
                Track track = new Track();
                String value;
                track.setTrackId(cursor.getString(indexTrackId));
                track.setName(cursor.getString(indexName));
                value = cursor.getString(indexAlias);

                track.setArtistIds(aliasConverter.toTagList(value));
                track.setAddTime(cursor.getLong(indexDuration));
                track.setUpdateTime(cursor.getLong(indexTimePublished));
                track.setAlbumId(cursor.getString(indexAlbumId));

                track.setTrackNumber(cursor.getInt(indexCountComments));


                track.setDiscNumber(cursor.getInt(indexCountShared));

                track.setPlayCount(cursor.getInt(indexCountCollected));

                track.setDuration(cursor.getInt(indexCountPlayed));


                boolean flag;
                flag = cursor.getInt(indexIsCollected) != 0;

                track.setAvailable(flag);

                flag = cursor.getInt(indexIsExplicit) != 0;
                track.setHidden(flag);

                track.setTitle(cursor.getString(indexVid));

                track.setAlbumName(cursor.getString(indexShareUrl));

                track.setSource(cursor.getString(indexImmersionVid));

                value = cursor.getString(indexImmersionImage);
                track.setCoverUrl(imageConverter.toUrlInfo(value));


                value = cursor.getString(indexDefaultBgPic);
                track.setLargeCoverUrl(imageConverter.toUrlInfo(value));


                track.setExpireTime(cursor.getLong(indexSize));

                value = cursor.getString(indexQuality);
                track.setQuality(qualityConverter.toQuality(value));

                value = cursor.getString(indexHr);
                track.setLowBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexMr);
                track.setMediumBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexLr);
                track.setHighBitRate(urlConverter.toBitRateInfo(value));

                track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                track.setStatus(cursor.getInt(indexFrom));

                track.setFileSize(cursor.getLong(indexCreateTime));

                track.setLastPlayTime(cursor.getLong(indexUpdateTime));

                tracks.add(track);
            }
        } finally {
            cursor.close();
            query.b();
        }

        return tracks;
    }

    @Override
    public List<Track> getAlbumTracks(String albumId) {
        // Only the album_id column filters the rows, and no ORDER BY is given, so row order is
        // whatever the database returns.
        final h query = h.a("SELECT t.* FROM track as t WHERE t.album_id = ?", 1);
        if (albumId == null) {
            query.a(1);
        } else {
            query.a(1, albumId);
        }

        Cursor cursor = this.__db.a(query);

        List tracks;
        try {
            int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
            int indexName = cursor.getColumnIndexOrThrow("name");
            int indexAlias = cursor.getColumnIndexOrThrow("alias");
            int indexDuration = cursor.getColumnIndexOrThrow("duration");
            int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
            int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
            int indexCountComments = cursor.getColumnIndexOrThrow("countComments");

            int indexCountShared = cursor.getColumnIndexOrThrow("countShared");

            int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");

            int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
            int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
            int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
            int indexVid = cursor.getColumnIndexOrThrow("vid");
            int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
            int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
            int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

            int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
            int indexSize = cursor.getColumnIndexOrThrow("size");
            int indexQuality = cursor.getColumnIndexOrThrow("quality");
            int indexHr = cursor.getColumnIndexOrThrow("hr");
            int indexMr = cursor.getColumnIndexOrThrow("mr");
            int indexLr = cursor.getColumnIndexOrThrow("lr");
            int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
            int indexFrom = cursor.getColumnIndexOrThrow("from");
            int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");
            int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
            tracks = new ArrayList(cursor.getCount());

            while (cursor.moveToNext()) {
                String value;
                Track track = new Track();

                track.setTrackId(cursor.getString(indexTrackId));
                track.setName(cursor.getString(indexName));

                value = cursor.getString(indexAlias);
                track.setArtistIds(aliasConverter.toTagList(value));
                track.setAddTime(cursor.getLong(indexDuration));
                track.setUpdateTime(cursor.getLong(indexTimePublished));
                track.setAlbumId(cursor.getString(indexAlbumId));

                track.setTrackNumber(cursor.getInt(indexCountComments));

                track.setDiscNumber(cursor.getInt(indexCountShared));

                track.setPlayCount(cursor.getInt(indexCountCollected));

                track.setDuration(cursor.getInt(indexCountPlayed));

                boolean flag;
                flag = cursor.getInt(indexIsCollected) != 0;

                track.setAvailable(flag);

                flag = cursor.getInt(indexIsExplicit) != 0;
                track.setHidden(flag);
                track.setTitle(cursor.getString(indexVid));

                track.setAlbumName(cursor.getString(indexShareUrl));

                track.setSource(cursor.getString(indexImmersionVid));
                value = cursor.getString(indexImmersionImage);
                track.setCoverUrl(imageConverter.toUrlInfo(value));

                value = cursor.getString(indexDefaultBgPic);
                track.setLargeCoverUrl(imageConverter.toUrlInfo(value));

                track.setExpireTime(cursor.getLong(indexSize));

                value = cursor.getString(indexQuality);
                track.setQuality(qualityConverter.toQuality(value));

                value = cursor.getString(indexHr);
                track.setLowBitRate(urlConverter.toBitRateInfo(value));

                value = cursor.getString(indexMr);
                track.setMediumBitRate(urlConverter.toBitRateInfo(value));


                value = cursor.getString(indexLr);
                track.setHighBitRate(urlConverter.toBitRateInfo(value));

                track.setLyricsId(cursor.getString(indexUrlPlayerInfo));

                track.setStatus(cursor.getInt(indexFrom));

                track.setFileSize(cursor.getLong(indexCreateTime));

                track.setLastPlayTime(cursor.getLong(indexUpdateTime));

                tracks.add(track);
            }
        } finally {
            cursor.close();
            query.b();
        }

        return tracks;
    }

    @Override
    public k<List<Track>> getTracksBefore(final long updateTime, int limit) {
        // Only rows with from = 1 whose updateTime is strictly below the argument are returned,
        // newest first. Passing the last updateTime of one page fetches the next page. Rows that
        // share that exact updateTime are skipped at a page boundary.
        final h query = h.a("SELECT t.* FROM track as t WHERE t.updateTime < ? AND `from` = 1 ORDER BY t.updateTime DESC LIMIT ?", 2);
        query.a(1, updateTime);
        query.a(2, limit);

        return k.a(new Callable<List<Track>>() {
            @Override
            protected void finalize() {
                query.b();
            }

            @Override
            public List<Track> call() throws Exception {
                Cursor cursor = __db.a(query);

                List result;
                try {
                    int indexTrackId = cursor.getColumnIndexOrThrow("track_id");
                    int indexName = cursor.getColumnIndexOrThrow("name");
                    int indexAlias = cursor.getColumnIndexOrThrow("alias");
                    int indexDuration = cursor.getColumnIndexOrThrow("duration");
                    int indexTimePublished = cursor.getColumnIndexOrThrow("timePublished");
                    int indexAlbumId = cursor.getColumnIndexOrThrow("album_id");
                    int indexCountComments = cursor.getColumnIndexOrThrow("countComments");
                    int indexCountShared = cursor.getColumnIndexOrThrow("countShared");
                    int indexCountCollected = cursor.getColumnIndexOrThrow("countCollected");
                    int indexCountPlayed = cursor.getColumnIndexOrThrow("countPlayed");
                    int indexIsCollected = cursor.getColumnIndexOrThrow("isCollected");
                    int indexIsExplicit = cursor.getColumnIndexOrThrow("isExplicit");
                    int indexVid = cursor.getColumnIndexOrThrow("vid");
                    int indexShareUrl = cursor.getColumnIndexOrThrow("shareUrl");
                    int indexImmersionVid = cursor.getColumnIndexOrThrow("immersionVid");
                    int indexImmersionImage = cursor.getColumnIndexOrThrow("immersionImage");

                    int indexDefaultBgPic = cursor.getColumnIndexOrThrow("defaultBgPic");
                    int indexSize = cursor.getColumnIndexOrThrow("size");
                    int indexQuality = cursor.getColumnIndexOrThrow("quality");
                    int indexHr = cursor.getColumnIndexOrThrow("hr");
                    int indexMr = cursor.getColumnIndexOrThrow("mr");
                    int indexLr = cursor.getColumnIndexOrThrow("lr");
                    int indexUrlPlayerInfo = cursor.getColumnIndexOrThrow("urlPlayerInfo");
                    int indexFrom = cursor.getColumnIndexOrThrow("from");

                    int indexCreateTime = cursor.getColumnIndexOrThrow("createTime");

                    int indexUpdateTime = cursor.getColumnIndexOrThrow("updateTime");
                    List<Track> tracks = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Track track = new Track();
                        track.setTrackId(cursor.getString(indexTrackId));
                        track.setName(cursor.getString(indexName));

                        String value = cursor.getString(indexAlias);
                        track.setArtistIds(aliasConverter.toTagList(value));
                        track.setAddTime(cursor.getLong(indexDuration));
                        track.setUpdateTime(cursor.getLong(indexTimePublished));

                        track.setAlbumId(cursor.getString(indexAlbumId));

                        track.setTrackNumber(cursor.getInt(indexCountComments));
                        track.setDiscNumber(cursor.getInt(indexCountShared));

                        track.setPlayCount(cursor.getInt(indexCountCollected));
                        track.setDuration(cursor.getInt(indexCountPlayed));
                        boolean flag;
                        flag = cursor.getInt(indexIsCollected) != 0;

                        track.setAvailable(flag);

                        flag = cursor.getInt(indexIsExplicit) != 0;
                        track.setHidden(flag);
                        track.setTitle(cursor.getString(indexVid));

                        track.setAlbumName(cursor.getString(indexShareUrl));

                        track.setSource(cursor.getString(indexImmersionVid));
                        value = cursor.getString(indexImmersionImage);
                        track.setCoverUrl(imageConverter.toUrlInfo(value));

                        value = cursor.getString(indexDefaultBgPic);
                        track.setLargeCoverUrl(imageConverter.toUrlInfo(value));

                        track.setExpireTime(cursor.getLong(indexSize));

                        value = cursor.getString(indexQuality);
                        track.setQuality(qualityConverter.toQuality(value));

                        value = cursor.getString(indexHr);
                        track.setLowBitRate(urlConverter.toBitRateInfo(value));

                        value = cursor.getString(indexMr);
                        track.setMediumBitRate(urlConverter.toBitRateInfo(value));


                        value = cursor.getString(indexLr);
                        track.setHighBitRate(urlConverter.toBitRateInfo(value));
                        track.setLyricsId(cursor.getString(indexUrlPlayerInfo));
                        track.setStatus(cursor.getInt(indexFrom));


                        track.setFileSize(cursor.getLong(indexCreateTime));

                        track.setLastPlayTime(cursor.getLong(indexUpdateTime));

                        tracks.add(track);
                    }

                    result = tracks;
                } finally {
                    cursor.close();
                }

                return result;
            }
        });
    }

    @Override
    public x<Integer> countTracks() {
        // The query counts only rows with from = 1. The source is built with x.b, unlike the list
        // queries, which use k.a.
        final h query = h.a("SELECT count(*) FROM TRACK WHERE `from` == 1", 0);

        return x.b(new Callable<Integer>() {
            @Override
            protected void finalize() {
                query.b();
            }

            @Override
            public Integer call() throws Exception {
                Cursor cursor = __db.a(query);

                Integer count;
                try {
                    // count(*) always yields one row. The null check still turns a missing or null
                    // first column into EmptyResultSetException instead of returning null.
                    count = null;
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        count = cursor.getInt(0);
                    }

                    if (count == null) {
                        // The message includes the SQL text from query.a() to identify which query
                        // came back empty.
                        throw new EmptyResultSetException("Query returned empty result set: " + query.a());
                    }
                } finally {
                    cursor.close();
                }

                return count;
            }
        });
    }

    @Override
    public void deleteByIds(List<String> ids, String userId, int linkType, int groupType) {
        StringBuilder builder = android.arch.persistence.room.b.a.a();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = ");
        builder.append("?");
        builder.append(" AND groupType = ");
        builder.append("?");
        builder.append(" AND groupId IN (");
        android.arch.persistence.room.b.a.a(builder, ids.size());
        builder.append(")");

        String sql = builder.toString();
        f statement = __db.a(sql);

        if (userId == null) {
            statement.a(1);
        } else {
            statement.a(1, userId);
        }

        statement.a(2, linkType);
        statement.a(3, groupType);

        // The first three placeholders hold userId, linkType and groupType, so the ids start at
        // index 4. For ids ["a","b"], the ids take indices 4 and 5, and the SQL ends in "IN (?,?)"
        // if the helper writes one "?" per element. Adding a fixed parameter before the IN list
        // means shifting this start value by one.
        int argIndex = 4;

        // Ids are bound in list order, each one to the next index. A null element keeps its slot
        // through the one-argument call, so later ids do not shift. Duplicate ids each take their
        // own placeholder.
        for (String id : ids) {
            if (id == null) {
                statement.a(argIndex);
            } else {
                statement.a(argIndex, id);
            }

            ++argIndex;
        }
        // All binding happens before this call, so a failure while binding leaves h() unreached.
        // Only the statement execution sits inside the try block.
        __db.g();
        try {
            statement.a();
            __db.i();
        } finally {
            __db.h();
        }

    }

    @Override
    public int deleteLinksByIds(String userId, List<String> ids) {
        StringBuilder builder = android.arch.persistence.room.b.a.a();
        builder.append("DELETE FROM group_user_link WHERE userId = ");
        builder.append("?");
        builder.append(" AND linkType = 1 AND groupType = 0 AND groupId in (");
        android.arch.persistence.room.b.a.a(builder, ids.size());
        builder.append(")");

        String sql = builder.toString();
        f statement = __db.a(sql);
        if (userId == null) {
            statement.a(1);
        } else {
            statement.a(1, userId);
        }

        // Index 1 holds userId, and linkType 1 and groupType 0 are written into the SQL text. The
        // ids therefore begin at index 2. For ids ["x","y","z"] they take indices 2, 3 and 4.
        int argIndex = 2;

        for (String id : ids) {
            if (id == null) {
                statement.a(argIndex);
            } else {
                statement.a(argIndex, id);
            }

            ++argIndex;
        }

        __db.g();
        int count;
        try {
            // The value of statement.a() is returned as the count of removed links. The caller
            // gets this value only when execution and i() both complete without throwing.
            count = statement.a();
            __db.i();
        } finally {
            __db.h();
        }

        return count;
    }


    public long insertTrack(Track track) {
        this.__db.g();

        long rowId;
        try {
            // The single-object form of the adapter returns a row id. A replaced row gets a new id
            // rather than the old one.
            rowId = this.__insertionAdapterOfTrack.b(track);
            this.__db.i();
        } finally {
            this.__db.h();
        }

        return rowId;
    }

    @Override
    public List<Long> insertLinkList(List<GroupUserLink> links) {
        this.__db.g();

        List rowIds;
        try {
            // Row ids come back in the same order as the input links. An existing link with the
            // same key is replaced under INSERT OR REPLACE.
            rowIds = this.__insertionAdapterOfGroupUserLink.b(links);
            this.__db.i();
        } finally {
            this.__db.h();
        }

        return rowIds;
    }

    @Override
    public long insertLink(GroupUserLink link) {
        this.__db.g();

        long rowId;
        try {
            rowId = this.__insertionAdapterOfGroupUserLink.b(link);
            this.__db.i();
        } finally {
            this.__db.h();
        }

        return rowId;
    }


    /**
     * This overload takes TrackArtistEntity and shares its name with the link inserts. It returns
     * nothing, unlike them, because it uses the non-returning adapter call.
     */
    @Override
    public void insertLink(TrackArtistEntity entity) {
        this.__db.g();

        try {
            this.__insertionAdapterOfTrackArtistEntity.a(entity);
            this.__db.i();
        } finally {
            this.__db.h();
        }

    }
}
