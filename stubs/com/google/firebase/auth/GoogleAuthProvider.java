package com.google.firebase.auth;

/**
 * Stands in for Firebase's Google credential provider: getCredential(idToken, accessToken) makes the
 * credential.
 */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // accessToken is ignored here.
        return new AuthCredential(idToken);
    }
}
