package com.google.firebase.storage;

/**
 * Stands in for the Firebase Storage error, such as a missing object.
 */
public class x extends Exception {
    public x(String message) {
        super(message);
    }
}
