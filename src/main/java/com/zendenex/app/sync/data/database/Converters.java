/*
 * Room type converters that store sync statuses as integers, dates as epoch-millisecond Longs and
 * whole BaseItemDto objects as JSON strings through GsonJsonSerializer.
 */
package com.zendenex.app.sync.data.database;

import androidx.room.TypeConverter;

import com.zendenex.app.apiinteraction.android.GsonJsonSerializer;
import com.zendenex.app.model.dto.BaseItemDto;
import com.zendenex.app.sync.data.SyncJobStatus;

import java.util.Date;

public class Converters {

    // integer <-> SyncJobStatus
    @TypeConverter
    public static SyncJobStatus fromInt(Integer value) {
        return SyncJobStatus.fromValue(value);
    }

    @TypeConverter
    public static Integer syncJobStatusToInteger(SyncJobStatus status) {
        // A null status is stored as None's code -1, so reading it back yields None rather than
        // null.
        return (status == null ? SyncJobStatus.None : status).getValue();
    }

    // Long (timestamp) <-> java.util.Date
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    // JSON String <-> BaseItemDto
    @TypeConverter
    public static BaseItemDto itemFromJson(String serializedItem) {
        // A new serializer is created for each conversion, in both directions.
        return new GsonJsonSerializer().DeserializeFromString(serializedItem, BaseItemDto.class);
    }

    @TypeConverter
    public static String itemToJson(BaseItemDto item) {
        return new GsonJsonSerializer().SerializeToString(item);
    }
}
