/*
 * Opens UDP sockets for clock sync, each with its own daemon reader thread, and keeps them in a
 * map keyed by an integer id that JS passes back on every call. The reader stamps each datagram
 * with the wall clock, and forwards it to JS as a "message" event. When serving is on, it answers
 * pings directly from that thread. serveTime changes a socket's serving flag and offset while its
 * reader is running. closeSocket and OnDestroy close the socket, which ends the read loop, and
 * then release the multicast lock.
 */
package uk.co.jalmevik.syncsocket

import android.content.Context
import android.net.wifi.WifiManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Minimal UDP "ping" primitive for clock sync.
 *
 *  - **Its own socket.** Bound here with SO_REUSEADDR + SO_BROADCAST, with a
 *    reader thread started immediately, so receive timestamps are taken
 *    natively rather than after the JS hand-off.
 *
 *  - **A wall clock shared with `now()`.** Timestamps are milliseconds since
 *    the Unix epoch (`System.currentTimeMillis`).
 *
 *  - **An optional echo responder.** When serving, incoming pings are answered
 *    with a pong carrying the receive and send times, shifted by the
 *    configured offset.
 */
class SyncSocketModule : Module() {
    /**
     * Per-socket state. The reader thread reads serving and offsetMs while serveTime writes them
     * from the JS side, so both are volatile.
     */
    private class Sock(
        val socket: DatagramSocket,
        val lock: WifiManager.MulticastLock?,
    ) {
        var reader: Thread? = null

        @Volatile
        var serving = false

        @Volatile
        var offsetMs = 0.0
    }

    private val sockets = ConcurrentHashMap<Int, Sock>()
    /**
     * Ids start at 1 and are never reused while the module lives, so a stale id from JS finds
     * nothing.
     */
    private val nextId = AtomicInteger(1)

    override fun definition() = ModuleDefinition {
        Name("SyncSocket")
        Events("message")

        AsyncFunction("open") { port: Int ->
            val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            // The socket is created unbound so SO_REUSEADDR can be set before bind, which is the
            // only point where it takes effect.
            val socket = DatagramSocket(null)
            try {
                socket.reuseAddress = true
                socket.broadcast = true
                socket.bind(InetSocketAddress(InetAddress.getByName("0.0.0.0"), port))
            } catch (e: Exception) {
                socket.close()
                throw e
            }

            // The lock is acquired only after bind succeeds, so a failed open never holds it.
            val sock = Sock(socket, multicastLock(ctx))
            val id = nextId.getAndIncrement()
            // The entry is stored before the reader starts, so events carry an id that closeSocket
            // can already find.
            sockets[id] = sock

            val reader = Thread({ readLoop(id, sock) }, "ClockSync")
            reader.isDaemon = true
            reader.start()
            sock.reader = reader
            id
        }

        AsyncFunction("sendTo") { id: Int, host: String, port: Int, data: String ->
            val sock = sockets[id] ?: throw IllegalStateException("Unknown socket")
            send(sock.socket, host, port, data)
        }

        AsyncFunction("ping") { id: Int, host: String, port: Int, token: String ->
            // The send time is taken natively, right before the packet is sent.
            sockets[id]?.let { sock ->
                send(sock.socket, host, port,
                    String.format(Locale.US, "BDS1 PING %s %.3f", token, wallClockMs()))
            }
        }

        Function("serveTime") { id: Int, serving: Boolean, offsetMs: Double ->
            sockets[id]?.let { sock ->
                sock.offsetMs = offsetMs
                sock.serving = serving
            }
        }

        Function("closeSocket") { id: Int ->
            sockets.remove(id)?.let { stopAndClose(it) }
        }

        Function("now") { wallClockMs() }

        OnDestroy {
            sockets.values.forEach { stopAndClose(it) }
            sockets.clear()
        }
    }

    /**
     * Runs until [DatagramSocket.close] is called. Kept separate from the
     * RN thread so a slow JS bridge never delays the echo responder.
     */
    private fun readLoop(id: Int, sock: Sock) {
        val buf = ByteArray(2048)
        val socket = sock.socket
        // close() makes a blocked receive throw. The isClosed check tells that shutdown apart from
        // a transient error, which just retries.
        while (!socket.isClosed) {
            // A fresh packet restores the full 2048-byte length each time. Longer datagrams are
            // truncated, and the bytes are decoded before the shared buffer is reused.
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (e: Exception) {
                if (socket.isClosed) return
                continue
            }

            // Taken right after receive, before any other work.
            val receivedAt = wallClockMs()
            val data = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)

            // Answer a ping as soon as it is read, before the event is handed
            // to JS. Any send failure is dropped, like a lost datagram.
            if (sock.serving && data.startsWith(PING)) {
                // Takes the first space-delimited field after the prefix, or the rest of the
                // string if there is no space.
                val token = data.substring(PING.length).substringBefore(' ')
                // Both times are shifted by the offset. With offsetMs 250.0 and receivedAt 1000.0,
                // the reply carries 1250.000.
                val reply = String.format(Locale.US, "BDS1 PONG %s %.3f %.3f",
                    token, receivedAt + sock.offsetMs, wallClockMs() + sock.offsetMs)
                val bytes = reply.toByteArray(Charsets.UTF_8)
                try {
                    socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
                } catch (e: Exception) {
                    // Dropped like any other lost datagram.
                }
            }

            // This runs on the reader thread after any pong has been sent. "at" is the native
            // receive time, not the time JS handles the event.
            sendEvent("message", mapOf(
                "socketId" to id,
                "host" to (packet.address?.hostAddress ?: ""),
                "port" to packet.port,
                "data" to data,
                "at" to receivedAt,
            ))
        }
    }

    private fun stopAndClose(sock: Sock) {
        // Closing first unblocks receive, so the bounded 500 ms join can actually return.
        sock.socket.close()
        try { sock.reader?.join(500) } catch (e: InterruptedException) { }
        try {
            // The lock is released only if held, and any runtime error is ignored so teardown
            // continues.
            sock.lock?.let { if (it.isHeld) it.release() }
        } catch (e: RuntimeException) {
        }
    }

    private companion object {
        const val PING = "BDS1 PING "

        /** Milliseconds since the Unix epoch. */
        fun wallClockMs(): Double = System.currentTimeMillis().toDouble()

        fun send(socket: DatagramSocket, host: String, port: Int, data: String) {
            val bytes = data.toByteArray(Charsets.UTF_8)
            socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(host), port))
        }

        /**
         * Broadcast traffic is dropped by some Android stacks unless
         * something holds the multicast lock.
         */
        fun multicastLock(ctx: Context): WifiManager.MulticastLock? = try {
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifi?.createMulticastLock("ClockSync")?.apply {
                // Without reference counting, the single release in stopAndClose frees the lock no
                // matter how many times it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            // Without the lock, unicast still works; broadcasts may be
            // filtered. Not worth failing the module over.
            null
        }
    }

}
