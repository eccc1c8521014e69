/*
 * Lists the .mp4 files in one directory, newest first, and wraps the platform calls for size text
 * and renaming.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

    /**
     * 目录下的视频文件，新的在前
     */
    public static List<File> getFileSort(String dirPath) {
        List<File> list = new ArrayList<>();
        File[] files = new File(dirPath).listFiles();
        // A missing or unreadable directory gives an empty list, not null.
        if (files == null) {
            return list;
        }
        for (File file : files) {
            // The match ignores case, so "A.MP4" counts. Subdirectories are skipped, not searched.
            if (file.isFile() && file.getName().toLowerCase().endsWith(".mp4")) {
                list.add(file);
            }
        }
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Comparing f2 before f1 sorts by modified time in descending order. Long.compare
                // avoids the overflow a subtraction cast to int could cause.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        return list;
    }

    public static String translateFileSize(Context context, File file) {
        return Formatter.formatFileSize(context, file.length());
    }

    public static boolean renameFile(String oldPath, String newPath) {
        // renameTo reports failure by returning false, not by throwing.
        return new File(oldPath).renameTo(new File(newPath));
    }
}
