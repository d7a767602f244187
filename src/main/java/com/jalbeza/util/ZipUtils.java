/*
 * Unpacks a zip archive into a folder. Each entry name becomes a path under dir, folders are
 * created as they appear or before their first file, and file bytes are copied through an 8 KB
 * buffer. The archive and every stream are closed even when a copy fails, and the IOException
 * reaches the caller.
 */
package com.jalbeza.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Extracts every file of the zip into dir, keeping the folders inside it, and returns the files
     * written.
     */
    public static List<File> unzipFile(File zip, File dir) throws IOException {
        List<File> files = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // An entry named a/b.txt lands at dir/a/b.txt.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry may come before its folder's entry, or with none at all, so its
                // parent folders are made here.
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
                // Only files go in the list, in archive order; folder entries were skipped above.
                files.add(file);
            }
        }
        return files;
    }
}
