package com.veldatix.screenrecord2.utils.okhttp;

import okhttp3.Call;

/**
 * description: 请求回调基类
 */

public abstract class OkHttpCallBack {

    private Call call;

    /**
     * 请求成功时的回调
     */
    public abstract void onResponse(String response);

    /**
     * 请求失败时回调
     */
    public void onFailure(final Exception exception) {

    }

    /**
     * 上传进度回调
     *
     * @param bytesWritten  当前写入字节数
     * @param contentLength 总共需要写入字节
     * @param progress      写入进度
     * @param networkSpeed  网络速度
     */
    public void onRequestProgress(final long bytesWritten, final long contentLength, final double progress, final long networkSpeed) {
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }
}
