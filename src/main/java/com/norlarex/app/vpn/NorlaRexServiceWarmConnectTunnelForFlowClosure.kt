/*
 * Opens a socket to the upstream proxy, passes it to the service's protect, and sends an HTTP
 * CONNECT for the destination with the proxy authorization header. It then closes the socket
 * without reading any reply. Every error is swallowed.
 */
package com.norlarex.app.vpn

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope

internal class NorlaRexServiceWarmConnectTunnelForFlowClosure(
    private val dstPort: Int,
    private val service: NorlaRexService,
    private val upstreamHost: String,
    private val upstreamPort: Int,
    private val dstIp: String,
    private val basicAuthHeader: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Ports other than 80 and 443 return before any socket is opened.
        if (dstPort != 80 && dstPort != 443) return
        var sock: Socket? = null
        try {
            sock = Socket()
            service.protect(sock)
            sock.soTimeout = 4000
            sock.connect(InetSocketAddress(upstreamHost, upstreamPort), 4000)
            val out = sock.getOutputStream()
            // ISO-8859-1 writes one byte per character of the header text.
            val req = "CONNECT $dstIp:$dstPort HTTP/1.1\r\nHost: $dstIp:$dstPort\r\nProxy-Authorization: $basicAuthHeader\r\n\r\n"
            out.write(req.toByteArray(Charsets.ISO_8859_1))
            out.flush()
        } catch (_: Exception) {
        } finally {
            try {
                sock?.close()
            } catch (_: Exception) {
            }
        }
    }
}
