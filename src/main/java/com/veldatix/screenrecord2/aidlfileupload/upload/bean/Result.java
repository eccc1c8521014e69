/*
 * Reply from a chunk upload or a file merge: an error code, a success flag, and the chunk the
 * server reports as saved, held in package-private fields with a getter and setter each.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.bean;

/**
 * 上传块、合并文件的返回结果
 * */

public class Result {
	int errcode;                    //错误的代码
	int success;                    //是否成功
	int chunk;                      //已保存的块

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getChunk() {
        return chunk;
    }

    public void setChunk(int chunk) {
        this.chunk = chunk;
    }
}
