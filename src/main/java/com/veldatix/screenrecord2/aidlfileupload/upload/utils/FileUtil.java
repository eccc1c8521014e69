/*
 * Splits a file into fixed-length blocks, counting them with ceiling division and reading one
 * block at a time by its 1-based index through random access. Other helpers write bytes to a file,
 * empty a directory tree, give the current time, and report the free space on a path's storage.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.utils;

import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    /**
     * 分块数
     */
    public static int getChunks(File file, int blockLength) {
        // Ceiling division: a 10-byte file with blockLength 4 gives (10 + 3) / 4 = 3 chunks, and
        // an empty file gives 0.
        return (int) ((file.length() + blockLength - 1) / blockLength);
    }

    /**
     * 第 chunk 块（从1开始）的数据
     */
    public static byte[] getBlock(int chunk, File file, int blockLength) {
        // Multiplying as long keeps offsets beyond 2 GB from overflowing int arithmetic.
        long offset = (long) (chunk - 1) * blockLength;
        // The last block can be short: for the 10-byte file with blockLength 4, chunk 3 starts at
        // offset 8 and reads 2 bytes.
        int length = (int) Math.min(blockLength, file.length() - offset);
        // Chunk 4 of that file gives length -2 and returns null. Chunk 0 gives offset -4, seek
        // throws, and null comes back from the catch.
        if (length <= 0) {
            return null;
        }
        byte[] block = new byte[length];
        try (RandomAccessFile accessFile = new RandomAccessFile(file, "r")) {
            accessFile.seek(offset);
            // If the file shrank after length() was read, readFully throws EOFException, which is
            // caught, so the method returns null.
            accessFile.readFully(block);
            return block;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File byte2File(byte[] data, String dirPath, String fileName) {
        File dir = new File(dirPath);
        dir.mkdirs();
        File file = new File(dir, fileName);
        // Write errors are only printed, and the File is returned in either case.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 删除目录下的全部文件
     */
    public static boolean delAllFile(String path) {
        File[] files = new File(path).listFiles();
        // listFiles returns null when the path is not a directory or cannot be listed, and that
        // case is reported as false.
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The subdirectory is emptied first because File.delete only removes empty
                // directories. Failed deletes are not reported, and the directory at path itself
                // is kept.
                delAllFile(file.getPath());
            }
            file.delete();
        }
        return true;
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public static long getCurrentTimeWithLong() {
        return System.currentTimeMillis();
    }

    /**
     * 路径所在存储的剩余空间
     */
    public static long getAvailableExternalMemorySize(String path) {
        StatFs stat = new StatFs(path);
        // Free bytes are the blocks available to the app times the block size.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static boolean containFile(String fileName, String dirPath) {
        return new File(dirPath, fileName).exists();
    }
}
