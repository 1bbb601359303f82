/*
 * Room data-access interface for the package_records table. It reads every row, writes rows with
 * replacement, updates and deletes rows by entity, deletes by package name and runs raw queries.
 * It also carries the migration that moves the schema from version 1 to 2.
 */
package com.brarilia.mavapi.storage.db;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.room.Update;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.List;

@Dao
public interface PackageRecordDao {
    /**
     * Version 2 keeps the expiry time of the APC service's answers.
     */
    Migration MIGRATION = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The new column takes no NOT NULL constraint, so rows kept from version 1 hold NULL
            // in expiresAt.
            database.execSQL("ALTER TABLE package_records ADD COLUMN expiresAt INTEGER");
        }
    };

    @Query("SELECT * FROM package_records")
    List<PackageRecord> getAll();

    /**
     * With REPLACE, a record whose primary key is already stored takes the place of the old row
     * instead of failing, and insertAll does the same for each record.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PackageRecord record);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<PackageRecord> records);

    @Update
    void updateAll(List<PackageRecord> records);

    /**
     * Rows are matched by the entity's primary key; a record with no stored row is ignored.
     */
    @Delete
    void deleteAll(PackageRecord... records);

    /**
     * Removes every row with that name and does nothing when there is none.
     */
    @Query("DELETE FROM package_records WHERE packageName = :packageName")
    void deleteByPackageName(String packageName);

    @RawQuery
    int rawQuery(SupportSQLiteQuery query);
}
