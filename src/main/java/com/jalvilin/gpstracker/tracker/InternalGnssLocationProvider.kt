/*
 * Chooses a location provider, listens to it, and passes only meaningful fixes to TrackerSystem.
 * The choice is cached in bestProvider: getLastKnownLocation fills it lazily, while
 * enableLocationUpdates recomputes it after dropping any earlier registration. onLocationChanged
 * forwards a fix only if it moved far enough or waited long enough since the last accepted one.
 * The broadcast receiver re-runs enableLocationUpdates whenever providers change and GPS or
 * network is on.
 */
package com.jalvilin.gpstracker.tracker

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.location.LocationListenerCompat
import com.jalvilin.gpstracker.App
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import java.text.SimpleDateFormat
import java.util.Locale

object InternalGnssLocationProvider : LocationListenerCompat {

    //- Location Services
    val locationManager: LocationManager = App.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Stays null if no enabled provider matches or the lookup throws; a failed lookup keeps the
     * previous value.
     */
    private var bestProvider: String? = null

    /**
     * Starting at (0,0) and time zero, the first fix nearly always passes the filter, since its
     * timestamp minus zero is its full epoch value.
     */
    var lastLocation: LatLng = LatLng(0.0, 0.0)
    var lastUpdateTime: Long = 0

    private fun getBestLocationProvider() {
        try {
            //- Pick the best enabled provider matching the criteria
            val locCriteria = Criteria()
            locCriteria.accuracy = Criteria.ACCURACY_FINE
            locCriteria.powerRequirement = Criteria.NO_REQUIREMENT
            bestProvider = locationManager.getBestProvider(locCriteria, true)

            //- If best provider is FUSED and GPS is enabled as well, then give priority to GPS
            if (bestProvider == "fused" && locationManager.getProviders(true).contains(LocationManager.GPS_PROVIDER)) {
                bestProvider = LocationManager.GPS_PROVIDER
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun getLastKnownLocation(): Location? {
        try {
            // A provider chosen once is reused here until enableLocationUpdates picks again.
            if (bestProvider == null) {
                getBestLocationProvider()
            }

            var lastKnownLocation: Location? = null
            if (bestProvider != null) {
                // Null when the provider holds no cached fix yet.
                lastKnownLocation = locationManager.getLastKnownLocation(bestProvider!!)
            }
            return lastKnownLocation
        } catch (ex: SecurityException) {
            ex.printStackTrace() // Ignore and return
            return null
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    //-
    //- Enable or disable realtime location updates
    //-
    fun enableLocationUpdates() {
        // Removing first lets the new provider and settings replace an earlier registration of
        // this listener.
        disableLocationUpdates()

        // With neither permission granted, updates stay off because they were just removed.
        if (ActivityCompat.checkSelfPermission(App.appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(App.appContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        getBestLocationProvider()

        // Start listening for location updates
        if (bestProvider != null) {
            // minTimeInterval is in seconds, so 10 becomes 10000 ms; minDistance is passed on as
            // metres.
            locationManager.requestLocationUpdates(bestProvider!!, TrackerSettings.minTimeInterval * 1000L, TrackerSettings.minDistance.toFloat(), this)
        }
    }

    fun disableLocationUpdates() {
        try {
            locationManager.removeUpdates(this)
        } catch (ex: SecurityException) {
            ex.printStackTrace()
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        }
    }

    // Listen for location changes
    override fun onLocationChanged(location: Location) {
        // Check if the location has changed
        val newLatLng = LatLng(location.latitude, location.longitude)

        // Example: minDistance 50, moved 30 m and within maxTimeInterval, so dropped; lastLocation
        // stays put, so small moves add up against the last accepted point.
        if (
            SphericalUtil.computeDistanceBetween(lastLocation, newLatLng) > TrackerSettings.minDistance
            ||
            (location.time - lastUpdateTime) > TrackerSettings.maxTimeInterval
        ) {
            Log.e("LOC", "Location changed! t=" + SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(location.time))

            // Notify the tracker system
            TrackerSystem.onLocationChanged(location)

            // Wall-clock time, while the next check subtracts it from the fix's own timestamp.
            lastUpdateTime = System.currentTimeMillis()
            lastLocation = newLatLng
        }
    }

    //-
    //- Broadcast receiver for location provider updates (if user changes provider/ALS)
    //-
    val locationProviderStateListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) return
            if (intent == null) return

            if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                // If both are off, the existing registration is left untouched.
                if (isGpsEnabled || isNetworkEnabled) {
                    enableLocationUpdates() // re-enable location updates (with new settings)
                }
            }
        }
    }
}
