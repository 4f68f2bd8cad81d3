/*
 * Checks three tracking rules under Robolectric: how a fix is written as an HQ line, the filter
 * that passes a fix on only after enough movement or enough time, and what posting a fix does when
 * tracking is stopped or the stream is closed. Each test sets fields of the shared objects
 * TrackerSettings, InternalGnssLocationProvider and TrackerSystem directly, then reads the result
 * back from them or from the point database.
 */
package com.jalvilin.gpstracker.tracker

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.jalvilin.gpstracker.connections.TcpClientStream
import com.jalvilin.gpstracker.database.appDb
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TrackerRulesTest {
    /**
     * Builds a fix at the given point. The time defaults to now, so only callers that pass a time
     * control its timestamp.
     */
    private fun location(lat: Double, lon: Double, time: Long = System.currentTimeMillis()) =
        Location("gps").apply { latitude = lat; longitude = lon; this.time = time }

    @Test
    fun hqLineCarriesHemispheresPaddedDegreesAndUtcTimeAndDate() {
        // A zone away from UTC and a locale that writes decimal commas mean the expected line can
        // only match if time, date and numbers are written in UTC with dots.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        Locale.setDefault(Locale.GERMANY)
        val id = TrackerSettings.trackerId.value
        // 2012-12-15 12:12:12 UTC
        val south = location(-12.5, -34.25, 1355573532000).apply { speed = 10f; bearing = 45f }
        // Worked numbers: -12.5 gives 12 degrees and 30.0000 minutes with S. -34.25 gives 034 and
        // 15.0000 with W. 10 m/s gives 019.44 knots, bearing 45 gives 045, and the UTC time and
        // date give 121212 and 151212.
        assertEquals("*HQ,$id,V1,121212,A,1230.0000,S,03415.0000,W,019.44,045,151212,FFFF9FFF,429,02,103,392#",
            LocationHelper.getTrackerDataString(south))
        val north = location(1.5, 5.25, 1355573532000)
        // Fields 5 to 10 of the split run from latitude to bearing. Degrees pad to two digits for
        // latitude and three for longitude, and a fix with no speed or bearing set gives zeros.
        assertEquals("0130.0000,N,00515.0000,E,000.00,000",
            LocationHelper.getTrackerDataString(north).split(",").subList(5, 11).joinToString(","))
    }

    @Test
    fun fixIsReportedOnlyPastMinDistanceOrMaxTimeInterval() {
        TrackerSettings.minDistance = 20
        val provider = InternalGnssLocationProvider
        // Baseline point and time. Because the time is now, only distance can pass the next two
        // fixes.
        provider.lastLocation = LatLng(27.0, 85.0)
        provider.lastUpdateTime = System.currentTimeMillis()

        // 0.0001 degrees of latitude is below the 20 m minimum, so the stored point stays at 27.0.
        provider.onLocationChanged(location(27.0001, 85.0))   // about 11 m
        assertEquals(27.0, provider.lastLocation.latitude, 0.0)
        provider.onLocationChanged(location(27.0003, 85.0))   // about 33 m
        assertEquals(27.0003, provider.lastLocation.latitude, 0.0)
        // Same place, but stamped 1 s past the maximum interval, so only the time rule can report
        // it.
        val late = System.currentTimeMillis() + TrackerSettings.maxTimeInterval + 1000
        provider.onLocationChanged(location(27.0003, 85.0, late))
        // Runs the main looper's queued work before TrackerSystem.lastLocation is read.
        ShadowLooper.idleMainLooper()
        assertEquals(late, TrackerSystem.lastLocation.value!!.time)
    }

    @Test
    fun postLocationIgnoresStoppedTrackerAndCachesWhenStreamClosed() {
        // Tracking is not RUNNING here, so the fix is neither sent nor stored.
        TrackerSystem.postLocation(location(1.0, 1.0))
        assertEquals(0, appDb.trackerPointDao().getCount())

        // Connects to loopback port 9, where nothing is expected to accept, so the post below
        // finds the stream closed.
        TrackerSystem.tcpStream = TcpClientStream("127.0.0.1", 9)
        TrackerSystem.trackerStatus.value = TrackerStatus.RUNNING
        ShadowLooper.idleMainLooper()
        TrackerSystem.postLocation(location(1.0, 1.0))
        ShadowLooper.idleMainLooper()
        // The failed send drops the status to NOT_CONNECTED and keeps the point in the database,
        // counted as cached.
        assertEquals(TrackerStatus.NOT_CONNECTED, TrackerSystem.trackerStatus.value)
        assertEquals(1, appDb.trackerPointDao().getCount())
        assertEquals(1, TrackerSystem.cachedPointCount.value)
    }
}
