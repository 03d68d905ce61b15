/*
 * Stand-in for TextWing's server (BuildConfig.TEXTWING_SERVER), which can't be had here: a small
 * HTTPS server on this machine, built on the JDK's HttpsServer. It answers GET /v1/app?v=N from
 * the build and the notice a run gives it, keeps each crash report posted to /v1/crash, and
 * serves the files of the builds it holds. Runs reach it through settings alone: the hosts file
 * stubs/hosts maps the server's host name to 127.0.0.1 (jdk.net.hosts.file), and the JVM trusts
 * the certificate that the build makes with keytool (javax.net.ssl.trustStore); its key store is
 * named by textwing.server.keystore.
 */
package com.renledor.textwing.stubs

import com.renledor.textwing.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object TextWingServer {

    /** A build the server offers: its version and the bytes of its file. */
    class Build(val versionCode: Int, val versionName: String, val file: ByteArray) {
        val sha256: String get() = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        val url: String get() = "$BASE/builds/$versionCode.apk"
    }

    val BASE: String = BuildConfig.TEXTWING_SERVER

    /** The newest build, or null. */
    @Volatile var build: Build? = null

    /** The notice (id, title, body or text, open), or null. */
    @Volatile var notice: JSONObject? = null

    /** Every status but 200 makes the server answer only that, as a failing server would. */
    @Volatile var status = 200

    /** Each request, as "METHOD /path", once its answer is decided. */
    val asked = CopyOnWriteArrayList<String>()

    /** The crash reports received, as posted. */
    val crashes = CopyOnWriteArrayList<String>()

    private var server: HttpsServer? = null

    /** Starts the server where the build's address points (443 without a port), once a run. */
    @Synchronized
    fun start(): TextWingServer {
        build = null; notice = null; status = 200; crashes.clear(); asked.clear()
        if (server != null) return this
        val uri = URI(BASE)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", if (uri.port > 0) uri.port else 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls())
        https.createContext("/") { exchange -> exchange.use { answer(it) } }
        https.start()
        server = https
        return this
    }

    private fun tls(): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("textwing.server.keystore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val failing = status
        asked += "$method $path"
        if (failing != 200) return send(exchange, failing, "failing".toByteArray())
        when {
            path == "/v1/app" && method == "GET" -> {
                val running = exchange.requestURI.query.orEmpty().split('&')
                    .firstOrNull { it.startsWith("v=") }?.removePrefix("v=")?.toIntOrNull() ?: 0
                val offered = build
                val update = if (offered == null || offered.versionCode <= running) JSONObject().put("available", false)
                    else JSONObject().put("available", true).put("versionCode", offered.versionCode)
                        .put("versionName", offered.versionName).put("url", offered.url).put("sha256", offered.sha256)
                val body = JSONObject().put("update", update)
                notice?.let { body.put("notice", it) }
                send(exchange, 200, body.toString().toByteArray(), "application/json")
            }
            path == "/v1/crash" && method == "POST" -> {
                val text = exchange.requestBody.readBytes().decodeToString()
                try { JSONObject(text) } catch (e: Exception) { return send(exchange, 400, "not JSON".toByteArray()) }
                crashes += text
                send(exchange, 200, "{}".toByteArray(), "application/json")
            }
            path.startsWith("/builds/") && method == "GET" -> {
                val offered = build?.takeIf { path == "/builds/${it.versionCode}.apk" }
                    ?: return send(exchange, 404, "no such build".toByteArray())
                send(exchange, 200, offered.file, "application/vnd.android.package-archive")
            }
            else -> send(exchange, 404, "not here".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String = "text/plain") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
