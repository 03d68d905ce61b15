/*
 * Robolectric tests that start MainActivity through Phone and drive its Bridge the way the page
 * would. They check the page load, kept settings, device facts, haptics, notifications, the export
 * service, sharing intents and the phone-signal fields. Bridge calls that the activity posts to
 * the UI thread take effect only after ShadowLooper idles the main looper, so most checks idle
 * before asserting. testWorkManager runs before each test, ahead of the activity start that
 * schedules work.
 */
package com.renledor.textwing

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import androidx.work.WorkManager
import com.renledor.textwing.stubs.Phone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun work() = testWorkManager()

    @Test fun startShowsThePageWithBridgeAndSchedulesTheCheck() {
        val activity = Phone.start().get()
        val web = Phone.web(activity)
        assertEquals("https://appassets.androidplatform.net/", shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("TextWing") is Bridge)
        // The page's own URL is answered from the assets, so the returned stream holds index.html
        // with its title.
        val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, Phone.request(MainActivity.PAGE))!!
        assertTrue(page.data.bufferedReader().readText().contains("<title>TextWing</title>"))
        val work = WorkManager.getInstance(app)
        // One work item under each of the two unique names that the start enqueues.
        assertEquals(1, work.getWorkInfosForUniqueWork("tw-app-check").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("tw-app-check-now").get().size)
    }

    @Test fun inviteKeyLastsAcrossStartsAndBlankIsRefused() {
        val bridge = Phone.bridge(Phone.start().get())
        assertEquals("", bridge.invite())
        // Padding is trimmed before the key is kept, and a blank key returns false and keeps
        // nothing.
        assertTrue(bridge.setInvite("  WING-42 "))
        assertFalse(bridge.setInvite("   "))
        // A newly launched activity reads WING-42 back, so the key lives in preferences rather
        // than in the activity.
        assertEquals("WING-42", Phone.bridge(Phone.launch().get()).invite())
        assertEquals(BuildConfig.TEXTWING_SERVER, bridge.serverBase())
    }

    @Test fun settingsAndDeviceFacts() {
        val activity = Phone.start().get()
        val bridge = Phone.bridge(activity)
        assertEquals(Bridge.DEFAULT_ENGINE, bridge.engineBase())
        bridge.setEngineBase(" http://engine.example:47671 ")
        // The engine address is trimmed of its spaces and outlives the activity, as the invite key
        // does.
        assertEquals("http://engine.example:47671", Phone.bridge(Phone.launch().get()).engineBase())
        assertEquals("5.0.8", bridge.version())
        assertEquals(6L, bridge.versionCode())
        assertEquals(35, JSONObject(bridge.device()).getInt("sdk"))
        assertFalse(bridge.testBuild())
        assertTrue(bridge.freeBytes() >= 0)
        // Only checks that insets() parses as JSON.
        JSONObject(bridge.insets())
        bridge.log("hello")
        bridge.toast("Saved")
        // The toast is posted to the main looper, so it shows only after idling.
        ShadowLooper.idleMainLooper()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        bridge.keepAwake(true)
        ShadowLooper.idleMainLooper()
        // FLAG_KEEP_SCREEN_ON is set on the window by true and cleared by false.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        bridge.keepAwake(false)
        ShadowLooper.idleMainLooper()
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test fun simCountryFallsBackFromSimToNetworkToLocale() {
        val bridge = Phone.bridge(Phone.start().get())
        val phone = shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java))
        // Each step blanks the source used before, so the next one is read: SIM gb gives GB, then
        // network fr gives FR, then the default locale's country.
        phone.setSimCountryIso("gb")
        assertEquals("GB", bridge.simCountry())
        phone.setSimCountryIso("")
        phone.setNetworkCountryIso("fr")
        assertEquals("FR", bridge.simCountry())
        phone.setNetworkCountryIso("")
        val before = Locale.getDefault()
        Locale.setDefault(Locale.JAPAN)
        // The default locale is restored in finally so later tests keep theirs.
        try { assertEquals("JP", bridge.simCountry()) } finally { Locale.setDefault(before) }
    }

    @Test fun hapticsTooCloseOrUnknownAreDropped() {
        val activity = Phone.start().get()
        val bridge = Phone.bridge(activity)
        val web = shadowOf(Phone.web(activity))
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        // tick and heavy arrive in the same instant, and only tick lands, so heavy is dropped as
        // too close.
        bridge.haptic("tick")
        bridge.haptic("heavy")
        ShadowLooper.idleMainLooper()
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, web.lastHapticFeedbackPerformed())
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS)
        // 30 ms later the unknown name buzz leaves CLOCK_TICK in place, and then heavy plays as
        // LONG_PRESS, so the spacing rule is at most 30 ms.
        bridge.haptic("buzz")
        ShadowLooper.idleMainLooper()
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, web.lastHapticFeedbackPerformed())
        bridge.haptic("heavy")
        ShadowLooper.idleMainLooper()
        assertEquals(HapticFeedbackConstants.LONG_PRESS, web.lastHapticFeedbackPerformed())
    }

    @Test fun captionsReadyOnlyWhenAwayAndTheTapOpensTheScreen() {
        val controller = Phone.start()
        val bridge = Phone.bridge(controller.get())
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Notifications start off, and askNotifications asks for exactly POST_NOTIFICATIONS;
        // granting it turns notificationsOn true.
        assertFalse(bridge.notificationsOn())
        bridge.askNotifications()
        ShadowLooper.idleMainLooper()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.notificationsOn())

        // While the activity is resumed nothing is posted; after pause the same call posts under
        // Pings.CAPTIONS.
        bridge.captionsReady()
        assertNull(notes.getNotification(Pings.CAPTIONS))
        controller.pause()
        bridge.captionsReady()
        val posted = notes.getNotification(Pings.CAPTIONS)
        assertEquals("Your captions are ready", posted.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        // Delivering the tap's intent with OPEN set to captions makes takeOpen give the screen
        // once and then the empty string.
        controller.resume().newIntent(Intent(tap).putExtra(Pings.OPEN, "captions"))
        assertEquals("captions", bridge.takeOpen())
        assertEquals("", bridge.takeOpen())
    }

    @Test fun exportProgressRunsTheForegroundService() {
        val bridge = Phone.bridge(Phone.start().get())
        bridge.exportBusy(true, "Half way", 40)
        val started = shadowOf(app).nextStartedService
        // The intent that exportBusy started is fed to a service built here, so its foreground
        // notification can be read.
        val service = Robolectric.buildService(ExportService::class.java, started).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Saving your video", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS))
        assertFalse(shown.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // A progress of -1 turns the bar indeterminate.
        bridge.exportBusy(true, "Starting", -1)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(shadowOf(service).lastForegroundNotification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))

        // false stops ExportService.
        bridge.exportBusy(false, null, 100)
        assertEquals(ExportService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun sharingStartsTheIntentsAndKeepsTheAppsOwnFilesIn() {
        val activity = Phone.start().get()
        val bridge = Phone.bridge(activity)
        val shadow = shadowOf(activity)
        val video = "content://media/external_primary/video/media/3"
        // Idles first, because the bridge starts activities from the UI thread.
        fun next(): Intent? { ShadowLooper.idleMainLooper(); return shadow.nextStartedActivity }

        bridge.share(video, "video/mp4")
        val chooser = next()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(video, inner.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString())

        // A package name sends the intent straight to that app; a null or blank one falls back to
        // the chooser, for files and text alike.
        bridge.shareTo(video, "", "com.example.chat")
        assertEquals("com.example.chat", next()!!.`package`)
        bridge.shareTo(video, "", null)
        assertEquals(Intent.ACTION_CHOOSER, next()!!.action)
        bridge.shareText("Join me", "com.example.chat")
        assertEquals("Join me", next()!!.getStringExtra(Intent.EXTRA_TEXT))
        bridge.shareText("Join me", "")
        assertEquals(Intent.ACTION_CHOOSER, next()!!.action)
        bridge.open(video, "video/mp4")
        assertEquals(Intent.ACTION_VIEW, next()!!.action)

        // Files under the app's own files authority are neither shared nor opened, so nothing
        // starts.
        bridge.share("content://com.renledor.textwing.files/update/TextWing-update.apk", "")
        bridge.open("content://com.renledor.textwing.files/update/TextWing-update.apk", "")
        assertNull(next())

        // Only https links open; the http one starts nothing.
        bridge.openLink("http://example.com/")
        assertNull(next())
        bridge.openLink("https://example.com/help")
        assertEquals("https://example.com/help", next()!!.dataString)
    }

    @Test fun sharingToAnAppThatIsNotThereFallsBackToTheChooser() {
        val activity = Phone.start().get()
        // With activity checks on, the missing package cannot be started, so shareTo falls back to
        // the chooser registered here.
        shadowOf(app).checkActivities(true)
        val chooser = android.content.ComponentName("android", "ChooserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
        shadowOf(app.packageManager).addIntentFilterForActivity(chooser,
            android.content.IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Phone.bridge(activity).shareTo("content://media/external_primary/video/media/3", "video/mp4", "com.example.gone")
        ShadowLooper.idleMainLooper()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun phoneSignalsAnswerTheirThreeFields() {
        // This emulator-style fingerprint and the test-keys tag make both flags true, and fp keeps
        // only the fingerprint's leading part.
        org.robolectric.shadows.ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AP3A/1:userdebug/test-keys")
        org.robolectric.shadows.ShadowBuild.setTags("test-keys")
        val read = PhoneSignals.read()
        assertTrue(read.getBoolean("emu"))
        assertTrue(read.getBoolean("root"))
        assertEquals("generic/sdk_gphone64/emu64", read.getString("fp"))
    }
}
