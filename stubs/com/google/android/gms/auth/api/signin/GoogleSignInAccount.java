package com.google.android.gms.auth.api.signin;

/**
 * Stands in for a Google account: the one account that is signed in here, with an id and an id
 * token that carry its e-mail.
 */
public class GoogleSignInAccount {
    final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getId() {
        return "standin-" + email;
    }

    public String getIdToken() {
        // Never null, unlike the library without requestIdToken.
        return "idtoken." + email;
    }
}
