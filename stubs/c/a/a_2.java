package c.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import c.a.g.p;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stands in for the GET request of the networking library that StockApiImpl calls under these
 * names: b(url) starts a request, p() builds it and r(listener) sends it, with okhttp doing the
 * HTTP work. The listener hears on the main thread: b(body) for a successful reply, a(error) for a
 * failed one or none.
 */
public class a_2 {
    static final OkHttpClient client = new OkHttpClient();
    final String url;

    a_2(String url) {
        this.url = url;
    }

    public static a_2 b(String url) {
        return new a_2(url);
    }

    public a_2 p() {
        return this;
    }

    public void r(final p listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> listener.a(new c.a.e.a_2(String.valueOf(e.getMessage()))));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    main.post(() -> listener.b(body));
                } else {
                    final String message = response.code() + " " + body;
                    main.post(() -> listener.a(new c.a.e.a_2(message)));
                }
            }
        });
    }
}
