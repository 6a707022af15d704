package com.google.firebase.storage;

/**
 * Stands in for a Firebase Storage upload; TaskSnapshot is what a finished one reports.
 */
public class UploadTask {
    public static class TaskSnapshot {
    }
}
