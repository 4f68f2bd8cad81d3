package com.jalvilin.gpstracker.libs.tcp

import android.util.Log
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One thread accepts clients and a second closes and removes flagged clients every 500 ms.
 */
class TcpServer(val port: Int) {

    val TAG = "TCPSVR"

    private var serverSocket: ServerSocket? = null

    private var serverThread: Thread? = null
    private var clientThread: Thread? = null

    // The accept thread, the client thread and stop() change it at once: iterations see a snapshot.
    private val clients = CopyOnWriteArrayList<TcpServerClient>()
    private var nextClientId = 0

    private var isRunning = false

    val clientCount: Int get() { return this.clients.size }
    val isServerRunning: Boolean get() { return this.isRunning }

    var listener: TcpServerListener? = null

    fun start() {
        this.isRunning = true

        serverThread = Thread(ServerThread())
        serverThread?.start()

        clientThread = Thread(ServerClientThread())
        clientThread?.start()
    }

    /**
     * Only the first call after start() closes and reports; the accept loop and ServerThread call
     * it again on their way out.
     */
    fun stop() {
        if (!this.isRunning) return
        this.isRunning = false

        serverSocket?.close()

        clients.forEach{ it.close() } // Close clients' socket and child threads
        clients.clear()
        // Client ids start again from 0 after a stop.
        this.nextClientId = 0

        Log.e("TCP_SERVER", "Connection closed")
        listener?.tcpServerStopped()
    }

    /**
     * A failing client is only flagged here, so this loop never changes the list it iterates;
     * ServerClientThread closes and removes it within about 500 ms.
     */
    fun write(data: ByteArray) {
        for (client in clients) {
            try {
                client.write(data)
            } catch (ex: Exception) {
                // Let TCP Server Thread remove/close this client
                client.closeFlag = true
            }
        }
    }

    private fun setupSocket() {
        try {
            serverSocket = ServerSocket(port)

            listener?.tcpServerStarted()
        } catch (ex: Exception) {
            stop()
            listener?.tcpError(ex)
        }
    }

    private fun acceptClientsLoop() {
        // Accept new clients while the server is running
        while (isRunning) {
            try {
                if (serverSocket != null) {
                    // Blocks until a client connects; closing serverSocket in stop() makes it
                    // throw with isRunning already clear, and any other failure reaches the catch,
                    // whose stop() clears it; either way the loop ends.
                    val socket = serverSocket!!.accept()
                    Log.i(TAG, "New client: $socket")
                    val client = TcpServerClient(nextClientId, socket)
                    clients.add(client)
                    listener?.tcpServerClientConnected(client)
                    // Ids grow by one per accepted client, so they stay unique until stop() resets
                    // them.
                    nextClientId++

                } else {
                    Log.e(TAG, "Couldn't create ServerSocket!")
                    stop()
                }
            } catch (ex: Exception) {
                stop()
            }
        }
    }

    inner class ServerThread : Runnable {
        override fun run() {
            setupSocket()
            acceptClientsLoop()
            stop()
        }
    }

    inner class ServerClientThread : Runnable {
        override fun run() {
            // Monitor readThread flag and if ready, close client streams and get rid of it.
            while (isRunning) {
                // Flagged clients are closed first, then dropped from the list in a separate pass.
                clients.forEach {
                    if (it.closeFlag) {
                        // Close streams and close socket
                        it.close()
                    }
                }

                //- Get rid of closed/killed clients
                clients.removeIf { it.closeFlag }

                // isRunning is checked at most every 500 ms, so this thread can outlive stop() by
                // that long.
                Thread.sleep(500) // Allow all client threads to void conflict...
            }
        }
    }
}
