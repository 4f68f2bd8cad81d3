/*
 * Tests the library pieces under Robolectric. These are TcpServer on real loopback sockets,
 * TcpClientStream's connect, read, write, close and failure reports, DataRateMonitor's rate,
 * MessageDialog's buttons, the OkHttp await extension, and small helpers: round,
 * ignoreAllSSLErrors and the permission lists per SDK level. Callbacks arriving on other threads
 * are gathered in CopyOnWriteArrayLists and waited on with waitFor, which keeps the main looper
 * running.
 */
package com.jalvilin.gpstracker.libs

import android.Manifest
import android.app.AlertDialog
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.jalvilin.gnssmaster.REQUIRED_PERMISSIONS
import com.jalvilin.gnssmaster.REQUIRED_PERMISSIONS_R
import com.jalvilin.gnssmaster.REQUIRED_PERMISSIONS_S
import com.jalvilin.gnssmaster.getAllPermissions
import com.jalvilin.gnssmaster.permissionsAllAvailable
import com.jalvilin.gpstracker.MainActivity
import com.jalvilin.gpstracker.R
import com.jalvilin.gpstracker.connections.DataRateMonitor
import com.jalvilin.gpstracker.connections.IConnectionStreamListener
import com.jalvilin.gpstracker.connections.TcpClientStream
import com.jalvilin.gpstracker.dialogs.MessageDialog
import com.jalvilin.gpstracker.extensions.await
import com.jalvilin.gpstracker.extensions.ignoreAllSSLErrors
import com.jalvilin.gpstracker.libs.tcp.TcpServer
import com.jalvilin.gpstracker.libs.tcp.TcpServerClient
import com.jalvilin.gpstracker.libs.tcp.TcpServerListener
import com.jalvilin.gpstracker.onIo
import com.jalvilin.gpstracker.tracker.round
import com.jalvilin.gpstracker.waitFor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.IOException
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class LibsTest {
    @Test
    fun tcpServerTellsOfClientsBroadcastsAndDropsClosedOnes() {
        // A free port is found by binding port 0 and closing that socket at once.
        val port = ServerSocket(0).use { it.localPort }
        val connected = CopyOnWriteArrayList<TcpServerClient>()
        var started = false
        val server = TcpServer(port)
        server.listener = object : TcpServerListener {
            override fun tcpServerStarted() { started = true }
            override fun tcpServerClientConnected(client: TcpServerClient) { connected += client }
            override fun tcpError(ex: Exception) {}
            override fun tcpServerStopped() {}
        }
        server.start()
        // The server starts on its own thread; connecting before tcpServerStarted could be
        // refused.
        waitFor("the server socket") { started }
        val a = Socket("127.0.0.1", port)
        val b = Socket("127.0.0.1", port)
        // Both the listener callbacks and the server's own client count must reach two.
        waitFor("two clients") { connected.size == 2 && server.clientCount == 2 }
        // A single write goes out to each connected client.
        server.write("hi\n".toByteArray())
        assertEquals("hi", a.getInputStream().bufferedReader().readLine())
        assertEquals("hi", b.getInputStream().bufferedReader().readLine())
        b.close()
        // Closing b ends its client's read loop, which sets closeFlag, and the server then drops
        // that client.
        waitFor("the closed client dropped") { server.clientCount == 1 }
        server.stop()
        assertFalse(server.isServerRunning)
    }

    @Test
    fun tcpClientStreamConnectsReadsWritesCountsAndReportsFailure() {
        val events = CopyOnWriteArrayList<String>()
        val listener = object : IConnectionStreamListener {
            override fun onDataReceived(data: ByteArray) { events += String(data) }
            override fun onStreamDataRateUpdate(dataRate: Int, totalByteCount: Long) {}
            override fun onStreamConnected() { events += "connected" }
            override fun onStreamDisconnected() { events += "disconnected" }
            override fun onStreamConnectionFailed(ex: Exception) { events += "failed" }
        }
        ServerSocket(0).use { serverSocket ->
            val stream = TcpClientStream("127.0.0.1", serverSocket.localPort).apply { connectionListener = listener }
            stream.open()
            // accept blocks until the stream's connection arrives.
            val peer = serverSocket.accept()
            waitFor("connected") { stream.isOpen() && "connected" in events }
            peer.getOutputStream().write("ping".toByteArray())
            waitFor("data") { "ping" in events }
            stream.writeLine("pong")
            assertEquals("pong", peer.getInputStream().bufferedReader().readLine())
            assertEquals(10L, stream.dataRateMonitor.totalByteCount)
            stream.close()
            assertFalse(stream.isOpen())
            // The disconnect is checked without waiting, so close reports it before returning.
            assertTrue("disconnected" in events)

            // A peer that closes its side ends the stream, reported as a disconnect.
            val closedByPeer = TcpClientStream("127.0.0.1", serverSocket.localPort)
            // The delegate reuses the first listener for every other event and tags this stream's
            // disconnect separately.
            closedByPeer.connectionListener = object : IConnectionStreamListener by listener { override fun onStreamDisconnected() { events += "peer closed" } }
            closedByPeer.open()
            // The peer closes right after accepting, which the stream must notice as a disconnect.
            serverSocket.accept().close()
            waitFor("the peer's close noticed") { "peer closed" in events && !closedByPeer.isOpen() }
        }
        // The test expects a connection to port 9 to be refused, which reaches
        // onStreamConnectionFailed.
        TcpClientStream("127.0.0.1", 9).apply { connectionListener = listener }.open()
        waitFor("failure") { "failed" in events }
    }

    @Test
    fun dataRateMonitorGivesBytesPerSecondSinceLastUpdate() {
        var reported = -1
        val monitor = DataRateMonitor().apply { onDataRateUpdate = { rate, _ -> reported = rate } }
        monitor.dataReceived(5000)
        Thread.sleep(500)
        monitor.updateRate()
        // 5000 bytes over at least 500 ms gives at most 10000 bytes per second; the 5000 floor
        // allows up to one second to pass.
        assertTrue(reported in 5000..10000)
        assertEquals(reported, monitor.currentDataRate)
        monitor.reset()
        // reset zeroes the running byte total.
        assertEquals(0L, monitor.totalByteCount)
    }

    @Test
    fun messageDialogButtonsCloseOnlyWhenTheirListenerSaysSo() {
        // Granting permissions first keeps MainActivity from raising its own permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() as FragmentActivity
        val fromIds = MessageDialog.create(R.string.app_name, R.string.permission_error_message, R.string.retry)
        var clicks = 0
        // A listener that returns false keeps the dialog open after its button is clicked.
        fromIds.positiveButtonClickListener = { clicks++; false }
        fromIds.show(activity.supportFragmentManager, "")
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("GPS Tracker", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing && clicks == 1)

        // This overload takes plain strings. The HTML message is rendered, so the shown text has
        // no tags.
        MessageDialog.create("T", "<b>M</b>", "Yes", "No").show(activity.supportFragmentManager, "")
        ShadowLooper.idleMainLooper()
        val second = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("M", shadowOf(second).message.toString())
        // A button with no listener closes the dialog.
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertFalse(second.isShowing)
    }

    @Test
    fun awaitResumesWithAnyResponseAndThrowsOnTransportFailure() {
        val client = OkHttpClient()
        ServerSocket(0).use { serverSocket ->
            Thread { serverSocket.accept().use { it.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray()) } }.start()
            // await resumes with any HTTP answer, a 404 included, rather than throwing.
            val response = onIo { client.newCall(Request.Builder().url("http://127.0.0.1:${serverSocket.localPort}/").build()).await() }
            assertEquals(404, response.code)
        }
        // A refused connection comes out of await as an IOException whose cause is the
        // ConnectException.
        val failure = onIo { runCatching { client.newCall(Request.Builder().url("http://127.0.0.1:9/").build()).await(true) }.exceptionOrNull() }
        assertTrue(failure is IOException && failure.cause is ConnectException)
    }

    @Test
    fun smallHelpers() {
        // Rounding to two places turns 3.14159 into 3.14.
        assertEquals(3.14, 3.14159.round(2), 0.0)
        val builder = OkHttpClient.Builder().ignoreAllSSLErrors().build()
        // The client built this way has the same hostname verifier object as HttpsURLConnection's
        // default.
        assertEquals(HttpsURLConnection.getDefaultHostnameVerifier(), builder.hostnameVerifier)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Permissions are not yet granted, so the check fails until every permission from
        // getAllPermissions is granted.
        assertFalse(permissionsAllAvailable(activity))
        shadowOf(activity.application).grantPermissions(*getAllPermissions())
        assertTrue(permissionsAllAvailable(activity))

        for ((sdk, list) in listOf(29 to REQUIRED_PERMISSIONS, 30 to REQUIRED_PERMISSIONS_R, 35 to REQUIRED_PERMISSIONS_S)) {
            // SDK_INT is set by reflection to select each list: 29 selects REQUIRED_PERMISSIONS,
            // 30 selects the R list, and 35 selects the S list.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            assertArrayEquals(list, getAllPermissions())
        }
    }
}
