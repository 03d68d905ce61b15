package com.renledor.textwing

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Background check for an app update and a server notice; each is posted once. */
class AppCheckWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val base = Lock.serverFromBuild()
        // With no server base no check is made, and success avoids a retry.
        if (base.isEmpty()) return Result.success()
        // Any failure ends the run as a success; the next run asks again.
        val j = try {
            val c = (URL("$base/v1/app?v=${BuildConfig.VERSION_CODE}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 15000; setRequestProperty("User-Agent", "TextWing-Android/${BuildConfig.VERSION_NAME}")
            }
            try {
                // A non-200 reply ends the run; the finally block still disconnects.
                if (c.responseCode != 200) return Result.success()
                JSONObject(c.inputStream.bufferedReader().readText())
            } finally { c.disconnect() }
        } catch (_: Exception) { return Result.success() }
        val p = applicationContext.getSharedPreferences("textwing-pings", Context.MODE_PRIVATE)
        // Posted only for a version code above this build's that differs from the one stored, so
        // the same version never posts twice.
        j.optJSONObject("update")?.let { u ->
            if (u.optBoolean("available") && u.optInt("versionCode") > BuildConfig.VERSION_CODE
                && p.getInt("update", 0) != u.optInt("versionCode") && Pings.allowed(applicationContext)) {
                // An empty versionName leaves a double space, which the replace collapses to one.
                Pings.post(applicationContext, Pings.UPDATE, "Update ready",
                    "TextWing ${u.optString("versionName")} is ready. Open the app to update.".replace("  ", " "))
                p.edit().putInt("update", u.optInt("versionCode")).apply()
            }
        }
        j.optJSONObject("notice")?.let { n ->
            val id = n.optString("id")
            // An empty "body" falls back to "text"; a notice with neither is not posted.
            val body = n.optString("body")?.ifEmpty { n.optString("text") } ?: ""
            if (id.isNotEmpty() && body.isNotEmpty() && !p.getBoolean("notice.$id", false) && Pings.allowed(applicationContext)) {
                Pings.post(applicationContext, Pings.NOTICE, n.optString("title").ifEmpty { "TextWing" }, body, n.optString("open"))
                // The per-id flag keeps each notice to one post; a new id posts again.
                p.edit().putBoolean("notice.$id", true).apply()
            }
        }
        return Result.success()
    }
}
