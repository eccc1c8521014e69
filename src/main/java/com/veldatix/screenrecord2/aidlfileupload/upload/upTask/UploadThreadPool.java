/*
 * Keeps a table of running upload tasks keyed by absolute path and caps how many run at once.
 * Below the cap, execute starts a task directly. At the cap, it cancels the queued task with the
 * smallest priority value to make room, or leaves the new task unstarted if its own value is the
 * smallest. startNewTask takes a finished file's md5, path and status and runs MyAsyncTask in the
 * background. That job drops the task, records or deletes a failed upload, picks the
 * highest-priority stored record and feeds it back through UploadManager.addTask. A single
 * instance is shared by UploadManager and HandlerUIMain.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.upTask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veldatix.screenrecord2.aidlfileupload.upload.bean.UploadUrl;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
    上传队列管理类
 */
public class UploadThreadPool {
    private static UploadThreadPool mUploadThreadPool;      //单例对象
    private int maxThread = 3;                              //上传线程数
    /**
     * Failures allowed per file. MyAsyncTask deletes the record once its stored error count has
     * reached this value.
     */
    private static final int maxErrorSize = 3;             //最大错误数
    private Context context;
    private UploadListener uploadListener;                  //上传回调
    /**
     * Keyed by absolute path. Hashtable methods lock on the table itself, and the loops over it
     * also lock it, so background removals cannot change it mid-iteration.
     */
    Hashtable<String, UpLoadFileTask> tasks = null;         //所有task队列
    private HandlerUIMain mHandlerUIMain;
    private OperateFileUpload operateFileUpload;            //文件信息类

    public static UploadThreadPool getInstance(Context context, UploadListener uploadListener) {
        if (mUploadThreadPool == null) {
            synchronized (UploadThreadPool.class) {
                if (mUploadThreadPool == null)
                    mUploadThreadPool = new UploadThreadPool(context, uploadListener);
            }
        }
        return mUploadThreadPool;
    }

    private UploadThreadPool(Context context, UploadListener uploadListener) {
        tasks = new Hashtable<String, UpLoadFileTask>();
        mHandlerUIMain = new HandlerUIMain(this, context, uploadListener);
        this.context = context;
        this.uploadListener = uploadListener;
        operateFileUpload = OperateFileUpload.getInstance(context);
    }

    //设置最大线程 ----> 默认是3
    public void setCorePoolSize(int maxThread) {
        // Clamps to 1..5, e.g. 0 becomes 1 and 8 becomes 5.
        if (maxThread <= 0)
            maxThread = 1;
        if (maxThread > 5)
            maxThread = 5;
        this.maxThread = maxThread;
    }

    //开启任务
    public void execute(UpLoadFileTask task, boolean isSaveError) {
        // Only calls with isSaveError false clear the handler's over flag, which removeAllTask
        // sets. Requeues from MyAsyncTask pass true and leave the flag alone.
        if (!isSaveError)
            mHandlerUIMain.setOverTask(false);
        if (tasks == null)
            return;
        if (tasks != null) {
            // A smaller priority value counts as lower priority. Example with a cap of 3 and
            // running tasks at 5, 3 and 4: a new task at 6 displaces the one at 3. A new task at 2
            // is neither added nor started, and the same holds when it ties the lowest, because
            // the search starts from the new task and the comparison is strict.
            if (tasks.size() >= maxThread) {
                //任务已经达到最大线程；直接找到优先级最低的task，然后移除，
                UpLoadFileTask removeTask = task;
                synchronized (tasks) {// 后台线程的 remove 不能在遍历中修改表
                    for (Map.Entry<String, UpLoadFileTask> entity : tasks.entrySet()) {
                        UpLoadFileTask fileTask = entity.getValue();
                        if (removeTask.getPriority() > fileTask.getPriority())
                            removeTask = fileTask;
                    }
                }
                //如果获得的最低级task不是本身，是已经开启的，要直接关掉，并移除
                if (removeTask != task) {
                    if (!removeTask.isInterrupted())
                        removeTask.cancelTask();
                    tasks.remove(removeTask.getFileUploadEntity().getAbsolutepath());

                    //移除成功后；直接添加本身；
                    FileUploadEntity fileUploadEntity = task.getFileUploadEntity();
                    String key = fileUploadEntity.getAbsolutepath();
                    // If a task is already queued for the same path, that task is kept and the new
                    // one is not started.
                    if (tasks.get(key) == null) {
                        tasks.put(key, task);
                        task.start();
                    }

                }
            } else {
                //没有达到最大线程；直接开始
                FileUploadEntity fileUploadEntity = task.getFileUploadEntity();
                String key = fileUploadEntity.getAbsolutepath();
                if (tasks.get(key) == null) {
                    tasks.put(key, task);
                    Log.e("tasks", tasks.values().toString());
                    task.start();
                }
            }
        }
    }

    //移除 线程里直接移除
    public FileUploadEntity remove(String absolutePath) {
        if (tasks == null)
            return null;
        UpLoadFileTask task = tasks.get(absolutePath);
        if (task != null) {
            Log.e("remove", task.getFileUploadEntity().getAbsolutepath());
            if (!task.isInterrupted()) {
                task.cancelTask();
                uploadListener.onRemove(task.getFileUploadEntity());
            }
            tasks.remove(absolutePath);
            return task.getFileUploadEntity();
        }
        return null;
    }

