package com.renledor.textwing

import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves library videos to TextWing's own page at
 * https://appassets.androidplatform.net/media/<id>, with byte-range support.
 */
class MediaServer(private val library: MediaLibrary) {

    companion object {
        private const val HOST = "appassets.androidplatform.net"
        private const val PATH = "/media/"
        /**
         * Must match the Origin header exactly, with no trailing slash; it is compared in serve()
         * and sent as the allowed origin.
         */
        const val ORIGIN = "https://$HOST"

        // Sent with every answer; only TextWing's own origin may read it.
        private val HEADERS = mapOf(
            "Cache-Control" to "no-store",
            "Access-Control-Allow-Origin" to ORIGIN,
            "Access-Control-Expose-Headers" to
                "Accept-Ranges, Content-Length, Content-Range, Content-Type, Retry-After",
            // No page of another origin may embed the answer.
            "Cross-Origin-Resource-Policy" to "same-origin",
            // The answer depends on the request's Origin header.
            "Vary" to "Origin",
        )

        fun url(id: String): String = "$ORIGIN$PATH$id"

        // How long to wait for the library to open a video.
        private const val WAIT_MS = 20_000L
    }

    // Closes videos whose stream the WebView never took.
    private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "textwing-media-timer").apply { isDaemon = true }
    }

    /**
     * Answers requests for TextWing's own media and returns null for any
     * other request.
     */
    fun answer(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        val path = url.encodedPath ?: ""
        // Anything but https on exactly this host under /media/ returns null, so the WebView loads
        // it itself.
        if (url.scheme != "https" || url.encodedAuthority != HOST || !path.startsWith(PATH))
            return null
        val range = header(request, "Range")
        return try {
            // The id is the rest of the path, still percent-encoded as encodedPath gives it.
            serve(request, path.substring(PATH.length), range)
        } catch (t: Throwable) {
            // However this fails, the page gets an answer.
            refuse(500, "Internal Server Error", "The video could not be read.",
                range, t.javaClass.simpleName)
        }
    }

    private fun serve(request: WebResourceRequest, id: String, range: String?): WebResourceResponse {
        val head = request.method == "HEAD"
        if (!head && request.method != "GET")
            return refuse(405, "Method Not Allowed", "Only GET and HEAD work here.",
                range, request.method, "Allow" to "GET, HEAD")

        // A request without an Origin, or from TextWing's own origin, is served;
        // any other page is refused.
        val origin = header(request, "Origin")
        if (origin != null && origin != ORIGIN)
            return refuse(403, "Forbidden", "Only TextWing's own page may read this video.",
                range, "another page")

        val item = library.find(id)
            ?: return refuse(404, "Not Found", "TextWing does not know this video.", range, "unknown")

        val open = try {
            library.open(item, WAIT_MS)
        } catch (e: Exception) {
            // The library's reason picks the status; "slow" gets 503 with Retry-After so the page
            // can ask again.
            return when (val why = library.why(item, e)) {
                "unknown" -> refuse(404, "Not Found", "The video is no longer there.", range, why)
                "missing" -> refuse(404, "Not Found", "The video is no longer there.", range, why)
                "no-permission" -> refuse(403, "Forbidden",
                    "TextWing no longer has permission to open this video.", range, why)
                "slow" -> refuse(503, "Service Unavailable",
                    "The video is not ready yet.", range, why, "Retry-After" to "2")
                else -> refuse(500, "Internal Server Error",
                    "The video could not be opened.", range, e.javaClass.simpleName)
            }
        }

        // Until a VideoStream takes the video over, it is closed here on every way out.
        var handed = false
        // handed becomes true only once a VideoStream exists; any throw or early return before
        // that closes the video in finally.
        try {
        val found = ByteRange.parse(range, open.length)
        val length = ByteRange.announced(found, open.length)
        val headers = HEADERS.toMutableMap()
        headers["Accept-Ranges"] = "bytes"
        if (found == ByteRange.Bad) {
            headers["Content-Range"] = "bytes */${open.length}"
            return WebResourceResponse("text/plain", "utf-8",
                416, "Range Not Satisfiable", headers, ShortAnswer(0))
        }
        var skip = 0L
        if (found is ByteRange.Part) {
            skip = found.first
            // For bytes 100 to 199 of 1000 this reads "bytes 100-199/1000".
            headers["Content-Range"] = "bytes ${found.first}-${found.last}/${open.length}"
        }
        val streams = (found as? ByteRange.Part)?.length ?: open.length
        // HEAD and empty bodies get no stream, so handed stays false and the video is closed on
        // return.
        val body = if (head || streams == 0L) ShortAnswer(length)
                   else VideoStream(open, skip, streams, length).also { handed = true }
        // A stream that was handed the video is closed by the timer if the WebView never takes it.
        if (handed) closeIfDropped(open, body.taken)
        return if (found is ByteRange.Part)
            WebResourceResponse(item.mime, null, 206, "Partial Content", headers, body)
        else
            WebResourceResponse(item.mime, null, 200, "OK", headers, body)
        } finally {
            if (!handed) open.close()
        }
    }

    /** Closes the video if the WebView has not taken its stream after 30 seconds. */
    private fun closeIfDropped(open: OpenVideo, taken: AtomicBoolean) {
        // Runs on a daemon thread; if the stream also closes the video, OpenVideo's guard makes
        // the second close do nothing.
        timer.schedule(Runnable { if (!taken.get()) open.close() }, 30, TimeUnit.SECONDS)
    }

    /** A plain-text refusal; the body stays empty when a range was asked for. */
    private fun refuse(
        status: Int, phrase: String, text: String, range: String?, why: String,
        vararg more: Pair<String, String>,
    ): WebResourceResponse {
        Log.w("TextWing", "media: $status ($why)")
        val body = if (range == null) text.toByteArray() else ByteArray(0)
        val headers = HEADERS.toMutableMap()
        for ((k, v) in more) headers[k] = v
        return WebResourceResponse("text/plain", "utf-8",
            status, phrase, headers, ShortAnswer(body.size, body))
    }

    /**
     * Header names are matched ignoring case; no headers at all gives null.
     */
    private fun header(request: WebResourceRequest, name: String): String? =
        request.requestHeaders?.entries
            ?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
