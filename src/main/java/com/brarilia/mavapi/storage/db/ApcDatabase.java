/*
 * Room database with the single package_records table of PackageRecord rows, at schema version 2.
 */
package com.brarilia.mavapi.storage.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {PackageRecord.class}, version = 2, exportSchema = false)
public abstract class ApcDatabase extends RoomDatabase {
    public abstract PackageRecordDao packageDao();
}
