package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Stands in for the Fast Android Networking library that StockApiImpl calls: get(url) starts a GET
 * request, build() makes it and getAsString(listener) sends it (see ANRequest).
 */
public class AndroidNetworking {
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
