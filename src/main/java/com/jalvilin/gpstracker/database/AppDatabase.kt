/*
 * The top-level appDb opens the Room database of TrackerPoint rows. It allows main-thread queries,
 * and a version change recreates the tables, discarding stored rows.
 */
package com.jalvilin.gpstracker.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.jalvilin.gpstracker.App

val appDb = Room.databaseBuilder(App.appContext, AppDatabase::class.java, "userSettings.db").allowMainThreadQueries().fallbackToDestructiveMigration().build()

@Database(entities = [TrackerPoint::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase()
{
    abstract fun trackerPointDao(): TrackerPointDao
}
