/*
 * Part of the stand-in media server (stubs/server, a test stand-in for the real server, which
 * cannot be had here): the library read from the data file, the user's per-item data, the item
 * queries and the item answers in the server's shape (PascalCase fields).
 *
 * Data file items hold references as ids (AlbumArtistId, ArtistIds, GenreIds, playlist Entries);
 * the answers turn them into names and {Name, Id} pairs. Tracks take album, album artist, genres,
 * year and date from their album. Audio and Movie items get a generated media source whose Path
 * is this server's stream URL; a movie lists a video stream, one audio stream per AudioLanguages
 * entry and one external subtitle stream per Subtitles entry.
 */
package com.zendenex.standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Keeps every item in data order in items, and per-item user data in userData. userData(id) fills
 * in unplayed, non-favourite defaults on first read, so queries and answers create entries for the
 * items they touch. An item query first takes a pool: the listed Ids, a parent's playlist entries,
 * descendants or children, every parented item when the query is recursive, or else the collection
 * folders. matches then filters the pool, and sort orders it by string keys; Random shuffles, and
 * Descending reverses the whole key chain. artists, genres, latest and resume build on find,
 * descendants and pick, and dto shapes each result.
 */
final class Library {

    private static final Set<String> FOLDERS = Set.of("collectionfolder", "folder", "musicalbum", "playlist");
    private static final Set<String> INTERNAL = Set.of("AlbumArtistId", "ArtistIds", "GenreIds", "Entries", "Seconds", "AudioLanguages", "Subtitles");

    final String serverId;
    final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> userData = new TreeMap<>();

    Library(String serverId, List<Object> data, Map<String, Object> initialUserData) {
        this.serverId = serverId;
        for (Object o : data) {
            items.put(str(map(o), "Id"), map(o));
        }
        for (Map<String, Object> it : items.values()) {
            Map<String, Object> album = item(str(it, "ParentId"));
            if ("Audio".equals(type(it)) && album != null && "MusicAlbum".equals(type(album))) {
                it.put("AlbumId", album.get("Id"));
                it.put("Album", album.get("Name"));
                for (String k : List.of("AlbumArtistId", "GenreIds", "DateCreated", "ProductionYear")) {
                    if (album.get(k) != null) {
                        it.putIfAbsent(k, album.get(k));
                    }
                }
                it.putIfAbsent("ArtistIds", it.get("AlbumArtistId") == null ? List.of() : List.of(it.get("AlbumArtistId")));
                it.putIfAbsent("ParentIndexNumber", 1L);
            }
            List<Object> chapters = list(it.get("Chapters"));
            for (int n = 0; n < chapters.size(); n++) {
                map(chapters.get(n)).put("ChapterIndex", (long) n);
                map(chapters.get(n)).put("ImageTag", tag(str(it, "Id"), "Chapter" + n));
            }
        }
        initialUserData.forEach((id, ud) -> userData(id).putAll(map(ud)));
    }

    Map<String, Object> item(String id) {
        return id == null ? null : items.get(id);
    }

    Map<String, Object> userData(String id) {
        return userData.computeIfAbsent(id, k -> mapOf("IsFavorite", false, "PlaybackPositionTicks", 0L, "PlayCount", 0L, "Played", false));
    }

    static String type(Map<String, Object> it) {
        return str(it, "Type");
    }

    static boolean isFolder(Map<String, Object> it) {
        return FOLDERS.contains(type(it).toLowerCase(Locale.ROOT));
    }

    static String mediaType(Map<String, Object> it) {
        return "Audio".equals(type(it)) ? "Audio" : "Movie".equals(type(it)) ? "Video" : null;
    }

    static int seconds(Map<String, Object> it) {
        return it.get("Seconds") == null ? 10 : (int) num(it, "Seconds");
    }

    /** The item's stream: Matroska for a movie (its video and audio streams as listed), else WAV. */
    static byte[] stream(Map<String, Object> it) {
        return "Video".equals(mediaType(it)) ? Media.mkv(str(it, "Id"), seconds(it), 320, 240, list(it.get("AudioLanguages")))
                : Media.wav(str(it, "Id"), seconds(it));
    }

