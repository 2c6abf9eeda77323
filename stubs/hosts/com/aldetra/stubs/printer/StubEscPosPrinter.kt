/*
 * Stand-in for an ESC/POS network printer (a device): listens on 127.0.0.1 on a free port, accepts
 * any number of connections and keeps the bytes each connection sends until the peer closes it,
 * like a raw-TCP (port 9100 style) printer that answers nothing. Point the app's printer settings
 * (aldetra_ip_printer_prefs: address 127.0.0.1, port [port]) or a station's ip/port at it.
 */
package com.aldetra.stubs.printer

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class StubEscPosPrinter : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val received = mutableListOf<ByteArray>()
    private val lock = Object()

    val host: String = "127.0.0.1"
    val port: Int = server.localPort

    init {
        thread(isDaemon = true, name = "stub-escpos-$port") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { keep(socket) }
            }
        }
    }

    private fun keep(socket: Socket) {
        val bytes = ByteArrayOutputStream()
        socket.use { s ->
            try {
                s.getInputStream().copyTo(bytes)
            } catch (ignored: Exception) {
            }
        }
        synchronized(lock) {
            received.add(bytes.toByteArray())
            lock.notifyAll()
        }
    }

    /** The bytes of every finished connection, in the order they ended. */
    val jobs: List<ByteArray> get() = synchronized(lock) { received.toList() }

    /** Waits until at least [count] connections have ended, then returns all kept jobs. */
    fun awaitJobs(count: Int, timeoutMs: Long = 30_000): List<ByteArray> {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        synchronized(lock) {
            while (received.size < count) {
                val left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (left <= 0) break
                lock.wait(left)
            }
            return received.toList()
        }
    }

    override fun close() {
        server.close()
    }
}
