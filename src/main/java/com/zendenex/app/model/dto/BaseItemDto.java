/*
 * Holds one library item as the server describes it, using boxed types so that any value the
 * server leaves out reads as null. Most members are plain get/set pairs. The derived getters read
 * several fields at once: image checks go through hasImageTag on the ImageTags map and fall back
 * from the item's own primary image to its parent's, type checks compare Type without regard to
 * case, and getMediaId joins ServerId and Id. The MediaSources and Chapters getters swap a null
 * field for a new list and return the field itself, so edits to the returned list change the item.
 */
package com.zendenex.app.model.dto;

import com.zendenex.app.model.entities.ChapterInfo;
import com.zendenex.app.model.entities.ImageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A library item as the server sends it. The getHas*, getDisplayPrimaryImage* and getIs*
 * (other than getIsFolder) methods are worked out from the other fields and have no field of
 * their own.
 */
public class BaseItemDto {
    private String Id;
    private String ServerId;
    private String Name;
    private String SortName;
    private String Type;
    private String MediaType;
    private String CollectionType;
    private String Overview;
    private String ParentId;
    /**
     * Boxed, so it has three states: true, false, or null when the server left it out;
     * getIsFolderItem treats null the same as false.
     */
    private Boolean IsFolder;
    private Date DateCreated;
    /**
     * ProductionYear, IndexNumber, ParentIndexNumber and RunTimeTicks are boxed and null when
     * absent, so unboxing one without a check throws NullPointerException.
     */
    private Integer ProductionYear;
    private Integer IndexNumber;
    private Integer ParentIndexNumber;
    private Long RunTimeTicks;
    private String PlaylistItemId;

    private String Album;
    private String AlbumId;
    private String AlbumArtist;
    private String AlbumPrimaryImageTag;
    /**
     * Artists, ArtistItems and Genres start null, unlike MediaSources and Chapters, and their
     * getters return them as they are, so check for null before iterating.
     */
    private ArrayList<String> Artists;
    private ArrayList<NameIdPair> ArtistItems;
    private ArrayList<String> Genres;
    private String GameSystem;

    private String SeriesId;
    private String SeriesName;
    private String SeriesPrimaryImageTag;
    private String SeriesThumbImageTag;
    private String SeasonId;
    private String SeasonName;

    /**
     * Image tags by type, for the item's own images.
     */
    private Map<ImageType, String> ImageTags;
    /**
     * Both backdrop tag lists also start null and are handed out without a null swap.
     */
    private ArrayList<String> BackdropImageTags;
    private ArrayList<String> ParentBackdropImageTags;
    private String ParentArtImageTag;
    private String ParentLogoItemId;
    private String ParentLogoImageTag;
    private String ParentPrimaryImageItemId;
    private String ParentPrimaryImageTag;
    private String ParentThumbItemId;
    private String ParentThumbImageTag;

    /**
     * A plain array returned without a copy, so writing to the returned array changes this item.
     */
    private String[] Subviews;
    /**
     * Null when the server sent no user data; getUserData does not replace it.
     */
    private UserItemDataDto UserData;
    private Boolean CanDelete;
    private Boolean CanDownload;
    private Boolean SupportsSync;
    private Integer SpecialFeatureCount;

    /**
     * Never null: the getters replace a null (from JSON) with an empty list.
     */
    private List<MediaSourceInfo> MediaSources = new ArrayList<>();
    /**
     * There is no setter, so code changes the chapters by editing the list getChapters returns.
     */
    private List<ChapterInfo> Chapters = new ArrayList<>();

    public final String getId() {
        return this.Id;
    }
    public final void setId(String value) {
        this.Id = value;
    }

    public final String getServerId() {
        return this.ServerId;
    }

    /**
     * "{ServerId}/{Id}", the media id the media session and browser use.
     */
    public final String getMediaId() {
        // Plain concatenation: ServerId "s1" and Id "42" give "s1/42"; a null part becomes the
        // text "null", as Java string joining does.
        return this.ServerId + "/" + this.Id;
    }

    public final String getName() {
        return this.Name;
    }
    public final void setName(String value) {
        this.Name = value;
    }

    public final String getSortName() {
        return this.SortName;
    }
    public final void setSortName(String value) {
        this.SortName = value;
    }

