/*
 * Holds one shared Strategy, which starts as a DefaultStrategy; init and configure have empty
 * bodies and change nothing.
 */
package app.ads.identifier;

import android.annotation.TargetApi;

public final class Compat {

    private static volatile Strategy strategy = new DefaultStrategy();

    @TargetApi(28)
    public static void init() {
    }

    public static void configure(int something) {
    }
}
