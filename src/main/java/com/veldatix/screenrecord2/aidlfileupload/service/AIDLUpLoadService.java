/*
 * Runs an Android bound service that queues file uploads through a shared UploadManager, keeps
 * their records through OperateFileUpload, and shows progress in a foreground notification with a
 * close button. On creation it marks records left in "on" status as "error" on a background
 * thread, re-queues the highest-priority stored record, and registers a receiver for the close
 * action. Clients bind to get the service object from MyBinder, register a ServiceUploadListener,
 * then call addUploadFile or stopFiles. Manager outcome codes become error callbacks posted to the
 * main thread. MyUploadListener turns manager events into notification updates and forwards each
 * event to the client listener.
 */
package com.veldatix.screenrecord2.aidlfileupload.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.RemoteViews;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.param.UpLoadParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.bean.UploadUrl;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.ServiceUploadListener;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UploadListener;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UploadManager;
import com.veldatix.screenrecord2.utils.LogUtils;
import com.veldatix.screenrecord2.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class AIDLUpLoadService extends Service {

    /**
     * Holds the service itself, so the nested static task can reach instance fields such as
     * myUploadListener and mUploadManager.
     */
    private AIDLUpLoadService mContext;

    private UploadManager mUploadManager;
    private MyUploadListener myUploadListener;
    /**
     * Client callback set through setServiceUploadListener; it may be null, so every forward
     * checks it first.
     */
    private ServiceUploadListener mServiceUploadListener;

    private OperateFileUpload operateFileUpload;

    private final int ALREADY = 90;
    /**
     * Applied to the manager's thread pool in onCreate, so at most one core thread runs uploads.
     */
    private final int corePoolSize = 1;
    private MyBinder mBinder;
    private final static String channelIDALL = "yxwk_02";
    /**
     * The same id is used for notify, startForeground and cancel, so all updates replace one
     * notification.
     */
    private final static int notificationID = 4482;
    /**
     * Action string shared by the close button's PendingIntent and the receiver's IntentFilter;
     * the two must match for the button to work.
     */
    private final String close_action = "close_action";
    Notification notification;
    private NotificationManager notificationManager;
    private RemoteViews contentView;
    /**
     * Bound to the main looper, so listener callbacks posted from binder or worker threads run on
     * the UI thread.
     */
    private Handler handler;
    /**
     * True while the foreground notification is shown; initNotification sets it and
     * cancleNotification clears it, so each acts only once per cycle.
     */
    private boolean isShowNotification = false;
    private CloseBroadCaset closeBroadCaset;
    private ToastUtil mToastUtil;
    private static String deleteDay="2";



    /**
     * The manager must exist before initSQL, because the task's onPostExecute reads
     * myUploadListener and mUploadManager from the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        myUploadListener = new MyUploadListener();
        mToastUtil = new ToastUtil(mContext);
        mUploadManager = UploadManager.getInstance(mContext, myUploadListener);
        operateFileUpload = OperateFileUpload.getInstance(mContext);
        // Sets the core pool size to one thread.
        mUploadManager.getThreadPool().setCorePoolSize(corePoolSize);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBinder = new MyBinder();
        handler = new Handler(getMainLooper());

        // Runs in the background; its follow-up on the main thread may queue a task and show the
        // notification.
        initSQL();
        registerBroadCast();
    }

    private void initSQL() {
        MyAsyncTask threadInsertList = new MyAsyncTask(mContext, mToastUtil);
        threadInsertList.execute();

    }


    /**
     * Static with weak references, so the pending task does not keep a destroyed service or its
     * ToastUtil in memory.
     */
    static class MyAsyncTask extends AsyncTask<Void, Void, FileUploadEntity> {

        private WeakReference<AIDLUpLoadService> mWeakReferenceContext;
        private WeakReference<ToastUtil> mWeakReferenceToastUtil;

        public MyAsyncTask(AIDLUpLoadService context, ToastUtil toastUtil) {

            this.mWeakReferenceContext = new WeakReference<AIDLUpLoadService>(context);
            this.mWeakReferenceToastUtil = new WeakReference<ToastUtil>(toastUtil);
        }

        /**
         * Returns null when the service is already gone or no record is found; either case skips
         * queueing in onPostExecute.
         */
        @Override
        protected FileUploadEntity doInBackground(Void... params) {
            FileUploadEntity fileUploadEntity = null;
            if (mWeakReferenceContext.get() != null) {


                // Records still in "on" status at startup belong to an interrupted run, so they
                // are rewritten as "error" in one batch update before the next record is chosen.
                OperateFileUpload operateFileUpload = OperateFileUpload.getInstance(mWeakReferenceContext.get());

                //将状态为on的 改为 error
                List<FileUploadEntity> mlist = operateFileUpload.queryFileUploadByStatus("on");
                if (mlist != null && mlist.size() > 0) {
                    //状态修改
                    for (FileUploadEntity entity : mlist) {
                        entity.setStatus("error");
                    }
                    operateFileUpload.upFileList(mlist);
                }

                //取出最高优先级
                fileUploadEntity = operateFileUpload.queryFileUploadWithMaxPriority();

            }
            return fileUploadEntity;

        }

        /**
         * Runs on the main thread after doInBackground and does nothing if either weak reference
         * has been cleared.
         */
        @Override
        protected void onPostExecute(FileUploadEntity uploadEntity) {
            if (mWeakReferenceContext.get() != null && mWeakReferenceToastUtil.get() != null) {
                //        上传任务
                if (uploadEntity != null) {

                    Log.e("onPostExecute", uploadEntity.getAbsolutepath());

                    // The stored record is wrapped in an UploadUrl; if it fails the isNotNull
                    // check, the user sees a parameter-error toast instead.
                    UploadUrl uploadUrl = new UploadUrl();
                    uploadUrl.addFileUpLoadEntity(uploadEntity);
                    if (uploadUrl.isNotNull()) {
                        // Gets the same UploadManager singleton with the service's listener and
                        // passes true as the last argument, unlike startTask, which passes false
                        // for client-added tasks.
                        UploadManager.getInstance(mWeakReferenceContext.get(), mWeakReferenceContext.get().myUploadListener).addTask(uploadUrl, uploadEntity.getPriority(), true);
                    } else {
                        mWeakReferenceToastUtil.get().showToast("参数错误!");
                    }


                }
                //       显示通知栏
                if ((mWeakReferenceContext.get().mUploadManager.getAllTask() != null && mWeakReferenceContext.get().mUploadManager.getAllTask().size() > 0) && !mWeakReferenceContext.get().isShowNotification) {
                    // The notification is shown only when the manager holds at least one task and
                    // none is showing yet; the call sits in the service's monitor so notify() is
                    // legal.
                    synchronized (mWeakReferenceContext.get()) {
                        mWeakReferenceContext.get().initNotification();
                        mWeakReferenceContext.get().notify();
                    }
                }

            }
            super.onPostExecute(uploadEntity);
        }
    }

    /**
     * Shows the notification and promotes the service to foreground only once until
     * cancleNotification resets the flag.
     */
    private void initNotification() {
        if (!isShowNotification) {
            // Android O and later need the channel to exist, and the builder needs its id, before
            // a notification can show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel();
            }

            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setChannelId(channelIDALL);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setAutoCancel(false);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            contentView = new RemoteViews(getPackageName(), R.layout.layout_notification_upload);
            // The custom RemoteViews starts at 0 of 100, and its close view fires the close_action
            // broadcast.
            contentView.setProgressBar(R.id.pb, 100, 0, false);
            Intent buttonIntent = new Intent(close_action);
            PendingIntent pendButtonIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
            contentView.setOnClickPendingIntent(R.id.tv_close, pendButtonIntent);
            contentView.setTextViewText(R.id.tv_progress, "0%");
            notification = builder.build();
            // The custom view replaces the builder's default content; the same RemoteViews object
            // is mutated later by the listener and re-posted under the same id.
            notification.contentView = contentView;
            // FLAG_ONGOING_EVENT keeps the notification from being swiped away while uploads run.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(notificationID, notification);
            startForeground(notificationID, notification);
            isShowNotification = true;
            Log.e("AIDLUpload1", isShowNotification + "");
        }

    }

    /**
     * Only called behind the SDK check in initNotification.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        if (notificationManager != null) {
            // 通知渠道名称
            CharSequence  name = "优学微课";
            // 通知渠道描述
            String description = "优学微课";
            // High importance, with lights and vibration turned off, so the notification shows
            // without flashing or buzzing.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelIDALL, name, importance);
            // 配置通知渠道的属性
            mChannel.setDescription(description);
            // 关闭通知出现时的闪灯
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            // 关闭通知出现时的震动
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0, 0, 0});
            mChannel.setShowBadge(true);
            mChannel.shouldShowLights();

            notificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * Listens for the notification's close button; unRegisterBroadCast in onDestroy must undo this
     * on the same base context.
     */
    private void registerBroadCast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(close_action);
        closeBroadCaset = new CloseBroadCaset();
        getBaseContext().registerReceiver(closeBroadCaset, intentFilter);
    }

    private void unRegisterBroadCast() {
        getBaseContext().unregisterReceiver(closeBroadCaset);
    }


    /**
     * Tears down in reverse: remove the notification, unregister the receiver, then stop every
     * upload.
     */
    @Override
    public void onDestroy() {
        cancleNotification();
        unRegisterBroadCast();
        mUploadManager.stopAllTask();
        super.onDestroy();
    }


    /**
     * Close button handler: hides the notification, stops every upload, stops the service and
     * tells the client with onCancle.
     */
    class CloseBroadCaset extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            cancleNotification();
            mUploadManager.stopAllTask();
            stopSelf();
            if (mServiceUploadListener != null) {
                mServiceUploadListener.onCancle();
            }
        }
    }

    /**
     * Bridges manager events to the notification view and the client listener; notification
     * updates are skipped while none is shown.
     */
    class MyUploadListener extends UploadListener {

        @Override
        public void onProgress(FileUploadEntity fileUploadEntity, long progress, long total, float percent, long speed) {
            if (contentView != null && isShowNotification) {
                // percent is scaled to 0–100 and capped at 99, so only onFinish can show 100%; for
                // example 0.4567 gives 45 and 1.0 gives 99.
                int pbProgress = (int) (percent * 100);
                if (pbProgress > 99) {
                    pbProgress = 99;
                }
                contentView.setProgressBar(R.id.pb, 100, pbProgress, false);
                contentView.setTextViewText(R.id.tv_progress, pbProgress + "%");
                contentView.setTextViewText(R.id.tv_upload, fileUploadEntity.getName());
                // speed is formatted as a byte size per second, e.g. 1536 shows as about 1.5 kB/s.
                String sizeProgress = Formatter.formatFileSize(getApplicationContext(), speed);
                contentView.setTextViewText(R.id.tv_speed, sizeProgress + "/s");
                notificationManager.notify(notificationID, notification);
            }
            if (mServiceUploadListener != null) {
                mServiceUploadListener.onProgress(fileUploadEntity, progress, total, percent, speed);
            }
        }

        @Override
        public void onMerge(FileUploadEntity fileUploadEntity) {
            if (mServiceUploadListener != null) {
                mServiceUploadListener.onMerge(fileUploadEntity);
            }
        }

        /**
         * Once the manager reports no tasks left, the foreground notification is removed so the
         * service can leave the foreground.
         */
        @Override
        public void onAllTaskEnd() {
            cancleNotification();
            if (mServiceUploadListener != null) {
                mServiceUploadListener.onAllTaskEnd();
            }
        }

        /**
         * Fills the bar to 100% for the finished file before forwarding the message.
         */
        @Override
        public void onFinish(FileUploadEntity fileUploadEntity, String msg) {
            if (contentView != null && isShowNotification) {
                contentView.setProgressBar(R.id.pb, 100, 100, false);
                contentView.setTextViewText(R.id.tv_progress, 100 + "%");
                contentView.setTextViewText(R.id.tv_upload, fileUploadEntity.getName());
                notificationManager.notify(notificationID, notification);
            }
            if (mServiceUploadListener != null) {
                mServiceUploadListener.onFinish(fileUploadEntity, msg);
            }

        }

        @Override
        public void onSingleSuccess(FileUploadEntity fileUploadEntity, int success, int count) {
            if (mServiceUploadListener != null) {
                mServiceUploadListener.onSingleSuccess(fileUploadEntity, success, count);
            }
        }

        /**
         * A file-missing message deletes the stored record for that path, so a vanished file is
         * not retried from the database; the view then shows the failure with a placeholder name
         * when the entity or name is null.
         */
        @Override
        public void onError(FileUploadEntity fileUploadEntity, String msg) {
            if (!TextUtils.isEmpty(msg)) {
                Log.e("AIDLonError", msg);
                if (msg.equals("文件不存在！") && fileUploadEntity != null && fileUploadEntity.getAbsolutepath() != null) {
                    operateFileUpload.deleteFileByAbsolutepath(fileUploadEntity.getAbsolutepath());

                }
            }

            if (contentView != null && isShowNotification) {
                contentView.setProgressBar(R.id.pb, 100, 0, false);
                contentView.setTextViewText(R.id.tv_progress, 0 + "%");

                if (fileUploadEntity != null && fileUploadEntity.getName() != null) {
                    contentView.setTextViewText(R.id.tv_upload, fileUploadEntity.getName());
                } else {
                    contentView.setTextViewText(R.id.tv_upload, "文件名");
                }

                contentView.setTextViewText(R.id.tv_speed, "上传失败!");
                notificationManager.notify(notificationID, notification);
            }

            if (mServiceUploadListener != null) {
                // An empty manager message is replaced by a generic failure text, so the client
                // always receives a non-empty string.
                mServiceUploadListener.onError(fileUploadEntity, TextUtils.isEmpty(msg) ? "上传失败!" : msg);
            }
        }

        @Override
        public void onRemove(FileUploadEntity fileUploadEntity) {
            super.onRemove(fileUploadEntity);
            if (mServiceUploadListener != null) {
                mServiceUploadListener.onRemove(fileUploadEntity);
            }
        }
    }


    /**
     * Local binder that returns the service instance, so callers must be in the same process to
     * call its public methods.
     */
    public class MyBinder extends Binder {
        public AIDLUpLoadService getService() {
            return AIDLUpLoadService.this;
        }
    }

    // 用于Activity和service通讯
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same MyBinder built in onCreate.
        Log.e("IBinder", "绑定了");
        return mBinder;
    }


    /**
     * Returns "param_error" when the parameter fails the isNotNull check; otherwise it returns the
     * manager's addTask code unchanged, with false as its last argument.
     */
    private String startTask(UpLoadParam param, int priority) {
        UploadUrl uploadUrl = new UploadUrl();
        uploadUrl.setUpLoadParam(param);
        if (uploadUrl.isNotNull()) {
            return mUploadManager.addTask(uploadUrl, priority, false);
        } else {
            return "param_error";
        }


    }

    /**
     * The flag check and reset are done under the service's monitor, the same lock used when the
     * notification is shown.
     */
    private void cancleNotification() {
        if (isShowNotification) {

            synchronized (this) {
                notificationManager.cancel(notificationID);
                stopForeground(true);
                isShowNotification = false;
                Log.e("AIDLUpload", isShowNotification + "");
            }
        }
    }

    /**
     * Under memory pressure only the notification and foreground state are dropped; running
     * uploads are left to the manager.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        cancleNotification();
    }

    /**
     * Priority is clamped into 1–10 before queueing, so 0 becomes 1 and 15 becomes 10.
     */
    public void addUploadFile(final UpLoadParam param, int priority) {
        LogUtils.e("addUploadFile1", Thread.currentThread().getName());
        if (priority < 1) {
            priority = 1;
        }
        priority = priority <= 10 ? priority : 10;
        String result = startTask(param, priority);

        // "over" and "on" both mean the file is already done or running, so the client gets a
        // duplicate-submission error.
        if (result.equals("over") || result.equals("on")) {
            if (mServiceUploadListener != null) {
                // The error callback is posted to the main-thread handler, so the client sees it
                // on the UI thread, not on the caller's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mServiceUploadListener.onError(null, "任务已提交，请勿重复提交!");

                    }
                });
            }
        } else {
            if (result.equals("param_error")) {
                if (mServiceUploadListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mServiceUploadListener.onError(null, "参数异常!");
                        }
                    });

                }
            } else {
                // Any code other than the three error results is taken as a task accepted by the
                // manager, and the notification is shown.
                if (result.equals("entity_error")) {
                    if (mServiceUploadListener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mServiceUploadListener.onError(null, "数据异常!");
                            }
                        });
                    }
                } else {
                    synchronized (this) {
                        initNotification();
                        notify();
                    }


                }
            }
        }

    }

    /**
     * Reads every stored upload record from the database, not just the manager's in-memory queue.
     */
    public List<FileUploadEntity> getAllTask() {
        List<FileUploadEntity> fileUploadEntities = operateFileUpload.queryFileUpload();
        return fileUploadEntities;
    }

    /**
     * A null result from stopTask means no task matched the path, reported to the client as
     * task-not-found.
     */
    public void stopFiles(String absolutepath) throws RemoteException {
        FileUploadEntity fileUploadEntity = mUploadManager.stopTask(absolutepath);

        if(fileUploadEntity == null) {
            if (mServiceUploadListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mServiceUploadListener.onError(null, "任务已经不存在!");
                    }
                });

            }
        }

    }

    /**
     * Same as the one-argument form, but the task-not-found callback is sent only when
     * isReturnCallBack is true.
     */
    public void stopFiles(String absolutepath, boolean isReturnCallBack) throws RemoteException {
        LogUtils.e("addUploadFile2", Thread.currentThread().getName());
        FileUploadEntity fileUploadEntity = mUploadManager.stopTask(absolutepath);
        if (fileUploadEntity == null) {
            if (mServiceUploadListener != null) {
                if (isReturnCallBack) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mServiceUploadListener.onError(null, "任务已经不存在!");
                        }
                    });

                }
            }
        }

    }


    /**
     * Replaces any earlier listener; the service holds only one client callback at a time.
     */
    public void setServiceUploadListener(ServiceUploadListener serviceUploadListener) {
        Log.e("222", "setServiceUploadListener");
        this.mServiceUploadListener = serviceUploadListener;
    }
}
