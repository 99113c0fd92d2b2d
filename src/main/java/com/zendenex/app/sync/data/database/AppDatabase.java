/*
 * Defines the Room database that stores LocalItem and OfflineAction rows, uses Converters for
 * non-primitive columns, and hands out a single lazily built instance. getInstance is
 * synchronized, so concurrent first calls share one database.
 */
package com.zendenex.app.sync.data.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(
    entities = { LocalItem.class, OfflineAction.class },
    version = 3
)
@TypeConverters({ Converters.class })
abstract class AppDatabase extends RoomDatabase {
    private static final String DATABASE_NAME = "offline_action_db";
    private static AppDatabase instance;

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // An upgrade from version 2 adds the three sort columns in place; any other version
            // change with no migration recreates the database and drops its existing rows.
            instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME)
                    .addMigrations(new Migration(2, 3) {
                        @Override
                        public void migrate(@NonNull SupportSQLiteDatabase database) {
                            database.execSQL("ALTER TABLE local_item ADD COLUMN SortName TEXT");
                            database.execSQL("ALTER TABLE local_item ADD COLUMN IndexNumber INTEGER");
                            database.execSQL("ALTER TABLE local_item ADD COLUMN ParentIndexNumber INTEGER");
                        }
                    })
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }

    public abstract LocalItemDao localItemDao();
    public abstract OfflineActionDao offlineActionDao();
}
