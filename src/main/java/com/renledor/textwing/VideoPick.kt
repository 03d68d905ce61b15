package com.renledor.textwing

import android.net.Uri
import android.os.Bundle
import org.json.JSONObject

/**
 * One pick — the person choosing a video. What has to survive the process
 * being thrown away is saved to and restored from a Bundle.
 */
class VideoPick(val token: String, val page: Int) {

    /** The video the person picked, kept as its address. */
    var uri: Uri? = null

    /** The answer held for this pick. */
    var answer: JSONObject? = null

    var tries: Int = 0

    /**
     * Only token, uri and answer are kept; page and tries are not saved.
     */
    fun save(): Bundle = Bundle().apply {
        putString("token", token)
        putString("uri", uri?.toString())
        putString("answer", answer?.toString())
    }

    companion object {
        /** The pick in flight. */
        var current: VideoPick? = null

        fun restore(from: Bundle?): VideoPick? {
            if (from == null) return null
            // Without a token nothing is restored.
            val token = from.getString("token") ?: return null
            // A restored pick always has page 0 and tries 0.
            return VideoPick(token, 0).apply {
                uri = from.getString("uri")?.let(Uri::parse)
                answer = from.getString("answer")?.let {
                    // An answer that no longer parses is dropped as null rather than failing the
                    // restore.
                    try { JSONObject(it) } catch (e: Exception) { null }
                }
            }
        }
    }
}
