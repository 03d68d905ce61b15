/*
 * Checks the sign-in, sign-out and phone-number bridge calls under Robolectric, with the
 * credential service and phone hint replaced by shadows whose static fields each test sets to the
 * person's pick or refusal. Each bridge call carries a request id. The test waits until that id
 * appears in the last JavaScript call made to the page, then parses that call's JSON with
 * lastAnswer.
 */
package com.renledor.textwing

import android.app.Activity
import android.credentials.GetCredentialException
import android.net.Uri
import androidx.credentials.PasswordCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.renledor.textwing.stubs.Phone
import com.renledor.textwing.stubs.ShadowCredentialService
import com.renledor.textwing.stubs.ShadowPhoneHint
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialService::class, ShadowPhoneHint::class])
class SignInTest {
    @Before fun work() = testWorkManager()

    /**
     * The token must differ between calls within one test: waitFor looks for it in the last
     * answer, so a reused token would let an earlier answer pass.
     */
    private fun signIn(activity: MainActivity, token: String): JSONObject {
        Phone.bridge(activity).signIn(token, "nonce-1")
        waitFor { answered(activity).contains("\"signIn\", \"$token\"") }
        return lastAnswer(activity)
    }

    @Test fun signInAnswersTheAccountAndSignOutClearsIt() {
        val activity = Phone.start().get()
        assertTrue(Phone.bridge(activity).signInReady())
        // The answer's email comes from the credential's id, and its other fields from the token,
        // display name and picture.
        ShadowCredentialService.credential = GoogleIdTokenCredential.Builder().setId("ada@example.com")
            .setIdToken("id-token-1").setDisplayName("Ada").setProfilePictureUri(Uri.parse("https://example.com/ada.png")).build()
        val answer = signIn(activity, "s1")
        assertTrue(answer.getBoolean("ok"))
        assertEquals("id-token-1", answer.getString("idToken"))
        assertEquals("ada@example.com", answer.getString("email"))
        assertEquals("Ada", answer.getString("name"))
        assertEquals("https://example.com/ada.png", answer.getString("picture"))
        Phone.bridge(activity).signOut()
        // Sign-out is complete once clearCredentialState has been reached, which the shadow
        // counts.
        waitFor { ShadowCredentialService.cleared == 1 }
    }

    @Test fun signInFailuresAnswerTheirReasons() {
        val activity = Phone.start().get()
        // With no credential set, the shadow fails with this refusal type; a user cancel is
        // answered with the short reason "cancelled".
        ShadowCredentialService.refusal = GetCredentialException.TYPE_USER_CANCELED
        assertEquals("cancelled", signIn(activity, "s1").getString("reason"))
        ShadowCredentialService.refusal = GetCredentialException.TYPE_NO_CREDENTIAL
        assertTrue(signIn(activity, "s2").getString("reason").startsWith("There is no Google account"))
        // A credential that is not a Google ID token is refused with ok false.
        ShadowCredentialService.credential = PasswordCredential("ada", "secret")
        val other = signIn(activity, "s3")
        assertFalse(other.getBoolean("ok"))
        assertEquals("This sign-in is not a Google account.", other.getString("reason"))
    }

    @Test fun phoneHintAnswersTheNumberOrNot() {
        val activity = Phone.start().get()
        ShadowPhoneHint.number = "+44 7700 900123"
        Phone.bridge(activity).phoneHint("h1")
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker's own intent is handed back as the result data, because it carries the number
        // extra that the shadow's getPhoneNumberFromIntent reads.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picker)
        waitFor { answered(activity).contains("\"phoneHint\", \"h1\"") }
        assertEquals("+44 7700 900123", lastAnswer(activity).getString("number"))

        // With no number, the shadow's hint-intent request fails, and the page is answered with ok
        // false.
        ShadowPhoneHint.number = null
        Phone.bridge(activity).phoneHint("h2")
        waitFor { answered(activity).contains("\"phoneHint\", \"h2\", {\"ok\":false") }
    }
}
