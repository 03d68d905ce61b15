/*
 * Posts tap-to-open notifications on one shared channel and enqueues WorkManager jobs that run
 * AppCheckWorker. Every path catches its exceptions and only logs the class name, so callers never
 * see a failure. post checks the notification permission before anything else and creates the
 * channel on first use. checkNow and schedule both require a network and use unique work names, so
 * repeated calls replace or keep one job instead of adding more.
 */
package com.renledor.textwing

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

// Pings posts the app's notifications and schedules the background app check. The
// checks are no-ops without a server configured in the build.
object Pings {
  /**
   * Notification ids, also used by post as PendingIntent request codes, so each kind keeps its own
   * pending intent.
   */
  const val CAPTIONS = 21
  const val UPDATE = 22
  const val NOTICE = 23
  /**
   * Intent extra key that carries the requested screen name to MainActivity.
   */
  const val OPEN = "tw_open"
  private const val CHANNEL = "news"

  // checkNow asks for one check immediately, replacing any pending one.
  fun checkNow(ctx: Context) {
    if (Lock.serverFromBuild().isEmpty()) return
    try {
      val req = OneTimeWorkRequestBuilder<AppCheckWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
      WorkManager.getInstance(ctx)
        .enqueueUniqueWork("tw-app-check-now", ExistingWorkPolicy.REPLACE, req)
    } catch (e: Exception) { Log.w("TextWing", "check now: ${e.javaClass.simpleName}") }
  }

  fun allowed(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < 33 ||
      ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

  fun post(ctx: Context, id: Int, title: String, body: String, screen: String = "") {
    if (!allowed(ctx)) return
    try {
      val nm = ctx.getSystemService(NotificationManager::class.java)
      // The channel is created only when missing, on the first post.
      if (nm.getNotificationChannel(CHANNEL) == null)
        nm.createNotificationChannel(
          NotificationChannel(CHANNEL, "Captions and updates", NotificationManager.IMPORTANCE_DEFAULT)
        )
      // With the same request code, FLAG_UPDATE_CURRENT makes a later post overwrite the extras,
      // so a tap opens the newest screen.
      val open = PendingIntent.getActivity(
        ctx, id,
        Intent(ctx, MainActivity::class.java).putExtra(OPEN, screen)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val n = NotificationCompat.Builder(ctx, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_tw)
        .setContentTitle(title)
        .setAutoCancel(true)
        .setContentIntent(open)
      // An empty body leaves a title-only notification with no expanded text.
      if (body.isNotEmpty())
        n.setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
      // Reusing the id replaces an earlier notification of the same kind instead of stacking
      // another.
      nm.notify(id, n.build())
    } catch (e: Exception) { Log.w("TextWing", "ping: ${e.javaClass.simpleName}") }
  }

  // schedule runs the app check every six hours, the first after one hour; no-op
  // without a build-configured server.
  fun schedule(ctx: Context) {
    if (Lock.serverFromBuild().isEmpty()) return
    try {
      val req = PeriodicWorkRequestBuilder<AppCheckWorker>(6, TimeUnit.HOURS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setInitialDelay(1, TimeUnit.HOURS)
        .build()
      WorkManager.getInstance(ctx)
        .enqueueUniquePeriodicWork("tw-app-check", ExistingPeriodicWorkPolicy.KEEP, req)
    } catch (e: Exception) { Log.w("TextWing", "schedule: ${e.javaClass.simpleName}") }
  }
}
