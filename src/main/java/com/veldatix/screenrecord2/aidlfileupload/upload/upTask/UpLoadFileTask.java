/*
 * Thread that uploads one local file to a server in blockLength-sized chunks using OkGo's blocking
 * requests. run prepares a looper, creates the HandlerThread and calls upFile, which asks the
 * check URL how many chunks the server already holds and then uploads the next chunk, merges or
 * finishes. Each chunk or merge result is posted to HandlerUIMain on the main looper, which relays
 * the next step back to this thread's HandlerThread, so steps run one at a time here. Failures and
 * completion clear the chunk cache directory and post ERRORCODE or OVER, and cancelTask aborts
 * tagged requests and quits the looper.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.upTask;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.veldatix.screenrecord2.aidlfileupload.upload.bean.FileSize;
import com.veldatix.screenrecord2.aidlfileupload.upload.bean.Result;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.Contasts;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.params.MergeFileParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.params.UpFileParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;
import com.veldatix.screenrecord2.utils.LogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class UpLoadFileTask extends Thread {
	/**
	 * This is assigned only in run, on this thread, and is read from the main thread through
	 * getHandlerThread; volatile makes that write visible there, and the field stays null until
	 * run starts.
	 */
	private volatile HandlerThread handlerThread;
	Context context;
	private HandlerUIMain handlerMain;
	OperateFileUpload operateFileUpload;
	String filePathCache;// 分块缓存路径
	int blockLength;// 块大小
	String sn;// 序列号
	String filemd5;// 文件MD5码
	String checkparamjson;
	FileUploadEntity fileUploadEntity;

	private UpLoadFileTask(Builder builder) {
		this.context = builder.context;
		this.filePathCache = builder.filePathCache;
		this.blockLength = builder.blockLength;
		this.sn = builder.sn;
		this.filemd5 = builder.filemd5;
		this.blockLength = builder.blockLength;

		this.fileUploadEntity = builder.fileUploadEntity;

		this.checkparamjson = builder.checkparamjson;

		File file = new File(this.filePathCache);
		if (!file.exists()) {
			file.mkdirs();
		}
		this.handlerMain = builder.handlerUIMain;
		operateFileUpload = OperateFileUpload.getInstance(this.context);
		// Thread.setPriority throws IllegalArgumentException unless the entity's priority lies
		// between Thread.MIN_PRIORITY and MAX_PRIORITY, that is 1 to 10.
		this.setPriority(fileUploadEntity.getPriority());

	}

	public static class Builder {
		Context context;
		String filePathCache = Environment.getExternalStorageDirectory() + "/cache";// 分块缓存路径
		int blockLength = 1024 * 1024;// 块大小
		String sn;// 序列号
		String filemd5;// 文件MD5码
		String checkparamjson;
		FileUploadEntity fileUploadEntity;
		HandlerUIMain handlerUIMain;

		/**
		 * fileUploadEntity must be non-null; its MD5, check JSON and block length are read here,
		 * at build time.
		 */
		public Builder(Context context, FileUploadEntity fileUploadEntity, String sn, HandlerUIMain handlerUIMain) {
			this.context = context;
			this.filemd5 = fileUploadEntity.getFilemd5();
			this.sn = sn;
			this.fileUploadEntity = fileUploadEntity;
			this.checkparamjson = fileUploadEntity.getCheckParamJson();
			// blockLength still holds its 1 MiB initializer at this point, so this test always
			// passes and the entity's block length always replaces the default.
			if (blockLength >= 1024 * 1024) {
				blockLength = fileUploadEntity.getBlockLength();
			}
			this.handlerUIMain = handlerUIMain;

		}

		public Builder addFilePathCache(String filePathCache) {
			this.filePathCache = filePathCache;
			return this;
		}

		public UpLoadFileTask build() {
			return new UpLoadFileTask(this);
		}
	}

	public void upFile(FileUploadEntity fileUploadEntity) throws Exception {
		if (fileUploadEntity != null) {
			String filename = fileUploadEntity.getAbsolutepath();
			String param = fileUploadEntity.getCheckParamJson();
			File file = new File(filename);
			if (file != null && file.isFile()) {

				// chunks is the file's chunk count for blockLength, computed locally; the server's
				// reply is compared against it.
				int chunks = FileUtil.getChunks(file, blockLength);
				try {
					// Blocking call on this thread; tag(this) lets cancelTask abort it, and the
					// check JSON stored on the entity is sent as info.
					Response response = OkGo.post(fileUploadEntity.getUrlCheck()).tag(this).params("info", param).execute();
					if (response.isSuccessful()) {

						try {
							String string = response.body().string();
							LogUtils.e("UPFILE", string);
							FileSize project = JSON.parseObject(string, FileSize.class);
							if (project != null) {
								if (project.getErrcode() == 0) {
									// The server's chunk is how many chunks it already holds. With
									// chunks = 5, a reply of 2 sends chunk 3; 5 with is_exist 1
									// finishes without merging; 5 with is_exist 0 requests the
									// merge; anything above 5 is an error.
									int chunk = project.getChunk();
									int is_exist = project.getIs_exist();
									Log.e("mergeFile", chunk + "," + chunks);
									// 合并成功或者是文件存在则不进行合并
									if (chunk < chunks) {
										upChunksFile(fileUploadEntity, chunk, chunks);
									} else if (chunk == chunks && is_exist == 1) {
										returnFinish();
									} else if (chunk == chunks && is_exist == 0) {
										mergeFile(fileUploadEntity, chunks);
									} else {
										returnError(null, new Exception("文件块错误!"));
									}
								} else {
									returnError(null, new Exception("请求失败"));
								}

							} else {
								returnError(null, new Exception("body is null"));
							}

						} catch (Exception e) {
							returnError(null, e);
						}
					} else {
						returnError(response, new Exception("response is error"));
					}
				} catch (IOException e) {
					Log.e("upFile",String.valueOf(e.getMessage()));
					returnError(null, e);

				}

			} else {
				// A missing local file is reported directly, not through returnError, so the
				// status stays as run set it and the cache is left alone.
				Message msg = new Message();
				msg.what = Contasts.ERRORCODE;
				Bundle bundle = new Bundle();
				bundle.putString("error", "文件不存在！");
				msg.setData(bundle);
				msg.obj = fileUploadEntity;
				handlerMain.sendMessage(msg);
			}
		} else {

			// With no entity there is nothing to put in msg.obj, so it is left unset.
			Message msg = new Message();
			msg.what = Contasts.ERRORCODE;
			Bundle bundle = new Bundle();
			bundle.putString("error", "文件不存在！");
			msg.setData(bundle);
			handlerMain.sendMessage(msg);
		}

	}

	/***
	 * 上传一个文件块
	 */
	public void upChunksFile(FileUploadEntity fileUploadEntity, int chunk, int chunks) throws Exception {
		if (fileUploadEntity == null) {
			try {
				throw new Exception("UpLoadEntity is null");
			} catch (Exception e) {
				throw e;
			}
		} else {
			if (chunk < chunks) {
				File file = new File(fileUploadEntity.getAbsolutepath());
				// chunk is the last acknowledged chunk, so the block sent is chunk + 1, numbered
				// from 1; for example, chunk 0 sends the first block.
				int chunk1 = chunk + 1;
				byte[] mBlock = FileUtil.getBlock(chunk1, file, blockLength);
				String filename = file.getName();
				long totalsize = file.length();
				UpFileParam upFileParam = new UpFileParam();
				upFileParam.setFilename(filename);
				upFileParam.setChunks(chunks);
				upFileParam.setSn(sn);
				upFileParam.setFilemd5(filemd5);
				upFileParam.setTotalsize(totalsize);
				upFileParam.setChunk(chunk1);
				upFileParam.setUserid(fileUploadEntity.getUserid());
				String json = JSON.toJSONString(upFileParam);
				// Each block is written to a cache file named after its number and sent as the
				// multipart file part, alongside the info JSON; UploadCallback receives the
				// progress.
				File f = FileUtil.byte2File(mBlock, filePathCache, (chunk1) + "");
				try {
					Response response = OkGo.post(fileUploadEntity.getUrlUpload()).tag(this).params("info", json)
							.params("file", f).setCallback(new UploadCallback(chunk,totalsize)).execute();
					if (response.isSuccessful()) {
						try {
							Result project = JSON.parseObject(response.body().string(), Result.class);
							if (project != null) {
								if (project.getErrcode() == 0 && project.getSuccess() == 1) {
									// The reply's chunk decides the next step. Any value other
									// than chunks posts SUCCESS carrying that value, so it becomes
									// the next call's chunk; a value equal to chunks posts MERGE.
									if (project.getChunk() != chunks) {
										// Uploaded size assumes full blocks: with a 1 MiB block
										// and chunk1 = 3, it records 3,145,728 bytes.
										this.fileUploadEntity.setUploadsize(blockLength * chunk1);
										Message msg = new Message();
										msg.what = Contasts.SUCCESS;
										msg.obj = this.fileUploadEntity;
										Bundle bundle = new Bundle();
										bundle.putInt("chunk", project.getChunk());
										bundle.putString("absolutepath", file.getAbsolutePath());
										bundle.putInt("chunks", chunks);
										msg.setData(bundle);
										handlerMain.sendMessage(msg);
									} else {
										this.fileUploadEntity.setUploadsize(this.fileUploadEntity.getSize());
										Message msg = new Message();
										msg.what = Contasts.MERGE;
										msg.obj = this.fileUploadEntity;
										Bundle bundle = new Bundle();
										bundle.putString("absolutepath", file.getAbsolutePath());
										bundle.putInt("chunks", chunks);
										msg.setData(bundle);
										handlerMain.sendMessage(msg);
									}
									LogUtils.e("mergeFile", "canMerge");

								} else {
									returnError(null, new Exception("body is error"));

								}

							} else {
								returnError(null, new Exception("body is null"));
							}

						} catch (Exception e) {
							e.printStackTrace();
							returnError(null, e);
						}
					} else {

						returnError(response, new Exception("response is error"));
					}

				} catch (IOException e) {
					e.printStackTrace();
					returnError(null, e);
				}
			} else {
				// chunk equal to chunks means every block is on the server; a larger chunk is
				// reported as an error.
				if (chunk == chunks) {
					returnFinish();// 成功
				} else {
					returnError(null, new Exception("文件块错误!"));
				}
			}

		}
	}

	/**
	 * Per-request progress listener that rescales one chunk's progress into whole-file figures and
	 * throttles the messages it posts.
	 */
	private class UploadCallback extends AbsCallback<String>{
		private int chunk;
		private long totalSize;
		private long lastTime;

		public UploadCallback(int chunk, long totalSize) {
			this.chunk=chunk;
			this.totalSize=totalSize;
			lastTime = System.currentTimeMillis();
		}

		@Override
		public String convertSuccess(Response response) throws Exception {
			return null;
		}

		@Override
		public void onSuccess(String o, Call call, Response response) {
		}

		@Override
		public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
			long curTime = System.currentTimeMillis();
			// Reports at most once every 200 ms, except that a progress of exactly 1 is always
			// passed through.
			if (curTime - lastTime < 200&&progress!=1f) return;

			// Adds the bytes of the blocks already acknowledged: with a 1 MiB block, chunk 2 and
			// 524,288 bytes sent, it reports 2,621,440.
			long currentSize2=currentSize+chunk*blockLength;
			long totalSize2=this.totalSize;
			Message msg = new Message();
			msg.what = Contasts.UPPROCESS;
			msg.obj = fileUploadEntity;
			Bundle bundle = new Bundle();
			bundle.putLong("currentSize", currentSize2);
			bundle.putLong("totalSize", totalSize2);
			// Progress is recomputed as a fraction of the whole file in place of the library's
			// per-request value; a zero totalSize yields NaN or infinity rather than an exception.
			bundle.putFloat("progress", currentSize2*1.0f/totalSize2);
			bundle.putLong("networkSpeed", networkSpeed);
			msg.setData(bundle);
			android.util.Log.e("upProgress",currentSize2+","+totalSize2);
			handlerMain.sendMessage(msg);
			lastTime = curTime;
		}
	}

	/**
	 * 合并文件
	 * 
	 * @param fileUploadEntity
	 * @param chunks
	 */
	public void mergeFile(FileUploadEntity fileUploadEntity, int chunks) throws Exception {
		// Only a null entity reaches this branch, since a new File is never null; msg.obj is left
		// unset.
		if (fileUploadEntity == null || new File(fileUploadEntity.getAbsolutepath()) == null) {
			Message msg = new Message();
			msg.what = Contasts.ERRORCODE;
			Bundle bundle = new Bundle();
			bundle.putString("error", "文件不存在！");
			msg.setData(bundle);
			handlerMain.sendMessage(msg);
		} else {
			File file = new File(fileUploadEntity.getAbsolutepath());
			String filename = file.getName();
			long totalsize = file.length();
			MergeFileParam mergeFileParam = new MergeFileParam();
			mergeFileParam.setFilename(filename);
			mergeFileParam.setChunks(chunks);
			mergeFileParam.setSn(sn);
			mergeFileParam.setFilemd5(filemd5);
			mergeFileParam.setTotalsize(totalsize);
			mergeFileParam.setUserid(fileUploadEntity.getUserid());
			// The merge request carries the same name, sn, MD5, size and user id as the chunks,
			// plus the chunk count the server should hold.
			String json = JSON.toJSONString(mergeFileParam);

			try {
				Response response = OkGo.post(fileUploadEntity.getUrlMerge()).tag(this).params("info", json)
						.execute();
				if (response.isSuccessful()) {

					try {
						String string = response.body().string();
						LogUtils.e("mergeFile", string);
						Result project = JSON.parseObject(string, Result.class);
						if (project != null) {
							// Success requires both errcode 0 and success 1; the entity is then
							// marked over with a completion time before the cache is cleared and
							// OVER is posted.
							if (project.getErrcode() == 0 && project.getSuccess() == 1) {
								this.fileUploadEntity.setStatus("over");
								this.fileUploadEntity.setUploadsuccesstime(FileUtil.getCurrentTime());
								// 删除缓存文件
								FileUtil.delAllFile(filePathCache);
								Message msg = new Message();
								msg.what = Contasts.OVER;
								msg.obj = this.fileUploadEntity;
								Bundle bundle = new Bundle();
								bundle.putString("absolutepath", file.getAbsolutePath());
								msg.setData(bundle);
								handlerMain.sendMessage(msg);
							} else {
								returnError(null, new Exception("body is error"));
							}
						} else {
							returnError(null, new Exception("body is null"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						returnError(null, e);
					}
				} else {
					LogUtils.e("mergeFileBack", response.message() + "," + "/n" + response.code() + "," + "/n"
							+ response.body().string());
					returnError(response, new Exception("response is error"));
				}

			} catch (Exception e) {
				LogUtils.e("mergeFile", e.getMessage());
				returnError(null, e);
			}

		}
	}

	/**
	 * 取消任务的上传
	 */
	public void cancelTask() {

		// The stored row is marked pause only if exactly one row matches this path and MD5 and
		// both that row and the in-memory entity are on; otherwise the database is left as it is.
		List<FileUploadEntity> fileUploadEntitys = operateFileUpload.queryFileUpload(
				fileUploadEntity.getAbsolutepath(),fileUploadEntity.getFilemd5());
		if (fileUploadEntitys != null && fileUploadEntitys.size() == 1) {
			FileUploadEntity entity = fileUploadEntitys.get(0);
			if (entity.getStatus().equals("on") && fileUploadEntity.getStatus().equals("on")) {
				entity.setStatus("pause");
				try {
					operateFileUpload.upFile(entity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// Aborts any request tagged with this task, then quits the looper so run returns; messages
		// still queued for handlerThread are not processed.
		OkGo.getInstance().cancelTag(this);
		if (handlerThread != null) {
			handlerThread.getLooper().quit();// 任务结束：线程退出消息循环
		}

	}

	/**
	 * 出错后的回调
	 */
	private void returnError(Response response, Exception e) {
		// The error text prefers the response body and falls back to the exception message, so e
		// must not be null.
		String s = null;
		if (response != null) {
			try {
				s = response.body().string();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (s == null) {
			s = e.getMessage();
		}

		fileUploadEntity.setStatus("error");
		// 删除缓存文件
		FileUtil.delAllFile(filePathCache);
		Message msg = new Message();
		msg.what = Contasts.ERRORCODE;
		msg.obj = fileUploadEntity;
		Bundle bundle = new Bundle();
		bundle.putString("error", s);
		msg.setData(bundle);
		handlerMain.sendMessage(msg);

	}

	/**
	 * 完成的回调
	 */
	private void returnFinish() {
		fileUploadEntity.setStatus("over");
		FileUtil.delAllFile(filePathCache);
		Message msg = new Message();
		msg.what = Contasts.OVER;
		msg.obj = fileUploadEntity;
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		handlerMain.sendMessage(msg);

	}

	public HandlerThread getHandlerThread() {
		return handlerThread;
	}

	public FileUploadEntity getFileUploadEntity() {
		return fileUploadEntity;
	}

	@Override
	public void run() {
		super.run();
		// Looper.prepare must come before new HandlerThread(), whose no-arg constructor binds to
		// this thread's looper.
		Looper.prepare();
		handlerThread = new HandlerThread();
		fileUploadEntity.setStatus("on");
		fileUploadEntity.setUploadtime(FileUtil.getCurrentTime());
		// DOINBACE is queued on the main handler before any result, so the entity is saved as on
		// before later status updates.
		Message msg = new Message();
		msg.what = Contasts.DOINBACE;
		msg.obj = fileUploadEntity;
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		handlerMain.sendMessage(msg);
		try {
			// Only the check request and at most one chunk or merge run in this call; the relayed
			// THREAD_SUCCESS and THREAD_MERGE messages wait in this thread's queue until loop
			// starts.
			upFile(fileUploadEntity);
		} catch (Exception e) {
			Log.e("upFile", String.valueOf(e.getMessage()));
		}

		// Blocks until cancelTask quits the looper, so the thread stays alive between chunk steps.
		Looper.loop();// 进入loop中的循环，查看消息队列
	}

}
