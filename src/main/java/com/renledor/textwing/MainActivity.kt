/*
 * Hosts the app's page in a WebView and answers the page's later requests by evaluating JavaScript
 * in it. Each request goes first to MediaServer and then to the bundled assets. The page calls in
 * through Bridge, which reaches the public methods here; those that touch the window or views hop
 * onto the UI thread. Late results such as sign-in, phone hint, video pick and update come back
 * through answer, carrying the kind and token the page supplied. A video pick lives in
 * VideoPick.current and is saved with the instance state. It is answered only after
 * onPageFinished, so a pick that outlives a recreated activity is finished after the reload.
 */
package com.renledor.textwing

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import java.io.IOException
import org.json.JSONObject

/**
 * The one screen: TextWing's page in a WebView, with Bridge attached as "TextWing" and the
 * library's videos served by MediaServer. Answers that come later reach the page through
 * window.TextWingAnswer(kind, token, json).
 */
class MainActivity : ComponentActivity() {

    private lateinit var library: MediaLibrary
    private lateinit var bridge: Bridge
    private lateinit var web: WebView
    private val signIn = SignIn(this)
    private val updater = Updater(this)
    /**
     * Set only by onPageFinished; until then a pick keeps its uri or answer without sending
     * anything, because the page could not receive it.
     */
    private var loaded = false
    /**
     * The page's token for the phone-hint request in flight, stored when the hint intent is ready
     * and read by the launcher's callback.
     */
    private var hintToken = ""

    /** The screen a notification's tap asked for, until the page takes it. */
    @Volatile var pendingOpen = ""

    /** True while the app is in front. */
    @Volatile var inFront = false

    /** The system bars' and cutout's insets, as last applied to the window. */
    @Volatile var insets = "{}"

    /**
     * Registered while the activity is being constructed, as the activity result API needs, so a
     * result that arrives after recreation still reaches picked in the new instance.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { picked(it) }

    private val hint = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // A failure reading the number, or a blank one, answers the page with the no-number
        // refusal instead of throwing out of the callback.
        val number = try {
            Identity.getSignInClient(this).getPhoneNumberFromIntent(it.data)
        } catch (e: Exception) { "" }
        answer("phoneHint", hintToken, if (number.isBlank()) MediaLibrary.no("no-number")
            else JSONObject().put("ok", true).put("number", number))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Crash handling is installed first, before anything else in start-up can fail; then
        // reports left from an earlier run are sent to the build's server.
        Crash.install(this)
        Crash.sendPending(this, Lock.serverFromBuild())
        Pings.schedule(this)
        Pings.checkNow(this)
        // Covers a cold start from a notification tap; onNewIntent covers the tap when the
        // activity already exists.
        pendingOpen = intent.getStringExtra(Pings.OPEN) ?: ""
        // After the process is recreated, the pick in flight is rebuilt from the bundle, so the
        // picker result delivered to this new instance still finds a pick to attach to.
        savedInstanceState?.getBundle(PICK)?.let { VideoPick.current = VideoPick.restore(it) }

        library = MediaLibrary.get(this)
        val server = MediaServer(library)
        bridge = Bridge(this, library)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(bridge, "TextWing")
        web.webViewClient = object : WebViewClient() {
            // A request MediaServer does not serve comes back null and falls to the assets; if
            // both return null, the WebView loads the URL itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                server.answer(request) ?: asset(request.url)

            override fun onPageFinished(view: WebView, url: String) {
                loaded = true
                // A pick that already has its answer is sent now. One with only a uri was chosen
                // before the page loaded, or restored, so it is added to the library now.
                val pick = VideoPick.current ?: return
                if (pick.answer != null) deliver(pick) else pick.uri?.let { add(pick, it) }
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(web) { _, all ->
            val i = all.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            // Kept as a JSON string such as {"top":63,"right":0,"bottom":42,"left":0} for the page
            // to read; the listener returns the insets unchanged, so it consumes nothing.
            insets = JSONObject().put("top", i.top).put("right", i.right).put("bottom", i.bottom)
                .put("left", i.left).toString()
            all
        }
        setContentView(web)
        web.loadUrl(PAGE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current. Only an intent that carries the extra replaces
        // pendingOpen, so a plain relaunch leaves a waiting screen in place.
        setIntent(intent)
        intent.getStringExtra(Pings.OPEN)?.let { pendingOpen = it }
    }

    override fun onResume() { super.onResume(); inFront = true }

    override fun onPause() { inFront = false; super.onPause() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        VideoPick.current?.let { outState.putBundle(PICK, it.save()) }
    }

    override fun onDestroy() {
        bridge.dropOutputs()
        super.onDestroy()
    }

    /** The app's own page and its files, from the assets. */
    private fun asset(url: Uri): WebResourceResponse? {
        if (url.scheme != "https" || url.host != HOST) return null
        val name = url.path.orEmpty().trimStart('/').ifEmpty { "index.html" }
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.'))
        // A name not found in assets gives null, leaving the request to the WebView.
        return try { WebResourceResponse(mime ?: "text/plain", "utf-8", assets.open(name)) }
        catch (e: IOException) { null }
    }

