package com.google.firebase.storage;

/**
 * Stands in for a Firebase Storage download; TaskSnapshot is what a finished one reports.
 */
public class FileDownloadTask {
    public static class TaskSnapshot {
    }
}
