/*
 * Mutable model for one row of the file list: path, name, display strings for size, modified time
 * and recorded length, thumbnail path, upload state, progress, speed and selection flag. Size,
 * time and length are kept as ready-to-show text, so comparing or sorting them by value needs
 * parsing.
 */
package com.veldatix.screenrecord2.fragment;

/**
 * 文件列表的一行
 */
public class FileInfo {
    private String filePath;
    private String fileName;
    private String fileSize;
    private String fileModifyTime;
    private String fileRecordLong;
    private String imagePath;
    /**
     * 0 未上传，1 已上传，2 等待或正在上传
     */
    private int uploadStatues;
    private float progress;
    private String speed;
    /**
     * Package-private, so classes in this package can read or set it directly as well as through
     * isChecked and setChecked.
     */
    boolean isChecked;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileModifyTime() {
        return fileModifyTime;
    }

    public void setFileModifyTime(String fileModifyTime) {
        this.fileModifyTime = fileModifyTime;
    }

    public String getFileRecordLong() {
        return fileRecordLong;
    }

    public void setFileRecordLong(String fileRecordLong) {
        this.fileRecordLong = fileRecordLong;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getUploadStatues() {
        return uploadStatues;
    }

    public void setUploadStatues(int uploadStatues) {
        this.uploadStatues = uploadStatues;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