    public final String getType() {
        return this.Type;
    }
    public final void setType(String value) {
        this.Type = value;
    }

    public final String getMediaType() {
        return this.MediaType;
    }
    public final void setMediaType(String value) {
        this.MediaType = value;
    }

    public final String getCollectionType() {
        return this.CollectionType;
    }

    public final String getOverview() {
        return this.Overview;
    }

    public final String getParentId() {
        return this.ParentId;
    }
    public final void setParentId(String value) {
        this.ParentId = value;
    }

    public final Boolean getIsFolder() {
        return this.IsFolder;
    }
    public final void setIsFolder(Boolean value) {
        this.IsFolder = value;
    }

    /**
     * True only when IsFolder is set and true.
     */
    public final boolean getIsFolderItem() {
        // Reading IsFolder directly would unbox null and throw; here null gives false, just as
        // false does.
        return this.IsFolder != null && this.IsFolder;
    }

    /**
     * Type is compared without regard to case, so "musicartist" also matches; a null Type gives
     * false because equalsIgnoreCase(null) is false.
     */
    public final boolean getIsArtist() {
        return "MusicArtist".equalsIgnoreCase(this.Type);
    }

    public final boolean getIsMusicGenre() {
        return "MusicGenre".equalsIgnoreCase(this.Type);
    }

    public final boolean getIsPlaylist() {
        return "Playlist".equalsIgnoreCase(this.Type);
    }

    public final Date getDateCreated() {
        return this.DateCreated;
    }
    public final void setDateCreated(Date value) {
        this.DateCreated = value;
    }

    public final Integer getProductionYear() {
        return this.ProductionYear;
    }

    public final Integer getIndexNumber() {
        return this.IndexNumber;
    }
    public final void setIndexNumber(Integer value) {
        this.IndexNumber = value;
    }

    public final Integer getParentIndexNumber() {
        return this.ParentIndexNumber;
    }
    public final void setParentIndexNumber(Integer value) {
        this.ParentIndexNumber = value;
    }

    public final Long getRunTimeTicks() {
        return this.RunTimeTicks;
    }
    public final void setRunTimeTicks(Long value) {
        this.RunTimeTicks = value;
    }

    public final String getPlaylistItemId() {
        return this.PlaylistItemId;
    }
    public final void setPlaylistItemId(String value) {
        this.PlaylistItemId = value;
    }

    public final String getAlbum() {
        return this.Album;
    }
    public final void setAlbum(String value) {
        this.Album = value;
    }

    public final String getAlbumId() {
        return this.AlbumId;
    }
    public final void setAlbumId(String value) {
        this.AlbumId = value;
    }

    public final String getAlbumArtist() {
        return this.AlbumArtist;
    }
    public final void setAlbumArtist(String value) {
        this.AlbumArtist = value;
    }

    public final String getAlbumPrimaryImageTag() {
        return this.AlbumPrimaryImageTag;
    }

    public final ArrayList<String> getArtists() {
        return this.Artists;
    }

    public final ArrayList<NameIdPair> getArtistItems() {
        return this.ArtistItems;
    }
    public final void setArtistItems(ArrayList<NameIdPair> value) {
        this.ArtistItems = value;
    }

    public final ArrayList<String> getGenres() {
        return this.Genres;
    }

    public final String getGameSystem() {
        return this.GameSystem;
    }

    public final String getSeriesId() {
        return this.SeriesId;
    }
    public final void setSeriesId(String value) {
        this.SeriesId = value;
    }

    public final String getSeriesName() {
        return this.SeriesName;
    }

    public final String getSeriesPrimaryImageTag() {
        return this.SeriesPrimaryImageTag;
    }

    public final String getSeriesThumbImageTag() {
        return this.SeriesThumbImageTag;
    }

    public final String getSeasonId() {
        return this.SeasonId;
    }
    public final void setSeasonId(String value) {
        this.SeasonId = value;
    }

    public final String getSeasonName() {
        return this.SeasonName;
    }

    /**
     * Returns the map itself, which may be null; hasImageTag is the null-safe way to test for a
     * tag.
     */
    public final Map<ImageType, String> getImageTags() {
        return this.ImageTags;
    }