    /** Hand an answer to the page. */
    private fun answer(kind: String, token: String, json: JSONObject) = runOnUiThread {
        // The guard makes the call a no-op on a page that has no TextWingAnswer; kind and token
        // are JSON-quoted so any characters in them stay inside string literals.
        web.evaluateJavascript("window.TextWingAnswer && TextWingAnswer(" +
            "${JSONObject.quote(kind)}, ${JSONObject.quote(token)}, $json)", null)
    }

    fun keepAwake(on: Boolean) = runOnUiThread {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun haptic(fx: Int) = runOnUiThread { web.performHapticFeedback(fx) }

    fun signIn(token: String, nonce: String) = runOnUiThread {
        signIn.start(nonce) { answer("signIn", token, it) }
    }

    fun signInReady(): Boolean = signIn.ready()

    fun signOut() = runOnUiThread { signIn.signOut() }

    fun pickVideo(token: String) = runOnUiThread {
        // Each new pick replaces any earlier one, and deliver then drops the earlier pick's late
        // answer because it is no longer current.
        VideoPick.current = VideoPick(token, 0)
        picker.launch(arrayOf("video/*"))
    }

    private fun picked(uri: Uri?) {
        val pick = VideoPick.current ?: return
        // A cancelled pick answers at once; a chosen uri is added now if the page is up, otherwise
        // onPageFinished adds it.
        if (uri == null) {
            pick.answer = MediaLibrary.no("cancelled")
            deliver(pick)
        } else {
            pick.uri = uri
            if (loaded) add(pick, uri)
        }
    }

    private fun add(pick: VideoPick, uri: Uri) {
        // Adding the video runs on the library's pool, off the UI thread, and the answer is set
        // back on the UI thread so deliver reads it there.
        pick.tries++
        library.pool.execute {
            val facts = library.add(uri)
            runOnUiThread { pick.answer = facts; deliver(pick) }
        }
    }

    /** Answer the page once it has loaded, and end the pick. */
    private fun deliver(pick: VideoPick) {
        val facts = pick.answer
        // Nothing is sent before load, without an answer, or for a pick that has been replaced.
        // Current is cleared before answering, so a second deliver for the same pick finds it no
        // longer current and stops.
        if (!loaded || facts == null || VideoPick.current !== pick) return
        VideoPick.current = null
        answer("pickVideo", pick.token, facts)
    }

    fun phoneHint(token: String) = runOnUiThread {
        Identity.getSignInClient(this)
            .getPhoneNumberHintIntent(GetPhoneNumberHintIntentRequest.builder().build())
            .addOnSuccessListener {
                // The token is kept only once the hint intent exists; a failure answers directly
                // with the token it was given.
                hintToken = token
                hint.launch(IntentSenderRequest.Builder(it).build())
            }
            .addOnFailureListener { answer("phoneHint", token, MediaLibrary.no("no-number")) }
    }

    /**
     * Both update steps report under the kind update with an empty token; downloadUpdate is not
     * moved to the UI thread here.
     */
    fun downloadUpdate(url: String, sha: String) = updater.start(url, sha) { answer("update", "", it) }

    fun installUpdate() = runOnUiThread { updater.install { answer("update", "", it) } }

    companion object {
        private const val HOST = "appassets.androidplatform.net"
        const val PAGE = "https://$HOST/"
        /**
         * Key of the pick's bundle inside the saved instance state.
         */
        private const val PICK = "pick"
    }
}
