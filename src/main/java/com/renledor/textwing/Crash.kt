package com.renledor.textwing

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Crash reporting from two sources:
 *  - uncaught Java/Kotlin throwables, written to disk by the uncaught handler and sent on a later launch;
 *  - native crashes and ANRs, read on a later launch from ApplicationExitInfo (API 30+).
 * Both are posted to /v1/crash on the given server.
 */
object Crash {
    private const val TAG = "TextWing"


    private fun dir(ctx: Context): File = File(ctx.filesDir, "crash").apply { mkdirs() }

    fun versionCode(ctx: Context): Long = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
    } catch (_: Exception) { 0L }

    fun versionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /** One crash report as JSON, with app version and device details. */
    fun report(ctx: Context, kind: String, message: String, stack: String): JSONObject =
        JSONObject()
            .put("kind", kind)
            .put("message", message.take(500))
            .put("stack", stack.take(24_000))
            .put("versionCode", versionCode(ctx))
            .put("versionName", versionName(ctx))
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("sdk", Build.VERSION.SDK_INT)

    /** Install the uncaught handler; the previous handler still runs afterwards. */
    fun install(ctx: Context) {
        val appCtx = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val body = report(
                    appCtx, "crash",
                    // "message" names the crash; the stack carries the detail
                    "${throwable::class.java.name}: ${throwable.message.orEmpty()}",
                    Log.getStackTraceString(throwable) + "\nthread: " + thread.name,
                )
                File(dir(appCtx), "${System.currentTimeMillis()}.json").writeText(body.toString())
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Upload pending reports (Java-caught from disk, native deaths from the OS) on a background
     *  thread. A file is deleted only when the server answers with a status below 500. */
    fun sendPending(ctx: Context, server: String) {
        if (server.isBlank()) return
        val appCtx = ctx.applicationContext
        Thread {
            try {
                // 1. Java-caught crashes sitting on disk.
                dir(appCtx).listFiles()?.sortedBy { it.name }?.take(5)?.forEach { file ->
                    if (post(server, file.readText())) file.delete()
                }
                // 2. Native crashes and ANRs the OS remembered — API 30+.
                if (Build.VERSION.SDK_INT >= 30) exits(appCtx, server)
            } catch (e: Exception) {
                Log.w(TAG, "crash reports: ${e.javaClass.simpleName}")
            }
        }.start()
    }

    /** Native crashes and ANRs the OS collected, sent as trace-carrying reports.
     *  Only exits newer than a persisted timestamp are sent; it stays below an exit whose send failed. */
    @android.annotation.TargetApi(30)
    private fun exits(app: Context, server: String) {
        if (Build.VERSION.SDK_INT < 30) return
        val prefs = app.getSharedPreferences("textwing", Context.MODE_PRIVATE)
        val lastSeen = prefs.getLong("exitSeen", 0L)
        val am = app.getSystemService(ActivityManager::class.java) ?: return
        var newest = lastSeen
        var unsent = Long.MAX_VALUE
        for (exit in am.getHistoricalProcessExitReasons(app.packageName, 0, 10)) {
            if (exit.timestamp <= lastSeen) continue
            newest = maxOf(newest, exit.timestamp)
            val kind = when (exit.reason) {
                android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
                android.app.ApplicationExitInfo.REASON_ANR -> "anr"
                else -> continue
            }
            val trace = try {
                exit.traceInputStream?.use { it.readBytes().decodeToString() }?.take(24_000).orEmpty()
            } catch (_: Exception) { "" }
            // On the first run (nothing seen yet), exits older than a week are not reported.
            if (lastSeen == 0L && System.currentTimeMillis() - exit.timestamp > 7L * 24 * 3600 * 1000) continue
            val body = report(app, kind, exit.description ?: kind, trace).toString()
            if (!post(server, body)) unsent = minOf(unsent, exit.timestamp)
        }
        newest = minOf(newest, unsent - 1)
        if (newest > lastSeen) prefs.edit().putLong("exitSeen", newest).apply()
    }

    private fun post(server: String, body: String): Boolean = try {
        val conn = (URL(server.trimEnd(*charArrayOf()) + "/v1/crash").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 10_000; readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray().copyOf(32_000.coerceAtMost(body.toByteArray().size))) }
            conn.responseCode.let { it in 200..499 } // delivered (or discarded as unusable): stop retrying
        } finally { conn.disconnect() }
    } catch (_: Exception) { false }
}
