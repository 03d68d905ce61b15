package com.renledor.textwing

import androidx.work.testing.WorkManagerTestInitHelper
import com.renledor.textwing.stubs.Phone
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Lets the main looper and the app's threads run until [done], for at most ten seconds. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    assertTrue("waited in vain", done())
}

/** The last answer the page was given, as its JavaScript call. */
fun answered(activity: MainActivity): String = shadowOf(Phone.web(activity)).lastEvaluatedJavascript.orEmpty()

/** The JSON of the last answer the page was given. */
fun lastAnswer(activity: MainActivity) = answered(activity).let { JSONObject(it.substring(it.indexOf('{')).removeSuffix(")")) }

/** A test's WorkManager in place of the one androidx.startup makes in a process of its own. */
fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication())
