/*
 * Runs a loopback HTTP proxy that reads each client's header block, adds a Proxy-Authorization
 * line when one is missing plus a Proxy-Connection line, and sends it over a VPN-protected socket
 * to the configured upstream. After that it copies bytes both ways until either side ends. start
 * binds the listener and runs an accept loop in a shared IO scope, and each client gets a
 * handleClient coroutine that spawns two pipe coroutines. The volatile upstream fields and
 * kill-switch flag are read per connection and per pipe loop, and stop closes the listener and
 * cancels the scope.
 */
package com.norlarex.app.vpn

import android.net.VpnService
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Local HTTP proxy on 127.0.0.1 (ephemeral port) that injects the Proxy-Authorization
 * header into the first request of each connection before forwarding it to the
 * upstream proxy, then relays traffic in both directions.
 */
class LocalAuthProxyBridge(
    private val vpnService: VpnService,
    @Volatile var upstreamHost: String,
    @Volatile var upstreamPort: Int,
    @Volatile var basicAuthHeader: String
) {
    /**
     * SupervisorJob keeps one failing client coroutine from cancelling the accept loop or other
     * clients.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var serverSocket: ServerSocket? = null

    @Volatile
    var isKillSwitchLocked: Boolean = false

    /**
     * Reports 0 until start has bound the listener.
     */
    val localPort: Int get() = serverSocket?.localPort ?: 0

    /**
     * Open relays keep the upstream socket they already have, and only connections accepted later
     * use the new host, port and header.
     */
    fun updateUpstream(host: String, port: Int, authHeader: String) {
        upstreamHost = host
        upstreamPort = port
        basicAuthHeader = authHeader
        isKillSwitchLocked = false
    }

    @Throws(IOException::class)
    fun start(): Int {
        val ss = ServerSocket().apply {
            reuseAddress = true
            // Port 0 lets the system choose a free port, which start returns so the caller can
            // find the bridge.
            bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 128)
        }
        serverSocket = ss
        scope.launch {
            // Accept loop; each client is served in its own coroutine
            while (!ss.isClosed) {
                val client = try {
                    ss.accept()
                } catch (_: Exception) {
                    // accept throws once stop closes the listener, and that ends the loop.
                    break
                }
                launch { handleClient(client) }
            }
        }
        return ss.localPort
    }

    private suspend fun handleClient(client: Socket) = withContext(Dispatchers.IO) {
        // While locked, new clients are closed before anything is read.
        if (isKillSwitchLocked) {
            try {
                client.close()
            } catch (_: Exception) {
            }

            return@withContext
        }

        var upstream: Socket? = null

        try {
            client.soTimeout = 45000
            client.tcpNoDelay = true
            val cIn = client.getInputStream()
            val cOut = client.getOutputStream()
            // The whole header block must fit in 8192 bytes, or headerEnd stays -1 and the client
            // is dropped.
            val headerBuf = ByteArray(8192)
            var total = 0
            var headerEnd = -1
            while (total < headerBuf.size) {
                val r = cIn.read(headerBuf, total, headerBuf.size - total)
                if (r <= 0) break
                total += r
                // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets: a
                // terminator found at index 120 gives headerEnd 124, and bytes 124 up to total
                // belong to the body.
                val s = String(headerBuf, 0, total, Charsets.ISO_8859_1)
                val idx = s.indexOf("\r\n\r\n")
                if (idx >= 0) {
                    headerEnd = idx + 4
                    break
                }
            }

            if (headerEnd <= 0) {
                client.close()

                return@withContext
            }

            val rawHeaders = String(headerBuf, 0, headerEnd, Charsets.ISO_8859_1)
            val firstCrlf = rawHeaders.indexOf("\r\n")
            // An empty request line leaves firstCrlf at 0, and such requests are closed
            // unforwarded.
            if (firstCrlf > 0) {
                val firstLine = rawHeaders.substring(0, firstCrlf)
                val restHeaders = rawHeaders.substring(firstCrlf + 2)
                val injectedHeaders = buildString {
                    append(firstLine).append("\r\n")
                    // A client-supplied Proxy-Authorization anywhere in the headers is kept as is,
                    // and a blank header value adds nothing.
                    if (!restHeaders.contains("Proxy-Authorization:", ignoreCase = true) &&
                        basicAuthHeader.isNotBlank()
                    ) {
                        append("Proxy-Authorization: ").append(basicAuthHeader).append("\r\n")
                    }

                    append("Proxy-Connection: Keep-Alive\r\n")
                    append(restHeaders)
                }

                val up = Socket().also { upstream = it }
                // Protecting the socket routes it outside the VPN tunnel so proxied traffic does
                // not loop back into it.
                vpnService.protect(up)
                up.tcpNoDelay = true
                up.soTimeout = 45000
                // Connect failures throw into the outer catch, and finally closes both sockets.
                up.connect(InetSocketAddress(upstreamHost, upstreamPort), 8000)
                val uIn = up.getInputStream()
                val uOut = up.getOutputStream()
                uOut.write(injectedHeaders.toByteArray(Charsets.ISO_8859_1))
                // Bytes read past the header block, such as the start of a body, follow the
                // rewritten headers unchanged.
                if (total > headerEnd) uOut.write(headerBuf, headerEnd, total - headerEnd)
                uOut.flush()

                // When the client ends, the upstream is told; when the upstream ends, the client
                // is closed, which also ends the other pipe's blocked read.
                val j1 = launch { pipe(cIn, uOut); try { up.shutdownOutput() } catch (_: Exception) { } }
                val j2 = launch { pipe(uIn, cOut); try { client.close() } catch (_: Exception) { } }
                joinAll(j1, j2)
            } else {
                client.close()
            }
        } catch (_: Exception) {
        } finally {
            upstream?.let {
                try {
                    it.close()
                } catch (_: Exception) {
                }
            }

            try {
                client.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun pipe(input: InputStream, output: OutputStream) {
        val buf = ByteArray(16384)
        try {
            // The lock is checked only between reads, so a blocked read ends on data, socket close
            // or the 45-second timeout.
            while (!isKillSwitchLocked) {
                val n = input.read(buf)
                if (n <= 0) break
                output.write(buf, 0, n)
                output.flush()
            }
        } catch (_: Exception) {
        }
    }

    fun stop() {
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }

        scope.cancel()
    }
}
