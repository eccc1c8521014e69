/*
 * Stand-in for AndBase's com.ab.util.AbFileUtil (the AndBase library is not served): only the member the app calls.
 */
package com.ab.util;

import java.io.File;

public class AbFileUtil {

    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
