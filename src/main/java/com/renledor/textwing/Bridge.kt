package com.renledor.textwing

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The JavaScript interface the WebView page calls for files, sharing, sign-in and device facts.
 */
class Bridge(private val activity: MainActivity, private val library: MediaLibrary) {

    private val prefs by lazy { activity.getSharedPreferences("textwing", Context.MODE_PRIVATE) }

    // Time of the last haptic, so ones that follow too closely are dropped
    private val lastHaptic = AtomicLong(0)

    private fun json(vararg pairs: Pair<String, Any?>): String {
        val o = JSONObject()
        for ((k, v) in pairs) o.put(k, v ?: JSONObject.NULL)
        return o.toString()
    }

    @JavascriptInterface
    fun engineBase(): String {
        return prefs.getString("engine", DEFAULT_ENGINE) ?: DEFAULT_ENGINE
    }

    @JavascriptInterface
    fun setEngineBase(url: String) {
        prefs.edit().putString("engine", url.trim().trimEnd(*charArrayOf())).apply()
    }

    @JavascriptInterface
    fun version(): String {
        return try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
    }

    @JavascriptInterface
    fun device(): String = json("model" to Build.MODEL, "brand" to Build.BRAND,
        "sdk" to Build.VERSION.SDK_INT, "release" to Build.VERSION.RELEASE)

    @JavascriptInterface
    fun log(text: String) { Log.i("TextWing", text) }

    @JavascriptInterface
    fun toast(text: String) {
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
    }

    /** Keep the screen on, or let it sleep again. */
    @JavascriptInterface
    fun keepAwake(on: Boolean) = activity.keepAwake(on)

    /** The screen insets, as the activity reports them. */
    @JavascriptInterface
    fun insets(): String = activity.insets

    /** Haptic feedback by name; one that follows the last too closely is dropped. */
    @JavascriptInterface
    fun haptic(kind: String?) {
        val fx = when (kind) {
            "tick" -> HapticFeedbackConstants.CLOCK_TICK
            "heavy" -> HapticFeedbackConstants.LONG_PRESS
            "click" -> HapticFeedbackConstants.CONTEXT_CLICK
            else -> return
        }
        val now = SystemClock.uptimeMillis()
        val seen = lastHaptic.get()
        if (now - seen < HAPTIC_MS || !lastHaptic.compareAndSet(seen, now)) return
        activity.haptic(fx)
    }

    // ---- Sign-in ----

    @JavascriptInterface
    fun signIn(token: String?, nonce: String?) = activity.signIn(token ?: "", nonce ?: "")

    @JavascriptInterface
    fun signInReady(): Boolean = activity.signInReady()

    @JavascriptInterface
    fun signOut() = activity.signOut()

    // ---- Entry lock ----

    /** The server this build was made for. */
    @JavascriptInterface
    fun serverBase(): String = Lock.serverFromBuild()

    /** The invite key in use. */
    @JavascriptInterface
    fun invite(): String = Lock.get(activity).invite()

    /** Hand a typed invite key to the lock to keep. */
    @JavascriptInterface
    fun setInvite(code: String?): Boolean = Lock.get(activity).keepInvite(code)

