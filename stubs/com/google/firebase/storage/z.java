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
 * Stands in for a Firebase Storage reference: a(path) names an object, e(file) downloads it into
 * a file, i(uri) uploads a file as it. A missing object fails the download with x.
 */
public class z {
    final File file;

    z(File file) {
        this.file = file;
    }

    public z a(String path) {
        return new z(new File(file, path));
    }

    public Task<s.a_2> e(File destination) {
        if (!file.isFile()) return Tasks.forException(new x("Object does not exist at location."));
        try {
            copy(file, destination);
            return Tasks.forResult(new s.a_2());
        } catch (IOException ex) {
            return Tasks.forException(new x(ex.getMessage()));
        }
    }

    public Task<e0.b_2> i(Uri uri) {
        try {
            file.getParentFile().mkdirs();
            copy(new File(uri.getPath()), file);
            return Tasks.forResult(new e0.b_2());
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
