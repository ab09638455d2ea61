/*
 * Reads IPv4 packets from the tun descriptor in a loop until the scope is cancelled. It answers
 * ICMP echo requests straight back into the tun, and for each TCP SYN it launches a coroutine that
 * asks the service to warm an upstream CONNECT tunnel. The drop and kill-switch flags discard
 * packets before any parsing. Any exception ends the loop silently.
 */
package com.norlarex.app.vpn

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class NorlaRexServiceStartTunForwarderLoopClosure(
    private val pfd: ParcelFileDescriptor,
    private val dropAllTraffic: Boolean,
    private val localProxyPort: Int,
    private val service: NorlaRexService,
    private val upstreamHost: String,
    private val upstreamPort: Int,
    private val basicAuthHeader: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        // One buffer is reused for every read, so anything kept past one iteration must be copied,
        // as the echo reply is.
        val packet = ByteArray(32767)

        try {
            while (scope.isActive) {
                val len = input.read(packet)
                // A read of zero or less waits 15 ms rather than spinning.
                if (len <= 0) {
                    delay(15)
                    continue
                }
                // Checked after the read, so discarded packets are still drained from the tun.
                if (dropAllTraffic || NorlaRexService._isKillSwitchLockdown.value) continue
                // The high nibble of byte 0 is the IP version, so 0x45 gives 4.
                val version = (packet[0].toInt() and 0xFF) ushr 4
                if (version != 4 || len < 20) continue
                // The low nibble is the header length in 32-bit words, so 0x45 gives 5 * 4 = 20
                // bytes and the transport header starts there.
                val headerLen = (packet[0].toInt() and 0x0F) * 4
                val protocol = packet[9].toInt() and 0xFF
                // Protocol 1 is ICMP, which needs 8 header bytes; ICMP other than echo requests
                // falls through to the continue and is dropped.
                if (protocol == 1 && len >= headerLen + 8) {
                    // Answer ICMP echo requests locally: swap addresses, turn the request into a reply
                    // and patch the ICMP checksum for the changed type byte.
                    if ((packet[headerLen].toInt() and 0xFF) == 8) {
                        val reply = packet.copyOf(len)
                        // Swaps source bytes 12-15 with destination bytes 16-19; the IP header
                        // checksum stays valid because the sum of its words is unchanged.
                        for (i in 0 until 4) {
                            val tmp = reply[12 + i]
                            reply[12 + i] = reply[16 + i]
                            reply[16 + i] = tmp
                        }
                        reply[headerLen] = 0
                        val csumOff = headerLen + 2
                        // Type 8 becomes 0, lowering the summed data by 0x0800, so the stored
                        // complement rises by 0x0800 with the carry folded back: 0xFC00 gives
                        // 0x10400, then 0x0401.
                        var csum = (((reply[csumOff].toInt() and 0xFF) shl 8) or (reply[csumOff + 1].toInt() and 0xFF)).toLong()
                        csum += 0x0800L
                        csum = ((csum and 0xFFFFL) + (csum ushr 16)) and 0xFFFFL
                        reply[csumOff] = ((csum ushr 8) and 0xFF).toByte()
                        reply[csumOff + 1] = (csum and 0xFF).toByte()
                        try {
                            // A failed write is ignored so the loop keeps running.
                            output.write(reply, 0, len)
                        } catch (_: Exception) {
                        }
                    }
                    continue
                }
                // On a TCP SYN, pre-open a CONNECT tunnel to the destination through the upstream proxy.
                if (protocol == 6 && len >= headerLen + 20 && localProxyPort > 0) {
                    val tcpFlags = packet[headerLen + 13].toInt() and 0xFF
                    // SYN set with ACK clear matches only a connection opener, not a SYN-ACK.
                    val isSyn = (tcpFlags and 0x02) != 0 && (tcpFlags and 0x10) == 0
                    if (isSyn) {
                        // The destination port is TCP header bytes 2-3, big-endian.
                        val dstPort = ((packet[headerLen + 2].toInt() and 0xFF) shl 8) or (packet[headerLen + 3].toInt() and 0xFF)
                        val dstIp = "${packet[16].toInt() and 0xFF}.${packet[17].toInt() and 0xFF}.${packet[18].toInt() and 0xFF}.${packet[19].toInt() and 0xFF}"
                        scope.launch {
                            service.warmConnectTunnelForFlow(
                                dstIp, dstPort, upstreamHost, upstreamPort, basicAuthHeader
                            )
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
    }
}
