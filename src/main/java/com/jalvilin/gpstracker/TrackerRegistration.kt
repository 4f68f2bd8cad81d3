/*
 * Registers this device's tracker id with an HTTP JSON API and downloads the tracking settings for
 * it, keeping registration details in the default shared preferences. registerTracker posts the id
 * and user details, and on status 200 it stores them with the REGISTERED flag that isRegistered
 * and the getters read back. unregisterTracker clears those keys. fetchTrackerSettings requests
 * the settings for the current id and copies them into TrackerSettings. Both suspend functions
 * return false on failure and leave a reason in errorMessage for the caller to show.
 */
package com.jalvilin.gpstracker

import androidx.preference.PreferenceManager

import com.jalvilin.gpstracker.extensions.await

import com.jalvilin.gpstracker.tracker.TrackerSettings

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Preferences are read from App.appContext when this object is first used, so it must not be
 * touched before App.onCreate.
 */
object TrackerRegistration {
    /**
     * The base address can be overridden through the tracker.api system property, and each
     * endpoint path is appended after a slash.
     */
    val apiAddress: String = System.getProperty("tracker.api", "https://tracker.example/TrackerApi")
    val JSON = "application/json; charset=utf-8".toMediaType()
    private val sf = PreferenceManager.getDefaultSharedPreferences(App.appContext)

    /**
     * Set on each failure path. fetchTrackerSettings clears it on entry, but registerTracker does
     * not, so after a successful registration it can still hold an older message.
     */
    var errorMessage = ""

    fun isRegistered() : Boolean {
        return sf.getBoolean("REGISTERED", false)
    }

    fun getName() : String {
        // A missing key and a stored null both come back as an empty string.
        return sf.getString("NAME", "") ?: ""
    }

    fun getContactNumber() : String {
        return sf.getString("CONTACT", "") ?: ""
    }

    fun getVehicleType() : String {
        return sf.getString("VEHICLE_TYPE", "") ?: ""
    }

    suspend fun registerTracker(name: String, contact: String, vehicleType: String, password: String) : Boolean {
        try {
            val url = "${apiAddress}/RegisterTracker"
            val client = OkHttpClient.Builder().build()
            val jsonObj = JSONObject().apply {
                // If trackerId.value is null, the !! throws, and the catch below turns that into a
                // false return with the generic message.
                put("trackerId", TrackerSettings.trackerId.value!!)
                put("name", name)
                put("contact", contact)
                put("vehicleType", vehicleType)
                put("key", password)
            }

            val jsonStr = jsonObj.toString()
            val body: RequestBody = jsonStr.toRequestBody(JSON)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

            // await is the project's suspending wrapper around the call, and anything it throws
            // ends in the catch below.
            val response = client.newCall(request).await()
            // Only the status code is read, so the connection is released at once.
            response.close()
            if (response.code == 400) {
                errorMessage = "Invalid input"
                return false
            }
            if (response.code == 401) {
                errorMessage = "Unauthorized"
                return false
            }
            if (response.code == 409) {
                // Tracker id already in use: generate a new one and retry
                TrackerSettings.generateTrackerId()
                return registerTracker(name, contact, vehicleType, password)
            }
            // apply writes to disk in the background, but the in-memory values change at once, so
            // isRegistered sees true right after this returns.
            if (response.code == 200) {
                sf.edit()
                    .putString("NAME", name)
                    .putString("CONTACT", contact)
                    .putString("VEHICLE_TYPE", vehicleType)
                    .putBoolean("REGISTERED", true)
                    .apply()
                return true
            }
            // Any other status, for example 500, gives the message "Status code 500".
            errorMessage = "Status code ${response.code}"
            return false
        } catch (ex: Exception) {
            errorMessage = "Error registering tracker!"
            ex.printStackTrace()
            return false
        }
    }

    fun unregisterTracker() {
        // Only the local record is cleared, and no request goes to the server.
        sf.edit()
            .putString("NAME", "")
            .putString("CONTACT", "")
            .putString("VEHICLE_TYPE", "")
            .putBoolean("REGISTERED", false)
            .apply()
    }

    suspend fun fetchTrackerSettings() : Boolean {
        errorMessage = ""

        try {
            val url = "${apiAddress}/GetTrackingSettings?trackerId=${TrackerSettings.trackerId.value}"
            val client = OkHttpClient.Builder().build()
            val request = Request.Builder()
                .url(url)
                .build()

            val response = client.newCall(request).await()
            // Reading a 200 answer's body closes it; any other answer is closed here.
            if (response.code != 200) response.close()
            if (response.code == 400) {
                errorMessage = "Invalid input"
                return false
            }
            if (response.code == 401) {
                errorMessage = "Unauthorized"
                return false
            }
            if (response.code == 200) {
                // string() reads the whole body and closes it. getString and getInt throw if a key
                // is missing or has the wrong type, and fields assigned before the failing key
                // stay updated.
                response.body!!.run {
                    val jsonStr = this.string()
                    val jsonObj = JSONObject(jsonStr)
                    TrackerSettings.serverAddress = jsonObj.getString("trackerAddress")
                    TrackerSettings.serverPort = jsonObj.getInt("trackerPort")
                    TrackerSettings.minTimeInterval = jsonObj.getInt("timeInterval")
                    TrackerSettings.minDistance = jsonObj.getInt("minDistance")
                }

                return true
            }
            // 404 means the server holds no registration for this tracker id.
            if (response.code == 404) {
                errorMessage = "Tracker registration not found. Please register tracker first."
                return false
            }
            errorMessage = "Status code ${response.code}"
            return false
        } catch (ex: Exception) {
            ex.printStackTrace()
            errorMessage = "Error fetching tracker settings!"
            return false
        }
    }
}
