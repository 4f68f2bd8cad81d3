package com.jalvilin.gpstracker.libs.tcp

import java.io.DataOutputStream
import java.io.InputStream
import java.net.Socket

/**
 * One client accepted by TcpServer. Its own thread reads the socket; closeFlag turns true when
 * the client goes away, and TcpServer then closes and drops it.
 */
class TcpServerClient(val id: Int, private val socket: Socket) {

    private val reader: InputStream = socket.getInputStream()
    private val writer = DataOutputStream(socket.getOutputStream())

    @Volatile
    var closeFlag = false

    private val readThread = Thread {
        val buffer = ByteArray(TCP_BUFFER_SIZE)
        try {
            while (!closeFlag && reader.read(buffer) >= 0) {
            }
        } catch (ex: Exception) {
        }
        closeFlag = true
    }

    init {
        readThread.start()
    }

    fun write(data: ByteArray) {
        writer.write(data)
        writer.flush()
    }

    fun close() {
        closeFlag = true
        try {
            reader.close()
            writer.close()
        } catch (ex: Exception) {
        }
        socket.close()
        readThread.interrupt()
    }
}
