package app.settings;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its files: one data folder under the app's files, known under several names.
 */
public class Constants {
    public static String dataDir, DATA_DIR, dataPath, storagePath, cacheDir, BIN_STORE_FILTER_FOLDER;
    public static boolean adsDisabled;

    public static void init(Context context) {
        File dir = new File(context.getFilesDir(), "data");
        dir.mkdirs();
        dataDir = DATA_DIR = dataPath = storagePath = cacheDir = BIN_STORE_FILTER_FOLDER = dir.getAbsolutePath();
    }
}
