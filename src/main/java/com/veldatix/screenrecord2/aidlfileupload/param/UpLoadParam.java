/*
 * Bundles the settings for one chunked file upload as a Parcelable: the endpoints for sending
 * blocks, checking already uploaded blocks and merging, plus reuse-check JSON, file MD5, local
 * path, block size and user id. Callers fill it through the full constructor or the setters.
 * writeToParcel and the private Parcel constructor move the eight fields in one fixed order, and
 * CREATOR rebuilds the object on the receiving side.
 */
package com.veldatix.screenrecord2.aidlfileupload.param;

import android.os.Parcel;
import android.os.Parcelable;

public class UpLoadParam implements Parcelable {
    private String urlUpload; // 上传文件块地址
    private String urlCheck; // 大文件检查已上传块
    private String urlMerge;        // 大文件合并

    private String checkParamJson; // 检查大文件是否存在其他的可复用的参数

    private String filemd5; // 文件的md5值


    private String fileAbsolute; // 本地上传文件地址


    /**
     * Sent with writeInt, so it is limited to the int range, and it is 0 when left unset.
     */
    private int blockLength; // 块大小
    private String userid; // 用户id

    /**
     * Leaves every string null and blockLength 0; null strings still survive the parcel round
     * trip.
     */
    public UpLoadParam() {
    }

    public UpLoadParam(String urlUpload, String urlCheck, String urlMerge, String checkParamJson, String filemd5, String fileAbsolute, int blockLength, String userid) {
        this.urlUpload = urlUpload;
        this.urlCheck = urlCheck;
        this.urlMerge = urlMerge;
        this.checkParamJson = checkParamJson;
        this.filemd5 = filemd5;
        this.fileAbsolute = fileAbsolute;
        this.blockLength = blockLength;
        this.userid = userid;
    }

    public String getUrlUpload() {
        return urlUpload;
    }

    public void setUrlUpload(String urlUpload) {
        this.urlUpload = urlUpload;
    }

    public String getUrlCheck() {
        return urlCheck;
    }

    public void setUrlCheck(String urlCheck) {
        this.urlCheck = urlCheck;
    }

    public String getUrlMerge() {
        return urlMerge;
    }

    public void setUrlMerge(String urlMerge) {
        this.urlMerge = urlMerge;
    }

    public String getCheckParamJson() {
        return checkParamJson;
    }

    public void setCheckParamJson(String checkParamJson) {
        this.checkParamJson = checkParamJson;
    }

    public String getFilemd5() {
        return filemd5;
    }

    public void setFilemd5(String filemd5) {
        this.filemd5 = filemd5;
    }

    public String getFileAbsolute() {
        return fileAbsolute;
    }

    public void setFileAbsolute(String fileAbsolute) {
        this.fileAbsolute = fileAbsolute;
    }

    public int getBlockLength() {
        return blockLength;
    }

    public void setBlockLength(int blockLength) {
        this.blockLength = blockLength;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Must read in the same order writeToParcel writes: six strings, then the int block length,
     * then the user id string. Otherwise values land in the wrong fields.
     */
    private UpLoadParam(Parcel parcelIn) {
        this.urlUpload = parcelIn.readString();
        this.urlCheck = parcelIn.readString();
        this.urlMerge = parcelIn.readString();
        this.checkParamJson = parcelIn.readString();
        this.filemd5 = parcelIn.readString();
        this.fileAbsolute = parcelIn.readString();
        this.blockLength = parcelIn.readInt();
        this.userid = parcelIn.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are part of the written data.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here needs a read at the same position in the private Parcel
        // constructor.
        dest.writeString(urlUpload);
        dest.writeString(urlCheck);
        dest.writeString(urlMerge);
        dest.writeString(checkParamJson);
        dest.writeString(filemd5);
        dest.writeString(fileAbsolute);
        dest.writeInt(blockLength);
        dest.writeString(userid);
    }

    /**
     * Found by name during unparcelling, so its name and modifiers must stay as they are.
     */
    public static final Creator<UpLoadParam> CREATOR = new Creator<UpLoadParam>() {
        @Override
        public UpLoadParam createFromParcel(Parcel source) {
            return new UpLoadParam(source);
        }

        @Override
        public UpLoadParam[] newArray(int size) {
            return new UpLoadParam[size];
        }
    };
}
