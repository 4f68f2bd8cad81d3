/*
 * A singleton that runs a location tracker and keeps its status, the last fix and the number of
 * cached points in LiveData. Each fix is sent as a text line over a TCP stream, or stored in the
 * local database while the stream is down. startTracker sets NOT_CONNECTED, opens the stream on an
 * IO coroutine and enables GNSS updates, and the stream callbacks then switch the status between
 * RUNNING and NOT_CONNECTED. Each time the status becomes RUNNING, the observer set up at init
 * sends the cached points. refreshState reconnects only after a recorded stream error.
 */
package com.jalvilin.gpstracker.tracker

import android.location.Location
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.jalvilin.gpstracker.connections.IConnectionStreamListener
import com.jalvilin.gpstracker.connections.TcpClientStream
import com.jalvilin.gpstracker.database.appDb
import com.jalvilin.gpstracker.database.TrackerPoint
import com.jalvilin.gpstracker.ui.MapViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TrackerSystem : IConnectionStreamListener{
    var tcpStream: TcpClientStream? = null
    /**
     * Set by the failure and disconnect callbacks and cleared on connect or on a new attempt, so
     * refreshState does not open a second stream while an attempt is still pending.
     */
    var tcpError: Boolean = false

    val trackerStatus = MutableLiveData(TrackerStatus.NOT_STARTED)
    val lastLocation = MutableLiveData<Location?>(null)
    val cachedPointCount = MutableLiveData<Int>(0)


    init {
        // Once the tracker is running, send the cached points and drop them from the database
        trackerStatus.observeForever {
            if (it == TrackerStatus.RUNNING) {
                CoroutineScope(Dispatchers.IO).launch {
                    val items = appDb.trackerPointDao().getAll()
                    // Each point is deleted only after its write returns, so a point whose write
                    // throws stays cached for the next switch to RUNNING.
                    for (item in items) {
                        try {
                            tcpStream!!.writeLine(item.message)
                            appDb.trackerPointDao().delete(item)
                        }
                        catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    cachedPointCount.postValue(appDb.trackerPointDao().getCount())
                }
            }
        }
    }

    fun startTracker() {
        Log.e("TRACKER", "Starting Tracker Service")
        // A second call while started returns here, so no extra stream is opened.
        if (trackerStatus.value!!.isStarted)
            return

        Log.e("TRACKER", "Starting Tracker")
        // The status is NOT_CONNECTED before the connect starts, so fixes that arrive meanwhile
        // are cached, not written to a stream that is not yet open.
        trackerStatus.value = TrackerStatus.NOT_CONNECTED
        connectTcp()

        InternalGnssLocationProvider.enableLocationUpdates()
    }

    fun stopTracker() {
        trackerStatus.value = TrackerStatus.NOT_STARTED
        if (tcpStream != null)
            tcpStream!!.close()

        InternalGnssLocationProvider.disableLocationUpdates()
    }

    fun onLocationChanged(location: Location) {
        lastLocation.postValue(location)
        if (trackerStatus.value == TrackerStatus.LOCATION_DISABLED)
            // This uses setValue, which LiveData allows only on the main thread, so this path
            // expects onLocationChanged to be called there.
            trackerStatus.value = TrackerStatus.RUNNING

        CoroutineScope(Dispatchers.IO).launch {
            postLocation(location)
        }
    }

    internal fun postLocation(location: Location) {
        if (trackerStatus.value == TrackerStatus.NOT_STARTED)
            return

        val msg = LocationHelper.getTrackerDataString(location)
        MapViewModel.addPoint(location)

        // NOT_STARTED drops the fix and NOT_CONNECTED caches it. Any status other than RUNNING,
        // such as LOCATION_DISABLED, only adds the point to the map. Because the status is read on
        // an IO thread and changed with postValue, it can lag a pending change.
        if (trackerStatus.value == TrackerStatus.NOT_CONNECTED) {
            appDb.trackerPointDao().insert(TrackerPoint(0, msg, false))
            cachedPointCount.postValue(appDb.trackerPointDao().getCount())
            return
        }

        if (trackerStatus.value == TrackerStatus.RUNNING) {
            // A closed stream seen while RUNNING marks the tracker NOT_CONNECTED and caches this
            // fix, so it is not lost.
            if (tcpStream != null && !tcpStream!!.isOpen()){
                trackerStatus.postValue(TrackerStatus.NOT_CONNECTED)
                appDb.trackerPointDao().insert(TrackerPoint(0, msg, false))
                cachedPointCount.postValue(appDb.trackerPointDao().getCount())
                return
            }

            tcpStream?.writeLine(msg)
        }
    }

    override fun onStreamConnected() {
        tcpError = false
        // After stopTracker the status stays NOT_STARTED, so late stream events cannot restart it.
        if (trackerStatus.value != TrackerStatus.NOT_STARTED)
            trackerStatus.postValue(TrackerStatus.RUNNING)
    }

    override fun onDataReceived(data: ByteArray) {
    }

    override fun onStreamDisconnected() {
        tcpError = true
        Log.w("TCP", "TCP Disconnected")
        if (trackerStatus.value != TrackerStatus.NOT_STARTED)
            trackerStatus.postValue(TrackerStatus.NOT_CONNECTED)
    }

    override fun onStreamConnectionFailed(ex: Exception) {
        Log.w("TCP", "TCP Error")
        ex.printStackTrace()
        tcpError = true
        if (trackerStatus.value != TrackerStatus.NOT_STARTED)
            trackerStatus.postValue(TrackerStatus.NOT_CONNECTED)
    }

    fun connectTcp() {
        CoroutineScope(Dispatchers.IO).launch {
            Log.w("TCP", "Connecting TCP")
            if (tcpStream != null && tcpStream!!.isOpen())
                tcpStream?.close()

            // A new stream is built on every attempt from the current settings, so a changed
            // server address or port takes effect on reconnect.
            tcpStream = TcpClientStream(
                TrackerSettings.serverAddress,
                TrackerSettings.serverPort
            )

            tcpStream?.connectionListener = this@TrackerSystem
            tcpError = false
            tcpStream?.open()
        }
    }

    fun refreshState() {
        if (trackerStatus.value == TrackerStatus.NOT_STARTED)
            return

        if (tcpStream == null || (tcpStream != null && !tcpStream!!.isOpen())) {
            trackerStatus.postValue(TrackerStatus.NOT_CONNECTED)

            if (tcpError)
                connectTcp()
        }
    }

    override fun onStreamDataRateUpdate(dataRate: Int, totalByteCount: Long) {

    }
}
