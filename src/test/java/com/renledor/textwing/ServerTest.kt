package com.renledor.textwing

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import com.renledor.textwing.stubs.Phone
import com.renledor.textwing.stubs.TextWingServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = TextWingServer.start()
    /**
     * The bytes served as the build; server.build's sha256 is the checksum the download is checked
     * against.
     */
    private val apk = "a new build".toByteArray()

    @Before fun work() {
        testWorkManager()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The last page answer read as update state: it carries "state" on success and "reason" on
     * failure.
     */
    private fun update(activity: MainActivity) = lastAnswer(activity)

    @Test fun updateDownloadsChecksAndOpensTheInstaller() {
        server.build = TextWingServer.Build(7, "5.1.0", apk)
        val activity = Phone.start().get()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The checksum is passed in upper case, so "ready" only comes if the app compares it
        // without regard to letter case.
        Phone.bridge(activity).downloadUpdate(server.build!!.url, server.build!!.sha256.uppercase())
        // The installer is started only after the download is checked, so its arrival marks the
        // point to assert.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("ready", update(activity).getString("state"))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is offered through the app's content URI rather than a file path.
        assertEquals("content://com.renledor.textwing.files/update/TextWing-update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)

        // With installs from unknown sources refused, installUpdate must open the settings screen
        // and answer state "permission".
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        Phone.bridge(activity).installUpdate()
        waitFor { update(activity).getString("state") == "permission" }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun updateRefusesDamagedDownloadsAndPlainHttp() {
        server.build = TextWingServer.Build(7, "5.1.0", apk)
        val activity = Phone.start().get()
        val bridge = Phone.bridge(activity)
        // A wrong checksum: the download is rejected and its file removed from the cache.
        bridge.downloadUpdate(server.build!!.url, "00".repeat(32))
        waitFor { answered(activity).contains("error") }
        assertEquals("The download was damaged. Please try again.", update(activity).getString("reason"))
        assertFalse(File(activity.cacheDir, "update/TextWing-update.apk").exists())
        // A plain http address is refused as unsafe.
        bridge.downloadUpdate("http://textwing-app.example/builds/7.apk", server.build!!.sha256)
        waitFor { update(activity).getString("reason") == "The update address is not safe." }
        // No checked download is left after both failures, so installing asks for a new download.
        bridge.installUpdate()
        waitFor { update(activity).getString("reason") == "Please download the update again." }
    }

    /**
     * Runs AppCheckWorker once, directly through doWork, with a single-thread executor as its
     * background executor and no WorkManager scheduling.
     */
    private fun check(): ListenableWorker.Result =
        TestWorkerBuilder.from(app, AppCheckWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    @Test fun appCheckPostsANewerBuildAndEachNoticeOnce() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val notes = shadowOf(manager)
        server.build = TextWingServer.Build(7, "5.1.0", apk)
        server.notice = JSONObject().put("id", "n1").put("title", "News").put("text", "Captions in Welsh").put("open", "languages")
        // Build 7 is newer than the running build 6, so the update is announced.
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals("TextWing 5.1.0 is ready. Open the app to update.",
            notes.getNotification(Pings.UPDATE).extras.getString(Notification.EXTRA_TEXT))
        val notice = notes.getNotification(Pings.NOTICE)
        assertEquals("Captions in Welsh", notice.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("languages", shadowOf(notice.contentIntent).savedIntent.getStringExtra(Pings.OPEN))

        // After clearing, a second check with the same build and notice id posts neither again, so
        // both are remembered as already posted.
        manager.cancelAll()
        check()
        assertEquals(0, notes.allNotifications.size)
        // A notice with only an id and no text posts nothing.
        server.notice = JSONObject().put("id", "n2")
        check()
        assertEquals(0, notes.allNotifications.size)
        // A server error still returns success, so WorkManager would not retry, and the notice in
        // that answer is not posted.
        server.status = 500
        server.notice = JSONObject().put("id", "n3").put("body", "Hello")
        assertEquals(ListenableWorker.Result.success(), check())
        assertEquals(0, notes.allNotifications.size)
    }

    @Test fun appCheckPostsNothingForTheRunningBuild() {
        // Build 6, version 5.0.8, is the running build, as the crash report below shows, so no
        // update is announced.
        server.build = TextWingServer.Build(6, "5.0.8", apk)
        check()
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(Pings.UPDATE))
    }

    @Test fun crashesAreKeptThenSentAndKeptWhileTheServerFails() {
        Crash.install(app)
        // Calls the installed handler directly, as a crash on this thread would, so the report is
        // written to files/crash without ending the test.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val kept = File(app.filesDir, "crash")
        assertEquals(1, kept.listFiles()!!.size)

        server.status = 500
        Crash.sendPending(app, TextWingServer.BASE)
        waitFor { server.asked.contains("POST /v1/crash") }
        // The short sleep lets the sender finish handling the failed answer before the file count
        // is checked; the report must survive the failure.
        Thread.sleep(200)
        assertEquals(1, kept.listFiles()!!.size)

        server.status = 200
        Crash.sendPending(app, TextWingServer.BASE)
        waitFor { kept.listFiles()!!.isEmpty() }
        // The report holds the exception's toString as message, a stack containing it, and the
        // running build's code and name.
        val report = JSONObject(server.crashes.single())
        assertEquals("crash", report.getString("kind"))
        assertEquals("java.lang.IllegalStateException: boom", report.getString("message"))
        assertTrue(report.getString("stack").contains("boom"))
        assertEquals(6, report.getInt("versionCode"))
        assertEquals("5.0.8", report.getString("versionName"))
    }

    @Test fun anrExitIsKeptWhileTheServerFailsThenSentOnce() {
        val exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis())
            .setDescription("input dispatching timed out").build()
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(exit)
        server.status = 503
        Crash.sendPending(app, TextWingServer.BASE)
        // A failed send leaves exitSeen one below the exit's timestamp (for a timestamp T, T − 1),
        // so the exit is sent again on the next pass; a success moves it to T.
        waitFor { app.getSharedPreferences("textwing", 0).getLong("exitSeen", 0) == exit.timestamp - 1 }
        server.status = 200
        Crash.sendPending(app, TextWingServer.BASE)
        waitFor { app.getSharedPreferences("textwing", 0).getLong("exitSeen", 0) == exit.timestamp }
        assertEquals("anr", JSONObject(server.crashes.single()).getString("kind"))
        // A third pass after the success must send nothing; the one-second sleep gives any stray
        // send time to arrive.
        Crash.sendPending(app, TextWingServer.BASE)
        Thread.sleep(1000)
        assertEquals(1, server.crashes.size)
    }
}
