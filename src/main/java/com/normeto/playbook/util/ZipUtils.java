/*
 * Packs files and directories into a zip. zipFiles opens the archive and walks the given files.
 * zipFile recurses through directories, builds each entry name from the parent path, and streams
 * the file's bytes into the open entry with Okio.
 */
package com.normeto.playbook.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.BufferedSource;
import okio.Okio;

/**
 * Packs files and folders into a zip file.
 */
public class ZipUtils {

    /**
     * Writes every file into zipFile, replacing it. A folder is stored with its content under its
     * own name, e.g. "logs/a.txt".
     */
    public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
        // FileOutputStream truncates an existing file. The finally block closes the archive even
        // after a failure.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                zipFile(out, file, "");
            }
        } finally {
            out.close();
        }
    }

    private static void zipFile(ZipOutputStream out, File file, String parent) throws IOException {
        String name = parent + file.getName();
        // listFiles returns null for anything that is not a directory, which is how plain files
        // are told apart. An empty directory gives an empty array and so adds no entry at all.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                zipFile(out, child, name + "/");
            }
            return;
        }
        // Two files with the same entry name make putNextEntry throw a ZipException.
        out.putNextEntry(new ZipEntry(name));
        BufferedSource source = Okio.buffer(Okio.source(file));
        try {
            // Only the file source is closed afterwards, because the zip stream must stay open for
            // the next entries.
            source.readAll(Okio.sink(out));
        } finally {
            Utils.closeQuietly(source);
        }
        out.closeEntry();
    }
}
