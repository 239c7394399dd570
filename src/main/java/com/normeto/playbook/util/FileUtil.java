/*
 * Static helpers that use Okio for whole-file text and java.io.File for recursive deletion. Reads
 * and writes use UTF-8 and close their stream in a finally block, so the file is released even
 * when an IOException is thrown.
 */
package com.normeto.playbook.util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Reads and writes whole UTF-8 text files and deletes file trees.
 */
public class FileUtil {

    public static String openStringFile(String path) throws IOException {
        return openStringFile(new File(path));
    }

    public static String openStringFile(File file) throws IOException {
        BufferedSource source = Okio.buffer(Okio.source(file));
        try {
            return source.readUtf8();
        } finally {
            Utils.closeQuietly(source);
        }
    }

    public static void saveStringFile(String path, String text) throws IOException {
        saveStringFile(new File(path), text);
    }

    /**
     * Replaces the file's content with the text; the parent directory must exist.
     */
    public static void saveStringFile(File file, String text) throws IOException {
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            sink.writeUtf8(text);
        } finally {
            sink.close();
        }
    }

    /**
     * Deletes the file, or the directory with everything in it. A missing file is ignored.
     */
    public static void deleteFilePath(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there.
        // Children are deleted first because a directory must be empty before delete succeeds.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFilePath(child);
            }
        }
        // The boolean result is ignored, so a file that cannot be deleted is left in place and no
        // error is raised.
        file.delete();
    }
}
