/*
 * Carries one file upload record as a Parcelable, so it can be passed across a binder boundary. A
 * record is filled through the full constructor, the setters, or addResult, which copies every
 * field from a FileUploadEntity. writeToParcel and the private Parcel constructor serialize the
 * same eleven fields in the same fixed order, so the receiving side rebuilds an equal object
 * through CREATOR.
 */
package com.veldatix.screenrecord2.aidlfileupload.param;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;

public class FileResult implements Parcelable {

    /**
     * Has no default, so it stays null until set; writeString and readString carry that null
     * through a parcel round trip.
     */
    private String id;
    /**
     * Defaults are empty strings, with status "new", so a record built with the no-arg constructor
     * has no null fields except id.
     */
    private String absolutepath = "";
    private String name = "";
    private String uploadtime = "";
    private String uploadsuccesstime = "";
    private String status = "new";
    private long uploadsize = 0L;
    private long size = 0L;
    private String filemd5 = "";
    private int priority = 0;
    private String bz = "";

    public FileResult() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: six strings, two longs, a
     * string, an int and a string. Reordering or adding a field on only one side shifts every
     * later value into the wrong field.
     */
    private FileResult(Parcel parcelIn) {
        id = parcelIn.readString();
        absolutepath = parcelIn.readString();
        name = parcelIn.readString();
        uploadtime = parcelIn.readString();
        uploadsuccesstime = parcelIn.readString();
        status = parcelIn.readString();
        uploadsize = parcelIn.readLong();
        size = parcelIn.readLong();
        filemd5 = parcelIn.readString();
        priority = parcelIn.readInt();
        bz = parcelIn.readString();
    }

    /**
     * Assigns values as given with no checks, so null strings replace the non-null defaults.
     */
    public FileResult(String id, String absolutepath, String name, String uploadtime, String uploadsuccesstime, String status, long uploadsize, long size, String filemd5, int priority, String bz) {
        this.id = id;
        this.absolutepath = absolutepath;
        this.name = name;
        this.uploadtime = uploadtime;
        this.uploadsuccesstime = uploadsuccesstime;
        this.status = status;
        this.uploadsize = uploadsize;
        this.size = size;
        this.filemd5 = filemd5;
        this.priority = priority;
        this.bz = bz;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAbsolutepath() {
        return absolutepath;
    }

    public void setAbsolutepath(String absolutepath) {
        this.absolutepath = absolutepath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUploadtime() {
        return uploadtime;
    }

    public void setUploadtime(String uploadtime) {
        this.uploadtime = uploadtime;
    }

    public String getUploadsuccesstime() {
        return uploadsuccesstime;
    }

    public void setUploadsuccesstime(String uploadsuccesstime) {
        this.uploadsuccesstime = uploadsuccesstime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getUploadsize() {
        return uploadsize;
    }

    public void setUploadsize(long uploadsize) {
        this.uploadsize = uploadsize;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFilemd5() {
        return filemd5;
    }

    public void setFilemd5(String filemd5) {
        this.filemd5 = filemd5;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getBz() {
        return bz;
    }

    public void setBz(String bz) {
        this.bz = bz;
    }

    /**
     * 读出来的对象，赋值到参数类
     * @param fileUpload
     */
    public void addResult(FileUploadEntity fileUpload){
        // A null entity is ignored and the current values, such as the defaults of a fresh
        // instance, are kept.
        if(fileUpload != null) {
            this.id = fileUpload.getId();
            this.absolutepath = fileUpload.getAbsolutepath();
            this.name = fileUpload.getName();
            this.uploadtime = fileUpload.getUploadtime();
            this.uploadsuccesstime = fileUpload.getUploadsuccesstime();
            this.status = fileUpload.getStatus();
            this.uploadsize = fileUpload.getUploadsize();
            this.size = fileUpload.getSize();
            this.filemd5 = fileUpload.getFilemd5();
            this.priority = fileUpload.getPriority();
            this.bz = fileUpload.getBz();
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the private Parcel constructor field for field.
        dest.writeString(id);
        dest.writeString(absolutepath);
        dest.writeString(name);
        dest.writeString(uploadtime);
        dest.writeString(uploadsuccesstime);
        dest.writeString(status);
        dest.writeLong(uploadsize);
        dest.writeLong(size);
        dest.writeString(filemd5);
        dest.writeInt(priority);
        dest.writeString(bz);
    }
    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static, final
     * and named CREATOR.
     */
    public static final Parcelable.Creator<FileResult> CREATOR = new Parcelable.Creator<FileResult>() {

        @Override
        public FileResult[] newArray(int size) {
            return new FileResult[size];
        }

        @Override
        public FileResult createFromParcel(Parcel source) {
            return new FileResult(source);
        }

    };
}