    long runTime(Map<String, Object> it) {
        if (it == null) {
            return 0;
        }
        if (mediaType(it) != null) {
            return seconds(it) * 10_000_000L;
        }
        long sum = 0;
        for (Map<String, Object> c : "Playlist".equals(type(it)) ? entries(it) : children(str(it, "Id"))) {
            sum += mediaType(c) != null ? runTime(c) : 0;
        }
        return sum;
    }

    List<Map<String, Object>> views() {
        return items.values().stream().filter(it -> "CollectionFolder".equals(type(it))).collect(Collectors.toList());
    }

    List<Map<String, Object>> children(String parentId) {
        return items.values().stream().filter(it -> parentId.equals(it.get("ParentId"))).collect(Collectors.toList());
    }

    /** The parent's tree, plus the playlists that list something in it. */
    List<Map<String, Object>> descendants(String parentId) {
        List<Map<String, Object>> l = new ArrayList<>(children(parentId));
        for (int n = 0; n < l.size(); n++) {
            l.addAll(children(str(l.get(n), "Id")));
        }
        for (Map<String, Object> it : items.values()) {
            if ("Playlist".equals(type(it)) && !l.contains(it) && !Collections.disjoint(list(it.get("Entries")), l.stream().map(d -> d.get("Id")).collect(Collectors.toList()))) {
                l.add(it);
            }
        }
        return l;
    }

    /** A playlist's entries in order, each a copy carrying its PlaylistItemId. */
    List<Map<String, Object>> entries(Map<String, Object> playlist) {
        List<Map<String, Object>> l = new ArrayList<>();
        List<Object> ids = list(playlist.get("Entries"));
        for (int n = 0; n < ids.size(); n++) {
            Map<String, Object> it = item(String.valueOf(ids.get(n)));
            if (it != null) {
                Map<String, Object> entry = new LinkedHashMap<>(it);
                entry.put("PlaylistItemId", String.valueOf(n + 1));
                l.add(entry);
            }
        }
        return l;
    }

    /** The playable items an id stands for: itself, or the media inside a folder or playlist. */
    List<String> media(String id) {
        Map<String, Object> it = item(id);
        if (it == null) {
            return List.of();
        }
        List<Map<String, Object>> l = mediaType(it) != null ? List.of(it) : "Playlist".equals(type(it)) ? entries(it) : descendants(id);
        List<String> out = new ArrayList<>();
        for (Map<String, Object> m : l) {
            if (mediaType(m) != null && !out.contains(str(m, "Id"))) {
                out.add(str(m, "Id"));
            }
        }
        return out;
    }

    /** Users/{u}/Items and Items: the pool the query names, filtered and sorted (not paged). */
    List<Map<String, Object>> find(Map<String, String> q) {
        List<Map<String, Object>> pool = new ArrayList<>();
        String parentId = q.get("ParentId");
        boolean recursive = "true".equalsIgnoreCase(q.get("Recursive"));
        if (q.get("Ids") != null) {
            for (String id : split(q.get("Ids"))) {
                if (item(id) != null) {
                    pool.add(item(id));
                }
            }
        } else if (parentId != null) {
            Map<String, Object> parent = item(parentId);
            if (parent != null) {
                pool.addAll("Playlist".equals(type(parent)) ? entries(parent) : recursive ? descendants(parentId) : children(parentId));
            }
        } else if (recursive) {
            for (Map<String, Object> it : items.values()) {
                boolean person = "MusicArtist".equals(type(it)) || "MusicGenre".equals(type(it));
                if (it.get("ParentId") != null || (person && q.get("IncludeItemTypes") != null)) {
                    pool.add(it);
                }
            }
        } else {
            pool.addAll(views());
        }
        pool.removeIf(it -> !matches(it, q));
        sort(pool, q);
        return pool;
    }

