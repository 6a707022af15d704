/*
 * Fetches a URL with OkHttp, using GET or, when body is non-empty, POST with contentType as the
 * media type, and hands the whole response to a ResponseListener inside a BinaryWriter. An
 * interceptor wraps each response body in ProgressBody, so reads report cumulative byte counts to
 * onDownloadProgress on the network thread. execute blocks the caller, and executeAsync runs it on
 * a new thread. Success and failure callbacks are posted to the UI thread when the context is an
 * Activity and are called directly otherwise.
 */
package app.view;

import android.app.Activity;
import android.content.Context;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class HttpTask {
    ResponseListener listener;
    boolean cancelled = false;
    /**
     * Static, so it is shared by all tasks and set to a default on the first construction if still
     * null; failures report this text, not the caught exception's message.
     */
    static String errorMessage;
    Context context;
    String url, body;
    String contentType;
    int lastProgress = 0, lastTotal = 0;
    public int progressCount = 0;
    boolean running = false;
    public boolean finished = false;
    int retryCount = 0;
    boolean ignoreErrors = false;
    int timeoutSeconds = 0;
    int statusCode = 0;
    boolean hasResponse = false;
    HashMap<String, String> headers = new HashMap<>();
    int tag = 0;
    /**
     * done becomes true when the underlying read returns -1 at the end of the stream.
     */
    interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    public HttpTask(Context context, String url, ResponseListener listener) {
        this.context = context;
        this.listener = listener;
        this.url = url;
        if (errorMessage == null) errorMessage = "Cannot connect to Server!";
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody delegate;
        private final ProgressListener listener;
        private BufferedSource cachedSource;

        ProgressBody(ResponseBody delegate, ProgressListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() {
            return delegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The buffered source is cached so repeated source() calls share one stream and one
            // running total instead of restarting the count.
            if (cachedSource == null) {
                cachedSource = Okio.buffer(wrapSource(delegate.source()));
            }
            return cachedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // The end-of-stream -1 is not added: reads of 8192, 2000 and -1 report 8192,
                    // 10192 and 10192, the last with done true. contentLength is -1 when the
                    // server gives no length.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    listener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    public void execute() {
        Request request;
        if (body != null && body.length() > 0) {
            RequestBody reqBody = RequestBody.create(MediaType.parse(contentType), body);
            request = new Request.Builder().url(url).post(reqBody).build();
        } else {
            request = new Request.Builder().url(url).build();
        }
		final ProgressListener progressListener = new ProgressListener() {
            @Override public void onProgress(long bytesRead, long contentLength, boolean done) {
            	// The casts to int truncate counts above Integer.MAX_VALUE; this runs on the
            	// thread doing the read and is not posted to the UI thread.
            	listener.onDownloadProgress(HttpTask.this, (int) bytesRead, (int) contentLength);
            }
        };
		// A new client is built on each execute, with fixed 60-second connect, read and write
		// timeouts.
		OkHttpClient client = new OkHttpClient.Builder()
				.addInterceptor(new Interceptor() {
					@Override public Response intercept(Chain chain) throws IOException {
						Response originalResponse = chain.proceed(chain.request());
						return originalResponse.newBuilder()
								.body(new ProgressBody(originalResponse.body(), progressListener))
								.build();
					}
				})
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60 , TimeUnit.SECONDS)
				.build();
		try {
			Response response = client.newCall(request).execute();
			// Any status outside 2xx becomes an IOException so the catch below sends it to
			// onFailure.
			if (!response.isSuccessful()) {
				throw new IOException(errorMessage);
			}
			// bytes() reads the whole body into memory; these reads drive the progress callbacks
			// through ProgressBody.
			byte[] bytearray = response.body().bytes();
			final BinaryWriter writer = new BinaryWriter(bytearray.length);
			writer.write(bytearray);
			// Exceptions thrown by onSuccess are printed and swallowed, so a failing listener
			// never triggers onFailure.
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onSuccess(HttpTask.this, writer);
						} catch (Throwable tr) {
							tr.printStackTrace();
						}
					}
				});
			} else {
				try {
					listener.onSuccess(HttpTask.this, writer);
				} catch (Throwable tr) {
					tr.printStackTrace();
				}
			}
		} catch (Throwable e) {
			// Anything thrown while connecting, reading or wrapping the bytes ends here and is
			// reported with the shared errorMessage.
			e.printStackTrace();
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onFailure(HttpTask.this, errorMessage);
						} catch (Throwable tr) {
							tr.printStackTrace();
						}
					}
				});
			} else try {
				listener.onFailure(this, errorMessage);
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
    }

    public static interface ResponseListener {
        void onSuccess(HttpTask task, BinaryWriter writer);
        void onFailure(HttpTask task, String message);
        void onDownloadProgress(HttpTask task, int bytes, int total);
    }
    /**
     * Starts a new thread for each call; callbacks then arrive on that thread unless the context
     * is an Activity.
     */
    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        }).start();
    }
}
