/*
 * Stand-in for Google's phone number hint (play-services-auth's Identity.getSignInClient), which
 * needs Google Play services; it is not rebuilt. Its sign-in client answers the two calls that
 * MainActivity makes: the hint's intent (to a picker holding the number that a run gives) and
 * the number read back from the picker's result. With no number, the hint is refused.
 */
package com.renledor.textwing.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(Identity::class)
class ShadowPhoneHint {
    companion object {
        private const val NUMBER = "phone_number"

        /** The number the person picks, or null when the hint is refused. */
        @JvmStatic var number: String? = null

        @Resetter @JvmStatic
        fun reset() { number = null }

        @Implementation @JvmStatic
        fun getSignInClient(activity: Activity): SignInClient =
            Proxy.newProxyInstance(SignInClient::class.java.classLoader, arrayOf(SignInClient::class.java)) { _, method, args ->
                when (method.name) {
                    "getPhoneNumberHintIntent" -> number?.let {
                        val picker = Intent("com.renledor.textwing.stubs.PICK_PHONE_NUMBER").putExtra(NUMBER, it)
                        Tasks.forResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE))
                    } ?: Tasks.forException<PendingIntent>(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR, "no number")))
                    "getPhoneNumberFromIntent" -> (args[0] as Intent?)?.getStringExtra(NUMBER)
                        ?: throw ApiException(Status.RESULT_CANCELED)
                    else -> throw UnsupportedOperationException(method.name)
                }
            } as SignInClient
    }
}
