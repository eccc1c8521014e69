package com.veldatix.screenrecord2.aidlfileupload.upload.upTask;

import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;

public abstract class UploadListener {

	public void onRemove(FileUploadEntity fileUploadEntity){};

	/**
	 * 合并的回调
	 * 
	 * @param project
	 */
	public abstract void onMerge(FileUploadEntity project);

	/**
	 * 上传中的回调
	 * 
	 * @param project
	 * @param currentSize
	 * @param totalSize
	 * @param progress
	 * @param networkSpeed
	 */
	public abstract void onProgress(FileUploadEntity project, long currentSize, long totalSize, float progress, long networkSpeed);

	/**
	 * 单块上传的回调
	 * 
	 * @param project
	 * @param chunk
	 * @param chunks
	 */
	public abstract void onSingleSuccess(FileUploadEntity project, int chunk, int chunks);

	/**
	 * 上传成功的回调
	 *
	 * @param fileUploadEntity
	 * @param str
	 */
	public abstract void onFinish(FileUploadEntity fileUploadEntity, String str);

	/**
	 * 上传出错的回调
	 */
	public abstract void onError(FileUploadEntity fileUploadEntity, String string);

	private Object userTag;// 使用者自定义的标签，内部不使用

	public Object getUserTag() {
		return userTag;
	}

	public void setUserTag(Object userTag) {
		this.userTag = userTag;
	}

	public abstract void onAllTaskEnd();


}
