/*
 * Stand-in for Google Sign-In's entry point (play-services-auth), which needs Google Play services on the
 * device and is not rebuilt here. Not Google's code: only what AuthScreen calls. GoogleSignInOptions,
 * GoogleSignInAccount, ApiException/Status and Task/Tasks are the real classes of play-services-base,
 * -basement and -tasks, already dependencies of the app (Firebase uses them), so they get no stand-in.
 *
 * The account picker: GoogleSignInClient.signInIntent is an Intent with the action ACTION_ACCOUNT_PICKER that
 * targets nothing real. Whoever plays the device's account picker (a test, or the app's start command)
 * answers it with RESULT_OK and an Intent holding the chosen account's email in EXTRA_EMAIL, or with
 * RESULT_CANCELED (no data). getSignedInAccountFromIntent turns an answer with an email into an account whose
 * idToken is an unsigned JWT-like token, base64url(header) "." base64url({"email","name","sub"}) ".", the
 * form the stand-in back end accepts at api/v1/auth/google; an answer without an email fails with
 * ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED).
 */
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object GoogleSignIn {
    const val ACTION_ACCOUNT_PICKER = "com.dorleto.stub.gms.ACCOUNT_PICKER"
    const val EXTRA_EMAIL = "email"

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
            ?: return Tasks.forException(ApiException(Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        val name = email.substringBefore('@')
        val b64 = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        val payload = JSONObject().put("email", email).put("name", name).put("sub", email).toString()
        val idToken = b64("""{"alg":"none","typ":"JWT"}""") + "." + b64(payload) + "."
        // zaa(id, idToken, email, displayName, givenName, familyName, photoUrl, expirationTimeSecs,
        // obfuscatedIdentifier, grantedScopes) is the public factory of the real GoogleSignInAccount.
        return Tasks.forResult(GoogleSignInAccount.zaa(email, idToken, email, name, null, null, null, 0L, email, HashSet()))
    }
}
