/*
 * Shows the saved screen recordings in three tabs, drives recording through the static
 * `WindowStatues` flags and `PushUtils`, and queues chunked uploads through a bound
 * `AIDLUpLoadService`. `onCreate` builds the views, tabs and receivers, then binds the upload
 * service, then tries a stored-credential login. A recording moves through these steps:
 * `recordClick` calls `prepareRecord`, which gets the overlay permission and the capture consent
 * through `onActivityResult`, and then opens the floating toolbar. The toolbar's buttons come back
 * through `clickDown` to start, pause, resume, stop or discard. Stopping hands the file to the
 * media scanner and `RecorderUtils.addFileToDB`, then refreshes the current fragment. Upload
 * progress from the service is relayed to whichever fragment is showing.
 */
package com.veldatix.screenrecord2.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.param.UpLoadParam;
import com.veldatix.screenrecord2.aidlfileupload.service.AIDLUpLoadService;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateRecordFileload;
import com.veldatix.screenrecord2.aidlfileupload.upload.params.CheckFileParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.ServiceUploadListener;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.DeviceInfo;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;
import com.veldatix.screenrecord2.configure.LoginResult;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.configure.UserInfo;
import com.veldatix.screenrecord2.event.MessageExecute;
import com.veldatix.screenrecord2.fragment.ActionOverCallBack;
import com.veldatix.screenrecord2.fragment.AllFileFragment;
import com.veldatix.screenrecord2.fragment.BaseFileFragment;
import com.veldatix.screenrecord2.fragment.FileInfo;
import com.veldatix.screenrecord2.fragment.NotloadFragment;
import com.veldatix.screenrecord2.fragment.UploadFragment;
import com.veldatix.screenrecord2.service.FrogroudService;
import com.veldatix.screenrecord2.utils.CheckUpdateUtils;
import com.veldatix.screenrecord2.utils.LoadingDialog;
import com.veldatix.screenrecord2.utils.LogUtils;
import com.veldatix.screenrecord2.utils.PermissionsDialog;
import com.veldatix.screenrecord2.utils.PopuWindowUtil;
import com.veldatix.screenrecord2.utils.PushUtils;
import com.veldatix.screenrecord2.utils.RecorderUtils;
import com.veldatix.screenrecord2.utils.ScreenUtil;
import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;
import com.veldatix.screenrecord2.utils.TimeUtils;
import com.veldatix.screenrecord2.utils.ToastUtil;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.utils.okhttp.OkHttp;
import com.veldatix.screenrecord2.utils.okhttp.OkHttpCallBack;
import com.veldatix.screenrecord2.view.ViewKeys;
import com.veldatix.screenrecord2.view.viewGroup.CameraViewGroup;
import com.veldatix.screenrecord2.view.viewGroup.IRecrodResultBack;
import com.veldatix.screenrecord2.view.viewGroup.ToolBarViewGroup;
import com.veldatix.screenrecord2.view.viewGroup.WindowStatues;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.umeng.socialize.UMShareAPI;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.DataOutputStream;
import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the file fragments (delete, upload, pause), the floating toolbar
 * (button presses and elapsed time) and `MessageExecute` (recorder error events).
 */
