package com.google.firebase.storage;

/**
 * Stands in for a Firebase Storage upload; b_2 is what a finished one reports.
 */
public class e0 {
    public static class b_2 {
    }
}
