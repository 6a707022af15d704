package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stands in for a GET request of the Fast Android Networking library, with okhttp doing the HTTP
 * work. The listener hears on the main thread: onResponse(body) for a successful reply,
 * onError(error) for a failed one or none.
 */
public class ANRequest {
    static final OkHttpClient client = new OkHttpClient();
    final String url;

    ANRequest(String url) {
        this.url = url;
    }

    public static class GetRequestBuilder {
        final String url;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public ANRequest build() {
            return new ANRequest(url);
        }
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> listener.onError(new ANError(String.valueOf(e.getMessage()))));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    main.post(() -> listener.onResponse(body));
                } else {
                    // The code and body of a failed reply end up only in the message here, whereas
                    // the library's ANError keeps them in its own error code and body fields.
                    final String message = response.code() + " " + body;
                    main.post(() -> listener.onError(new ANError(message)));
                }
            }
        });
    }
}
