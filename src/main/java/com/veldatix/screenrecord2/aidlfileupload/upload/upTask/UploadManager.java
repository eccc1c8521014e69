/*
 * Queues file uploads. addTask looks up the stored record for a file's path and md5, or creates
 * and saves a new one if none exists. It then builds an UpLoadFileTask with its own cache folder
 * and hands it to the shared UploadThreadPool, which owns the table of running tasks. Adds and
 * stops are serialized on this manager. One instance exists per process, and the context and
 * listener passed to the first getInstance call are the ones used from then on.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.upTask;

import android.content.Context;
import android.os.Environment;

import com.veldatix.screenrecord2.aidlfileupload.upload.bean.UploadUrl;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.DeviceInfo;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
    上传管理类
 */
public class UploadManager {
    private Context context;
    private static volatile UploadManager mInstance;     //单例对象
    private UploadThreadPool threadPool;        //UploadThreadPool 管理上传任务
    private OperateFileUpload operateFileUpload;    //文件信息类
    /**
     * Parent folder of every task's cache directory. buildTask adds one subfolder per task, and
     * clearBaseCache empties the whole folder.
     */
    String baseCache = Environment.getExternalStorageDirectory() + "/cache/";

    //私有构造函数
    private UploadManager(Context context, UploadListener uploadListener) {
        operateFileUpload = OperateFileUpload.getInstance(context);
        threadPool = UploadThreadPool.getInstance(context, uploadListener);
        // Replaces the pool's default of 3, so at most two uploads run at once until
        // setCorePoolSize is called again.
        threadPool.setCorePoolSize(2);
        this.context = context;
    }

    //单例模式
    public static UploadManager getInstance(Context context, UploadListener uploadListener) {
        // Double-checked locking. Once the instance exists, later calls skip the lock, and the
        // context and listener they pass are ignored.
        if (mInstance == null) {
            synchronized (UploadManager.class) {
                if (mInstance == null)
                    mInstance = new UploadManager(context, uploadListener);
            }
        }
        return mInstance;
    }

    /**
     * 添加上传任务
     * 通过文件和task是否在运行 判断是否要上传；
     */
    public String addTask(UploadUrl uploadUrl, int priority, boolean isSaveError) {
        // Locking on the manager stops two callers from both finding no record for the same file
        // and each saving a row.
        synchronized (this) {
            String status;
            if (uploadUrl.isNotNull()) {
                String filemd5 = uploadUrl.getFilemd5();
                String fileAbsolute = uploadUrl.getFileAbsolute();
                List<FileUploadEntity> entities = operateFileUpload.queryFileUpload
                        (fileAbsolute, filemd5);
                // Exactly one stored row means the file is already known. It is restarted only
                // when its status is neither "over" nor "on", and the method then returns "pause".
                // Otherwise it returns the stored status and starts nothing.
                if (entities != null && entities.size() == 1) {
                    FileUploadEntity entity = entities.get(0);
                    status = entity.getStatus();
                    if (!entity.getStatus().equals("over") && !entity.getStatus().equals("on")) {
                        entity.setStatus("pause");
                        status = "pause";
                        UpLoadFileTask upLoadFileTask = buildTask(entity);
                        threadPool.execute(upLoadFileTask, isSaveError);
                        entity.setTask(upLoadFileTask);
                    }
                } else if (entities == null || entities.size() == 0) {
                    File file = new File(fileAbsolute);
                    FileUploadEntity fileUploadEntity = new FileUploadEntity();
                    fileUploadEntity.setId(UUID.randomUUID().toString());
                    // Keeps the text after the last slash, e.g. "/sdcard/rec/a.mp4" gives "a.mp4".
                    // With no slash, lastIndexOf returns -1, so the whole path is kept.
                    fileUploadEntity.setName(fileAbsolute.substring(fileAbsolute.lastIndexOf("/") + 1, fileAbsolute.length()));
                    fileUploadEntity.setAbsolutepath(fileAbsolute);
                    fileUploadEntity.setStatus("new");
                    fileUploadEntity.setFilemd5(filemd5);
                    fileUploadEntity.setSize(file.length());
                    fileUploadEntity.setUploadsize(0L);
                    fileUploadEntity.setPriority(priority);
                    fileUploadEntity.setStatus("new");
                    fileUploadEntity.setBlockLength(uploadUrl.getBlockLength());
                    fileUploadEntity.setCheckParamJson(uploadUrl.getCheckParamJson());
                    fileUploadEntity.setUrlCheck(uploadUrl.getUrlCheck());
                    fileUploadEntity.setUrlMerge(uploadUrl.getUrlMerge());
                    fileUploadEntity.setUrlUpload(uploadUrl.getUrlUpload());
                    fileUploadEntity.setUserid(uploadUrl.getUserid());
                    operateFileUpload.saveFile(fileUploadEntity);
                    status = fileUploadEntity.getStatus();
                    UpLoadFileTask upLoadFileTask = buildTask(fileUploadEntity);
                    // The record stays saved even if the pool is full and leaves this task
                    // unstarted.
                    threadPool.execute(upLoadFileTask, isSaveError);
                    fileUploadEntity.setTask(upLoadFileTask);
                } else
                    status = "entity_error";
            } else
                status = "param_error";
            return status;
        }
    }

    /**
     * 创建任务
     *
     * @param fileUploadEntity
     * @return 返回一个task
     */
    private UpLoadFileTask buildTask(FileUploadEntity fileUploadEntity) {
        // The folder name comes from FileUtil.getCurrentTimeWithLong(). The task also gets the
        // pool's UI handler, which carries its callbacks.
        String filePathCache = baseCache + "/" + FileUtil.getCurrentTimeWithLong();
        UpLoadFileTask upLoadFile = new UpLoadFileTask.Builder(context, fileUploadEntity,
                DeviceInfo.getProductID(context), threadPool.getHandlerUIMain())
                .addFilePathCache(filePathCache).build();
        return upLoadFile;
    }

    /**
     * 停止任务
     *
     * @param absolutePath 地址
     */
    public FileUploadEntity stopTask(String absolutePath) {
        synchronized (this) {
            // Deletes the stored record, and cancels and drops the task if one is queued for the
            // path. Returns null when no task is queued.
            return threadPool.removeFromDB(absolutePath);
        }
    }

    /**
     * 获取所有task
     *
     * @return Map
     */
    public Map<String, UpLoadFileTask> getAllTask() {
        // Returns the pool's live table keyed by absolute path, not a copy.
        return threadPool.getAllTask();
    }

    /**
     * 停止所有任务
     */
    public void stopAllTask() {
        synchronized (this) {
            if (threadPool != null)
                threadPool.removeAllTask();
        }
    }

    public UploadThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * The pool clamps the value to the range 1..5.
     */
    public void setCorePoolSize(int maxThread) {
        if (threadPool != null)
            threadPool.setCorePoolSize(maxThread);
    }

    public void clearBaseCache() {
        FileUtil.delAllFile(baseCache);
    }
}
