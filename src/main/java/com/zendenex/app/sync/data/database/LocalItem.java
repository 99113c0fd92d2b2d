/*
 * Models a synced library item: server identity, local path, sync status and a JSON copy of its
 * BaseItemDto. The DTO is deserialized from ItemJson on the first getItem call and cached after
 * that; setItem and saveLibraryItem write it back to ItemJson. Each copied field such as Type or
 * ParentId is filled from the DTO on first read while it is null. Each setter updates the field
 * and, only if the DTO is already loaded, the DTO as well. Setter changes reach ItemJson only
 * through saveLibraryItem or setItem.
 */
package com.zendenex.app.sync.data.database;

import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.model.serialization.IJsonSerializer;
import com.zendenex.app.sync.data.SyncJobStatus;

import java.util.Date;

public class LocalItem {

    /**
     * ExoAwareLocalDatabase uses this value, as a string, as the download id.
     */
    public long Id;

    public String ServerId;
    public String ItemId;
    public String LocalPath;
    public Integer SyncGuid;
    public Integer SyncJobItemId;
    public SyncJobStatus Status;
    private String Type;
    private String ParentId;
    private String MediaType;
    private String SeriesId;
    private String AlbumId;
    private String SeasonId;
    private String SortName;
    private Boolean IsFolder;
    private Date DateCreated;
    private Integer IndexNumber;
    private Integer ParentIndexNumber;

    /**
     * Transient, so serializers that honour the modifier skip it; each instance builds its own
     * serializer.
     */
    private transient IJsonSerializer jsonSerializer = new GsonJsonSerializer();

    /**
     * Package-private, so code in this package can read and write the stored JSON directly.
     */
    String ItemJson;

    private BaseItemDto Item;

    /**
     * The cached DTO is kept after the first call, so a later direct change to ItemJson is not
     * seen here.
     */
    public BaseItemDto getItem() {
        if (Item == null) {
            Item = jsonSerializer.DeserializeFromString(ItemJson, BaseItemDto.class);
        }
        return Item;
    }

    public void setItem(BaseItemDto item) {
        Item = item;
        ItemJson = jsonSerializer.SerializeToString(item);
    }

    /**
     * Package-private; it copies changes made to a loaded DTO back into ItemJson. If the DTO was
     * never loaded, ItemJson stays unchanged.
     */
    void saveLibraryItem() {
        if (Item != null) {
            ItemJson = jsonSerializer.SerializeToString(Item);
        }
    }

    public String getType() {
        // A null field forces the DTO to load. If the DTO value is also null, the field stays
        // null, and later calls ask the cached DTO again.
        if (Type == null)
            Type = getItem().getType();
        return Type;
    }

    public void setType(String value) {
        Type = value;
        // If the DTO is not loaded, only the field changes; getType still returns it because the
        // field is non-null.
        if (Item != null) Item.setType(value);
    }

    public String getParentId() {
        if (ParentId == null)
            ParentId = getItem().getParentId();
        return ParentId;
    }

    public void setParentId(String value) {
        ParentId = value;
        if (Item != null) Item.setParentId(value);
    }

    public String getAlbumId() {
        if (AlbumId == null)
            AlbumId = getItem().getAlbumId();
        return AlbumId;
    }

    public void setAlbumId(String value) {
        AlbumId = value;
        if (Item != null) Item.setAlbumId(value);
    }

    public String getSeasonId() {
        if (SeasonId == null)
            SeasonId = getItem().getSeasonId();
        return SeasonId;
    }

    public void setSeasonId(String value) {
        SeasonId = value;
        if (Item != null) Item.setSeasonId(value);
    }

    public String getSeriesId() {
        if (SeriesId == null)
            SeriesId = getItem().getSeriesId();
        return SeriesId;
    }

    public void setSeriesId(String value) {
        SeriesId = value;
        if (Item != null) Item.setSeriesId(value);
    }

    public String getMediaType() {
        if (MediaType == null)
            MediaType = getItem().getMediaType();
        return MediaType;
    }

    public void setMediaType(String value) {
        MediaType = value;
        if (Item != null) Item.setMediaType(value);
    }

    public String getSortName() {
        if (SortName == null)
            SortName = getItem().getSortName();
        return SortName;
    }

    public void setSortName(String value) {
        SortName = value;
        if (Item != null) Item.setSortName(value);
    }

    /**
     * Boxed Boolean, so null means not yet read and triggers the DTO lookup.
     */
    public Boolean getIsFolder() {
        if (IsFolder == null)
            IsFolder = getItem().getIsFolder();
        return IsFolder;
    }

    public void setIsFolder(Boolean value) {
        IsFolder = value;
        if (Item != null) Item.setIsFolder(value);
    }

    public Date getDateCreated() {
        if (DateCreated == null)
            DateCreated = getItem().getDateCreated();
        return DateCreated;
    }

    public void setDateCreated(Date value) {
        DateCreated = value;
        if (Item != null) Item.setDateCreated(value);
    }

    public Integer getIndexNumber() {
        if (IndexNumber == null)
            IndexNumber = getItem().getIndexNumber();
        return IndexNumber;
    }

    public void setIndexNumber(Integer value) {
        IndexNumber = value;
        if (Item != null) Item.setIndexNumber(value);
    }

    public Integer getParentIndexNumber() {
        if (ParentIndexNumber == null)
            ParentIndexNumber = getItem().getParentIndexNumber();
        return ParentIndexNumber;
    }

    public void setParentIndexNumber(Integer value) {
        ParentIndexNumber = value;
        if (Item != null) Item.setParentIndexNumber(value);
    }

    /**
     * Holds only the id and path pair returned by getLibraryItemIdAndPath.
     */
    public static class ItemIdPathPair {
        public String ItemId;
        public String LocalPath;
    }
}
