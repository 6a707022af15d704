package com.google.firebase.storage;

/**
 * Stands in for the Firebase Storage error, such as a missing object.
 */
public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