    List<Map<String, Object>> artists(Map<String, String> q, boolean albumArtistsOnly) {
        List<String> kinds = albumArtistsOnly ? List.of("albumartist") : lower(split(q.get("ArtistType")));
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> it : q.get("ParentId") != null ? descendants(q.get("ParentId")) : items.values()) {
            if ((kinds.isEmpty() || kinds.contains("albumartist")) && it.get("AlbumArtistId") != null) {
                ids.add(it.get("AlbumArtistId"));
            }
            if (kinds.isEmpty() || kinds.contains("artist")) {
                ids.addAll(list(it.get("ArtistIds")));
            }
        }
        return pick(ids, q);
    }

    /** The genres of the items the query matches, in the query's genre order. */
    List<Map<String, Object>> genres(Map<String, String> q) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Map<String, Object> it : find(recursive(q, null, null))) {
            ids.addAll(list(it.get("GenreIds")));
        }
        return pick(ids, query(Map.of("SortBy", q.getOrDefault("SortBy", "SortName"), "SortOrder", q.getOrDefault("SortOrder", "Ascending"))));
    }

    List<Map<String, Object>> latest(Map<String, String> q) {
        return find(recursive(q, "DateCreated,SortName", "Descending"));
    }

    List<Map<String, Object>> resume(Map<String, String> q) {
        List<Map<String, Object>> l = find(recursive(q, "DatePlayed", "Descending"));
        l.removeIf(it -> num(userData(str(it, "Id")), "PlaybackPositionTicks") == 0 || Boolean.TRUE.equals(userData(str(it, "Id")).get("Played")));
        return l;
    }

    private List<Map<String, Object>> pick(Collection<Object> ids, Map<String, String> q) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> it = item(String.valueOf(id));
            if (it != null && matches(it, q)) {
                l.add(it);
            }
        }
        sort(l, q);
        return l;
    }

    private boolean matches(Map<String, Object> it, Map<String, String> q) {
        if (q.get("IncludeItemTypes") != null && !lower(split(q.get("IncludeItemTypes"))).contains(type(it).toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (lower(split(q.get("ExcludeItemTypes"))).contains(type(it).toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (q.get("MediaTypes") != null && (mediaType(it) == null || !lower(split(q.get("MediaTypes"))).contains(mediaType(it).toLowerCase(Locale.ROOT)))) {
            return false;
        }
        String term = q.get("searchTerm");
        if (term != null && !str(it, "Name").toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) {
            return false;
        }
        Map<String, Object> ud = userData(str(it, "Id"));
        boolean favorite = Boolean.TRUE.equals(ud.get("IsFavorite"));
        boolean played = Boolean.TRUE.equals(ud.get("Played"));
        for (String f : lower(split(q.get("Filters")))) {
            if (f.equals("isfavorite") && !favorite || f.equals("isplayed") && !played || f.equals("isunplayed") && played
                    || f.equals("isfolder") && !isFolder(it) || f.equals("isnotfolder") && isFolder(it)) {
                return false;
            }
        }
        List<Object> artists = new ArrayList<>(list(it.get("ArtistIds")));
        artists.add(it.get("AlbumArtistId"));
        return any(q.get("GenreIds"), list(it.get("GenreIds"))) && any(q.get("ArtistIds"), artists)
                && any(q.get("AlbumArtistIds"), Arrays.asList(it.get("AlbumArtistId"))) && any(q.get("TagIds"), list(it.get("TagIds")));
    }

    private static boolean any(String wanted, List<Object> have) {
        if (wanted == null) {
            return true;
        }
        for (String w : split(wanted)) {
            if (have.contains(w)) {
                return true;
            }
        }
        return false;
    }

    private void sort(List<Map<String, Object>> l, Map<String, String> q) {
        List<String> keys = lower(split(q.get("SortBy")));
        if (keys.contains("random")) {
            Collections.shuffle(l);
            return;
        }
        Comparator<Map<String, Object>> c = null;
        for (String k : keys) {
            Comparator<Map<String, Object>> next = Comparator.comparing(it -> sortKey(it, k));
            c = c == null ? next : c.thenComparing(next);
        }
        if (c != null) {
            l.sort("descending".equalsIgnoreCase(q.get("SortOrder")) ? c.reversed() : c);
        }
    }

    /** Every sort key as a string; numbers are zero-padded, missing values sort first. */
    private String sortKey(Map<String, Object> it, String key) {
        Map<String, Object> ud = userData(str(it, "Id"));
        switch (key) {
            case "dateplayed": return String.valueOf(ud.getOrDefault("LastPlayedDate", ""));
            case "playcount": return pad(num(ud, "PlayCount"));
            case "datecreated": return String.valueOf(it.getOrDefault("DateCreated", ""));
            case "indexnumber": case "parentindexnumber": case "productionyear":
                for (Map.Entry<String, Object> e : it.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(key) && e.getValue() instanceof Number) {
                        return pad(((Number) e.getValue()).longValue());
                    }
                }
                return "";
            default: return str(it, "Name").toLowerCase(Locale.ROOT);
        }
    }

    /** One item as the server answers it (BaseItemDto fields). */
    Map<String, Object> dto(Map<String, Object> it, String base, String token) {
        String id = str(it, "Id");
        Map<String, Object> d = new LinkedHashMap<>();
        it.forEach((k, v) -> {
            if (!INTERNAL.contains(k)) {
                d.put(k, v);
            }
        });
        d.put("ServerId", serverId);
        d.put("SortName", str(it, "Name").toLowerCase(Locale.ROOT));
        d.put("IsFolder", isFolder(it));
        if (runTime(it) > 0) {
            d.put("RunTimeTicks", runTime(it));
        }
        d.put("Genres", names(list(it.get("GenreIds"))));
        d.put("GenreItems", pairs(list(it.get("GenreIds"))));
        if (it.containsKey("ArtistIds")) {
            d.put("Artists", names(list(it.get("ArtistIds"))));
            d.put("ArtistItems", pairs(list(it.get("ArtistIds"))));
        }
        if (it.get("AlbumArtistId") != null) {
            d.put("AlbumArtist", names(List.of(it.get("AlbumArtistId"))).get(0));
            d.put("AlbumArtists", pairs(List.of(it.get("AlbumArtistId"))));
        }
        if (it.get("AlbumId") != null) {
            d.put("AlbumPrimaryImageTag", tag(str(it, "AlbumId"), "Primary"));
        }
        d.put("ImageTags", "Audio".equals(type(it)) ? Map.of() : Map.of("Primary", tag(id, "Primary")));
        d.put("BackdropImageTags", "Movie".equals(type(it)) ? List.of(tag(id, "Backdrop")) : List.of());
        d.putIfAbsent("Chapters", List.of());
        d.put("UserData", userDataDto(id));
        if (mediaType(it) != null) {
            d.put("MediaType", mediaType(it));
            d.put("CanDownload", true);
            d.put("SupportsSync", true);
            d.put("MediaSources", List.of(mediaSource(it, base, token)));
        }
        return d;
    }

    Map<String, Object> userDataDto(String id) {
        Map<String, Object> d = new LinkedHashMap<>(userData(id));
        long runTime = runTime(item(id));
        long position = num(d, "PlaybackPositionTicks");
        if (runTime > 0 && position > 0) {
            d.put("PlayedPercentage", position * 100.0 / runTime);
        }
        d.put("Key", id);
        d.put("ItemId", id);
        return d;
    }

    private Map<String, Object> mediaSource(Map<String, Object> it, String base, String token) {
        String id = str(it, "Id");
        boolean video = "Video".equals(mediaType(it));
        List<Object> streams = new ArrayList<>();
        if (video) {
            streams.add(mapOf("Type", "Video", "Index", 0, "Codec", "h264", "Width", 320, "Height", 240,
                    "RealFrameRate", 25.0, "DisplayTitle", "240p H264", "IsExternal", false));
        }
        List<Object> languages = video ? list(it.get("AudioLanguages")) : Arrays.asList((Object) null);
        for (Object language : languages) {
            streams.add(mapOf("Type", "Audio", "Index", streams.size(), "Codec", "pcm_s16le", "Language", language,
                    "DisplayTitle", (language == null ? "" : language + " ") + "PCM Mono", "Channels", 1,
                    "SampleRate", Media.RATE, "IsDefault", streams.size() == (video ? 1 : 0), "IsExternal", false));
        }
        for (Object o : list(it.get("Subtitles"))) {
            String url = base + "/Videos/" + id + "/" + id + "/Subtitles/" + streams.size() + "/Stream.srt?api_key=" + token;
            streams.add(mapOf("Type", "Subtitle", "Index", streams.size(), "Codec", "srt", "Language", map(o).get("Language"),
                    "DisplayTitle", map(o).get("Title"), "IsExternal", true, "IsTextSubtitleStream", true,
                    "SupportsExternalStream", true, "IsForced", false, "IsHearingImpaired", false,
                    "DeliveryMethod", "External", "DeliveryUrl", url, "Path", url));
        }
        return mapOf("Id", id, "Name", it.get("Name"),
                "Path", base + (video ? "/Videos/" : "/Audio/") + id + "/stream." + (video ? "mkv" : "wav") + "?Static=true&api_key=" + token,
                "Protocol", "Http", "Container", video ? "mkv" : "wav", "RunTimeTicks", runTime(it),
                "Size", (long) (video ? stream(it).length : Media.wavSize(seconds(it))),
                "Bitrate", Media.RATE * 16, "SupportsDirectPlay", true, "SupportsDirectStream", true,
                "SupportsTranscoding", false, "MediaStreams", streams);
    }

    /** The subtitle stream of a movie with the given stream index, or null. */
    Map<String, Object> subtitle(Map<String, Object> it, int index) {
        List<Object> subs = list(it.get("Subtitles"));
        int n = index - 1 - list(it.get("AudioLanguages")).size();
        return n >= 0 && n < subs.size() ? map(subs.get(n)) : null;
    }

    private List<Object> names(List<Object> ids) {
        List<Object> l = new ArrayList<>();
        for (Object id : ids) {
            l.add(item(String.valueOf(id)) == null ? id : item(String.valueOf(id)).get("Name"));
        }
        return l;
    }

    private List<Object> pairs(List<Object> ids) {
        List<Object> l = new ArrayList<>();
        for (Object id : ids) {
            l.add(mapOf("Name", names(List.of(id)).get(0), "Id", id));
        }
        return l;
    }

    static String tag(String id, String kind) {
        return Integer.toHexString((id + "/" + kind).hashCode());
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String pad(long n) {
        return String.format("%020d", n);
    }

    private static Map<String, String> recursive(Map<String, String> q, String sortBy, String sortOrder) {
        Map<String, String> all = query(q);
        all.put("Recursive", "true");
        all.remove("SortBy");
        if (sortBy != null) {
            all.put("SortBy", sortBy);
            all.put("SortOrder", sortOrder);
        }
        return all;
    }

    /** A case-insensitive copy of query parameters. */
    static Map<String, String> query(Map<String, String> q) {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        m.putAll(q);
        return m;
    }

    static List<String> split(String csv) {
        List<String> l = new ArrayList<>();
        for (String s : csv == null ? new String[0] : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                l.add(s.trim());
            }
        }
        return l;
    }

    private static List<String> lower(List<String> l) {
        l.replaceAll(s -> s.toLowerCase(Locale.ROOT));
        return l;
    }

    /** A map of the given keys and values, leaving out null values. */
    static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 0; n < kv.length; n += 2) {
            if (kv[n + 1] != null) {
                m.put((String) kv[n], kv[n + 1]);
            }
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).longValue() : v instanceof String ? Long.parseLong((String) v) : 0;
    }
}
