/*
 * Stand-in for Google Sign-In's client (play-services-auth); see GoogleSignIn.kt. signInIntent asks the
 * account picker (played by a test or the app's start command) for an account; signOut has nothing to forget.
 */
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_ACCOUNT_PICKER)

    fun signOut(): Task<Void> = Tasks.forResult(null)
}
