package com.google.firebase.storage;

import java.io.File;

import app.core.AppContext;

/**
 * Stands in for Firebase Storage, a server that can't be had here: objects are kept as files in a
 * folder of this machine, the "standin.storage" system property or else "standin-storage" under
 * the app's files. getInstance() is the storage, getReference() its root reference.
 */
public class FirebaseStorage {
    static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        String folder = System.getProperty("standin.storage");
        return new StorageReference(folder != null ? new File(folder) : new File(AppContext.get().getFilesDir(), "standin-storage"));
    }
}
