/*
 * Runs Google sign-in through Credential Manager for MainActivity and reports the outcome to a
 * callback as a JSON object. start builds a Google sign-in option and request. It then launches a
 * coroutine on the activity's lifecycle scope that waits for the credential, unpacks the Google ID
 * token and hands either the account fields or a failure reason to the callback. The lazily
 * created manager is shared by start and signOut.
 */
package com.renledor.textwing

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"

/**
 * Sign in with a Google account through the native Google sign-in sheet,
 * opened on the activity and answered back as JSON.
 */
class SignIn(private val activity: MainActivity) {

    /**
     * Built on first access, so no manager exists until start gets past ready() or signOut runs.
     */
    private val manager: CredentialManager by lazy { CredentialManager.create(activity) }

    /**
     * Only checks that the id is not blank; its format is not checked.
     */
    fun ready(): Boolean = GOOGLE_CLIENT_ID.isNotBlank()

    /**
     * Open the Google sign-in sheet. The answer goes to [answer] as JSON —
     * { ok: true, idToken, email, name, picture } when it worked, or
     * { ok: false, reason } when it did not.
     */
    fun start(nonce: String, answer: (JSONObject) -> Unit) {
        // Fails at once, before any coroutine starts, with the reason "not-set-up".
        if (!ready()) { answer(no("not-set-up")); return }

        // A blank nonce is left out, so the request then carries no nonce at all.
        val option = GetSignInWithGoogleOption.Builder(GOOGLE_CLIENT_ID)
            .apply { if (nonce.isNotBlank()) setNonce(nonce) }
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        activity.lifecycleScope.launch {
            val result: JSONObject = try {
                // Suspends until the sheet closes; if the lifecycle scope is cancelled first, none
                // of the catches below match and answer is never called.
                val got = manager.getCredential(activity, request)
                val cred = got.credential
                // A Google token arrives as a CustomCredential with this type; any other
                // credential kind is reported as a failure.
                if (cred is CustomCredential &&
                    cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    val id = GoogleIdTokenCredential.createFrom(cred.data)
                    JSONObject()
                        .put("ok", true)
                        .put("idToken", id.idToken)
                        .put("email", id.id)
                        .put("name", id.displayName ?: "")
                        .put("picture", id.profilePictureUri?.toString() ?: "")
                } else no("This sign-in is not a Google account.")
            } catch (e: GetCredentialCancellationException) {
                no("cancelled")
            } catch (e: NoCredentialException) {
                no("There is no Google account on this phone. Add one in the phone's Settings, then try again.")
            } catch (e: GetCredentialException) {
                no("Google sign-in did not work. Please try again.")
            } catch (e: GoogleIdTokenParsingException) {
                no("Google sign-in did not work. Please try again.")
            }
            // lifecycleScope runs on the main dispatcher, so answer is called on the UI thread.
            answer(result)
        }
    }

    /** Forget the chosen account on this phone. */
    fun signOut() {
        activity.lifecycleScope.launch {
            // Failures are dropped, and the caller gets no result either way.
            try { manager.clearCredentialState(ClearCredentialStateRequest()) } catch (_: Exception) {}
        }
    }

    /**
     * Builds the shared failure shape, for example {"ok":false,"reason":"cancelled"}.
     */
    private fun no(reason: String): JSONObject = JSONObject().put("ok", false).put("reason", reason)
}
