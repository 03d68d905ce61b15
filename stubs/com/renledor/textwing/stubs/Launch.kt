/*
 * The start command (see README): launches TextWing under Robolectric, which plays Android here,
 * as Android's launcher would, with TextWing's server stand-in running, and prints what the
 * screen holds. It is a launcher, not a test.
 */
package com.renledor.textwing.stubs

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Screen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(shadows = [ShadowCredentialService::class, ShadowPhoneHint::class])
    class Screen {
        @Test
        fun show() {
            TextWingServer.start()
            val activity = Phone.start().get()
            val web = Phone.web(activity)
            val address = shadowOf(web).lastLoadedUrl
            // The page as the WebView fetches it through the app's own client.
            val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, Phone.request(address))
                ?.data?.bufferedReader()?.readText().orEmpty()
            println("TextWing ${Phone.bridge(activity).version()} is up")
            println("  title:  ${activity.title}")
            println("  page:   $address (${Regex("<title>(.*)</title>").find(page)?.groupValues?.get(1)})")
            println("  bridge: window.TextWing -> ${shadowOf(web).getJavascriptInterface("TextWing")?.javaClass?.name}")
            println("  server: ${TextWingServer.BASE} (stand-in on this machine)")
        }
    }
}
