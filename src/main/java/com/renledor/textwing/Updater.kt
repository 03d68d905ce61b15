/*
 * Downloads an APK over https into the app cache on a background thread, checks its SHA-256
 * against an expected hex digest, then asks the system installer to open it. start reports state
 * changes through tell as JSON objects: progress, ready, error or permission. A verified file is
 * handed to install on the UI thread. A cached file that already matches the digest is reused
 * without downloading. The volatile running flag makes start return at once while a run is going,
 * and it is cleared in finally whatever the outcome.
 */
package com.renledor.textwing

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Fetches a new TextWing build and hands it to the phone's own installer.
 *
 * The address has to be https, and the downloaded file has to match the
 * given sha256, or it is deleted and never installed.
 */
class Updater(private val activity: MainActivity) {

    /**
     * mkdirs runs on every call, so the folder exists again even after the cache is cleared.
     */
    private fun dir(): File = File(activity.cacheDir, "update").apply { mkdirs() }
    /**
     * One fixed name, so each new download replaces the previous file.
     */
    private fun file(): File = File(dir(), "TextWing-update.apk")

    @Volatile private var running = false

    fun start(url: String, sha256: String, tell: (JSONObject) -> Unit) {
        // A second call while one run is active returns without calling tell.
        if (running) return
        if (!url.startsWith("https://")) {
            tell(JSONObject().put("state", "error").put("reason", "The update address is not safe."))
            return
        }
        running = true
        Thread {
            try {
                val out = file()
                // sha() returns lowercase hex, so the comparison ignores case in case the given
                // digest is uppercase.
                val have = out.exists() && sha(out).equals(sha256, ignoreCase = true)
                if (!have) {
                    out.delete()
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 15000
                        conn.readTimeout = 30000
                        // Is -1 when the server sends no Content-Length, and it is passed on as
                        // total unchanged.
                        val total = conn.contentLengthLong
                        conn.inputStream.use { input ->
                            FileOutputStream(out).use { output ->
                                val buf = ByteArray(256 * 1024)
                                var got = 0L
                                var lastTell = 0L
                                while (true) {
                                    val read = input.read(buf)
                                    if (read < 0) break
                                    output.write(buf, 0, read)
                                    got += read
                                    val now = System.currentTimeMillis()
                                    // Limits progress reports to one per 250 ms. The first chunk
                                    // always reports, because lastTell starts at 0 against epoch
                                    // milliseconds.
                                    if (now - lastTell > 250) {
                                        lastTell = now
                                        tell(JSONObject().put("state", "progress").put("got", got).put("total", total))
                                    }
                                }
                            }
                        }
                    } finally { conn.disconnect() }
                    // A mismatch deletes the file, so a bad download is never left for install to
                    // open.
                    if (!sha(out).equals(sha256, ignoreCase = true)) {
                        out.delete()
                        throw IllegalStateException("The download was damaged. Please try again.")
                    }
                }
                tell(JSONObject().put("state", "ready"))
                // tell is called from this background thread; only install is moved to the UI
                // thread.
                activity.runOnUiThread { install(tell) }
            } catch (e: Exception) {
                tell(JSONObject()
                    .put("state", "error")
                    .put("reason", if (e is IllegalStateException) e.message
                        else "The update could not download. Check the internet and try again."))
            } finally {
                running = false
            }
        }.start()
    }

    fun install(tell: (JSONObject) -> Unit) {
        val out = file()
        if (!out.exists()) { tell(JSONObject().put("state", "error").put("reason", "Please download the update again.")); return }
        try {
            // Without install permission, this opens this app's unknown-sources settings and
            // reports "permission". install must then be called again.
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                tell(JSONObject().put("state", "permission"))
                return
            }
            // The authority must match a FileProvider declared with a path that covers
            // cache/update, or this throws and the catch reports an error.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", out)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content uri, and NEW_TASK starts it
                // in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            tell(JSONObject().put("state", "error").put("reason", "The installer did not open. Please try again."))
        }
    }

    private fun sha(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, for example -1 becomes "ff" and 10 becomes
        // "0a", giving 64 characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
