package com.androidnetworking.error;

/**
 * Stands in for the error that the Fast Android Networking library reports for a failed request.
 */
public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }
}
