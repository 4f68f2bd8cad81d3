package com.jalvilin.gpstracker.libs.tcp

import android.util.Log
import java.io.DataOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * One buffer per client is reused, so a single read delivers at most 16384 bytes.
 */
const val TCP_BUFFER_SIZE = 16*1024 // 16K
/**
 * Milliseconds a blocking read waits before timing out.
 */
const val TCP_SOCKET_TIMEOUT = 30*1000 // 30 seconds

/**
 * Owns one socket; connect() runs setup, the read loop and teardown on a background thread and
 * reports everything through listener.
 */
class TcpClient(val address: String, val port: Int) {

    private var connectionThread: Thread? = null
    private var socket: Socket? = null
    private var reader: InputStream? = null
    private var writer: DataOutputStream? = null

    private var stopClientRequested = false

    var listener: TcpClientListener? = null

    /**
     * A null socket counts as not connected, so this turns false once stop() has cleared it.
     */
    val isConnected: Boolean get() { return this.socket?.isConnected ?: false }

    fun connect() {
        // Start a thread that sets up the connection, reads from it and finally tears it down
        stopClientRequested = false

        connectionThread = Thread(ClientThread())
        connectionThread?.start()
    }

    fun stop() {
        // Properly close and de-referance socket before setting up new connection.
        // stopClientRequested flag stop the reading thread.
        stopClientRequested = true

        reader?.close()
        writer?.close()
        socket?.close()

        reader = null
        writer = null
        socket = null

        Log.e("TCP_SERVER", "Connection closed")
        listener?.tcpDisconnected()
    }

    fun write(data: ByteArray) {
        try {
            writer?.write(data)
        } catch (ex: Exception) {
            listener?.tcpError(ex)
        }
    }

    private fun setupSocket() {
        try {
            val inetAddress = InetAddress.getByName(this.address)
            socket = Socket(inetAddress, this.port)
            socket!!.keepAlive = true
            // Reads now throw SocketTimeoutException after 30 s of silence; the loop treats that
            // as a chance to recheck the stop flag.
            socket!!.soTimeout = TCP_SOCKET_TIMEOUT
            reader = socket!!.getInputStream()
            writer = DataOutputStream(socket!!.getOutputStream())

            listener?.tcpConnected()
        } catch (ex: Exception) {
            // stop() runs before tcpError, so the listener sees tcpDisconnected first.
            stop()
            listener?.tcpError(ex)
        }
    }

    private val readBuffer = ByteArray(TCP_BUFFER_SIZE)
    private fun readDataLoop() {
        // Read data until the socket is gone or a stop is requested
        while (this.socket != null && this.socket!!.isConnected) {

            if (stopClientRequested) break

            listener?.tcpReadDataLoop()

            var bytesRead = 0
            try {
                // read returns -1 at end of stream: the peer has closed, so the loop ends.
                bytesRead = reader!!.read(readBuffer)
                if (bytesRead < 0) break
            } catch (ex: SocketTimeoutException) {
                continue
            } catch (ex: Exception) {
                ex.printStackTrace()
                return
            }

            // Output RX Data
            if (bytesRead > 0) {
                // readBuffer is reused on the next pass, so only the bytes read are copied out; 5
                // bytes read gives a 5-byte array.
                val bytes = ByteArray(bytesRead)
                System.arraycopy(readBuffer, 0, bytes, 0, bytesRead)
                listener?.tcpDataReceived(bytes)
            }
        }
    }

    inner class ClientThread : Runnable {
        override fun run() {
            setupSocket()
            readDataLoop()
            // Runs however the loop ended: a stop request, a read error or a lost socket.
            stop()
        }
    }
}
