package com.google.firebase.auth;

/**
 * Stands in for a Firebase sign-in credential: the Google id token it was made from.
 */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
