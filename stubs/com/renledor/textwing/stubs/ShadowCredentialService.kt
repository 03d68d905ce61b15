/*
 * Stand-in for the phone's credential service (android.credentials.CredentialManager), which
 * androidx.credentials reaches on Android 14 and later; Google's sign-in behind it is not rebuilt.
 * A run gives the credential the person would pick, or the error the sheet would end with.
 */
package com.renledor.textwing.stubs

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(CredentialManager::class, minSdk = 34)
class ShadowCredentialService {

    @Implementation
    fun getCredential(
        context: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val picked = credential
        executor.execute {
            if (picked != null) callback.onResult(GetCredentialResponse(Credential(picked.type, picked.data)))
            else callback.onError(GetCredentialException(refusal, "no credential given"))
        }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest, signal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        credential = null
        cleared++
        executor.execute { callback.onResult(null) }
    }

    companion object {
        /** The credential the person picks; null ends the sheet with [refusal]. */
        @JvmStatic var credential: androidx.credentials.Credential? = null
        @JvmStatic var refusal = GetCredentialException.TYPE_NO_CREDENTIAL
        /** How often the credential state was cleared. */
        @JvmStatic var cleared = 0

        @Resetter @JvmStatic
        fun reset() { credential = null; refusal = GetCredentialException.TYPE_NO_CREDENTIAL; cleared = 0 }
    }
}
