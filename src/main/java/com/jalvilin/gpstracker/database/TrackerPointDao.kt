/*
 * Room data access for TrackerPoint rows: read all rows or count them, and insert, update or
 * delete single rows.
 */
package com.jalvilin.gpstracker.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TrackerPointDao
{
    @Query("SELECT * FROM trackerPoint")
    fun getAll(): List<TrackerPoint>

    @Query("SELECT COUNT(*) FROM trackerPoint")
    fun getCount(): Int

    // A conflicting insert is silently skipped rather than replacing the existing row.
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(pt: TrackerPoint): Unit

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(pt: TrackerPoint): Unit

    @Delete
    fun delete(pt: TrackerPoint): Unit
}
