/*
 * Android's part of starting TextWing, which Robolectric leaves undone: a new process (the app's
 * process-wide state dropped), the manifest's androidx.startup provider (WorkManager), the
 * stand-in media store, then MainActivity launched as the launcher would, with the page reported
 * loaded as a WebView would once it has shown it.
 */
package com.renledor.textwing.stubs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.renledor.textwing.Bridge
import com.renledor.textwing.MainActivity
import com.renledor.textwing.MediaLibrary
import com.renledor.textwing.VideoPick
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Phone {

    /** A new process: Android's providers first, then the launcher's start. */
    fun start(saved: Bundle? = null): ActivityController<MainActivity> {
        MediaLibrary::class.java.getDeclaredField("only").apply { isAccessible = true }.set(null, null)
        VideoPick.current = null
        if (!WorkManager.isInitialized())
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.renledor.textwing.androidx-startup")
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        return launch(saved)
    }

    /** The launcher's start of MainActivity in the running process. */
    fun launch(saved: Bundle? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup(saved ?: Bundle())
        val web = web(controller.get())
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        return controller
    }

    /** A request as the WebView makes it. */
    fun request(url: String, method: String = "GET", headers: Map<String, String> = mapOf()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }

    fun web(activity: MainActivity): WebView =
        (activity.findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0) as WebView

    fun bridge(activity: MainActivity): Bridge = shadowOf(web(activity)).getJavascriptInterface("TextWing") as Bridge
}
