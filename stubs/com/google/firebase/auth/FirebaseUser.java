package com.google.firebase.auth;

/**
 * Stands in for the signed-in Firebase user; getEmail() is the e-mail.
 */
public class FirebaseUser {
    final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
