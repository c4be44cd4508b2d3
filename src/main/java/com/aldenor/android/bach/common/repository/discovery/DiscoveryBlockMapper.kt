/*
 * Flattens a list of discovery blocks into one ordered list of display entries, inserting a title
 * entry ahead of each block's own entries where the block has one. Feed items are parsed from JSON
 * payloads into album, playlist or track objects chosen by each item's type, while track and
 * artist blocks are parsed into a single grouped entry each. Album and playlist ids from feed
 * items, and track and artist ids from their blocks, are written into the caller's requestIds map
 * against requestId, so that map is changed as a side effect. attachSubLists runs over an already
 * built list, gathering loose tracks and artists named by a title's subListIds into one group
 * right after that title.
 */
package com.aldenor.android.bach.common.repository.discovery

import com.aldenor.android.bach.feed.blocks.ArtistBlockInfo
import com.aldenor.android.bach.feed.blocks.RecommendChannelBlockInfo
import com.aldenor.android.bach.feed.blocks.TrackBlockInfo
import com.aldenor.android.common.BaseInfo
import com.aldenor.android.common.CommonUtil
import com.aldenor.android.entities.AlbumInfo
import com.aldenor.android.entities.ArtistInfo
import com.aldenor.android.entities.DiscoveryBaseInfo
import com.aldenor.android.entities.DiscoveryBlock
import com.aldenor.android.entities.FeedItemInfo
import com.aldenor.android.entities.PlaylistInfo
import com.aldenor.android.entities.TitleBlockInfo
import com.aldenor.android.entities.TrackInfo
import com.aldenor.android.enums.DiscoveryBlockType

object DiscoveryBlockMapper {
    public final fun buildBlocks(blocks: ArrayList<DiscoveryBlock>, requestIds: HashMap<String, String>, requestId: String): ArrayList<BaseInfo> {
        val data: ArrayList<BaseInfo> = ArrayList();
        for (it: DiscoveryBlock in blocks) {
            // Size before this block adds anything, so inserting the title here puts it ahead of
            // the block's entries; with 5 entries already present and 3 added, the title lands at
            // index 5 and the entries shift to 6..8.
            val position: Int = data.size;
            val t: String = it.type;
            // A block whose type matches none of these branches contributes nothing to the result.
            if (t == DiscoveryBlockType.recommend.name) {
                data.addAll(convertFeedItems(it.items, requestIds, requestId));
                // For these three types a title is added only when non-empty, whereas track and
                // artist blocks below always get a title entry, even an empty one.
                if (it.title.length > 0) {
                    data.add(position, TitleBlockInfo(it.title, it.type));
                }
            } else if (t == DiscoveryBlockType.ugc_playlist_selection.name) {
                val blockType: String = it.type;
                val dataTemp: List<BaseInfo> = convertFeedItems(it.items, requestIds, requestId);
                // Only entries that are DiscoveryBaseInfo get the block type stamped on them; any
                // other parsed entry passes through unchanged.
                for (info: DiscoveryBaseInfo in dataTemp.filterIsInstance<DiscoveryBaseInfo>()) {
                    info.blockType = blockType;
                }
                data.addAll(dataTemp);
                if (it.title.length > 0) {
                    data.add(position, TitleBlockInfo(it.title, it.type));
                }
            } else if (t == DiscoveryBlockType.playlist_channel_selection.name) {
                val blockType: String = it.type;
                val dataTemp: List<BaseInfo> = convertFeedItems(it.items, requestIds, requestId);
                for (info: DiscoveryBaseInfo in dataTemp.filterIsInstance<DiscoveryBaseInfo>()) {
                    info.blockType = blockType;
                }
                // Here the parsed entries are nested in one channel block instead of being added
                // flat, so this block adds at most two entries to data.
                val block: RecommendChannelBlockInfo = RecommendChannelBlockInfo();
                block.blockType = blockType;
                block.channelId = it.propertyBag.channelId;
                block.feedItems.addAll(dataTemp);
                data.add(block);
                if (it.title.length > 0) {
                    data.add(position, TitleBlockInfo(it.title, it.type));
                }
            } else if (t == DiscoveryBlockType.track.name) {
                val trackBlockInfo: TrackBlockInfo = buildTrackBlock(it, requestIds, requestId);
                data.add(trackBlockInfo);
                val titleBlock: TitleBlockInfo = TitleBlockInfo(it.title, it.type);
                // These ids let attachSubLists later find loose tracks that belong under this
                // title.
                titleBlock.subListIds.addAll(trackBlockInfo.tracks.map { track -> track.id });
                data.add(position, titleBlock);
            } else if (t == DiscoveryBlockType.artist_suggestion.name) {
                val artistBlockInfo: ArtistBlockInfo = buildArtistBlock(it, requestIds, requestId);
                data.add(artistBlockInfo);
                val titleBlock: TitleBlockInfo = TitleBlockInfo(it.title, it.type);
                titleBlock.subListIds.addAll(artistBlockInfo.artists.map { artist -> artist.id });
                data.add(position, titleBlock);
            }
        }
        return data;
    }

