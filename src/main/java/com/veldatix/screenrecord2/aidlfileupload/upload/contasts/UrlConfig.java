/*
 * Holds the server base address and the relative API paths for version update, chunk upload, chunk
 * verification, file merge, login and share code.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.contasts;

/**
 * 提供多个版本地址切换配置文件
 */
public class UrlConfig {


    /**
     * url 域
     */
    public static String domain = "http://server.example";


    /**
     * 版本更新
     */
    public static final String UPDATE_VERSION = "/api/?q=json/app/getNewPackage/getPackage";

    /**
     * 文件上传验证
     */
    public static String UPLOAD_URL = "/api/index.php?q=json/ebag/happy/UploadChunk/Upload";
    /**
     * Every path except UPDATE_VERSION is a non-final static, so any code can reassign it. Each
     * path starts with a slash, so domain + CHECK_URL gives a full address.
     */
    public static String CHECK_URL  = "/api/index.php?q=json/ebag/happy/UploadChunk/verifyChunk";
    public static String MERGE_URL  = "/api/index.php?q=json/ebag/happy/UploadChunk/mergeFile";
    public static String API_LOGIN  = "/api_dist/?q=json/user/Login/login&info=";
    public static String SHARE_CODE = "/api/index.php?q=json/ebag/happy/UploadChunk/getShareCode";


}
