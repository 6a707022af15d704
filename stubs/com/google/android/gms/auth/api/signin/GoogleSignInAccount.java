package com.google.android.gms.auth.api.signin;

/**
 * Stands in for a Google account: the one account that is signed in here, with its id, e-mail and
 * an id token that carries the e-mail.
 */
public class GoogleSignInAccount {
    final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getId() {
        return "standin-" + email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return "idtoken." + email;
    }
}
