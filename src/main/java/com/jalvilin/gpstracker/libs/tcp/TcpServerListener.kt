/*
 * Callbacks TcpServer fires as it starts, accepts a client, fails or stops.
 */
package com.jalvilin.gpstracker.libs.tcp

interface TcpServerListener {
    fun tcpServerStarted()
    fun tcpServerClientConnected(client: TcpServerClient)
    fun tcpError(ex: Exception)
    fun tcpServerStopped()
}
