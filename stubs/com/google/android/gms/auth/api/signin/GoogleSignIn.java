package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stands in for Google sign-in, a service not rebuilt here: the user is always signed in, as
 * user@example.com.
 */
public class GoogleSignIn {
    static final GoogleSignInAccount account = new GoogleSignInAccount("user@example.com");

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Never null here, whereas the library gives null when no one is signed in.
        return account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Tasks.forResult(account);
    }
}