    //移除 数据库直接移除
    public FileUploadEntity removeFromDB(String absolutePath) {
        if (tasks == null)
            return null;
        UpLoadFileTask task = tasks.get(absolutePath);
        // The stored record is deleted first, even when no task is queued for the path.
        operateFileUpload.deleteFileByAbsolutepath(absolutePath);
        if (task != null) {
            Log.e("remove", task.getFileUploadEntity().getAbsolutepath());
            if (!task.isInterrupted()) {
                task.cancelTask();
                uploadListener.onRemove(task.getFileUploadEntity());
            }
            tasks.remove(absolutePath);
            return task.getFileUploadEntity();
        }
        return null;
    }


    //移除所有task
    public void removeAllTask() {
        if (tasks == null)
            return;
        synchronized (tasks) {
            Iterator<Map.Entry<String, UpLoadFileTask>> iterator = tasks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, UpLoadFileTask> entry = iterator.next();
                UpLoadFileTask fileTask = entry.getValue();
                //未被中断 或 仍存活 时回调移除并取消任务
                if (!fileTask.isInterrupted() || fileTask.isAlive()) {
                    uploadListener.onRemove(fileTask.getFileUploadEntity());
                    fileTask.cancelTask();
                }
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
            }
        }
        // Marks the queue as stopped. A later execute call with isSaveError false clears the mark.
        mHandlerUIMain.setOverTask(true);
    }


    //获取所有task
    public Map<String, UpLoadFileTask> getAllTask() {
        return tasks;
    }

    //获取UI主线程handle
    public HandlerUIMain getHandlerUIMain() {
        return mHandlerUIMain;
    }

    //移除任务并开启下一个任务
    public void startNewTask(String removeFilemd5, String removeAbsolutePath, String statues) {
        // Arguments are md5, absolute path and end status, read by doInBackground as params[0],
        // params[1] and params[2].
        MyAsyncTask asyncTask = new MyAsyncTask(mUploadThreadPool, context, uploadListener);
        asyncTask.execute(removeFilemd5, removeAbsolutePath, statues);
    }

    //= = = = = = = = = = = = = = 线程移除任务 并开启新任务 = = = = = = = = = = = = = =//
    static class MyAsyncTask extends AsyncTask<String, Void, FileUploadEntity> {

        /**
         * Weak references stop a pending job from keeping the pool, context and listener alive. If
         * the pool or context is gone, the job returns null. If the context or listener is gone,
         * the callback is skipped.
         */
        WeakReference<UploadThreadPool> weakReference;
        WeakReference<Context> weakReferenceOperateContext;
        WeakReference<UploadListener> weakReferenceUploadListener;

        public MyAsyncTask(UploadThreadPool uploadThreadPool, Context context, UploadListener uploadListener) {
            weakReference = new WeakReference<>(uploadThreadPool);
            weakReferenceOperateContext = new WeakReference<>(context);
            weakReferenceUploadListener = new WeakReference<>(uploadListener);
        }

        @Override
        protected FileUploadEntity doInBackground(String... params) {
            FileUploadEntity entity = null;
            if (weakReference.get() != null && weakReferenceOperateContext.get() != null) {
                if (params[1] != null)
                    weakReference.get().remove(params[1]);
                // On an "error" status, a record that already has maxErrorSize errors is deleted.
                // Otherwise its priority drops by one, never below 1, and its error count rises by
                // one. Example: priority 3 with 0 errors becomes 2 with 1, and once the count
                // reaches 3 the next failure deletes the record.
                if (params[2].equals("error")) {
                    List<FileUploadEntity> fileUploadEntities = OperateFileUpload.getInstance(weakReferenceOperateContext.get()).queryFileUpload(params[1], params[0]);
                    if (fileUploadEntities != null && fileUploadEntities.size() == 1) {
                        FileUploadEntity entity1 = fileUploadEntities.get(0);
                        if (entity1.getErrorsize() >= maxErrorSize) {
                            OperateFileUpload.getInstance(weakReferenceOperateContext.get()).deleteFileByAbsolutepath(entity1.getAbsolutepath());
                        } else {
                            entity1.setPriority(entity1.getPriority() - 1 <= 1 ? 1 : entity1.getPriority() - 1);
                            entity1.setErrorsize(entity1.getErrorsize() + 1);
                            OperateFileUpload.getInstance(weakReferenceOperateContext.get()).upFile(entity1);
                        }

                    }
                }
                // Picks the stored record with the highest priority, which can be the file just
                // removed.
                entity = OperateFileUpload.getInstance(weakReferenceOperateContext.get()).queryFileUploadWithMaxPriority();
                // When the pick is the same file just removed, the background thread waits 20
                // seconds before returning it, giving other files time to be added.
                if (entity != null && params[0].equals(entity.getFilemd5()) && params[1].equals(entity.getAbsolutepath())) {
                    //是一个文件，等待其他文件的 插入，所以就暂停一段时间
                    try {
                        Thread.sleep(20 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
            return entity;
        }

        @Override
        protected void onPostExecute(FileUploadEntity result) {
            super.onPostExecute(result);
            if (weakReferenceOperateContext.get() != null && weakReferenceUploadListener.get() != null) {

                if (result != null) {
                    Log.e("result", result.getAbsolutepath());
                    UploadUrl url = new UploadUrl();
                    url.addFileUpLoadEntity(result);
                    UploadManager.getInstance(weakReferenceOperateContext.get(), weakReferenceUploadListener.get()).addTask(url, result.getPriority(), true);
                } else
                    weakReferenceUploadListener.get().onAllTaskEnd();

            }


        }
    }

}
