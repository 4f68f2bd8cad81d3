/*
 * Counts bytes passed through a stream and turns them into a bytes-per-second rate. dataReceived
 * adds to a running total and to the current window, opening the window on first use. updateRate
 * divides the window's bytes by its elapsed milliseconds, reports the rate and total through
 * onDataRateUpdate, and then starts a new window.
 */
package com.jalvilin.gpstracker.connections

class DataRateMonitor
{
    private var lastUpdate : Long = 0
    private var byteCount : Int = 0
    var currentDataRate : Int = 0
        private set
    var totalByteCount : Long = 0
        private set
    var onDataRateUpdate = { _ : Int, _ : Long -> }

    fun reset()
    {
        lastUpdate = 0
        byteCount = 0
        totalByteCount = 0
        currentDataRate = 0
    }

    fun updateRate()
    {
        val timeSinceUpdate = System.currentTimeMillis() - lastUpdate
        if ( timeSinceUpdate <= 0 )
            return

        // bytes per second since the last update
        currentDataRate = (byteCount * 1000 / timeSinceUpdate).toInt()
        onDataRateUpdate(currentDataRate, totalByteCount)
        lastUpdate = System.currentTimeMillis()
        byteCount = 0
    }

    fun dataReceived(receivedCount : Int)
    {
        totalByteCount += receivedCount
        byteCount += receivedCount
        // A lastUpdate of zero means no window is open yet, so the first chunk starts one instead
        // of being measured from the epoch.
        if ( lastUpdate == 0L )
        {
            lastUpdate = System.currentTimeMillis()
            byteCount = receivedCount
        }
    }
}