    /**
     * Drops null items, items whose type resolveItemClass does not recognise, and parse results
     * that are not BaseInfo; the rest keep their input order.
     */
    public final fun convertFeedItems(feedItems: List<FeedItemInfo?>, requestIds: HashMap<String, String>, requestId: String): List<BaseInfo> {
        val dataTemp: ArrayList<BaseInfo> = ArrayList();
        for (item: FeedItemInfo? in feedItems.filter { it != null && resolveItemClass(it) != null }) {
            // Both assertions hold because the filter above already removed null items and
            // unresolved types.
            val clazz: Class<*> = resolveItemClass(item!!)!!;
            val info = CommonUtil.fromJson(item.payload, clazz);
            if (info is BaseInfo) {
                if (info is AlbumInfo) {
                    // Only albums and playlists are recorded and given feed and recommend reasons;
                    // tracks from feed items are added without either. A repeated id overwrites
                    // its earlier mapping.
                    requestIds.put(info.id, requestId);
                    info.feedReason = item.feedReason;
                    info.recommendReason = item.recommendReason;
                } else if (info is PlaylistInfo) {
                    requestIds.put(info.id, requestId);
                    info.feedReason = item.feedReason;
                    info.recommendReason = item.recommendReason;
                }
                dataTemp.add(info);
            }
        }
        return dataTemp;
    }

    private final fun buildTrackBlock(block: DiscoveryBlock, requestIds: HashMap<String, String>, requestId: String): TrackBlockInfo {
        val trackBlockInfo: TrackBlockInfo = TrackBlockInfo();
        val blockType: String = block.type;
        // If called with another block type the result is an empty block.
        if (blockType == DiscoveryBlockType.track.name) {
            for (item: FeedItemInfo in block.items.filterNotNull()) {
                // Null items are skipped, but unlike convertFeedItems the payload is parsed as a
                // track regardless of the item's own type.
                val trackInfo: TrackInfo? = CommonUtil.fromJson(item.payload, TrackInfo::class.java);
                // An item whose payload yields no track is skipped, so the block may hold fewer
                // tracks than there were items.
                if (trackInfo != null) {
                    requestIds.put(trackInfo.id, requestId);
                    trackBlockInfo.tracks.add(trackInfo);
                }
            }
        }
        return trackBlockInfo;
    }

    private final fun buildArtistBlock(block: DiscoveryBlock, requestIds: HashMap<String, String>, requestId: String): ArtistBlockInfo {
        val artistBlockInfo: ArtistBlockInfo = ArtistBlockInfo();
        val blockType: String = block.type;
        // As with tracks, a mismatched type gives an empty block, and null items or payloads
        // yielding no artist are skipped.
        if (blockType == DiscoveryBlockType.artist_suggestion.name) {
            for (item: FeedItemInfo in block.items.filterNotNull()) {
                val artistInfo: ArtistInfo? = CommonUtil.fromJson(item.payload, ArtistInfo::class.java);
                if (artistInfo != null) {
                    requestIds.put(artistInfo.id, requestId);
                    artistBlockInfo.artists.add(artistInfo);
                }
            }
        }
        return artistBlockInfo;
    }

    // Regroups loose tracks and artists listed under a title block into a single block placed right after that title.
    public final fun attachSubLists(data: ArrayList<BaseInfo>): ArrayList<BaseInfo> {
        // Keyed by the title entry itself; HashMap iteration order is unspecified, which is
        // harmless because each insert below looks its title up again.
        val subItemsMap: HashMap<TitleBlockInfo, List<BaseInfo>> = HashMap();
        for (it: TitleBlockInfo in data.filterIsInstance<TitleBlockInfo>().filter { title -> title.subListIds.isNotEmpty() }) {
            val subList: MutableList<BaseInfo> = ArrayList();
            val subListIds: ArrayList<String> = it.subListIds;
            for (info: BaseInfo in data) {
                // Only top-level tracks and artists match; ones already nested inside a
                // TrackBlockInfo or ArtistBlockInfo are not seen here.
                if ((info is TrackInfo && subListIds.contains(info.id)) || (info is ArtistInfo && subListIds.contains(info.id))) {
                    subList.add(info);
                }
            }
            subItemsMap.put(it, subList);
        }
        for (items: List<BaseInfo> in subItemsMap.values) {
            // Every collected entry is removed before any group is inserted, so the index lookups
            // below see the list without them.
            data.removeAll(items);
        }
        for (title: TitleBlockInfo in subItemsMap.keys) {
            val subList: List<BaseInfo>? = subItemsMap.get(title);
            if (subList != null && !(subList.isEmpty())) {
                // The group kind is taken from the first matched entry.
                if (subList.first() is TrackInfo) {
                    val trackBlockInfo: TrackBlockInfo = TrackBlockInfo();
                    trackBlockInfo.tracks.addAll(subList.map { it as TrackInfo });
                    // Inserting at the title's current index plus one keeps the group directly
                    // after its title, even after earlier inserts have shifted positions.
                    data.add(data.indexOf(title) + 1, trackBlockInfo);
                } else if (subList.first() is ArtistInfo) {
                    val artistBlockInfo: ArtistBlockInfo = ArtistBlockInfo();
                    artistBlockInfo.artists.addAll(subList.map { it as ArtistInfo });
                    data.add(data.indexOf(title) + 1, artistBlockInfo);
                }
            }
        }
        return data;
    }

    /**
     * Maps an item's type name to the class its payload is parsed into; only album, playlist and
     * track are recognised, and a null result makes convertFeedItems drop the item.
     */
    public final fun resolveItemClass(it: FeedItemInfo): Class<*>? {
        val type: String = it.type;
        if (type == DiscoveryBlockType.album.name) {
            return AlbumInfo::class.java;
        } else if (type == DiscoveryBlockType.playlist.name) {
            return PlaylistInfo::class.java;
        } else if (type == DiscoveryBlockType.track.name) {
            return TrackInfo::class.java;
        } else {
            return null;
        }
    }
}
