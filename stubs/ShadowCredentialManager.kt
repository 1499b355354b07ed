// Stand-in for the platform credential service (android.credentials.CredentialManager) under Robolectric,
// whose own service never answers. Registered for every Robolectric run in src/test/resources/robolectric.properties.
package com.solmeno.cuttingedges.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    /** Answers a request with a Google ID option with the account set, else with "no credential". */
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val account = googleAccount
        val asksForGoogleId = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            if (account == null || !asksForGoogleId) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
            } else {
                val data = GoogleIdTokenCredential.Builder().setId(account.first).setIdToken(account.second).build().data
                callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
            }
        }
    }

    companion object {
        @Volatile private var googleAccount: Pair<String, String>? = null

        /** The Google account (its e-mail) and the ID token that sign-in answers with; none when null. */
        @JvmStatic
        fun setGoogleAccount(id: String?, idToken: String? = null) {
            googleAccount = if (id != null && idToken != null) id to idToken else null
        }
    }
}
