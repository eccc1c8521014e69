/*
 * Handler on an upload task's own looper that runs the next network step when the main-thread
 * handler relays a result. THREAD_SUCCESS uploads the chunk after the one named in the bundle, and
 * THREAD_MERGE asks the server to merge. The entity arrives in msg.obj and supplies the task whose
 * method is called, and each step runs only if the local file still exists.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.upTask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.Contasts;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;

import java.io.File;

/**
 * 描述： 上传文件线程内的handler
 */
public class HandlerThread extends Handler {
	/**
	 * The no-arg form binds to the calling thread's looper, so that thread must already have
	 * called Looper.prepare.
	 */
	public HandlerThread() {
		super();
	}

	public HandlerThread(Callback callback) {
		super(callback);
	}

	public HandlerThread(Looper looper, Callback callback) {
		super(looper, callback);
	}

	public HandlerThread(Looper looper) {
		super(looper);
	}

	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		FileUploadEntity fileUploadEntity = (FileUploadEntity) msg.obj;
		switch (msg.what) {

			case Contasts.THREAD_SUCCESS:// 上传下一块
				int chunk = bundle.getInt("chunk");
				int chunks = bundle.getInt("chunks");
				String path = fileUploadEntity.getAbsolutepath();
				File file = new File(path);
				if (file.isFile()) {
					try {
						fileUploadEntity.getTask().upChunksFile(fileUploadEntity, chunk, chunks);
					} catch (Exception e) {
						// Failures are only logged and nothing is posted back, so no further step
						// is scheduled from here.
						Log.e("HandlerThread", String.valueOf(e.getMessage()));
					}
				}
				break;
			case Contasts.THREAD_MERGE:// 合并
				int chunks1 = bundle.getInt("chunks");
				String path1 = fileUploadEntity.getAbsolutepath();
				File file1 = new File(path1);
				if (file1.isFile()) {
					try {
						fileUploadEntity.getTask().mergeFile(fileUploadEntity, chunks1);
					} catch (Exception e) {
						Log.e("HandlerThread", String.valueOf(e.getMessage()));
					}
				}
				break;

		}
		super.handleMessage(msg);
	}
}
