/*
 * init creates the data folder under the app's files directory and records its path; dataDir stays
 * null until then.
 */
package app.settings;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: one data folder under the app's files.
 */
public class Constants {
    public static String dataDir;
    public static boolean adsDisabled;

    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), "data");
        dir.mkdirs();
        dataDir = dir.getAbsolutePath();
    }
}
