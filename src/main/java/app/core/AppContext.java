/*
 * Stores the application Context derived from whatever init receives, so no activity is held; get
 * returns null until init has run.
 */
package app.core;

import android.content.Context;

/**
 * Holds the application context for code that has no view or activity at hand.
 */
public class AppContext {
    static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
