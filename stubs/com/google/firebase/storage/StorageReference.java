package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for a Firebase Storage reference: child(path) names an object, getFile(file) downloads
 * it into a file, putFile(uri) uploads a file as it. A missing object fails the download with
 * StorageException.
 */
public class StorageReference {
    final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        if (!file.isFile()) return Tasks.forException(new StorageException("Object does not exist at location."));
        try {
            copy(file, destination);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException ex) {
            return Tasks.forException(new StorageException(ex.getMessage()));
        }
    }

    /**
     * Copies at once and returns a finished task, reading the URI's path as a local file, whereas
     * Firebase uploads asynchronously and also takes content URIs.
     */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try {
            file.getParentFile().mkdirs();
            copy(new File(uri.getPath()), file);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException ex) {
            return Tasks.forException(new IOException(ex.getMessage()));
        }
    }

    static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }
}
