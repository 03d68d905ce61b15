/*
 * A foreground service that shows an ongoing, silent progress notification while a video is being
 * saved. Callers use only the companion's update. With on=true it sends the text and percent as
 * intent extras through startForegroundService. Each start command rebuilds the notification under
 * the same ID, so repeated calls update the progress in place. A command without the active flag,
 * or with on=false, ends the service.
 */
package com.renledor.textwing

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground service shown while a video is being saved, with an ongoing progress
 * notification. Started with on=true and stopped with on=false through [update];
 * failure to start or stop is logged and otherwise ignored.
 */
class ExportService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, such as a restart with no intent, lands here too. START_NOT_STICKY keeps
        // the system from recreating the service after it is killed.
        if (intent?.getBooleanExtra(EXTRA_ACTIVE, false) != true) { stopSelf(); return START_NOT_STICKY }
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when it does not exist yet, so later commands reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Saving videos", NotificationManager.IMPORTANCE_LOW))
        }
        // A missing percent reads as -1, which shows as an indeterminate bar.
        val percent = intent.getIntExtra(EXTRA_PERCENT, -1)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Negative percents give an indeterminate bar; others are clamped, so 140 shows full and
        // 37 shows 37 of 100.
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tw)
            .setContentTitle("Saving your video")
            .setContentText(intent.getStringExtra(EXTRA_TEXT) ?: "")
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setProgress(100, percent.coerceIn(0, 100), percent < 0)
            .setContentIntent(open)
            .build()
        try {
            // Reusing ID replaces the current notification rather than stacking another one.
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            // going foreground can fail; stop instead of crashing
            Log.w("TextWing", "export foreground: ${e.javaClass.simpleName}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "export"
        private const val ID = 7
        private const val EXTRA_ACTIVE = "active"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_PERCENT = "percent"

        /** Start (on=true) or stop (on=false) the service. */
        fun update(ctx: Context, on: Boolean, text: String, percent: Int) {
            val i = Intent(ctx, ExportService::class.java)
                .putExtra(EXTRA_ACTIVE, on).putExtra(EXTRA_TEXT, text).putExtra(EXTRA_PERCENT, percent)
            try {
                // For on=true this relies on onStartCommand reaching startForeground promptly. For
                // on=false the extras are not read.
                if (on) ctx.startForegroundService(i) else ctx.stopService(i)
            } catch (e: Exception) { Log.w("TextWing", "export service: ${e.javaClass.simpleName}") }
        }
    }
}
