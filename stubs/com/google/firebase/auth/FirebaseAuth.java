package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stands in for Firebase sign-in, a service not rebuilt here: signInWithCredential(credential) signs in as the user
 * whose e-mail the Google id token carries, and getCurrentUser() is that user.
 */
public class FirebaseAuth {
    static final FirebaseAuth instance = new FirebaseAuth();
    FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Completes at once and verifies nothing, whereas Firebase checks the token with its
        // server.
        user = new FirebaseUser(credential.idToken.substring(credential.idToken.indexOf('.') + 1));
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }
}
