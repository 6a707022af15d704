package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stands in for the Google sign-in client; signing out leaves the stand-in account signed in.
 */
public class GoogleSignInClient {
    public Intent getSignInIntent() {
        // An empty intent that opens no sign-in screen.
        return new Intent();
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