public class RecordFileActivity extends BaseActivity implements View.OnClickListener,
        BaseFileFragment.ClickCallBack, ToolBarViewGroup.ButtonClickBack, MessageExecute.MessageExecuteCallBack {

    private final static String TAG = RecordFileActivity.class.getSimpleName();
    /**
     * Request code for the system screen-capture consent screen; its result supplies the
     * `MediaProjection`.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Request code for the overlay-permission settings screen opened before asking for capture
     * consent; a grant leads straight on to the consent request.
     */
    private static final int OVERLAY_REQUEST_CODE = 2;
    /**
     * Request code for the overlay-permission settings screen opened before showing the camera
     * window; a grant leads to `cameraViewGroup.creatWindow()`.
     */
    private static final int CAMERA_REQUEST_CODE = 3;
    private ToolBarViewGroup toolBarViewGroup;
    private ToastUtil mToastUtil;
    private RadioGroup radioGroup;
    /**
     * The fragment currently in `fr_layout`, replaced on each tab change; upload events,
     * record-button state, delete mode and post-save rescans are all routed to it.
     */
    private BaseFileFragment currentFragment;
    private Context mContext;
    private CameraViewGroup cameraViewGroup;
    /**
     * Set only below API 21 and used as the capture source there; `mediaProjectionManager` is set
     * only on API 21 and above.
     */
    private DisplayManager displayManager;
    /**
     * Obtained once from the consent result and reused by later recordings; `prepareRecord` skips
     * the consent screen while it is non-null, and `onDestroy` stops it.
     */
    private MediaProjection mediaProjection;
    private MessageExecute messageExecute;

    /**
     * Acquired without a timeout in `initActivity` and released only in `onDestroy`, so the CPU
     * stays awake for the whole life of this activity.
     */
    private PowerManager.WakeLock wakeLock;
    private MyBroadcastReceive broadcastReceive;
    private NetBroadcastReceive netBroadcastReceive;
    /**
     * Screen orientation in quarter turns (0 to 3); `startRecord` sets it to 0 or 1 from the
     * screen size, and the configuration receiver sets it from the display rotation.
     */
    public static int rotation = 0;// 录屏时旋转方向
    /**
     * Receives true or false from `playRecord` to report whether recording actually started.
     */
    private IRecrodResultBack mRecrodResultBack;
    private CircleImageView cv_head;
    private TextView tv_head;
    private PersonInfo personInfo;
    private LinearLayout ll_head;
    private TextView tv_manager;
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Null until `onServiceConnected` and reset by `unBindService`; `uploadClick` uses the null
     * case to decide whether to rebind and defer the task.
     */
    private AIDLUpLoadService mAidlUpLoadService;

    private final int REQUEST_PHONE_PERMISSIONS = 0;
    private OperateFileUpload mOperateFileUpload;
    private ServiceUploadListener mServiceUploadListener;
    /**
     * Chunk size of 2 * 1024 * 1024 = 2097152 bytes; it is passed both as the upload block length
     * and to `FileUtil.getChunks`, so the server-side check and the uploader agree on chunk
     * boundaries.
     */
    int blockLength = 2 * 1024 * 1024;
    private String urlUpload;
    private String urlCheck;
    private String urlMerge;
    /**
     * Set together with `taskFilePath` when an upload is requested before the service is bound;
     * `onServiceConnected` consumes both and clears the flag.
     */
    private boolean needUpload = false;
    private OperateRecordFileload mOperateRecordFileload;
    private CheckUpdateUtils checkUpdateUtils;
    private LoadingDialog loadingDialog;
    /**
     * Starts at -1 so the first `check(R.id.rb_all)` differs from it and builds the first
     * fragment.
     */
    private int checkId = -1;
    private String taskFilePath;
    private LinearLayout ll_layout;
    /**
     * True between `onStop` and `onStart`; `startRecord` uses it to pick a system-overlay dialog
     * when the activity's own window is not visible.
     */
    private boolean activityIsStop = false;
    /**
     * Last elapsed-time string pushed by the toolbar through `timeReturn`; reset to "00:00" at
     * each start.
     */
    private String mCurrentRecordTime = "00:00";
    /**
     * Kept in a field so the anonymous scanner client's callbacks can reach the connection they
     * belong to, to scan and then disconnect.
     */
    private MediaScannerConnection connection;
    /**
     * Directory from `RecorderUtils.getAppPath`; it is the root every tab lists and the prefix of
     * each new recording's file name.
     */
    private String recordPath = "";
    private TextView tv_filetitle;
    private LinearLayout ll_alreadychoose;
    private TextView tv_choosenum;
    /**
     * Intent for the foreground service; started when recording is prepared and stopped when
     * recording ends or the activity is destroyed, on API 21 and above only.
     */
    private Intent frogroudIntent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // `initActivity` must run before `bindService` because it creates
        // `mServiceUploadListener`, which the connection callback installs. `autoLogin` comes last
        // because a successful login calls `refreshHead`, which needs the header views.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recordfile);
        mContext = this;

        initActivity();
        bindService();
        autoLogin();
    }

    /**
     * Registers the receivers and wires the header views. It runs inside `initActivity` before
     * `radioGroup.check`, because the tab listener's `initManagerButton` touches `tv_manager` and
     * the header views.
     */
    private void initTitle() {
        registBroacast();
        ll_layout = (LinearLayout) findViewById(R.id.ll_layout);
        ll_head = (LinearLayout) findViewById(R.id.ll_head);
        cv_head = (CircleImageView) findViewById(R.id.cv_head);
        tv_head = (TextView) findViewById(R.id.tv_head);
        tv_manager = (TextView) findViewById(R.id.tv_manager);
        tv_filetitle = (TextView) findViewById(R.id.tv_filetitle);
        ll_alreadychoose = (LinearLayout) findViewById(R.id.ll_alreadychoose);
        tv_choosenum = (TextView) findViewById(R.id.tv_choosenum);
        ll_head.setOnClickListener(this);
        tv_manager.setOnClickListener(this);
        tv_filetitle.setOnClickListener(this);
    }

    /**
     * Sets up the wake lock, the database helpers, the upload listener, the capture backend for
     * this API level, the title bar and the three tabs, then starts an update check.
     */
    private void initActivity() {
        frogroudIntent = new Intent(mContext, FrogroudService.class);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen allowed off, and
        // `ACQUIRE_CAUSES_WAKEUP` turns the screen on at the moment it is acquired.
        wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK,
                "com.veldatix.screenrecord2:MyTag");
        wakeLock.acquire();
        messageExecute = new MessageExecute(this);
        mToastUtil = new ToastUtil(getBaseContext());
        mOperateFileUpload = OperateFileUpload.getInstance(this);
        mOperateRecordFileload = OperateRecordFileload.getInstance(this);
        mServiceUploadListener = new MyServiceUploadListener();
        // API 21 introduced `MediaProjection`; older devices record through `DisplayManager`, so
        // only one of the two fields is ever non-null.
        if (Build.VERSION.SDK_INT < 21) {
            displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        } else {
            mediaProjectionManager = (MediaProjectionManager) this
                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
        loadingDialog = new LoadingDialog();
        personInfo = PersonInfo.getInstance();
        recordPath = RecorderUtils.getAppPath(mContext);
        initTitle();
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // Each tab builds its fragment only when the checked id differs from `checkId`, so
        // re-selecting the current tab keeps the existing fragment and its state. Each fragment
        // receives the same `rootPath` plus a `fragmentType` of 0 (all), 1 (uploaded) or 2 (not
        // uploaded).
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A freshly built fragment begins outside delete mode, so the header is reset to
                // the "管理" label, with the choice counter back at 0.
                initManagerButton();
                switch (checkedId) {
                    case R.id.rb_all:
                        if (checkId != checkedId) {
                            Log.e("startTime-1", System.currentTimeMillis() + "");
                            currentFragment = new AllFileFragment();
                            Bundle bundle = new Bundle();// 创建Bundle对象
                            bundle.putString("rootPath", recordPath);
                            bundle.putInt("fragmentType", 0);
                            currentFragment.setArguments(bundle);
                            currentFragment.setClickCallBack(RecordFileActivity.this);
                            getSupportFragmentManager().beginTransaction().replace(R.id.fr_layout, currentFragment).commit();
                        }
                        checkId = checkedId;
                        break;
                    case R.id.rb_upload:
                        if (checkId != checkedId) {
                            currentFragment = new UploadFragment();
                            Bundle bundle1 = new Bundle();// 创建Bundle对象
                            bundle1.putString("rootPath", recordPath);
                            bundle1.putInt("fragmentType", 1);
                            currentFragment.setArguments(bundle1);
                            currentFragment.setClickCallBack(RecordFileActivity.this);
                            getSupportFragmentManager().beginTransaction().replace(R.id.fr_layout, currentFragment).commit();
                        }
                        checkId = checkedId;
                        break;
                    case R.id.rb_notload:
                        if (checkId != checkedId) {
                            currentFragment = new NotloadFragment();
                            Bundle bundle2 = new Bundle();// 创建Bundle对象
                            bundle2.putString("rootPath", recordPath);
                            bundle2.putInt("fragmentType", 2);
                            currentFragment.setArguments(bundle2);
                            currentFragment.setClickCallBack(RecordFileActivity.this);
                            getSupportFragmentManager().beginTransaction().replace(R.id.fr_layout, currentFragment).commit();
                        }
                        checkId = checkedId;
                        break;
                }
            }
        });
        // `RadioGroup.check` fires the listener above at once, so the all-files fragment is in
        // place before `onCreate` returns.
        radioGroup.check(R.id.rb_all);
        checkUpdateUtils = new CheckUpdateUtils(this);
        checkUpdateUtils.checkUpdate(false);
    }

    /**
     * When logged in, loads the avatar from `UrlConfig.domain` plus the stored avatar path,
     * showing the default head image while loading and again if loading fails; otherwise shows the
     * default image and the not-logged-in label.
     */
    private void refreshHead() {
        if (personInfo.isIslogIn(mContext)) {
            Glide.with(this).load(UrlConfig.domain + personInfo.getUserInfo(mContext).getAvatar()).
                    placeholder(R.drawable.icon_head).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    cv_head.setImageDrawable(resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    cv_head.setImageResource(R.drawable.icon_head);
                }
            });
            tv_head.setText(personInfo.getUserInfo(mContext).getRealName());
        } else {
            cv_head.setImageResource(R.drawable.icon_head);
            tv_head.setText("未登录");
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        activityIsStop = false;
        // Runs each time the activity becomes visible, so login changes made in other screens show
        // in the header.
        refreshHead();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recording may have started or stopped from the floating toolbar while this screen was
        // hidden, so the fragment's record button is re-synced from the static flags.
        recordStatue(WindowStatues.isRecord, WindowStatues.isToolBarShow);
        if (toolBarViewGroup != null) {
            toolBarViewGroup.refreshWindow();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes any dialog the fragment has open before the activity becomes invisible.
        if (currentFragment != null) {
            currentFragment.cancleDialog();
        }
        activityIsStop = true;
    }


    /**
     * 点击头像
     */
    private void logHeadClick() {

        // Opens `CenterInfoActivity` when the header is tapped.
        Intent intent = new Intent(this, CenterInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Targets the service by explicit component. Calling `startService` before binding keeps the
     * service running after this activity unbinds, so queued uploads are not tied to the binding.
     */
    private void bindService() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.veldatix.ScreenRecord.service.AIDLUpLoadService");
        // 绑定的服务端所在的包名
        ComponentName componentName2 = new ComponentName("com.veldatix.screenrecord2",
                "com.veldatix.screenrecord2.aidlfileupload.service.AIDLUpLoadService");
        mIntent.setComponent(componentName2);
        startService(mIntent);
        bindService(mIntent, mAIDLConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Clears the service's listener before dropping the reference, so the service stops calling
     * into this activity's fragments.
     */
    private void unBindService(ServiceConnection connection) {
        if (mAidlUpLoadService != null) {
            mAidlUpLoadService.setServiceUploadListener(null);
            mAidlUpLoadService = null;
        }
        if (connection != null) {
            unbindService(connection);
        }
    }

    /**
     * 去上传
     */
    private void uploadClick(FileInfo fileInfo) {
        if (mAidlUpLoadService == null) {
            Intent mIntent = new Intent();
            mIntent.setAction("com.veldatix.ScreenRecord.service.AIDLUpLoadService");
            mIntent.setPackage(getPackageName());
            bindService(mIntent, mAIDLConnection, Context.BIND_AUTO_CREATE);
            taskFilePath = fileInfo.getFilePath();
            needUpload = true;
        } else {
            creatTask(fileInfo.getFilePath());
        }
    }

    public void setChooseNum(int num) {
        // Concatenating with an empty string turns the count into text, so `setText` gets a string
        // rather than being handed an int.
        tv_choosenum.setText("" + num);
    }

    /**
     * Only queues when the service is bound; otherwise the task is silently dropped.
     */
    private void addUploadTask(UpLoadParam upLoadParam, int priority) {
        if (mAidlUpLoadService != null) {
            mAidlUpLoadService.addUploadFile(upLoadParam, priority);
        }
    }

    //创建任务对象
    private void creatTask(String fileAbsolute) {
        urlUpload = UrlConfig.domain + UrlConfig.UPLOAD_URL;
        urlCheck = UrlConfig.domain + UrlConfig.CHECK_URL;
        urlMerge = UrlConfig.domain + UrlConfig.MERGE_URL;
        if (!TextUtils.isEmpty(fileAbsolute)) {
            // The user id is read at task creation, so a task keeps whichever user was logged in
            // when it was queued.
            UserInfo userInfo = PersonInfo.getInstance().getUserInfo(mContext);
            UpLoadParam upLoadParam = new UpLoadParam();
            upLoadParam.setBlockLength(blockLength);
            upLoadParam.setUrlCheck(urlCheck);
            upLoadParam.setUrlMerge(urlMerge);
            upLoadParam.setUrlUpload(urlUpload);
            upLoadParam.setFileAbsolute(fileAbsolute);
            upLoadParam.setUserid(userInfo.getUserId());
            File file = new File(fileAbsolute);
            CheckFileParam checkFileParam = new CheckFileParam();
            checkFileParam.setFilename(file.getName());
            checkFileParam.setChunks(FileUtil.getChunks(file, blockLength));
            checkFileParam.setSn(DeviceInfo.getProductID(this));
            checkFileParam.setFilemd5(MD5Util.getFileMD5(file));
            checkFileParam.setUserid(userInfo.getUserId());
            String checkParam = JSON.toJSONString(checkFileParam);
            upLoadParam.setCheckParamJson(checkParam);
            upLoadParam.setFilemd5(checkFileParam.getFilemd5());
            // Queued with priority 10.
            addUploadTask(upLoadParam, 10);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 头像点击
            case R.id.ll_head:
                logHeadClick();
                break;
            case R.id.tv_manager:
                clickManager();
                break;
            // Hidden entry point: the view's tag counts taps on the title. With no tag the count
            // starts at 0; taps 1 to 4 store 1 to 4, and the fifth tap resets the count to 0 and
            // opens `ExtraActivity`.
            case R.id.tv_filetitle:
                Object object = v.getTag();
                int count = 0;
                if (object != null) {
                    count = (int) object;
                }
                count++;
                if (count >= 5) {
                    count = 0;
                    Intent intent1 = new Intent(this, ExtraActivity.class);
                    startActivity(intent1);
                }
                v.setTag(count);
        }
    }

    /**
     * Toggles the fragment's delete mode, then mirrors the new mode in the header. On phones, the
     * choice counter replaces the avatar and title while deleting; on pads only the button label
     * changes.
     */
    public void clickManager() {
        if (currentFragment != null) {
            currentFragment.changeDelete();
            if (currentFragment.isDeleted()) {
                tv_manager.setText("取消");
                if (!MyApp.isPad()) {
                    ll_alreadychoose.setVisibility(View.VISIBLE);
                    ll_head.setVisibility(View.GONE);
                    tv_filetitle.setVisibility(View.GONE);
                }
            } else {
                tv_manager.setText("管理");
                if (!MyApp.isPad()) {
                    ll_alreadychoose.setVisibility(View.GONE);
                    ll_head.setVisibility(View.VISIBLE);
                    tv_filetitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the header to its normal, non-delete look; the counter is reset only on phones,
     * where it is shown.
     */
    private void initManagerButton() {
        tv_manager.setText("管理");
        if (!MyApp.isPad()) {
            ll_alreadychoose.setVisibility(View.GONE);
            ll_head.setVisibility(View.VISIBLE);
            tv_filetitle.setVisibility(View.VISIBLE);
            setChooseNum(0);
        }
    }

    /**
     * Runs on a worker thread so file I/O stays off the UI thread. In order, it stops any upload
     * of the path, removes its rows from both upload tables, then deletes the file. Any exception
     * reports false, and the result plus the dialog dismissal are posted back to the UI thread.
     */
    @Override
    public void singleDeleteCallBack(final FileInfo fileInfo, final ActionOverCallBack actionOverCallBack) {
        loadingDialog.show(RecordFileActivity.this, "正在删除", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result = true;
                try {
                    mAidlUpLoadService.stopFiles(fileInfo.getFilePath(), false);
                    mOperateFileUpload.deleteFileByAbsolutepath(fileInfo.getFilePath());
                    mOperateRecordFileload.deleteRecordFileByAbsolutepath(fileInfo.getFilePath());
                    RecorderUtils.deleteFile(new File(fileInfo.getFilePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                final boolean r = result;
                RecordFileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionOverCallBack.callBack(r);
                        loadingDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    @Override
    public void batchDeleteCallBack(final List<FileInfo> fileInfos, final ActionOverCallBack actionOverCallBack) {
        loadingDialog.show(RecordFileActivity.this, "正在删除", true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean result;
                try {
                    for (FileInfo fileInfo : fileInfos) {
                        mAidlUpLoadService.stopFiles(fileInfo.getFilePath(), false);
                        mOperateFileUpload.deleteFileByAbsolutepath(fileInfo.getFilePath());
                        mOperateRecordFileload.deleteRecordFileByAbsolutepath(fileInfo.getFilePath());
                        RecorderUtils.deleteFile(new File(fileInfo.getFilePath()));
                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                final boolean r = result;
                RecordFileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionOverCallBack.callBack(r);
                        currentFragment.initDeleteButton();
                        loadingDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Unbinds first so upload callbacks stop reaching this activity. A recording in progress
        // is saved without the fragment rescan, then the toolbar, projection, message executor,
        // wake lock and foreground service are released.
        super.onDestroy();
        unBindService(mAIDLConnection);
        // Releases the resources `UMShareAPI` holds for this activity.
        UMShareAPI.get(this).release();
        if (WindowStatues.isRecord)
            stopRecord(false);
        unRegistBroacast();
        Log.e("RecordActivity", "onDestroy");
        if (toolBarViewGroup != null) {
            toolBarViewGroup.removeWindow();
        }
        if (mediaProjection != null && Build.VERSION.SDK_INT >= 21)
            mediaProjection.stop();
        if (messageExecute != null)
            messageExecute.release();
        if (wakeLock != null)
            wakeLock.release();
        if (Build.VERSION.SDK_INT >= 21)
            mContext.stopService(frogroudIntent);
    }

    /**
     * Reports success as soon as the request is handed off, before the task is actually queued;
     * when the service is unbound, queuing happens later in `onServiceConnected`.
     */
    @Override
    public void uploadClickCallBack(FileInfo fileInfo, ActionOverCallBack actionOverCallBack) {
        uploadClick(fileInfo);
        actionOverCallBack.callBack(true);
    }

    @Override
    public void pauseClickCallBack(FileInfo fileInfo, ActionOverCallBack actionOverCallBack) {
        // Passes true to `stopFiles`, where deletion passes false. The callback fires only when
        // the remote call succeeds; on `RemoteException` the fragment is never called back.
        try {
            mAidlUpLoadService.stopFiles(fileInfo.getFilePath(), true);
            actionOverCallBack.callBack(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the toolbar action took effect, judged by the static flags after the call,
     * and false otherwise. For example, START returns false when `playRecord` failed and left
     * `isRecord` false. The audio toggle returns true in both directions, switching `PushUtils`
     * audio mode between 1 (on) and 0 (off).
     */
    @Override
    public boolean clickDown(int action) {
        switch (action) {
            case ViewKeys.CAST_ACTION_CAMERA:
                cameraClick();
                // False here means the camera window is still waiting on the overlay permission
                // prompt.
                if (WindowStatues.isCameraShow) {
                    return true;
                }
                break;
            case ViewKeys.CAST_ACTION_AUDIO:
                if (WindowStatues.isMicOpen) {
                    WindowStatues.isMicOpen = false;
                    PushUtils.setAudioMode(0);
                    return true;
                } else {
                    WindowStatues.isMicOpen = true;
                    PushUtils.setAudioMode(1);
                    return true;
                }
            case ViewKeys.CAST_ACTION_STOP:
                stopRecord(true);
                recordStatue(WindowStatues.isRecord, WindowStatues.isToolBarShow);
                if (!WindowStatues.isRecord) {
                    return true;
                }
                break;
            case ViewKeys.CAST_ACTION_PAUSE:
                pauseRecord();
                if (WindowStatues.isPause) {
                    return true;
                }
                break;
            case ViewKeys.CAST_ACTION_START:
                startRecord();
                if (WindowStatues.isRecord) {
                    return true;
                }
                break;
            case ViewKeys.CAST_ACTION_GO_ON:
                resumeRecord();
                if (!WindowStatues.isPause) {
                    return true;
                }
                break;
            case ViewKeys.CAST_ACTION_EXIT:
                exitRecord();
                recordStatue(WindowStatues.isRecord, WindowStatues.isToolBarShow);
                if (!WindowStatues.isRecord) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void timeReturn(String currentTime) {
        mCurrentRecordTime = currentTime;
    }

    /**
     * Shows the camera overlay only when it is not already shown. If the overlay permission has to
     * be requested, the window is created later in `onActivityResult` under `CAMERA_REQUEST_CODE`.
     */
    void cameraClick() {
        cameraViewGroup = CameraViewGroup.getInstant(mContext);
        if (!WindowStatues.isCameraShow) {
            if (!requestAlertWindowPermission(CAMERA_REQUEST_CODE)) {
                cameraViewGroup.creatWindow();
                WindowStatues.isCameraShow = true;
            }
        }

    }

    /**
     * Refuses to start when the capture source for this API level is missing, clearing the record
     * flags and the target path and reporting false. Otherwise it starts `PushUtils` with the
     * app's quality level, audio mode -1 and the mic flag, then marks recording as active. Finally
     * it updates the fragment, sends the task to the background and reports true.
     */
    private void playRecord() {
        boolean isError = false;
        if (Build.VERSION.SDK_INT >= 21) {
            if (mediaProjection == null) {
                isError = true;
            }
        } else {
            if (displayManager == null) {
                isError = true;
            }
        }

        if (isError) {
            mToastUtil.showToast("录屏功能开启失败！");
            WindowStatues.isRecord = false;
            WindowStatues.isPause = false;
            WindowStatues.recordUrl = "";
            if (mRecrodResultBack != null) {
                mRecrodResultBack.resultBack(false);
            }
        } else {
            int level = MyApp.appContext.getRecordLevel();
            int audioMode = -1;
            if (Build.VERSION.SDK_INT >= 21) {
                PushUtils.startRecord(mContext, mediaProjection, WindowStatues.recordUrl, level, audioMode, WindowStatues.isMicOpen);
            } else {
                PushUtils.startRecord(mContext, displayManager, WindowStatues.recordUrl, level, audioMode, WindowStatues.isMicOpen);
            }
            WindowStatues.isRecord = true;
            WindowStatues.isPause = false;
            recordStatue(WindowStatues.isRecord, WindowStatues.isToolBarShow);
            moveTaskToBack(true);

            if (mRecrodResultBack != null) {
                mRecrodResultBack.resultBack(true);
            }
        }
    }

    /**
     * Returns true only when it had to prompt, meaning the caller must wait for
     * `onActivityResult`. It returns false when the permission is already held, or below API 23,
     * where no runtime grant exists. Declining the dialog does nothing further.
     */
    private boolean requestAlertWindowPermission(final int requestCode) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                PermissionsDialog.getInstance().show(mContext, "录屏需要悬浮窗权限!", new PermissionsDialog.IPermissionClickCallback() {
                    @Override
                    public void onClickYes() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, requestCode);
                    }

                    @Override
                    public void onClickNo() {

                    }
                });
                result = true;
            }
        }
        return result;
    }


    /**
     * The toolbar is a singleton overlay; this activity registers as its button handler before the
     * window is created, so the first presses already reach `clickDown`.
     */
    private void openToolBar() {
        toolBarViewGroup = ToolBarViewGroup.getInstant(mContext);
        toolBarViewGroup.setButtonClickBack(this);
        toolBarViewGroup.creatWindow();
    }

    /**
     * `FLAG_ACTIVITY_REORDER_TO_FRONT` moves the existing instance to the front instead of
     * creating a second one.
     */
    public void returnCurrentActivity() {
        Intent intent = new Intent(getApplicationContext(), RecordFileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Forwards every result to `UMShareAPI` so share and login flows started through it get
        // their callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, resultData);
        // The overlay grant continues the recording flow by requesting capture consent, and the
        // early return keeps this request code away from the consent check below. If the grant is
        // still missing, the flow simply ends.
        if (requestCode == OVERLAY_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Log.i("permission", "onActivityResult granted");
                    Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, REQUEST_CODE);
                }
                return;
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // 检查悬浮窗权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Log.i("permission", "onActivityResult granted");
                } else {
                    WindowStatues.isCameraShow = false;
                    return;
                }
            }
            cameraViewGroup.creatWindow();

            WindowStatues.isCameraShow = true;
        }

        // A cancelled consent screen leaves `mediaProjection` null and opens no toolbar, so the
        // next `recordClick` asks again.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
            }
            moveTaskToBack(true);
            openToolBar();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Time of the last back press that showed the exit hint, used for the double-press exit.
     */
    private long lastClickTime = 0;

    @Override
    public void onBackPressed() {
        // While recording, back only hides the task so capture continues. Otherwise a second press
        // within 2000 ms exits the app: a press at 0 ms shows the hint, and one at 1500 ms exits,
        // while one at 2500 ms shows the hint again.
        if (WindowStatues.isRecord) {
            // 当前录屏时，按返回时保持任务栈，仅切回桌面
            moveTaskToBack(true);
        } else {
            // 当前未录屏时，点击返回提示退出，并finish所有
            if (System.currentTimeMillis() - lastClickTime > 2000) {
                mToastUtil.showToast("再按一次退出优学微课");
                lastClickTime = System.currentTimeMillis();
            } else {
                MyApp.exitApp();
            }
        }
    }

    // 保存录屏
    private void stopRecord(final boolean scan) {
        // Snapshot of the output path, taken because `recordUrl` is cleared on the next line while
        // the work below still needs it.
        final String filePath = new String(WindowStatues.recordUrl);
        WindowStatues.recordUrl = "";
        WindowStatues.isRecord = false;
        WindowStatues.isPause = false;
        // The mic returns to its default of on for the next recording.
        WindowStatues.isMicOpen = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure while stopping the recorder aborts the save, so the file is
                    // neither scanned nor added to the database.
                    PushUtils.stopRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                    mToastUtil.showToast("微课保存失败!");
                    return;
                }
                File file = new File(filePath);
                // A missing file means nothing was written; only the failure toast is shown.
                if (file.isFile()) {
                    // The scanner connects asynchronously: the connect callback requests the scan,
                    // and the completion callback disconnects and receives the content Uri used
                    // for the database entry.
                    connection = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                            connection.scanFile(filePath, "video/*");
                        }

                        @Override
                        public void onScanCompleted(String path, final Uri uri) {
                            connection.disconnect();
                            // `addFileToDB` runs on a worker thread; if it fails, the video file
                            // itself is deleted, so a recording is kept only when both the scan
                            // and the database insert succeed.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean flag = RecorderUtils.addFileToDB(filePath, mContext, uri);
                                    if (!flag) {
                                        File file = new File(filePath);
                                        if (file.isFile()) {
                                            file.delete();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mToastUtil.showToast("微课保存失败!");
                                            }
                                        });

                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mToastUtil.showToast("微课保存成功!");
                                            }
                                        });
                                        if (scan) {
                                            // The rescan is posted to the main looper after 100
                                            // ms, because this code runs on a worker thread and
                                            // the fragment's views must be touched on the UI
                                            // thread.
                                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (currentFragment != null) {
                                                        currentFragment.scanItem();
                                                    }
                                                }
                                            }, 100);
                                        }
                                    }

                                }
                            });
                            t.start();

                        }
                    });
                    connection.connect();
                } else {
                    mToastUtil.showToast("微课保存失败!");
                }
            }
        });
    }

    // 录屏失败
    private void recordError() {
        WindowStatues.isRecord = false;
        WindowStatues.isPause = false;
        WindowStatues.isMicOpen = true;
        try {
            PushUtils.stopRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mToastUtil.showToast("录屏开启失败!");
    }


    /**
     * Discards the recording. The flags are cleared at once, but stopping and deleting the file
     * run on the UI thread, which still reads `recordUrl`; the path is therefore cleared inside
     * the runnable, after the delete.
     */
    private void exitRecord() {
        WindowStatues.isRecord = false;
        WindowStatues.isPause = false;
        WindowStatues.isMicOpen = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PushUtils.stopRecord();
                if (!TextUtils.isEmpty(WindowStatues.recordUrl)) {
                    File file = new File(WindowStatues.recordUrl);
                    file.delete();
                }
                WindowStatues.recordUrl = "";
            }
        });
    }

    /**
     * Pushes the record and toolbar state to the current fragment's record button, if a fragment
     * exists.
     */
    private void recordStatue(boolean isRecord, boolean isToolBarShow) {
        if (currentFragment != null)
            currentFragment.changRecordButton(isRecord, isToolBarShow);
    }

    /**
     * Three cases. Not recording with the toolbar open closes every overlay and resets the state.
     * Not recording with the toolbar closed starts the permission and consent flow, plus the
     * foreground service. Recording saves the file with a rescan, then resets the state and stops
     * the service.
     */
    public void recordClick() {
        if (!WindowStatues.isRecord) {
            if (WindowStatues.isToolBarShow) {//悬浮窗展开状态
                initStopStatus();
                recordStatue(WindowStatues.isRecord, WindowStatues.isToolBarShow);
                if (Build.VERSION.SDK_INT >= 21)
                    mContext.stopService(frogroudIntent);
            } else {
                prepareRecord();
                // 启动前台服务
                if (Build.VERSION.SDK_INT >= 21)
                    mContext.startService(frogroudIntent);
            }
        } else {//停止录制
            if (WindowStatues.isRecord)
                stopRecord(true);
            initStopStatus();
            recordStatue(WindowStatues.isRecord, WindowStatues.isToolBarShow);
            // 关闭前台服务
            if (Build.VERSION.SDK_INT >= 21)
                mContext.stopService(frogroudIntent);
        }
    }

    /**
     * Removes every overlay window and returns all shared flags to idle: no toolbar, paint, camera
     * or eraser, mic on, not recording, not paused, and painting touchable.
     */
    private void initStopStatus() {
        WindowUtils.removeAllWindow();
        WindowStatues.isToolBarShow = false;
        WindowStatues.isPaintShow = false;
        WindowStatues.isCameraShow = false;
        WindowStatues.isEraser = false;
        WindowStatues.isMicOpen = true;
        WindowStatues.isRecord = false;
        WindowStatues.isPause = false;
        WindowStatues.isPaintCanTouch = true;
    }

    /**
     * Creates the recording directory and any missing parents before a file is written there.
     */
    private void initFile() {
        File file = new File(recordPath);
        if (file != null && !file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * On API 21 and above, the overlay permission comes first; then the consent screen is shown
     * only when no projection is held yet, and an existing projection goes straight to the
     * toolbar. Below API 21, the toolbar opens directly with `DisplayManager` as the source.
     */
    void prepareRecord() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (!requestAlertWindowPermission(OVERLAY_REQUEST_CODE)) {
                if (mediaProjection == null) {
                    Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, REQUEST_CODE);
                } else {
                    moveTaskToBack(true);
                    openToolBar();
                }
            }
        } else {
            moveTaskToBack(true);
            openToolBar();
        }
    }

    void startRecord() {
        mCurrentRecordTime = "00:00";
        initFile();
        // Landscape is detected by comparing screen width with height, giving 1 for landscape and
        // 0 otherwise.
        if (ScreenUtil.screenWidth > ScreenUtil.screenHeight) {
            rotation = 1;
        } else {
            rotation = 0;
        }

        // Requires 300 * 1024 * 1024 = 314572800 bytes free under the recording path. With less, a
        // warning is shown instead of recording, as a system-alert window when the activity is
        // stopped and as a normal window (code -1) otherwise.
        if (FileUtil.getAvailableExternalMemorySize(recordPath) < 300L * 1024 * 1024) {
            if (activityIsStop) {
                mToastUtil.showToast("存储空间不足，请清除文件。");
                showTipsDialog(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                showTipsDialog(-1);
            }

        } else {
            // The file name is the recording path, a fixed prefix and a timestamp in the pattern
            // yyyy-MM-dd HH_mm_ss, so two recordings started in the same second would get the same
            // path.
            WindowStatues.recordUrl = recordPath + "优学微课" + TimeUtils.getCurrentTime("yyyy-MM-dd HH_mm_ss") + ".mp4";
            playRecord();
        }
    }


    /**
     * Shows a tips popup anchored on the root layout; confirming opens `FileChooseActivity`, and
     * declining does nothing.
     */
    private void showTipsDialog(int tips_code) {
        PopuWindowUtil.showTipsWindow(mContext, ll_layout, tips_code, null, new PopuWindowUtil.TipsCallBack() {
            @Override
            public void clickYes() {
                Intent intent = new Intent(mContext, FileChooseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            }

            @Override
            public void clickNo() {

            }
        });
    }


    /**
     * Called from `initTitle` and undone in `onDestroy` through `unRegistBroacast`; the receivers
     * listen for configuration changes and for Wi-Fi and connectivity changes.
     */
    void registBroacast() {
        broadcastReceive = new MyBroadcastReceive();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        registerReceiver(broadcastReceive, filter);

        netBroadcastReceive = new NetBroadcastReceive();
        IntentFilter filterNet = new IntentFilter();
        filterNet.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filterNet.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filterNet.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netBroadcastReceive, filterNet);
    }

    public void unRegistBroacast() {
        // The null checks cover teardown before the receivers were created.
        if (broadcastReceive != null)
            unregisterReceiver(broadcastReceive);
        if (netBroadcastReceive != null)
            unregisterReceiver(netBroadcastReceive);
    }

    /**
     * After a configuration change, re-measures the camera preview and rebuilds its window. It
     * then maps the display rotation 0, 90, 180 or 270 to `rotation` 0 to 3, and passes the angle
     * in degrees to the toolbar when its view exists.
     */
    class MyBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (cameraViewGroup != null) {
                if (cameraViewGroup.getView() != null) {
                    cameraViewGroup.measureTextureview();
                    WindowUtils.creatWindow(mContext, ViewKeys.CAMERA_WINDOW, cameraViewGroup.getLayoutParams(), cameraViewGroup);
                }
            }

            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
                RecordFileActivity.rotation = 0;
                if (toolBarViewGroup != null) {
                    if (toolBarViewGroup.getView() != null) {
                        toolBarViewGroup.setScreenRotation(0);
                    }

                }
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
                RecordFileActivity.rotation = 1;
                if (toolBarViewGroup != null) {
                    if (toolBarViewGroup.getView() != null) {
                        toolBarViewGroup.setScreenRotation(90);
                    }
                }
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                RecordFileActivity.rotation = 2;
                if (toolBarViewGroup != null) {
                    if (toolBarViewGroup.getView() != null) {
                        toolBarViewGroup.setScreenRotation(180);
                    }
                }
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                RecordFileActivity.rotation = 3;
                if (toolBarViewGroup != null) {
                    if (toolBarViewGroup.getView() != null) {
                        toolBarViewGroup.setScreenRotation(270);
                    }
                }
            }

        }
    }

    /**
     * Only logs. For a connectivity broadcast it reports a connected mobile or Wi-Fi network, or
     * any network going down; the Wi-Fi state actions also arrive here but are ignored.
     */
    class NetBroadcastReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI
                                || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            LogUtils.i("TAG", getConnectionType(info.getType()) + "连上");
                        }
                    } else {
                        LogUtils.i("TAG", getConnectionType(info.getType()) + "断开");
                    }
                }
            }
        }

        /**
         * Returns an empty label for network types other than mobile and Wi-Fi.
         */
        private String getConnectionType(int type) {
            String connType = "";
            if (type == ConnectivityManager.TYPE_MOBILE) {
                connType = "4G网络数据";
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                connType = "WIFI网络";
            }
            return connType;
        }
    }

    /**
     * Pauses the recorder and marks the pause, which `clickDown` checks to report success.
     */
    private void pauseRecord() {
        PushUtils.pauseRecord();
        WindowStatues.isPause = true;
    }

    /**
     * Resumes the recorder and clears the pause flag, which `clickDown` checks to report success.
     */
    private void resumeRecord() {
        PushUtils.resumeRecord();
        WindowStatues.isPause = false;
    }

    /**
     * On disconnect it binds again, including the `startService` call. On connect it takes the
     * service object from the local binder, which requires the service to run in this process,
     * installs the upload listener, and runs any upload deferred by `uploadClick`.
     */
    private ServiceConnection mAIDLConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("AIDLActivity", "onServiceDisconnected");
            bindService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAidlUpLoadService = ((AIDLUpLoadService.MyBinder) service).getService();
            mAidlUpLoadService.setServiceUploadListener(mServiceUploadListener);
            if (needUpload) {
                creatTask(taskFilePath);
                needUpload = false;
            }
        }
    };

    /**
     * Registers the receiver of `playRecord`'s start result.
     */
    public void setRecrodResultBack(IRecrodResultBack recrodResultBack) {
        mRecrodResultBack = recrodResultBack;
    }


    /**
     * Relays every service upload event to whichever fragment is showing when it arrives, and adds
     * toasts for completion and errors.
     */
    class MyServiceUploadListener extends ServiceUploadListener {
        @Override
        public void onProgress(FileUploadEntity mFileEntity, long currentSize, long totalSize,
                               float progress, long networkSpeed) {
            if (currentFragment != null)
                currentFragment.onProgress(mFileEntity, currentSize, totalSize, progress, networkSpeed);
        }

        @Override
        public void onFinish(FileUploadEntity mFileEntity, String filePath) {
            // The completion toast is shown only when the service supplies an entity.
            if (mFileEntity != null) {
                mToastUtil.showToast("上传完成!");
            }
            if (currentFragment != null)
                currentFragment.onFinish(mFileEntity, filePath);
        }

        @Override
        public void onError(FileUploadEntity mFileEntity, String msg) {
            String fileName = "";
            if (mFileEntity != null) {
                fileName = mFileEntity.getName() + ":";
            }
            if (msg.equals("Canceled")) {
                mToastUtil.showToast(fileName + "取消上传!");
            } else {
                mToastUtil.showToast(fileName + "上传失败!");
            }
            if (currentFragment != null)
                currentFragment.onError(mFileEntity, msg);
        }

        @Override
        public void onAllTaskEnd() {
            if (currentFragment != null)
                currentFragment.onAllTaskEnd();
        }

        @Override
        public void onCancle() {
            if (currentFragment != null)
                currentFragment.onCancle();
        }
    }

    /**
     * Reads the stored username and Base64-encoded password; if either is empty it returns without
     * a request. Otherwise it sends them as a URL-encoded JSON object appended to the login URL in
     * an asynchronous GET. The reply is parsed with Gson on the UI thread; status 1 copies the
     * returned profile into `UserInfo`, marks the user logged in and refreshes the header.
     */
    private void autoLogin() {
        String username = (String) SharedPreferencesUtils.getParam(this, "username", "");
        String password = (String) SharedPreferencesUtils.getParam(this, "password", "");
        password = new String(Base64.decode(password, Base64.DEFAULT));
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }
        JSONObject joa = new JSONObject();
        try {
            joa.put("username", username);
            joa.put("password", password);
            OkHttp.sGetAsync(UrlConfig.domain + UrlConfig.API_LOGIN + Uri.encode(joa.toString()), new OkHttpCallBack() {
                @Override
                public void onResponse(final String result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Gson gson = new Gson();
                            try {
                                LoginResult loginResult = gson.fromJson(result, LoginResult.class);
                                if (loginResult.getStatus() == 1) {
                                    UserInfo userInfo = PersonInfo.getInstance().getUserInfo(RecordFileActivity.this);
                                    userInfo.setUserId(loginResult.getRecordset().getUserId());
                                    userInfo.setRealName(loginResult.getRecordset().getRealName());
                                    userInfo.setAvatar(loginResult.getRecordset().getAvatar());
                                    userInfo.setSchoolName(loginResult.getRecordset().getSchoolName());
                                    userInfo.setUserName(loginResult.getRecordset().getUserName());
                                    userInfo.setIsTeacher(loginResult.getRecordset().getIsTeacher());
                                    userInfo.setPhone(loginResult.getRecordset().getPhone());
                                    PersonInfo.getInstance().setIslogIn(RecordFileActivity.this, true);
                                    PersonInfo.getInstance().setUserInfo(RecordFileActivity.this, userInfo);
                                    refreshHead();

                                } else {
                                    mToastUtil.showToast("登录失败，请检查用户名或者密码");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mToastUtil.showToast("登录失败，请检查用户名或者密码");
                            }
                        }
                    });

                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mToastUtil.showToast("登录失败，请检查网络连接");
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts `su`, writes a command that creates a file under `/data` followed by `exit`, and
     * waits for the shell to finish. It returns true only when the process exits with 0 and no
     * exception occurs; the stream is closed and the process destroyed in every case.
     */
    public static boolean upgradeRootPermission() {
        Process process = null;
        DataOutputStream os = null;
        try {
            Log.i("roottest", "try it");
            String cmd = "touch /data/roottest.txt";
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            if (process.waitFor() != 0)
                return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null)
                    process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public void callBack(String action, Object o) {
        if (action.equals("ERROR_RECORD")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordError();
                    recordStatue(WindowStatues.isRecord, WindowStatues.isToolBarShow);
                }
            });
        }
    }
}
