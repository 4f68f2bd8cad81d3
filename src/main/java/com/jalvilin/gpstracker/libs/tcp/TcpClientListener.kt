/*
 * Callbacks TcpClient fires as its connection opens, loops, receives, closes or fails.
 */
package com.jalvilin.gpstracker.libs.tcp

interface TcpClientListener {
    fun tcpConnected()
    fun tcpReadDataLoop()
    fun tcpDataReceived(data: ByteArray)
    fun tcpDisconnected()
    fun tcpError(ex: Exception)
}
