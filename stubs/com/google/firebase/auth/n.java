package com.google.firebase.auth;

/**
 * Stands in for Firebase's Google credential provider: a(idToken, accessToken) makes the
 * credential.
 */
public class n {
    public static AuthCredential a(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
