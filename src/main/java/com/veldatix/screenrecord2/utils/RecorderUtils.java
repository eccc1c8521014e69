/*
 * Helpers for recorded videos: the recording folder path, reading a video's duration and a frame
 * to save a thumbnail and a database row, checking that a path is a readable video, tablet
 * detection, millisecond formatting and size text. addFileToDB and checkVideoFile use the same
 * test, a non-null duration, to decide that a file is a video.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.RecordFileEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateRecordFileload;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class RecorderUtils {

    /**
     * 录制文件夹，以分隔符结尾
     */
    public static String getAppPath(Context context) {
        return context.getExternalFilesDir(null) + File.separator + "record" + File.separator;
    }

    /**
     * 读取视频的时长和缩略图，存入录制记录；不是可读的视频时返回 false
     */
    public static boolean addFileToDB(String filePath, Context context, Uri uri) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // An unreadable path makes setDataSource throw, and the catch below turns that into
            // false.
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) {
                return false;
            }
            File file = new File(filePath);
            String imagePath = "";
            // The no-argument getFrameAtTime can return null. The row is then saved with an empty
            // thumbnail path.
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                // The thumbnail name is the video name plus ".jpg", for example "a.mp4" becomes
                // "thumb/a.mp4.jpg" in the external cache, so a later video with the same name
                // overwrites it.
                File thumb = new File(context.getExternalCacheDir(), "thumb/" + file.getName() + ".jpg");
                thumb.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(thumb)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                }
                imagePath = thumb.getPath();
            }
            // A new random UUID is used on every call, so adding the same file twice gives two
            // rows. A duration of "303000" ms is stored as "05:03".
            RecordFileEntity entity = new RecordFileEntity(UUID.randomUUID().toString(), file.getAbsolutePath(), file.getName(),
                    ms2HMS(Integer.parseInt(duration)), TimeUtils.translateTime(file.lastModified(), "yyyy-MM-dd HH:mm"), imagePath);
            // A return of -1 from saveRecordFile counts as failure; any other value counts as
            // success.
            return OperateRecordFileload.getInstance(context).saveRecordFile(entity) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * 文件存在且能读出时长
     */
    public static boolean checkVideoFile(String path) {
        // Checking isFile first skips setDataSource for missing paths and for directories.
        if (!new File(path).isFile()) {
            return false;
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isTabletDevice(Context context) {
        // Masks the screen-size bits; LARGE and XLARGE both compare at or above LARGE, so both
        // count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 毫秒转为 mm:ss，满一小时为 HH:mm:ss
     */
    public static String ms2HMS(int ms) {
        // Partial seconds are dropped: 3,725,400 ms gives 3725 s, which is 1 hour, so "01:02:05";
        // 65,000 ms gives "01:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For 3725 s, minutes are 3725 / 60 = 62, then 62 % 60 = 2.
            return String.format("%02d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String getFileSize(File file) {
        // Reads MyApp.appContext, so this needs the Application's onCreate to have run first.
        return FileUtils.translateFileSize(MyApp.appContext, file);
    }
}
