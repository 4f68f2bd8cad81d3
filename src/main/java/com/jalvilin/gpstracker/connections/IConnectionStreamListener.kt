/*
 * Callbacks a connection stream raises for incoming data, rate updates and connection state
 * changes.
 */
package com.jalvilin.gpstracker.connections

interface IConnectionStreamListener
{
    fun onDataReceived(data: ByteArray)
    fun onStreamDataRateUpdate(dataRate: Int, totalByteCount: Long)

    fun onStreamConnected()
    fun onStreamDisconnected()
    fun onStreamConnectionFailed(ex: Exception)
}
