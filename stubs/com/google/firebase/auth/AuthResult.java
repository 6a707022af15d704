package com.google.firebase.auth;

/**
 * Stands in for the result of a Firebase sign-in.
 */
public class AuthResult {
}
