/*
 * Unpacks every entry of a zip stream under a target folder, creating folders as needed, and
 * closes the stream when it finishes. Each entry name passes through resolveEntry before anything
 * is created or written.
 */
package com.raltetra.fyngeez.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    public static void extract(ZipInputStream zipInputStream, File toLocation) throws IOException {

        byte[] buffer = new byte[1024];
        ZipEntry zipEntry = zipInputStream.getNextEntry();

        // The folder is created even when the archive has no entries.
        if(!toLocation.exists()) toLocation.mkdirs();

        while(zipEntry != null) {
            String innerPath = zipEntry.getName();
            if(zipEntry.isDirectory()) {
                // directory entries only need to exist; move on to the next entry
                File dir = resolveEntry(toLocation, innerPath);
                if(!dir.exists()) dir.mkdirs();
                zipEntry = zipInputStream.getNextEntry();
                continue;
            }

            // Archives often list no directory entry for a file's folder, so it is made here.
            File file = resolveEntry(toLocation, innerPath);
            file.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                int len;
                // read returns -1 at the end of the current entry, not at the end of the archive.
                while((len = zipInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            }
            zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.closeEntry();
        zipInputStream.close();
    }

    private static File resolveEntry(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Canonical paths resolve "..", so base /data/x with entry ../y gives /data/y and throws.
        // The separator suffix also keeps /data/xy from passing as a path inside /data/x.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return file;
    }
}