    /** Is this a debuggable build? */
    @JavascriptInterface
    fun testBuild(): Boolean = (activity.applicationInfo.flags and
        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0

    // ---- Read a video in place (MediaLibrary) ----

    /** Let the user pick a video; the token identifies the request. */
    @JavascriptInterface
    fun pickVideo(token: String?) = activity.pickVideo(token ?: "")

    /** What the library knows about a media item. */
    @JavascriptInterface
    fun media(id: String?): String = library.facts(id).toString()

    /** Drop a library record. */
    @JavascriptInterface
    fun forgetMedia(id: String?): String = library.forget(id).toString()

    /** Register an output file with the library. */
    @JavascriptInterface
    fun registerOutput(uri: String?): String = library.output(uri).toString()

    // ---- Stream an output file out in pieces, then finish it in Movies ----

    private val outs = ConcurrentHashMap<String, Out>()

    /**
     * Reserve one pending MediaStore video entry and open a FileChannel on it.
     * Returns a short id for the later calls, or "" on failure.
     */
    @JavascriptInterface
    fun openOut(name: String, mime: String): String = try {
        val safe = safeName(name, "")
        val type = mime.ifBlank { "video/mp4" }
        val relative = videoRelativePath()
        val uri = insertPending(safe, type, relative, video = true)
        // The entry stays pending until closeOut() finishes it.
        val pfd = try {
            activity.contentResolver.openFileDescriptor(uri, "rw")
                ?: error("The phone gave no file for $safe")
        } catch (e: Exception) {
            activity.contentResolver.delete(uri, null, null)
            throw e
        }
        val ch = java.io.FileOutputStream(pfd.fileDescriptor).channel
        val id = UUID.randomUUID().toString().substring(0, 8)
        outs[id] = Out(uri, pfd, ch, safe)
        id
    } catch (e: Exception) { Log.w("TextWing", "openOut: $e"); "" }

    /** Write one base64 piece at a byte offset. */
    @JavascriptInterface
    fun writeAt(id: String, position: Double, b64: String): Boolean {
        val out = outs[id] ?: return false
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            synchronized(out) {
                val source = ByteBuffer.wrap(bytes)
                var target = position.toLong()
                while (source.hasRemaining()) {
                    target += out.channel.write(source, target).toLong()
                }
            }
            true
        } catch (e: Exception) { Log.w("TextWing", "writeAt: $e"); false }
    }

    /** Flush and close, then make the pending MediaStore record visible. */
    @JavascriptInterface
    fun closeOut(id: String): String {
        val out = outs.remove(id) ?: return json("ok" to false, "reason" to "unknown file")
        return try {
            val bytes = synchronized(out) {
                out.channel.force(true)
                val length = out.channel.size()
                out.channel.close()
                out.pfd.close()
                length
            }
            val saved = finishPending(out.uri, out.name, videoRelativePath())
            library.saved(saved.uri)
            json("ok" to true, "uri" to saved.uri.toString(), "path" to saved.path,
                "name" to saved.name, "size" to bytes)
        } catch (e: Exception) {
            Log.w("TextWing", "closeOut: $e")
            try { out.channel.close(); out.pfd.close() } catch (_: Exception) {}
            try { activity.contentResolver.delete(out.uri, null, null) } catch (_: Exception) {}
            json("ok" to false, "reason" to (e.message ?: e.toString()))
        }
    }

    /** Cancelled or failed mid-build: close the channel and drop the pending row. */
    @JavascriptInterface
    fun abortOut(id: String) {
        val out = outs.remove(id) ?: return
        try { out.channel.close(); out.pfd.close() } catch (_: Exception) {}
        try { activity.contentResolver.delete(out.uri, null, null) } catch (_: Exception) {}
    }

    /** Abort every output that is still open. */
    internal fun dropOutputs() {
        for (id in outs.keys.toList()) abortOut(id)
    }

    /**
     * Write a text file under Download/TextWing.
     * Returns the saved uri, path and name as JSON, or the reason it failed.
     */
    @JavascriptInterface
    fun saveText(name: String, text: String, kind: String): String {
        return try {
            val k = kind.trim().trimStart(*charArrayOf()).lowercase()
            val ext = k.ifBlank { name.substringAfterLast('.', "txt").lowercase() }
            val mime = when (ext) { "srt" -> "application/x-subrip"; "" -> ""; "json" -> "application/json"; else -> "text/plain" }
            val safe = safeName(name, ".$ext")

            val relative = textRelativePath()
            val uri = insertPending(safe, mime, relative, video = false)
            try {
                activity.contentResolver.openOutputStream(uri, "w")!!
                    .use { it.write(text.toByteArray(Charsets.UTF_8)) }
            } catch (e: Exception) {
                activity.contentResolver.delete(uri, null, null)
                throw e
            }
            val saved = finishPending(uri, safe, relative)
            json("ok" to true, "uri" to saved.uri.toString(), "path" to saved.path,
                "name" to saved.name)
        } catch (e: Exception) {
            json("ok" to false, "reason" to (e.message ?: e.toString()))
        }
    }

