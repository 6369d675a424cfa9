/*
 * Stand-in for Google Play services' GoogleSignInApi (sign-in service; not rebuilt, see README). The sign-in intent starts an activity for
 * result with SIGN_IN_ACTION; whoever stands for Google (a test, or a person driving the app under
 * Robolectric) answers with the chosen account's "email" and "display_name" as extras. The account
 * stays signed in for silentSignIn until signOut forgets it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String SIGN_IN_ACTION = "com.google.android.gms.stub.SIGN_IN";
    private static GoogleSignInAccount signedIn;

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInResult result = signedIn != null
                ? new GoogleSignInResult(signedIn, new Status(0, null))
                : new GoogleSignInResult(null, new Status(4, "Sign in required"));
        return new OptionalPendingResult<>(result);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(SIGN_IN_ACTION);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("email") == null) {
            return new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("display_name"));
        return new GoogleSignInResult(signedIn, new Status(0, null));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(new Status(0, null));
    }
}
