package com.hh.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers for actions, configuration readers and the static file handler.
 */
public class FileUtils {

    public String readFileToString(File file, String encoding) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, encoding);
    }

    public String readFileToString(String filePath, String encoding) throws IOException {
        return readFileToString(new File(filePath), encoding);
    }

    /**
     * The text after the last '.', or "" when there is none. For example, "/share/a.min.css" gives
     * "css".
     */
    public static String extractFileExt(String fileName) {
        // The search covers the whole path, so "/a.d/file" gives "d/file" and "name." gives "".
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /**
     * A name is safe when it cannot climb out of its folder, that is when it holds no "..".
     */
    public static boolean checkSafeFileName(String fileName) {
        return !fileName.contains("..");
    }
}
