package com.norlarex.app.vpn

import android.content.Intent
import android.os.Looper
import com.norlarex.app.model.VpnTunnelStatus
import com.norlarex.app.network.OrangeApiClient
import com.norlarex.app.storage.OrangePrefs
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.security.KeyStore
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class NorlaRexServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = OrangePrefs(app)
    private val server = StandInServer().start().useForApp()
    /**
     * One service instance per test object; each intent in the test is delivered to it.
     */
    private val service = Robolectric.buildService(NorlaRexService::class.java).create()
    /**
     * Shadow of the main looper: idle runs due work, and idleFor also moves the looper's clock
     * forward.
     */
    private val main = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        // Disconnects before stopping the server, so the shared status returns to disconnected for
        // the next test.
        send { NorlaRexService.disconnect(app) }
        server.stop()
    }

    /** Starts the service as the app does and delivers the started intent. */
    private fun send(start: () -> Unit) {
        start()
        // The helper only records a start, so the intent is taken from the queue and delivered,
        // always with start id 1.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    private fun waitFor(what: () -> Boolean) {
        // 20 seconds written in nanoseconds, to match System.nanoTime.
        val end = System.nanoTime() + 20_000_000_000
        while (!what()) {
            check(System.nanoTime() < end) { "timed out" }
            main.idle()
            Thread.sleep(10)
        }
    }

    private fun connected(loc: String) = server.log.any { "e=connect" in it && "loc=$loc" in it }

    @Test
    fun connectVerifiesExitIpAndDisconnectReportsTheSession() {
        send { NorlaRexService.connect(app, "de-fra") }
        waitFor { connected("de-fra") }
        assertEquals(VpnTunnelStatus.CONNECTED, NorlaRexService.tunnelStatus.value)
        assertEquals("127.0.0.1", NorlaRexService.exitIp.value)
        // The ping endpoint has been called with on=1 by the time the connect event is logged.
        assertTrue(server.log.any { it.startsWith("/api/ext-ping") && "on=1" in it })
        // Three seconds of looper time give exactly three uptime ticks.
        main.idleFor(Duration.ofSeconds(3))
        assertEquals(3L, NorlaRexService.uptimeSeconds.value)
        send { NorlaRexService.disconnect(app) }
        assertEquals(VpnTunnelStatus.DISCONNECTED, NorlaRexService.tunnelStatus.value)
        // The disconnect event reports the same three seconds as its duration.
        waitFor { server.log.any { "e=disconnect" in it && "loc=de-fra" in it && "dur=3" in it } }
    }

    @Test
    fun exitIpCheckOverHttpsGivesTheProxyAuthToTheProxyOnly() {
        // A certificate for a name that is never resolved is written to a PKCS12 file and set as
        // the JVM's default trust store, so TLS to ipcheck.test through the proxy is accepted.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("ipcheck.test").build()
        val trust = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ipcheck", cert.certificate) }
        trust.outputStream().use { store.store(it, "changeit".toCharArray()) }
        val props = mapOf("javax.net.ssl.trustStore" to trust.path, "javax.net.ssl.trustStorePassword" to "changeit", "javax.net.ssl.trustStoreType" to "PKCS12")
        props.forEach { (k, v) -> System.setProperty(k, v) }
        System.setProperty("norlarex.ipcheck", "https://ipcheck.test/")
        try {
            MockWebServer().use { proxy ->
                proxy.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
                // MockWebServer plays the proxy. It answers the CONNECT and then switches that
                // socket to TLS, so the second response is served inside the tunnel.
                proxy.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
                proxy.enqueue(MockResponse().setBody("203.0.113.7"))
                // The IP in the body comes back as the exit IP.
                assertEquals("203.0.113.7", runBlocking { OrangeApiClient.verifyExitIpThroughProxy("127.0.0.1", proxy.port, "Basic dTpw") })
                // The first recorded request is the CONNECT and carries the proxy credentials. The
                // request inside the tunnel must carry none.
                assertEquals("Basic dTpw", proxy.takeRequest().getHeader("Proxy-Authorization"))
                assertNull(proxy.takeRequest().getHeader("Proxy-Authorization"))
            }
        } finally {
            // Only the trust-store properties are cleared. norlarex.ipcheck is set again by the
            // next test's useForApp.
            props.keys.forEach { System.clearProperty(it) }
        }
    }

    @Test
    fun refusedPrepareShowsTheErrorAndEndsDisconnectedOrFailsOver() {
        val banners = mutableListOf<String>()
        // The collector runs on Unconfined and is started before the first connect, so each banner
        // is appended as it is emitted.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { NorlaRexService.bannerMessages.collect { banners += it } }
        prefs.autoFailoverEnabled = false
        send { NorlaRexService.connect(app, "xx-nowhere") }
        waitFor { banners.isNotEmpty() }
        assertEquals("Connection failed: Unknown location", banners.single())
        assertEquals(VpnTunnelStatus.DISCONNECTED, NorlaRexService.tunnelStatus.value)
        prefs.autoFailoverEnabled = true
        // With failover on, the same refusal leads to a connect at de-fra instead.
        send { NorlaRexService.connect(app, "xx-nowhere") }
        waitFor { connected("de-fra") }
        collector.cancel()
    }

    @Test
    fun tunAnswersPingsAndKillSwitchLocksTunAndBridgeUntilRecovery() {
        prefs.killSwitchEnabled = true
        send { NorlaRexService.connect(app, "de-fra") }
        waitFor { connected("de-fra") }
        assertEquals(1, ping(1, 5_000))
        assertEquals("HTTP/1.1 200 OK", viaBridge(""))
        // A client's own header is kept, not joined by a second one.
        assertEquals("HTTP/1.1 407 Proxy Authentication Required", viaBridge("Proxy-Authorization: Basic bad\r\n"))

        // The exit IP check fails (404): the health check locks down and fails over to the next free location.
        System.setProperty("norlarex.ipcheck", "${server.apiBase}/none")
        main.idleFor(Duration.ofSeconds(20))
        // Failover moves the connection to nl-ams while the lockdown stays on.
        waitFor { connected("nl-ams") }
        assertTrue(NorlaRexService._isKillSwitchLockdown.value)
        // While locked, pings get no reply within 1 s and the bridge refuses.
        assertNull(ping(2, 1_000))
        assertNull(viaBridge(""))

        // Restores the working IP check. After another 20 s the health check passes and the
        // lockdown lifts.
        server.useForApp()
        main.idleFor(Duration.ofSeconds(20))
        waitFor { !NorlaRexService._isKillSwitchLockdown.value }
        // Pings and the bridge work again after recovery.
        assertEquals(3, ping(3, 5_000))
        assertEquals("HTTP/1.1 200 OK", viaBridge(""))
    }

    @Test
    fun bootConnectsTheSavedLocationWithAutoStartAndConsent() {
        // The saved location is set and consent counts as given. The first boot broadcast still
        // starts nothing, because auto-start is off.
        prefs.selectedLocationId = "nl-ams"
        ShadowVpnService.setPrepareResult(null)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        main.idle()
        assertNull(shadowOf(app).nextStartedService)
        prefs.autoStartOnBootEnabled = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        main.idle()
        // With auto-start on, the boot broadcast starts the service for the saved location.
        assertEquals("nl-ams", shadowOf(app).nextStartedService.getStringExtra(NorlaRexService.EXTRA_LOCATION_ID))
    }

    /** Writes an ICMP echo into the TUN; returns the sequence number of the reply, null when none comes. */
    private fun ping(seq: Int, waitMs: Int): Int? {
        // The outside end of the last TUN; what is written to it reaches the service as one
        // packet.
        val peer = ShadowVpnServiceBuilder.peer!!
        peer.write(ByteBuffer.wrap(echo(seq)))
        val reply = DatagramPacket(ByteArray(64), 64)
        // A reply that does not come within waitMs gives null.
        peer.socket().soTimeout = waitMs
        try {
            peer.socket().receive(reply)
        } catch (_: SocketTimeoutException) {
            return null
        }
        val r = reply.data
        // After a 20-byte IPv4 header, ICMP type 0 marks an echo reply. The reply's source address
        // (bytes 12 to 15) must be the request's destination (bytes 16 to 19).
        assertEquals(0, r[20].toInt())
        assertArrayEquals(echo(seq).copyOfRange(16, 20), r.copyOfRange(12, 16))
        // A correct ICMP checksum makes the one's-complement sum over the ICMP bytes come to
        // 0xFFFF.
        assertEquals(0xFFFF, sum(r, 20, reply.length))
        // Byte 27 is the low byte of the echo sequence number. It reads back as the number sent
        // for values 0 to 127.
        return r[27].toInt()
    }

    /** 10.8.0.2 pings 1.1.1.1. */
    private fun echo(seq: Int) = ByteArray(28).also { p ->
        byteArrayOf(0x45, 0, 0, 28, 0, 0, 0, 0, 64, 1, 0, 0, 10, 8, 0, 2, 1, 1, 1, 1, 8).copyInto(p)
        // A 28-byte packet: a 20-byte IPv4 header and an 8-byte ICMP echo whose sequence number
        // sits in its last byte.
        p[27] = seq.toByte()
        // The checksum field is still zero while it is summed. The inverted sum is then stored
        // high byte first at bytes 22 and 23.
        val c = sum(p, 20, 28).inv()
        p[22] = (c shr 8).toByte()
        p[23] = c.toByte()
    }

    /**
     * One's-complement sum of 16-bit big-endian words. It reads in pairs, so to minus from must be
     * even.
     */
    private fun sum(p: ByteArray, from: Int, to: Int): Int {
        var s = 0
        for (i in from until to step 2) s += ((p[i].toInt() and 0xFF) shl 8) + (p[i + 1].toInt() and 0xFF)
        // Folds carries back into the low 16 bits; for example, 0x12345 becomes 0x2345 plus 1,
        // which is 0x2346.
        while (s > 0xFFFF) s = (s and 0xFFFF) + (s ushr 16)
        return s
    }

    /** The status line of a request for the IP check through the TUN's HTTP proxy (the bridge); null when refused. */
    private fun viaBridge(headers: String): String? = try {
        Socket("127.0.0.1", ShadowVpnServiceBuilder.httpProxy!!.port).use {
            it.soTimeout = 10_000
            it.getOutputStream().write("GET ${server.ipCheckUrl} HTTP/1.1\r\nHost: 127.0.0.1\r\n$headers\r\n".toByteArray())
            // Only the status line is read. A refused or reset connection, or no answer within 10
            // s, is an IOException and gives null.
            it.getInputStream().bufferedReader().readLine()
        }
    } catch (_: IOException) {
        null
    }
}