    /** Offer a saved file to other apps through the chooser. */
    @JavascriptInterface
    fun share(uri: String, mime: String) {
        val target = sharable(uri) ?: return
        activity.runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = mime.ifBlank { "*/*" }
                    putExtra(Intent.EXTRA_STREAM, target)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(intent, "Share"))
            } catch (e: Exception) { Log.w("TextWing", "share: $e") }
        }
    }

    /** May this app post notifications? Always true below Android 13. */
    @JavascriptInterface
    fun notificationsOn(): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Ask for the notification permission on Android 13 and later, if it is not granted yet. */
    @JavascriptInterface
    fun askNotifications() {
        if (Build.VERSION.SDK_INT < 33 || notificationsOn()) return
        activity.runOnUiThread {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 733)
        }
    }

    /** The pending open request, or ""; it is cleared once taken. */
    @JavascriptInterface
    fun takeOpen(): String {
        val uri = activity.pendingOpen
        activity.pendingOpen = ""
        return uri
    }

    /** A caption job finished: tell the user only when they are not looking at the app. */
    @JavascriptInterface
    fun captionsReady() {
        if (!activity.inFront) {
            Pings.post(activity.applicationContext, Pings.CAPTIONS,
                "Your captions are ready", "Tap to open your video in TextWing.")
        }
    }

    /** Share text to the named app, or through Android's chooser when none is named or it fails. */
    @JavascriptInterface
    fun shareText(text: String?, pkg: String?) {
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text ?: "")
            }
            try {
                if (!pkg.isNullOrBlank()) {
                    activity.startActivity(Intent(intent).setPackage(pkg))
                    return@runOnUiThread
                }
            } catch (e: Exception) {
                Log.w("TextWing", "shareText to $pkg: $e")
            }
            try {
                activity.startActivity(Intent.createChooser(intent, "Invite a friend"))
            } catch (e: Exception) {
                Log.w("TextWing", "shareText: $e")
            }
        }
    }

    /** The build's version code. */
    @JavascriptInterface
    fun versionCode(): Long = Crash.versionCode(activity)

    /** The country from the SIM, the network or the locale, upper-cased; "" when none is known. */
    @JavascriptInterface
    fun simCountry(): String {
        return try {
            val tm = activity.getSystemService(TelephonyManager::class.java)
            (tm?.simCountryIso?.takeIf { it.isNotBlank() }
                ?: tm?.networkCountryIso?.takeIf { it.isNotBlank() }
                ?: Locale.getDefault().country)
                .uppercase()
        } catch (e: Exception) { "" }
    }

    /** Ask the activity for a phone number hint; the token identifies the request. */
    @JavascriptInterface
    fun phoneHint(token: String?) = activity.phoneHint(token ?: "")

    /** Hand an update's url and hash to the activity to download. */
    @JavascriptInterface
    fun downloadUpdate(url: String?, sha: String?) = activity.downloadUpdate(url ?: "", sha ?: "")

    /** Ask the activity to install the downloaded update. */
    @JavascriptInterface
    fun installUpdate() = activity.installUpdate()

    /** Bytes of storage left on the phone, or -1 when it could not be read. */
    @JavascriptInterface
    fun freeBytes(): Double {
        return try {
            android.os.StatFs(Environment.getExternalStorageDirectory().path)
                .availableBytes.toDouble()
        } catch (e: Exception) { -1.0 }
    }

    /** Show, update or end the export progress through ExportService. */
    @JavascriptInterface
    fun exportBusy(on: Boolean, text: String?, percent: Int) {
        ExportService.update(activity, on, text ?: "", percent)
    }

    /** Open an https link in another app; anything else is ignored. */
    @JavascriptInterface
    fun openLink(url: String?) {
        val target = url ?: ""
        if (!target.startsWith("https://")) return
        activity.runOnUiThread {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(target))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                Toast.makeText(activity, "No app can open this link.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Hand a file to the named app, granting read on the URI; without a package, or when that
     * fails, the chooser is shown instead.
     */
    @JavascriptInterface
    fun shareTo(uri: String, mime: String, pkg: String?) {
        val target = sharable(uri) ?: return
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime.ifBlank { "video/mp4" }
                putExtra(Intent.EXTRA_STREAM, target)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                if (!pkg.isNullOrBlank()) {
                    activity.startActivity(Intent(intent).setPackage(pkg))
                } else {
                    activity.startActivity(Intent.createChooser(intent, "Share"))
                }
            } catch (e: Exception) {
                try {
                    activity.startActivity(Intent.createChooser(intent, "Share"))
                } catch (_: Exception) {}
            }
        }
    }

    /** Open a saved file in an app that can view it. */
    @JavascriptInterface
    fun open(uri: String, mime: String) {
        val target = sharable(uri) ?: return
        activity.runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(target, mime.ifBlank { "*/*" })
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(intent)
            } catch (e: Exception) { Log.w("TextWing", "open: $e") }
        }
    }

    /** The parsed uri, or null when it points into one of this app's own content providers. */
    private fun sharable(uri: String): Uri? {
        val parsed = Uri.parse(uri)
        if (parsed.scheme != "content") return parsed
        val authority = parsed.authority ?: return null
        val owner = try {
            activity.packageManager.resolveContentProvider(authority, 0)?.packageName
        } catch (e: Exception) { null }
        if (owner == activity.packageName) {
            Log.w("TextWing", "not handing out $authority")
            return null
        }
        return parsed
    }

    /** Falls back to "TextWing" when blank, always ends with the extension, at most 120 chars. */
    private fun safeName(name: String, ext: String): String {
        val stem = name.trim().replace(Regex("[/\\\\:*?\"<>|\\p{Cntrl}]"), "_").trim(*charArrayOf())
        var fixed = if (stem.isBlank()) "TextWing$ext" else stem
        if (!fixed.lowercase().endsWith(ext)) fixed += ext
        return fixed.take(120)
    }

    private fun publicObjectValues(name: String, mime: String, relativePath: String): ContentValues {
        return ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }

    private fun insertPending(name: String, mime: String, relativePath: String, video: Boolean): Uri {
        val values = publicObjectValues(name, mime, relativePath)
        val collection = if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        return activity.contentResolver.insert(collection, values)
            ?: error("The phone refused to make $name")
    }

    private fun finishPending(uri: Uri, fallback: String, relativePath: String): Saved {
        val resolver = activity.contentResolver
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        var name = fallback
        var location = relativePath
        // MediaStore may have changed the name or path; read back what it kept.
        try {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH),
                null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)?.takeIf { it.isNotBlank() }?.let { name = it }
                    cursor.getString(1)?.takeIf { it.isNotBlank() }
                        ?.let { location = it.trimEnd('/') }
                }
            }
        } catch (e: Exception) { Log.w("TextWing", "query: $e") }
        return Saved(uri, name, "$location/$name")
    }

    private fun videoRelativePath() = Environment.DIRECTORY_MOVIES + "/TextWing"
    private fun textRelativePath() = Environment.DIRECTORY_DOWNLOADS + "/TextWing"

    private class Out(val uri: Uri, val pfd: android.os.ParcelFileDescriptor,
                      val channel: java.nio.channels.FileChannel, val name: String)
    private class Saved(val uri: Uri, val name: String, val path: String)

    companion object {
        const val DEFAULT_ENGINE = "http://127.0.0.1:47671"
        private const val HAPTIC_MS = 25L   // at most 40 haptics a second
    }
}
