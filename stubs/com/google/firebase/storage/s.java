package com.google.firebase.storage;

/**
 * Stands in for a Firebase Storage download; a_2 is what a finished one reports.
 */
public class s {
    public static class a_2 {
    }
}
