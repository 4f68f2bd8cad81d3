/*
 * Base for byte streams that report to an IConnectionStreamListener. Subclasses supply openStream,
 * closeStream, isOpen and byte writes, and open and close reset the shared DataRateMonitor before
 * delegating. The init block forwards rate updates to whatever listener is set when they fire, so
 * the listener can be assigned after construction.
 */
package com.jalvilin.gpstracker.connections

import android.util.Log

abstract class IConnectionStream
{
    var name : String = ""
    var connectionListener : IConnectionStreamListener? = null
    var dataRateMonitor = DataRateMonitor()

    init
    {
        dataRateMonitor.onDataRateUpdate = { dataRate: Int, totalBytes: Long ->
            connectionListener?.onStreamDataRateUpdate(dataRate, totalBytes)
        }
    }

    abstract fun isOpen(): Boolean

    protected abstract fun openStream()

    fun open()
    {
        dataRateMonitor.reset()
        openStream()
    }

    protected abstract fun closeStream()

    fun close()
    {
        // Exceptions from resetting or closing are swallowed, so close never throws to its caller.
        try
        {
            dataRateMonitor.reset()
            closeStream()
        }
        catch (e: Exception)
        {
        }
    }

    fun write(msg : String)
    {
        val data = msg.toByteArray()
        write(data)
    }

    fun writeLine(msg : String)
    {
        Log.e("GNSSOUT", msg)
        write(msg + "\r\n")
    }

    abstract fun write(data : ByteArray)
}
