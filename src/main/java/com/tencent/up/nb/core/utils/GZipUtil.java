/*
 * Extracts a zip archive entry by entry into a target folder, refusing any entry whose resolved
 * path falls outside it, and shares its stream copy loop with FileUtil's asset copy.
 */
package com.tencent.up.nb.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks bundle zips.
 */
public class GZipUtil {
    /**
     * Unpacks [zipFile] into the folder [folderPath] and returns the paths of the files written.
     */
    public static ArrayList<String> upZipFile(File zipFile, String folderPath) throws IOException {
        ArrayList<String> files = new ArrayList<>();
        String basePath = new File(folderPath).getCanonicalPath();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(folderPath, entry.getName());
                String outPath = out.getCanonicalPath();
                // Canonical paths resolve ".." and links, so under /data/b the entry "../x"
                // becomes /data/x and aborts the unzip; the appended separator stops /data/b2 from
                // passing as a prefix of /data/b.
                if (!outPath.equals(basePath) && !outPath.startsWith(basePath + File.separator)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry may arrive with no folder entry for its parent, so the parents are
                // made here.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os);
                }
                // Only regular files are listed; folders are not.
                files.add(out.getAbsolutePath());
            }
        }
        return files;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // On a ZipInputStream read returns -1 at the end of the current entry, so one call copies
        // exactly one entry.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