    /**
     * A missing map, a missing key and a key mapped to null all count as no tag.
     */
    private boolean hasImageTag(ImageType type) {
        return this.ImageTags != null && this.ImageTags.get(type) != null;
    }

    public final boolean getHasPrimaryImage() {
        return hasImageTag(ImageType.Primary);
    }

    public final boolean getHasLogo() {
        return hasImageTag(ImageType.Logo);
    }

    public final boolean getHasArtImage() {
        return hasImageTag(ImageType.Art);
    }

    public final boolean getHasBanner() {
        return hasImageTag(ImageType.Banner);
    }

    public final boolean getHasThumb() {
        return hasImageTag(ImageType.Thumb);
    }

    /**
     * The item's own primary image, or else its parent's primary image.
     */
    public final boolean getHasDisplayPrimaryImage() {
        // Both parts must be non-null. With ImageTags {Primary: "t1"} and Id "42" this is true and
        // uses 42 and t1; with no Primary tag it falls back to ParentPrimaryImageItemId and
        // ParentPrimaryImageTag, and it is false if either of those is null.
        return getDisplayPrimaryImageTag() != null && getDisplayPrimaryImageItemId() != null;
    }

    public final String getDisplayPrimaryImageItemId() {
        // Uses the item's own Id only when it has a primary tag; otherwise it returns the parent's
        // image item id, which may be null.
        return getHasPrimaryImage() ? this.Id : this.ParentPrimaryImageItemId;
    }

    public final String getDisplayPrimaryImageTag() {
        // ImageTags.get cannot hit a null map, because getHasPrimaryImage is true only when the
        // map exists. Both display getters make the same choice, so the id and the tag come from
        // the same source as long as ImageTags does not change between the two calls.
        return getHasPrimaryImage() ? this.ImageTags.get(ImageType.Primary) : this.ParentPrimaryImageTag;
    }

    public final ArrayList<String> getBackdropImageTags() {
        return this.BackdropImageTags;
    }
    public final void setBackdropImageTags(ArrayList<String> value) {
        this.BackdropImageTags = value;
    }

    public final void setParentBackdropImageTags(ArrayList<String> value) {
        this.ParentBackdropImageTags = value;
    }

    public final void setParentArtImageTag(String value) {
        this.ParentArtImageTag = value;
    }

    public final String getParentLogoItemId() {
        return this.ParentLogoItemId;
    }

    public final String getParentLogoImageTag() {
        return this.ParentLogoImageTag;
    }
    public final void setParentLogoImageTag(String value) {
        this.ParentLogoImageTag = value;
    }

    public final String getParentPrimaryImageItemId() {
        return this.ParentPrimaryImageItemId;
    }

    public final String getParentPrimaryImageTag() {
        return this.ParentPrimaryImageTag;
    }

    public final String getParentThumbItemId() {
        return this.ParentThumbItemId;
    }

    public final String getParentThumbImageTag() {
        return this.ParentThumbImageTag;
    }

    public final String[] getSubviews() {
        return this.Subviews;
    }

    public final UserItemDataDto getUserData() {
        return this.UserData;
    }

    /**
     * Takes a primitive and boxes it, so after any call CanDelete is non-null; before the first
     * call it is null.
     */
    public final void setCanDelete(boolean value) {
        this.CanDelete = value;
    }

    public final void setCanDownload(boolean value) {
        this.CanDownload = value;
    }

    public final void setSupportsSync(boolean value) {
        this.SupportsSync = value;
    }

    public final void setSpecialFeatureCount(Integer value) {
        this.SpecialFeatureCount = value;
    }

    /**
     * Returns the field itself, not a copy, so items added to the returned list stay on this item;
     * the null swap happens on the first read.
     */
    public final List<MediaSourceInfo> getMediaSources() {
        if (this.MediaSources == null) {
            this.MediaSources = new ArrayList<>();
        }
        return this.MediaSources;
    }
    /**
     * Passing null is allowed here; the next getMediaSources call replaces it with an empty list.
     */
    public final void setMediaSources(List<MediaSourceInfo> value) {
        this.MediaSources = value;
    }

    public final List<ChapterInfo> getChapters() {
        if (this.Chapters == null) {
            this.Chapters = new ArrayList<>();
        }
        return this.Chapters;
    }
}
