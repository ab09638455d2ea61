// Stands in for the app's backend (/api/*), its authenticated upstream HTTP proxy and the public IP-check
// services, all on 127.0.0.1. It is a licence server that never grants Pro: /api/redeem always refuses.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

class StandInServer(catalogFile: File = File("stubs/catalog.json")) {
    val catalog = JSONObject(catalogFile.readText())
    private val logLines = Collections.synchronizedList(mutableListOf<String>())
    val log: List<String> get() = logLines
    private val pxByIid = ConcurrentHashMap<String, String>()
    private val host = InetAddress.getByName("127.0.0.1")
    private val pool = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    private val api = HttpServer.create(InetSocketAddress(host, 0), 0)
    private val proxy = ServerSocket(0, 50, host)
    val apiBase get() = "http://127.0.0.1:${api.address.port}"
    val ipCheckUrl get() = "$apiBase/ip"
    val proxyPort get() = proxy.localPort

    fun start(): StandInServer {
        api.executor = pool
        api.createContext("/") { ex -> try { answer(ex) } finally { ex.close() } }
        api.start()
        thread(isDaemon = true) { while (!proxy.isClosed) runCatching { proxy.accept().let { c -> pool.execute { runCatching { relay(c) } } } } }
        return this
    }

    fun useForApp(): StandInServer {
        System.setProperty("norlarex.api", apiBase)
        System.setProperty("norlarex.ipcheck", ipCheckUrl)
        return this
    }

    fun stop() {
        api.stop(0); proxy.close(); pool.shutdownNow()
    }

    private fun px(iid: String) = pxByIid.getOrPut(iid) {
        Base64.getEncoder().encodeToString("u${pxByIid.size + 1}:${UUID.randomUUID()}".toByteArray())
    }

    private fun answer(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = ex.requestURI.path
        var j = JSONObject()
        when (path) {
            "/ip" -> return send(ex, 200, ex.remoteAddress.address.hostAddress, "text/plain")
            "/api/servers" -> {
                j = JSONObject(catalog.toString())
                val servers = j.getJSONArray("servers")
                for (i in 0 until servers.length()) servers.getJSONObject(i).put("dport", proxyPort)
                j.put("proxy_host", "127.0.0.1").put("pro", false).put("px", px(q["iid"] ?: ""))
                    .put("mycode", "").put("mycode_used", 0).put("mycode_max", 5)
            }
            "/api/prepare" -> {
                val s = catalog.getJSONArray("servers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                    .firstOrNull { it.optString("id") == q["id"] }
                when {
                    s == null -> j.put("ok", false).put("error", "Unknown location")
                    s.optBoolean("pro", !s.optBoolean("free", false)) -> j.put("ok", false).put("error", "This location needs Pro")
                    else -> j.put("ok", true).put("id", q["id"]).put("dhost", "127.0.0.1").put("dport", proxyPort).put("px", px(q["iid"] ?: ""))
                }
            }
            "/api/redeem" -> j.put("ok", false).put("pro", false).put("error", "This key is not valid")
            "/api/pro-wait" -> { if (q["have"] == "0") Thread.sleep(20_000); j.put("pro", false) }
            "/api/code-devices" -> j.put("used", 0).put("max", 5).put("devices", org.json.JSONArray())
            "/api/ext-ping", "/api/ev" -> logLines += "$path?${ex.requestURI.rawQuery}"
            else -> return send(ex, 404, "{}")
        }
        send(ex, 200, j.toString())
    }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val b = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.write(b)
    }

    /** One proxy connection: checks Proxy-Authorization, then a CONNECT tunnel or one plain request. */
    private fun relay(client: Socket) { client.use {
        val cIn = client.getInputStream().buffered()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(cIn.read().takeIf { it >= 0 }?.toChar() ?: return)
        val lines = head.trim().split("\r\n")
        val (method, target, version) = lines[0].split(" ")
        val headers = lines.drop(1)
        val auth = headers.firstOrNull { it.startsWith("Proxy-Authorization:", true) }?.substringAfter(':')?.trim()
        val out = client.getOutputStream()
        if (auth == null || !auth.startsWith("Basic ") || auth.removePrefix("Basic ") !in pxByIid.values) {
            return out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"stand-in\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        }
        if (method == "CONNECT") {
            Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()).use { up ->
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                pipeBoth(client, cIn, up, up.getInputStream())
            }
        } else {
            val uri = URI(target)
            Socket(uri.host, if (uri.port > 0) uri.port else 80).use { up ->
                val kept = headers.filterNot { h -> listOf("proxy-", "connection:").any { h.startsWith(it, true) } }
                val req = (listOf("$method ${uri.rawPath.ifEmpty { "/" }}${uri.rawQuery?.let { "?$it" } ?: ""} $version") + kept + "Connection: close")
                up.getOutputStream().write((req.joinToString("\r\n") + "\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
                pipeBoth(client, cIn, up, up.getInputStream())
            }
        }
    } }

    private fun pipeBoth(client: Socket, cIn: InputStream, up: Socket, uIn: InputStream) {
        thread(isDaemon = true) { copy(cIn, up.getOutputStream()); runCatching { up.shutdownOutput() } }
        copy(uIn, client.getOutputStream())
    }

    private fun copy(i: InputStream, o: OutputStream) = runCatching { i.copyTo(o, 16384).also { o.flush() } }
}
