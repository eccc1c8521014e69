/*
 * Plain holder for the result of checking whether a file exists: how many chunks are already
 * uploaded, the file name, an error code and an existence flag, each read and written through a
 * getter and setter with no checks.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.bean;

/**
 * 检查文件是否存在
 * */

public class FileSize {
	int chunk;                      //已经上传的参数
	String filename;                //文件名
	int errcode;                    //错误的代码
	int is_exist;                    //是否存在

    public int getChunk() {
        return chunk;
    }

    public void setChunk(int chunk) {
        this.chunk = chunk;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public int getIs_exist() {
        return is_exist;
    }

    public void setIs_exist(int is_exist) {
        this.is_exist = is_exist;
    }
}
