/*
 * Checks TrackerRegistration's register and settings-fetch calls against a loopback HttpServer.
 * The server answers each request with the next queued status-and-body pair and logs the request's
 * path and body. A test queues its answers first, then runs the call on the IO dispatcher through
 * onIo while the main looper keeps turning. The last test holds an answer back while the activity
 * is recreated and checks that the late answer neither crashes the app nor starts the tracker.
 */
package com.jalvilin.gpstracker

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.jalvilin.gpstracker.tracker.TrackerSettings
import com.jalvilin.gpstracker.tracker.TrackerStatus
import com.jalvilin.gpstracker.tracker.TrackerSystem
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.InetAddress
import java.net.InetSocketAddress

/** Registration's and the settings fetch's answers to each status, from a server that answers as told. */
@RunWith(RobolectricTestRunner::class)
class TrackerRegistrationTest {
    /**
     * The server and its queues live in the companion, so one server serves every test in this
     * JVM.
     */
    companion object {
        /**
         * Answers are taken in FIFO order, one per request. The server thread removes them under
         * the queue's own lock, and rotateWhileAsking holds that lock to delay an answer.
         */
        val answers = ArrayDeque<Pair<Int, String>>()
        /**
         * Each entry is the request URI, a space, then the body, in arrival order.
         */
        val requests = mutableListOf<String>()
        // Status 0 drops the connection unanswered, as a server that can't be reached.
        val server: HttpServer by lazy {
            // Port 0 lets the system pick a free loopback port, and backlog 0 means the default.
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { exchange ->
                    requests += exchange.requestURI.toString() + " " + exchange.requestBody.readBytes().decodeToString()
                    // The request is logged before this lock is taken, so a test holding the lock
                    // can see the request yet keep the answer back. An empty queue makes
                    // removeFirst throw inside the handler.
                    val (code, body) = synchronized(answers) { answers.removeFirst() }
                    if (code == 0) return@createContext exchange.close()
                    // Length -1 sends no body. The character count equals the byte count for the
                    // ASCII bodies used here.
                    exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
                    exchange.responseBody.use { it.write(body.toByteArray()) }
                }
                start()
                // address.port is read after binding, giving the real port. tracker.api is pointed
                // at /TrackerApi on this server.
                System.setProperty("tracker.api", "http://127.0.0.1:${address.port}/TrackerApi")
            }
        }
    }

    init {
        // Touching the lazy server starts it and sets tracker.api before any test in this class
        // runs.
        server
    }

    /**
     * Queues one empty-bodied answer per code, in order. For example, register(409, 200) answers
     * the first request with 409 and the retry with 200.
     */
    private fun register(vararg codes: Int): Boolean {
        codes.forEach { answers += it to "" }
        return onIo { TrackerRegistration.registerTracker("Ann", "555", "Car", "secret") }
    }

    /**
     * Queues a single answer and runs fetchTrackerSettings on the IO dispatcher.
     */
    private fun fetch(code: Int, body: String = ""): Boolean {
        answers += code to body
        return onIo { TrackerRegistration.fetchTrackerSettings() }
    }

    @Test
    fun registerAnswersEachStatus() {
        assertFalse(register(400))
        assertEquals("Invalid input", TrackerRegistration.errorMessage)
        assertFalse(register(401))
        assertEquals("Unauthorized", TrackerRegistration.errorMessage)
        assertFalse(register(500))
        // A status with no message of its own falls back to Status code followed by the number.
        assertEquals("Status code 500", TrackerRegistration.errorMessage)
        assertFalse(TrackerRegistration.isRegistered())

        val firstId = TrackerSettings.trackerId.value!!
        requests.clear()
        // A 409 on the first id makes registration generate a new id and send again; the second
        // request gets 200.
        assertTrue(register(409, 200))
        // The first request carried the old id, and registration ends up under a newly generated
        // one.
        assertTrue(requests[0].contains("\"trackerId\":\"$firstId\""))
        assertNotEquals(firstId, TrackerSettings.trackerId.value)
        assertTrue(requests[1].startsWith("/TrackerApi/RegisterTracker") && requests[1].contains(TrackerSettings.trackerId.value!!))
        assertTrue(TrackerRegistration.isRegistered())
        assertEquals("Car", TrackerRegistration.getVehicleType())

        // Unregistering clears the stored details, so the name reads back as empty.
        TrackerRegistration.unregisterTracker()
        assertFalse(TrackerRegistration.isRegistered())
        assertEquals("", TrackerRegistration.getName())

        // Status 0 drops the connection, giving the generic registration error.
        assertFalse(register(0))
        assertEquals("Error registering tracker!", TrackerRegistration.errorMessage)
    }

    @Test
    fun fetchSettingsAnswersEachStatus() {
        // A full 200 answer returns true, clears errorMessage, and stores the port and interval in
        // TrackerSettings.
        assertTrue(fetch(200, """{"trackerAddress":"127.0.0.1","trackerPort":5000,"timeInterval":10,"minDistance":20}"""))
        assertEquals("", TrackerRegistration.errorMessage)
        // The fetch is a GET carrying the id as a query parameter, with an empty body, so the
        // logged line ends with a space.
        assertEquals("/TrackerApi/GetTrackingSettings?trackerId=${TrackerSettings.trackerId.value} ", requests.last())
        assertEquals(5000, TrackerSettings.serverPort)
        assertEquals(10, TrackerSettings.minTimeInterval)

        assertFalse(fetch(404))
        assertEquals("Tracker registration not found. Please register tracker first.", TrackerRegistration.errorMessage)
        assertFalse(fetch(401))
        assertEquals("Unauthorized", TrackerRegistration.errorMessage)
        // With only trackerAddress present the fetch fails, yet the address has already been
        // stored, so fields are set as they are read.
        assertFalse(fetch(200, """{"trackerAddress":"10.0.0.9"}"""))
        assertEquals("Error fetching tracker settings!", TrackerRegistration.errorMessage)
        assertEquals("10.0.0.9", TrackerSettings.serverAddress)

        // A dropped connection gives the same generic fetch error as a malformed answer.
        assertFalse(fetch(0))
        assertEquals("Error fetching tracker settings!", TrackerRegistration.errorMessage)
    }

    /** The server holds its answer while the screen that asked is rotated away, then sends it. */
    private fun rotateWhileAsking(screen: ActivityController<MainActivity>, ask: () -> Unit) {
        // An empty 200 is queued for the request that is about to be sent.
        answers += 200 to ""
        // While this lock is held, the server handler waits at its removeFirst, so the answer
        // stays back until the block ends.
        synchronized(answers) {
            val asked = requests.size
            ask()
            // The handler logs the request before it blocks, so a growing log means the request
            // has arrived.
            waitFor("the request") { requests.size > asked }
            // The screen is recreated while its request is still pending. The answer goes out once
            // the lock is released.
            screen.recreate()
        }
        // An empty queue means the handler has taken the answer. The sleep and the idle then let
        // the app's callback run and post to the main thread.
        waitFor("the answer") { answers.isEmpty() }
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun aRotatedScreenDropsItsRegistrationAndSettingsFetch() {
        val crashes = mutableListOf<Throwable>()
        // Collects uncaught exceptions from any thread, so a crash in a late callback shows up in
        // the list.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        // Unregistering first makes the launch open the registration dialog.
        TrackerRegistration.unregisterTracker()
        launchWithPermissions()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        rotateWhileAsking(screen) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // All three text fields are filled so the dialog's checks pass and the request is
            // sent.
            listOf(R.id.txtName, R.id.txtContact, R.id.txtPassword).forEach { dialog.findViewById<EditText>(it)!!.setText("Ann") }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The Track button asks for the tracker settings, and the screen is recreated while that
        // answer is held.
        rotateWhileAsking(screen) { screen.get().findViewById<Button>(R.id.btnTrack).performClick() }
        assertEquals(listOf<Throwable>(), crashes)
        // The late settings answer must not start the tracker.
        assertEquals(TrackerStatus.NOT_STARTED, TrackerSystem.trackerStatus.value)
    }
}
