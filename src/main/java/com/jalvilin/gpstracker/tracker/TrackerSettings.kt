package com.jalvilin.gpstracker.tracker

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.jalvilin.gpstracker.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.random.Random

/**
 * The tracker id is kept in the default shared preferences, beside TrackerRegistration's details;
 * the server settings are fetched by TrackerRegistration.fetchTrackerSettings and kept in memory.
 */
object TrackerSettings {
    private val sf = PreferenceManager.getDefaultSharedPreferences(App.appContext)

    val trackerId = MutableLiveData<String>(sf.getString("TRACKER_ID", null) ?: storeNewTrackerId())

    var serverAddress = ""
    var serverPort = 0
    // Seconds
    var minTimeInterval = 0
    // Metres
    var minDistance = 0
    // Milliseconds after the last report at which a fix is reported even without moving
    var maxTimeInterval: Long = 60 * 1000

    /**
     * Makes and stores a new 10 digit id (the device id of the *HQ report). trackerId holds it on
     * return, whatever thread calls this; observers still hear of it on the main thread.
     */
    fun generateTrackerId() {
        val id = storeNewTrackerId()
        if (Looper.myLooper() == Looper.getMainLooper())
            trackerId.value = id
        else
            runBlocking(Dispatchers.Main) { trackerId.value = id }
    }

    private fun storeNewTrackerId(): String {
        val id = (1..10).joinToString("") { Random.nextInt(10).toString() }
        sf.edit().putString("TRACKER_ID", id).apply()
        return id
    }
}
