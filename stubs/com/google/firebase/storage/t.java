package com.google.firebase.storage;

import java.io.File;

import app.core.AppContext;

/**
 * Stands in for Firebase Storage, a server that can't be had here: objects are kept as files in a
 * folder of this machine, the "standin.storage" system property or else "standin-storage" under
 * the app's files. f() is the storage, l() its root reference.
 */
public class t {
    static final t instance = new t();

    public static t f() {
        return instance;
    }

    public z l() {
        String folder = System.getProperty("standin.storage");
        return new z(folder != null ? new File(folder) : new File(AppContext.get().getFilesDir(), "standin-storage"));
    }
}
