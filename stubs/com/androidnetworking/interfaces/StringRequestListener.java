package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stands in for the string-reply listener of the Fast Android Networking library.
 */
public interface StringRequestListener {
    void onResponse(String response);

    void onError(ANError error);
}
