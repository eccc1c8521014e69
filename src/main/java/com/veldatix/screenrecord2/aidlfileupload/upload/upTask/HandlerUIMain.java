/*
 * Main-looper handler that receives every status message an upload task posts and decides what
 * happens next. It saves the entity through a single background executor and forwards events to
 * the UploadListener. It passes SUCCESS and MERGE back to the task's own HandlerThread as
 * THREAD_SUCCESS and THREAD_MERGE, so chunk uploads alternate between the two loopers. After
 * ERRORCODE, OVER or CANCLE it asks the UploadThreadPool to start another task unless isOverTask
 * is set.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.upTask;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.Contasts;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HandlerUIMain extends Handler {
	OperateFileUpload operateFileUpload;
	ExecutorService cachedThreadPool = null;
	/**
	 * When true, finished or failed tasks no longer trigger startNewTask; it is changed only
	 * through setOverTask.
	 */
	boolean isOverTask=false;
	UploadListener uploadListener;


	UploadThreadPool uploadThreadPool;
	public HandlerUIMain(Context context) {
		super(Looper.getMainLooper());
		// A single worker runs the database writes one at a time, in the order handleMessage
		// submitted them, so a later status never lands before an earlier one.
		cachedThreadPool = Executors.newSingleThreadScheduledExecutor();// 可以 定时执行 和延迟执行操作，可使用 .shutdown()方法关闭；
		operateFileUpload = OperateFileUpload.getInstance(context);
	}

	public HandlerUIMain(Context context, Callback callback) {
		super(Looper.getMainLooper(), callback);
		cachedThreadPool = Executors.newSingleThreadScheduledExecutor();// 可以 定时执行 和延迟执行操作，可使用 .shutdown()方法关闭；
		operateFileUpload = OperateFileUpload.getInstance(context);
	}

	/**
	 * Only this constructor sets uploadThreadPool and uploadListener; handleMessage calls both for
	 * several message kinds, so the other constructors suit only handlers that never receive
	 * those.
	 */
	public HandlerUIMain(UploadThreadPool uploadThreadPool,Context context, UploadListener listener) {
		super(Looper.getMainLooper());
		cachedThreadPool = Executors.newSingleThreadScheduledExecutor();// 可以 定时执行 和延迟执行操作，可使用 .shutdown()方法关闭；
		operateFileUpload = OperateFileUpload.getInstance(context);
		this.uploadThreadPool=uploadThreadPool;
		this.uploadListener = listener;
	}

	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		FileUploadEntity fileUploadEntity = (FileUploadEntity) msg.obj;
		switch (msg.what) {
			case Contasts.ERRORCODE:// 错误
				upDataBase(fileUploadEntity);// 更新上传数据库
				uploadListener.onError(fileUploadEntity, bundle.getString("error"));
				if(!isOverTask){
					uploadThreadPool.startNewTask(fileUploadEntity.getFilemd5(),fileUploadEntity.getAbsolutepath(),"error");
				}
				break;
			// The bundle's chunk is the chunk number the server just acknowledged; the task thread
			// uploads the one after it, so chunk 3 of 5 leads to chunk 4.
			case Contasts.SUCCESS:// 继续上传
				int chunk = bundle.getInt("chunk");
				int chunks = bundle.getInt("chunks");
				Message message = new Message();
				message.what = Contasts.THREAD_SUCCESS;
				message.obj = fileUploadEntity;
				Bundle bundle1 = new Bundle();
				bundle1.putInt("chunk", chunk);
				bundle1.putInt("chunks", chunks);
				message.setData(bundle1);
				HandlerThread handlerThread = fileUploadEntity.getTask().getHandlerThread();
				// This stays null until the task's run method has created its handler, and in that
				// case the next chunk is not requested.
				if (handlerThread != null) {
					handlerThread.sendMessage(message);
				}
				uploadListener.onSingleSuccess(fileUploadEntity, chunk, chunks);
				upDataBase(fileUploadEntity);
				break;
			// Sent after the last chunk; the merge request itself runs on the task thread, not
			// here.
			case Contasts.MERGE:// 所有块已上传，转去合并
				Message msg2 = new Message();
				msg2.what = Contasts.THREAD_MERGE;
				msg2.obj = fileUploadEntity;
				Bundle bundle2 = new Bundle();
				bundle2.putInt("chunks", bundle.getInt("chunks"));
				msg2.setData(bundle2);
				HandlerThread handlerThread2 = fileUploadEntity.getTask().getHandlerThread();
				if (handlerThread2 != null) {
					handlerThread2.sendMessage(msg2);
				}
				upDataBase(fileUploadEntity);// 更新数据库
				break;
			case Contasts.UPPROCESS:
				long currentSize = bundle.getLong("currentSize");
				long totalSize = bundle.getLong("totalSize");
				float progress = bundle.getFloat("progress");
				long networkSpeed = bundle.getLong("networkSpeed");
				uploadListener.onProgress(fileUploadEntity, currentSize, totalSize, progress, networkSpeed);
				break;

			case Contasts.DOINBACE:// 添加
				upDataBase(fileUploadEntity);
				break;
			case Contasts.OVER:// 上传完成
				upDataBase(fileUploadEntity);
				uploadListener.onFinish(fileUploadEntity, "UpLoad Over");
				if(!isOverTask){
					uploadThreadPool.startNewTask(fileUploadEntity.getFilemd5(),fileUploadEntity.getAbsolutepath(),"over");
				}
				break;
			// A cancel is reported to the pool with the same "error" tag as a failure, and no
			// listener method is called.
			case Contasts.CANCLE:
				upDataBase(fileUploadEntity);
				if(!isOverTask){
					uploadThreadPool.startNewTask(fileUploadEntity.getFilemd5(),fileUploadEntity.getAbsolutepath(),"error");
				}
				break;
		}
		super.handleMessage(msg);
	}

	public boolean isOverTask() {
		return isOverTask;
	}

	public void setOverTask(boolean overTask) {
		isOverTask = overTask;
	}

	/**
	 * Keeps database I/O off the main thread; failures are only printed, so the in-memory entity
	 * and the stored row can differ.
	 */
	private void upDataBase(final FileUploadEntity entity) {
		cachedThreadPool.execute(new Runnable() {// 在后台线程中执行

			@Override
			public void run() {
				try {
					operateFileUpload.upFile(entity);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * A null entity is ignored; otherwise the row is found by absolute path and MD5.
	 */
	private void deleteDataBase(final FileUploadEntity entity) {
		if (entity != null) {
			cachedThreadPool.execute(new Runnable() {// 在后台线程中执行

				@Override
				public void run() {
					try {
						operateFileUpload.deleteFile(entity.getAbsolutepath(),entity.getFilemd5());
					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}
			});
		}

	}
}
