/*
 * Robolectric tests for picking, keeping, streaming, forgetting and exporting videos. Test videos
 * are media store rows owned by another package, or files served by CloudStandIn for a provider
 * outside the store. A pick goes through the bridge; the test answers the document picker itself
 * and then waits for the answer the activity evaluates into the WebView. MediaServer is reached
 * the way the WebView reaches it, through the client's shouldInterceptRequest, so status, headers
 * and body are read from the returned response. ByteRange rules are checked directly against a
 * length of 1000.
 */
package com.renledor.textwing

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.util.Base64
import com.renledor.textwing.stubs.CloudStandIn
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver
    private val videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    /**
     * Byte i holds i as a byte, wrapping every 256, so any slice can be compared by position.
     */
    private val clip = ByteArray(1000) { it.toByte() }

    @Before fun work() = testWorkManager()

    /** A video another app keeps in the phone's media store. */
    private fun cameraVideo(bytes: ByteArray = clip): Uri {
        val uri = resolver.insert(videos, ContentValues().apply {
            put(MediaColumns.DISPLAY_NAME, "Beach.mp4")
            put(MediaColumns.MIME_TYPE, "video/mp4")
            // The owner is another package, so the row is not one of this app's own files.
            put(MediaColumns.OWNER_PACKAGE_NAME, "com.example.camera")
        })!!
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    private fun answer(activity: MainActivity, kind: String): JSONObject {
        // Waits until an answer of this kind has been evaluated, because the library adds the
        // video on its pool thread, and then returns that answer's JSON.
        waitFor { answered(activity).contains("\"$kind\"") }
        return lastAnswer(activity)
    }

    private fun pick(activity: MainActivity, token: String, video: Uri?): JSONObject {
        Phone.bridge(activity).pickVideo(token)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
        assertEquals("video/*", asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.single())
        shadowOf(activity).receiveResult(asked, if (video == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            video?.let { Intent().setData(it) })
        return answer(activity, "pickVideo")
    }

    /**
     * Headers come in as name and value pairs; the !! expects the client to serve the URL.
     */
    private fun get(activity: MainActivity, url: String, method: String = "GET", vararg headers: Pair<String, String>) =
        Phone.web(activity).let { shadowOf(it).webViewClient.shouldInterceptRequest(it, Phone.request(url, method, mapOf(*headers))) }!!

    @Test fun pickedVideoIsKeptAndAnswered() {
        val activity = Phone.start().get()
        val video = cameraVideo()
        val facts = pick(activity, "p1", video)
        assertTrue(answered(activity).contains("\"pickVideo\", \"p1\""))
        assertTrue(facts.getBoolean("ok"))
        assertEquals("Beach.mp4", facts.getString("name"))
        assertEquals(1000, facts.getLong("size"))
        assertEquals("video/mp4", facts.getString("mime"))
        assertTrue(facts.getLong("modified") > 0)
        // persisted is true and url equals MediaServer.url(id), so the kept video is served under
        // its id.
        assertTrue(facts.getBoolean("persisted"))
        assertEquals(MediaServer.url(facts.getString("id")), facts.getString("url"))
        // A null pick is a cancel and answers with the reason cancelled.
        assertEquals("cancelled", pick(activity, "p2", null).getString("reason"))
    }

    @Test fun pickInFlightSurvivesTheActivityBeingRecreated() {
        val first = Phone.start()
        Phone.bridge(first.get()).pickVideo("p3")
        waitFor { shadowOf(first.get()).peekNextStartedActivityForResult() != null }
        val code = shadowOf(first.get()).nextStartedActivityForResult.requestCode
        // The saved bundle alone carries the pick, because current is cleared afterwards as if the
        // process had died.
        val saved = Bundle().also { first.saveInstanceState(it) }
        first.pause().stop().destroy()
        VideoPick.current = null // the process is gone
        val again = Phone.launch(saved).get()
        assertEquals("p3", VideoPick.current!!.token)
        // The result goes to the first activity's request code, and the new activity's registry
        // takes it.
        again.activityResultRegistry.dispatchResult(code, Activity.RESULT_OK, Intent().setData(cameraVideo()))
        assertEquals(1000, answer(again, "pickVideo").getLong("size"))
        assertTrue(answered(again).contains("\"p3\""))
        // Answering token p3 with the 1000-byte facts also ends the pick.
        assertNull(VideoPick.current)
    }

    @Test fun cloudVideoIsCopiedStreamedFromTheCopyAndForgotten() {
        val activity = Phone.start().get()
        val bytes = ByteArray(300_000) { (it * 7).toByte() } // more than one read and one pipe's buffer
        Robolectric.setupContentProvider(CloudStandIn::class.java, "cloud").videos["Clouds.mp4"] = bytes
        val facts = pick(activity, "c1", Uri.parse("content://cloud/Clouds.mp4"))
        assertEquals("Clouds.mp4", facts.getString("name"))
        assertEquals(300_000, facts.getLong("size"))
        // A video from a provider outside the media store is copied to cacheDir/media/<id>.
        val copy = File(activity.cacheDir, "media/" + facts.getString("id"))
        assertTrue(copy.isFile)
        // The range near the end is read from that copy: bytes 270000 to 270099 give 100 bytes
        // with status 206.
        val part = get(activity, facts.getString("url"), "GET", "Range" to "bytes=270000-270099")
        assertEquals(206, part.statusCode)
        assertEquals(bytes.copyOfRange(270_000, 270_100).toList(), part.data.readBytes().toList())
        assertTrue(JSONObject(Phone.bridge(activity).forgetMedia(facts.getString("id"))).getBoolean("ok"))
        // Forgetting the id deletes the copy.
        assertFalse(copy.exists())
    }

    @Test fun knownVideosAreAskedForgottenAndRegistered() {
        val activity = Phone.start().get()
        val bridge = Phone.bridge(activity)
        val id = pick(activity, "p1", cameraVideo()).getString("id")
        assertEquals(1000, JSONObject(bridge.media(id)).getLong("size"))
        assertTrue(JSONObject(bridge.forgetMedia(id)).getBoolean("ok"))
        // After forgetMedia, the same id answers unknown.
        assertEquals("unknown", JSONObject(bridge.media(id)).getString("reason"))

        val out = bridge.openOut("Mine.mp4", "video/mp4")
        bridge.writeAt(out, 0.0, Base64.encodeToString(clip, Base64.DEFAULT))
        val saved = JSONObject(bridge.closeOut(out)).getString("uri")
        // A file written through openOut can be registered and gives its name and size.
        val facts = JSONObject(bridge.registerOutput(saved))
        assertEquals("Mine.mp4", facts.getString("name"))
        assertEquals(1000, facts.getLong("size"))
        // A video owned by another app answers unknown instead.
        assertEquals("unknown", JSONObject(bridge.registerOutput(cameraVideo().toString())).getString("reason"))
    }

    @Test fun libraryRefusesItsOwnFilesEmptyVideosAndUnknownIds() {
        val activity = Phone.start().get()
        val library = MediaLibrary.get(activity)
        // The app's own files authority, a zero-byte video, an unknown id and a null id are each
        // refused.
        assertFalse(library.add(Uri.parse("content://com.renledor.textwing.files/update/x.mp4")).getBoolean("ok"))
        assertEquals("This video is empty.", library.add(cameraVideo(ByteArray(0))).getString("reason"))
        assertEquals("unknown", library.facts("nope").getString("reason"))
        assertEquals("unknown", library.forget(null).getString("reason"))
    }

    @Test fun serverStreamsWholeRangesAndHead() {
        val activity = Phone.start().get()
        val url = pick(activity, "p1", cameraVideo()).getString("url")
        // The allowed Origin gets the whole 1000 bytes with status 200.
        val whole = get(activity, url, "GET", "Origin" to MediaServer.ORIGIN)
        assertEquals(200, whole.statusCode)
        assertEquals(clip.toList(), whole.data.readBytes().toList())
        // bytes=100-199 gives 206, Content-Range bytes 100-199/1000, and exactly those 100 bytes.
        val part = get(activity, url, "GET", "Range" to "bytes=100-199")
        assertEquals(206, part.statusCode)
        assertEquals("bytes 100-199/1000", part.responseHeaders["Content-Range"])
        assertEquals(clip.copyOfRange(100, 200).toList(), part.data.readBytes().toList())
        // HEAD gives 200 with an empty body.
        val head = get(activity, url, "HEAD")
        assertEquals(200, head.statusCode)
        assertEquals(0, head.data.readBytes().size)
    }

    @Test fun serverRefusals() {
        val activity = Phone.start().get()
        val url = pick(activity, "p1", cameraVideo()).getString("url")
        // A start at 5000 is past the 1000-byte end, so the answer is 416. A foreign Origin gives
        // 403, an unknown id 404, and POST 405 with Allow set to GET, HEAD.
        assertEquals(416, get(activity, url, "GET", "Range" to "bytes=5000-").statusCode)
        assertEquals(403, get(activity, url, "GET", "Origin" to "https://evil.example").statusCode)
        assertEquals(404, get(activity, MediaServer.url("nope")).statusCode)
        val post = get(activity, url, "POST")
        assertEquals(405, post.statusCode)
        assertEquals("GET, HEAD", post.responseHeaders["Allow"])
        // A URL off the app's host gives null, so the WebView fetches it itself.
        assertNull(MediaServer(MediaLibrary.get(activity)).answer(Phone.request("https://example.com/media/x")))
    }

    @Test fun exportLandsInMoviesAndAbortDropsIt() {
        val bridge = Phone.bridge(Phone.start().get())
        val out = bridge.openOut("My clip.mp4", "video/mp4")
        // Writes may arrive out of order: 5678 goes to offset 4 before 1234 goes to 0, and the
        // file still reads 12345678 with size 8.
        assertTrue(bridge.writeAt(out, 4.0, Base64.encodeToString("5678".toByteArray(), Base64.DEFAULT)))
        assertTrue(bridge.writeAt(out, 0.0, Base64.encodeToString("1234".toByteArray(), Base64.DEFAULT)))
        val done = JSONObject(bridge.closeOut(out))
        assertTrue(done.getBoolean("ok"))
        assertEquals("Movies/TextWing/My clip.mp4", done.getString("path"))
        assertEquals("My clip.mp4", done.getString("name"))
        assertEquals(8, done.getLong("size"))
        val uri = Uri.parse(done.getString("uri"))
        assertEquals("12345678", resolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
        // After closeOut, IS_PENDING is 0 and the file sits under Movies/TextWing.
        resolver.query(uri, arrayOf(MediaColumns.IS_PENDING), null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals(0, it.getInt(0))
        }

        val dropped = bridge.openOut("", "")
        // The second output becomes the next media store row, the first row's id plus one, and
        // abortOut deletes that row.
        val row = Uri.withAppendedPath(videos, (uri.lastPathSegment!!.toLong() + 1).toString())
        assertEquals(1, resolver.query(row, null, null, null, null)!!.use { it.count })
        bridge.abortOut(dropped)
        assertEquals(0, resolver.query(row, null, null, null, null)!!.use { it.count })
        // Closing or writing an unknown handle fails without throwing.
        assertFalse(JSONObject(bridge.closeOut("nope")).getBoolean("ok"))
        assertFalse(bridge.writeAt("nope", 0.0, ""))
    }

    @Test fun captionsAreSavedInDownloadsUnderASafeName() {
        val bridge = Phone.bridge(Phone.start().get())
        val done = JSONObject(bridge.saveText("My captions.srt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n", "srt"))
        assertTrue(done.getBoolean("ok"))
        assertEquals("Download/TextWing/My captions.srt", done.getString("path"))
        val uri = Uri.parse(done.getString("uri"))
        // The srt file lands under Download/TextWing with the subrip MIME type.
        assertEquals("application/x-subrip", resolver.getType(uri))
        assertTrue(resolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }.endsWith("Hi\n"))
        // The slash and colon in a/b:c become underscores and the extension is added, giving
        // a_b_c.srt.
        assertEquals("a_b_c.srt", JSONObject(bridge.saveText("a/b:c", "x", "srt")).getString("name"))
    }

    @Test fun byteRangeRules() {
        fun p(h: String?) = ByteRange.parse(h, 1000)
        // With no header, another unit, or several ranges, the whole file is served.
        assertEquals(ByteRange.Whole, p(null))
        assertEquals(ByteRange.Whole, p("items=0-1"))
        assertEquals(ByteRange.Whole, p("bytes=0-1,5-6"))
        // A suffix of -200 means the last 200 bytes, 800 to 999. A suffix longer than the file
        // covers all of it, and an end past the file is cut to 999.
        assertEquals(ByteRange.Part(800, 999, fromEnd = true), p("bytes=-200"))
        assertEquals(ByteRange.Part(0, 999, fromEnd = true), p("bytes=-5000"))
        assertEquals(ByteRange.Part(990, 999), p("bytes=990-5000"))
        assertEquals(ByteRange.Part(10, 999), p("bytes=10-"))
        // A range that is malformed, inverted, starts at or past 1000, or asks for an empty suffix
        // is Bad.
        for (bad in listOf("=0-1", "bytes=5", "bytes=x-1", "bytes=-", "bytes=9-1", "bytes=1000-", "bytes=-0"))
            assertEquals(bad, ByteRange.Bad, p(bad))
        // announced gives the full length for a part and 0 for Bad, and caps a Long length at
        // Int.MAX_VALUE for Whole.
        assertEquals(1000, ByteRange.announced(ByteRange.Part(10, 20), 1000))
        assertEquals(0, ByteRange.announced(ByteRange.Bad, 1000))
        assertEquals(Int.MAX_VALUE, ByteRange.announced(ByteRange.Whole, Long.MAX_VALUE))
    }
}
