/*
 * Drives the tracker end to end under Robolectric. The Track button asks to start TrackerService,
 * the test builds the service from that intent, simulated fixes go out as HQ lines to the shared
 * backend's TCP receiver, and a second tap stops it. Before each test, registerAndLaunch clears
 * the backend's received lines, launches the activity with permissions and registers the tracker
 * if it is not registered yet. The tests also check that fixes made while disconnected are cached
 * and sent after reconnecting, and that location updates are requested again when a provider is
 * turned back on.
 */
package com.jalvilin.gpstracker.tracker

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.TextView
import com.jalvilin.gpstracker.R
import com.jalvilin.gpstracker.backend
import com.jalvilin.gpstracker.TrackerRegistration
import com.jalvilin.gpstracker.launchWithPermissions
import com.jalvilin.gpstracker.onIo
import com.jalvilin.gpstracker.ui.MapViewModel
import com.jalvilin.gpstracker.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackerServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    /**
     * A getter, so the shadow is looked up again on each use. Requests are read and fixes are
     * simulated through the manager that InternalGnssLocationProvider holds.
     */
    private val locationManager get() = shadowOf(InternalGnssLocationProvider.locationManager)

    @Before
    fun registerAndLaunch() {
        // The received lines are shared across tests, so they are cleared to keep each test's
        // checks to the lines it sent itself.
        backend.receivedLines.clear()
        activity = launchWithPermissions()
        if (!TrackerRegistration.isRegistered())
            assertTrue(onIo { TrackerRegistration.registerTracker("Ann", "555", "Car", "secret") })
    }

    /**
     * Robolectric only records a service start and does not run the service. So this taps Track,
     * takes the recorded intent, creates and starts the service by hand, and waits for RUNNING.
     */
    private fun startTracking(): ServiceController<TrackerService> {
        activity.findViewById<Button>(R.id.btnTrack).performClick()
        var intent: Intent? = null
        // nextStartedService takes the intent off Robolectric's record, and also keeps it for
        // building the service.
        waitFor("service start") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        val service = Robolectric.buildService(TrackerService::class.java, intent).create().startCommand(0, 1)
        waitFor("RUNNING") { TrackerSystem.trackerStatus.value == TrackerStatus.RUNNING }
        return service
    }

    /**
     * A GPS fix at the given latitude, with longitude 85.3 and stamped now.
     */
    private fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 85.3; time = System.currentTimeMillis()
    }

    @Test
    fun startSendsEachFixAndStopEndsTracking() {
        val service = startTracking()
        val status = activity.findViewById<TextView>(R.id.lblStatus)
        assertEquals(TrackerStatus.RUNNING.message, status.text)
        assertEquals(app.getColor(R.color.colorOk), status.currentTextColor)
        assertTrue(activity.findViewById<TextView>(R.id.lblTrackerSettings).text.contains("Time Interval: 10s"))
        assertTrue(TrackerSystem.tcpStream!!.isOpen())
        // single() fails unless exactly one GPS request is registered. Its 10000 ms interval
        // matches the 10 s shown in the settings label.
        val request = locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).single()
        assertEquals(10000L, request.intervalMillis)
        assertEquals(20f, request.minUpdateDistanceMeters)

        locationManager.simulateLocation(fix(27.7))
        waitFor("a line at the server") { backend.receivedLines.isNotEmpty() }
        // The line must start with *HQ, the current tracker id and V1, and end with #.
        assertTrue(backend.receivedLines[0].matches(Regex("\\*HQ,${TrackerSettings.trackerId.value},V1,.*#")))
        assertTrue(activity.findViewById<TextView>(R.id.lblLocation).text.contains("Lat: 27.7000000"))
        assertEquals(27.7, MapViewModel.points.last().latitude, 0.0)

        // The second tap only records a stop request, so the test checks that request and then
        // destroys the service itself.
        activity.findViewById<Button>(R.id.btnTrack).performClick()
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // Destroying the service resets the status, closes the stream and removes the GPS request.
        assertEquals(TrackerStatus.NOT_STARTED, TrackerSystem.trackerStatus.value)
        assertFalse(TrackerSystem.tcpStream!!.isOpen())
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun fixesWhileDisconnectedAreCachedThenSentOnReconnect() {
        val service = startTracking()
        // The stream is closed from the test side, and the app is expected to notice and report
        // NOT_CONNECTED.
        TrackerSystem.tcpStream!!.close()
        waitFor("NOT_CONNECTED") { TrackerSystem.trackerStatus.value == TrackerStatus.NOT_CONNECTED }

        locationManager.simulateLocation(fix(28.7))
        val cached = activity.findViewById<TextView>(R.id.lblDbStatus)
        // With no open stream the fix is stored, and the label shows the cached count.
        waitFor("a cached point") { cached.text == "Cached Points: 1" }
        assertTrue(backend.receivedLines.isEmpty())

        // The service's refresh reconnects; once RUNNING, the cached line is sent and deleted.
        ShadowLooper.idleMainLooper(TrackerService.REFRESH_INTERVAL, java.util.concurrent.TimeUnit.MILLISECONDS)
        // The wait covers both the cached line reaching the server and its deletion, shown as a
        // count of 0.
        waitFor("the cached line at the server") { backend.receivedLines.size == 1 && cached.text == "Cached Points: 0" }
        assertEquals(TrackerStatus.RUNNING, TrackerSystem.trackerStatus.value)
        // Stops the service so its stream and location requests end with the test.
        service.destroy()
    }

    @Test
    fun turningAProviderOnReenablesLocationUpdates() {
        val service = startTracking()
        // The receiver reads this app's location manager, the provider the one it first met.
        val managers = setOf(locationManager, shadowOf(app.getSystemService(LocationManager::class.java)))
        // setOf keeps only one entry if both shadows are the same object, so each manager is
        // switched once.
        managers.forEach { it.setProviderEnabled(LocationManager.GPS_PROVIDER, false) }
        managers.forEach { it.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false) }
        InternalGnssLocationProvider.disableLocationUpdates()
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        ShadowLooper.idleMainLooper()
        // After the broadcast, with GPS and network both off, no location listener is left.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())
        // A fused provider is kept while GPS is off.
        managers.forEach { it.setProviderEnabled(LocationManager.FUSED_PROVIDER, true) }
        InternalGnssLocationProvider.enableLocationUpdates()
        // Only the fused provider is on, so enabling updates registers exactly one fused request.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.FUSED_PROVIDER).size)

        managers.forEach { it.setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
        app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        ShadowLooper.idleMainLooper()
        // Turning GPS back on and broadcasting the change leads to one GPS request again.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
        service.destroy()
    }
}
