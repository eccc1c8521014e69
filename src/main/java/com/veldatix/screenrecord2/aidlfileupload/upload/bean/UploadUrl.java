/*
 * Gathers everything needed to upload one file in pieces: the upload, check and merge URLs, the
 * chunk size, the file digest, the check parameters, the file path and the user id. It can be
 * filled in two ways. setUpLoadParam copies the values from a parameter object, and
 * addFileUpLoadEntity copies them from a stored FileUploadEntity row. In both cases the same eight
 * fields are overwritten. isNotNull then reports whether every required value is present and
 * whether the chunk size is large enough.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.bean;

import com.veldatix.screenrecord2.aidlfileupload.param.UpLoadParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;

/**
 * 上传的服务器的参数的url
 * */

public class UploadUrl {
	private String urlUpload;    //上传的地址的URL
    private String urlCheck;     //校验的URL
    private String urlMerge;     //合并的URL
    /**
     * isNotNull accepts this object only when the value is at least 1048576.
     */
    private int blockLength;     //切割这个文件的大小
    private String filemd5;
    private String checkParamJson;//校验过程中的参数信息
    private String fileAbsolute;  //存储的用户的文件绝对路径

    private UpLoadParam upLoadParam;

    private String userid;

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

	public int getBlockLength() {
		return blockLength;
	}

    public String getFilemd5() {
        return filemd5;
    }

    public void setFilemd5(String filemd5) {
        this.filemd5 = filemd5;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setBlockLength(int blockLength) {
		this.blockLength = blockLength;
	}

	public String getCheckParamJson() {
		return checkParamJson;
	}

	public void setCheckParamJson(String checkParamJson) {
		this.checkParamJson = checkParamJson;
	}


    public String getFileAbsolute() {
        return fileAbsolute;
    }

    public void setFileAbsolute(String fileAbsolute) {
        this.fileAbsolute = fileAbsolute;
    }

    public UpLoadParam getUpLoadParam() {
        return upLoadParam;
    }

    /**
     * The reference is stored before the eight values are copied. A null argument therefore leaves
     * upLoadParam null and then throws a NullPointerException on the first getter.
     */
    public void setUpLoadParam(UpLoadParam upLoadParam) {
        this.upLoadParam=upLoadParam;
        this.filemd5=upLoadParam.getFilemd5();
        this.checkParamJson=upLoadParam.getCheckParamJson();
        this.fileAbsolute=upLoadParam.getFileAbsolute();
        this.urlCheck=upLoadParam.getUrlCheck();
        this.urlMerge=upLoadParam.getUrlMerge();
        this.urlUpload=upLoadParam.getUrlUpload();
        this.blockLength=upLoadParam.getBlockLength();
        this.userid=upLoadParam.getUserid();
    }
    /**
     * Refills the same eight fields from a stored row, with absolutepath mapped onto fileAbsolute.
     * upLoadParam is not touched, so getUpLoadParam may still return an earlier object or null.
     */
    public void addFileUpLoadEntity(FileUploadEntity fileUploadEntity){
        this.filemd5=fileUploadEntity.getFilemd5();
        this.checkParamJson=fileUploadEntity.getCheckParamJson();
        this.fileAbsolute=fileUploadEntity.getAbsolutepath();
        this.urlCheck=fileUploadEntity.getUrlCheck();
        this.urlMerge=fileUploadEntity.getUrlMerge();
        this.urlUpload=fileUploadEntity.getUrlUpload();
        this.blockLength=fileUploadEntity.getBlockLength();
        this.userid=fileUploadEntity.getUserid();
    }
    /**
     * Returns false if any of the seven strings is null or blockLength is below 1024*1024. For
     * example, 524288 fails and 1048576 passes. Empty strings are not rejected.
     */
    public Boolean isNotNull(){
        if(userid==null||filemd5==null||fileAbsolute==null||checkParamJson==null
                ||urlCheck==null||urlMerge==null||urlUpload==null||blockLength<1024*1024){
            return false;
        }
        return true;
    }
}
