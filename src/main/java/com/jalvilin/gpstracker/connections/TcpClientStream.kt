/*
 * Adapts a TcpClient to IConnectionStream. open, close and isOpen delegate to the client, and the
 * client's callbacks are relayed to the stream's listener. Written and received byte counts both
 * feed the same DataRateMonitor, so the reported rate mixes both directions.
 */
package com.jalvilin.gpstracker.connections

import com.jalvilin.gpstracker.libs.tcp.TcpClient
import com.jalvilin.gpstracker.libs.tcp.TcpClientListener

class TcpClientStream(val address : String, val port: Int) : IConnectionStream(), TcpClientListener
{
    val client = TcpClient(address, port)

    init
    {
        client.listener = this
    }

    override fun openStream()
    {
        client.connect()
    }

    override fun closeStream()
    {
        client.stop()
    }

    override fun isOpen(): Boolean
    {
        return client.isConnected
    }

    override fun write(data : ByteArray)
    {
        if ( client.isConnected )
        {
            client.write(data)
            dataRateMonitor.dataReceived(data.size)
        }
        else
            dataRateMonitor.dataReceived(0)
    }

    override fun tcpConnected()
    {
        connectionListener?.onStreamConnected()
    }

    override fun tcpDisconnected()
    {
        connectionListener?.onStreamDisconnected()
    }

    override fun tcpDataReceived(data: ByteArray)
    {
        dataRateMonitor.dataReceived(data.size)
        connectionListener?.onDataReceived(data)
    }

    override fun tcpError(ex: Exception)
    {
        connectionListener?.onStreamConnectionFailed(ex)
        closeStream()
    }

    override fun tcpReadDataLoop()
    {
    }
}
