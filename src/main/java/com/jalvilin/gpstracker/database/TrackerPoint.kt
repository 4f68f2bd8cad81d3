/*
 * Stored message with a sent flag; Room assigns id when inserted as 0.
 */
package com.jalvilin.gpstracker.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class TrackerPoint(@PrimaryKey(autoGenerate = true) val id: Int = 0, val message: String, var sent: Boolean)
