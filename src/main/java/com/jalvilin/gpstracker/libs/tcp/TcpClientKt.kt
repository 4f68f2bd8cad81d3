@file:JvmName("TcpClientKt")

package com.jalvilin.gpstracker.libs.tcp

/**
 * One buffer per client is reused, so a single read delivers at most 16384 bytes.
 */
const val TCP_BUFFER_SIZE = 16*1024 // 16K
/**
 * Milliseconds a blocking read waits before timing out.
 */
const val TCP_SOCKET_TIMEOUT = 30*1000 // 30 seconds
