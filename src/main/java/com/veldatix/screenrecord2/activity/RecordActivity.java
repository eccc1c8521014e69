/*
 * Main screen of a screen recorder. It gathers runtime permissions, asks the system for
 * screen-capture consent, and then starts, pauses, resumes and stops recording through PushUtils,
 * handing control to a toolbar window while the task sits in the background. The recording state
 * lives in static WindowStatues flags that are shared with the toolbar and camera windows; this
 * activity both reads those flags and resets them. A start runs recordClick, then startRecord with
 * its storage check, then the overlay-permission check, then capture consent, then
 * onActivityResult, then playRecord. A stop runs through stopRecord, which has the media scanner
 * index the finished file and then passes it to RecorderUtils. The toolbar calls back through
 * clickDown and timeReturn, and a configuration-change receiver keeps the camera window and the
 * static rotation value in step with the display.
 */
package com.veldatix.screenrecord2.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.configure.UserInfo;
import com.veldatix.screenrecord2.utils.PermissionsDialog;
import com.veldatix.screenrecord2.utils.PopuWindowUtil;
import com.veldatix.screenrecord2.utils.PushUtils;
import com.veldatix.screenrecord2.utils.RecorderUtils;
import com.veldatix.screenrecord2.utils.ScreenUtil;
import com.veldatix.screenrecord2.utils.TimeUtils;
import com.veldatix.screenrecord2.utils.ToastUtil;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.ViewKeys;
import com.veldatix.screenrecord2.view.viewGroup.CameraViewGroup;
import com.veldatix.screenrecord2.view.viewGroup.IRecrodResultBack;
import com.veldatix.screenrecord2.view.viewGroup.ToolBarViewGroup;
import com.veldatix.screenrecord2.view.viewGroup.WindowStatues;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

import pub.devrel.easypermissions.AppSettingsDialog;

@RuntimePermissions
public class RecordActivity extends BaseActivity implements View.OnClickListener, ToolBarViewGroup.ButtonClickBack {

    /**
     * 布局
     */
    private RelativeLayout ll_all;

    /**
     * In playRecord, checking rb1 gives audio channel value 0; any other choice gives 2.
     */
    private RadioGroup radioGroup;
    /**
     * Its checked state decides whether playRecord starts with the microphone on; recordStatue and
     * clickDown set it back from WindowStatues.isMicOpen.
     */
    private CheckBox ck_audio;

    private CircleImageView iv_record;
    private TextView tv_readfile;

    private RadioButton rb1;

    private RadioButton rb2;

    private CircleImageView cv_head;

    private TextView tv_head;

    /**
     * Shows the elapsed time that the toolbar pushes in through timeReturn.
     */
    private TextView tv_time;

    /**
     * Always this activity; it is assigned before login() runs so PersonInfo can store data with
     * it.
     */
    private Context mContext;

    /**
     * 录制时屏幕方向标志
     */
    public static int rotation = 0;
    /**
     * 录屏请求Code
     */
    private static final int REQUEST_CODE = 1;
    /**
     * 悬浮按钮权限COde
     */
    private static final int OVERLAY_REQUEST_CODE = 2;
    /**
     * 摄像头悬浮窗权限code
     */
    private static final int CAMERA_REQUEST_CODE = 3;

    /**
     * Rebuilt on every stopRecord; its scanner callbacks reach it through this field to scan the
     * file and then disconnect.
     */
    private MediaScannerConnection connection;

    /**
     * 录制路径
     */
    String recordPath = "";

    /**
     * Assigned only in cameraClick; the CAMERA_REQUEST_CODE branch of onActivityResult and the
     * receiver use it later.
     */
    private CameraViewGroup cameraViewGroup;

    /**
     * Kept after the first consent, so a later startRecord skips the capture prompt and goes
     * straight to playRecord; it is stopped in onDestroy.
     */
    private MediaProjection mediaProjection;
    MediaProjectionManager mediaProjectionManager;

    /**
     * The only listener; playRecord tells it true when recording began and false when no
     * projection was available.
     */
    private IRecrodResultBack mRecrodResultBack;

    private final int REQUEST_PHONE_PERMISSIONS = 0;

    /**
     * Stays null until registBroacast has run, and unRegistBroacast checks for that.
     */
    private MyBroadcastReceive broadcastReceive;

    /**
     * Stays null until the first successful playRecord, so onResume, onDestroy and onLowMemory
     * check it before use.
     */
    private ToolBarViewGroup toolBarViewGroup;

    private PersonInfo personInfo;

    private ToastUtil mToastUtil;

    /**
     * Request code given to every AppSettingsDialog built below.
     */
    public static final int REQUEST_PERM = 123;

    private boolean isPortrait = true;  //竖屏

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;
        // Reads a user passed in the launching intent before init() and before refreshHead runs in
        // onStart.
        login(getIntent());
        init();
        // On Android 6.0 and later, the dispatcher requests the listed permissions before
        // registering; older versions grant them at install time, so registration happens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RecordActivityPermissionsDispatcher.registBroacastWithPermissionCheck(this);
        } else {
            registBroacast();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An instance that is already running and receives a new intent stores that intent's user
        // the same way.
        login(intent);
    }

    private void login(Intent intent) {
        // An intent without the "UserInfo" extra leaves the stored login unchanged.
        if (intent == null || intent.getSerializableExtra("UserInfo") == null) {
            return;
        }
        UserInfo userInfo = (UserInfo) intent.getSerializableExtra("UserInfo");
        // The user is stored when at least one of id or name is non-empty. For example, an empty
        // id with the name "a" is stored; if both are empty, nothing is stored.
        if (!(TextUtils.isEmpty(userInfo.getUserId()) && TextUtils.isEmpty(userInfo.getUserName()))) {
            // login() runs before init() in onCreate
            personInfo = PersonInfo.getInstance();
            personInfo.setIslogIn(mContext, true);
            personInfo.setUserInfo(mContext, userInfo);
        }
    }

    /**
     * Must run after setContentView, because it looks up the views in activity_main and wires
     * their click listeners to onClick.
     */
    void init() {
        personInfo = PersonInfo.getInstance();
        mToastUtil = new ToastUtil(this);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ll_all = (RelativeLayout) findViewById(R.id.ll_all);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        ck_audio = (CheckBox) findViewById(R.id.ck_audio);
        iv_record = (CircleImageView) findViewById(R.id.iv_record);
        tv_readfile = (TextView) findViewById(R.id.tv_readfile);
        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        cv_head = (CircleImageView) findViewById(R.id.cv_head);
        tv_head = (TextView) findViewById(R.id.tv_head);
        tv_time = (TextView) findViewById(R.id.tv_time);
        iv_record.setOnClickListener(this);
        tv_readfile.setOnClickListener(this);
        cv_head.setOnClickListener(this);

        // 连续点击头像名称5次进入额外页面
        tv_head.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view's tag keeps the tap count between clicks.
                Object tag = v.getTag();
                int count = 0;
                if (tag != null) {
                    count = (int) tag;
                }
                count++;
                // On the fifth tap the count is 1 through 5, so ExtraActivity opens and the tag
                // goes back to 0.
                if (count >= 5) {
                    count = 0;
                    Intent intent = new Intent(RecordActivity.this, ExtraActivity.class);
                    startActivity(intent);
                }
                v.setTag(count);
            }
        });

    }

    /**
     * 创建应用文件夹
     */
    private void initFile() {
        // Sets recordPath, which startRecord then uses for the free-space check and the file name,
        // so this must run first.
        recordPath = RecorderUtils.getAppPath(mContext);
        File appFile = new File(recordPath);
        if (appFile != null && !appFile.exists()) {
            appFile.mkdirs();
        }
    }

    private void logHeadClick() {
        Intent intent = new Intent(this, CenterInfoActivity.class);
        startActivity(intent);
    }

    /**
     * 录制按钮点击
     */
    private void recordClick() {
        // The shared isRecord flag decides whether this click starts or stops a recording.
        if (!WindowStatues.isRecord) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                RecordActivityPermissionsDispatcher.startRecordWithPermissionCheck(this);
            } else {
                startRecord();
            }
        } else {
            stopRecord();
            // When called on the main thread, stopRecord's runnable has already cleared isRecord,
            // so the button shows the idle icon.
            recordStatue(WindowStatues.isRecord);
            // Closes every floating window and puts all shared flags back to their defaults: mic
            // on, painting touchable, everything else off.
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
    }

    /**
     * 开始录屏
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,})
    void startRecord() {
        // Each recording starts its elapsed-time text from zero.
        mCurrentRecordTime = "00:00";
        initFile();
        // At start the value is only 0 (portrait) or 1 (landscape), based on the screen width and
        // height held by ScreenUtil; the receiver later refines it to 0 through 3.
        if (ScreenUtil.screenWidth > ScreenUtil.screenHeight) {
            rotation = 1;
        } else {
            rotation = 0;
        }
        // The threshold is 100 × 1024 × 1024 = 104,857,600 bytes. For example, with 80 MB free the
        // tips dialog appears and no recording starts.
        if (FileUtil.getAvailableExternalMemorySize(recordPath) < 100 * 1024 * 1024) {
            // When the activity is stopped, for example when the start came from the toolbar after
            // moveTaskToBack, a toast is shown and the tips window uses the system-alert window
            // type. Otherwise type -1 is passed.
            if (activityIsStop) {
                mToastUtil.showToast("存储空间不足，请清除文件。");
                showTipsDialog(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                showTipsDialog(-1);
            }
        } else {
            // The file name is the app folder, the fixed prefix, the start time and ".mp4". The
            // time part uses underscores, so the name contains no colons.
            WindowStatues.recordUrl = recordPath + "微课录制" + TimeUtils.getCurrentTime("yyyy-MM-dd HH_mm_ss") + ".mp4";
            // A false return means the overlay permission is present or not needed. A true return
            // means a settings dialog is showing, and the flow continues in onActivityResult under
            // OVERLAY_REQUEST_CODE.
            if (!requestAlertWindowPermission(OVERLAY_REQUEST_CODE)) {
                // The flags are set before consent is given; if the user declines, playRecord's
                // null branch clears them again.
                if (mediaProjection == null) {
                    WindowStatues.isRecord = true;
                    WindowStatues.isPause = false;
                    Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                    startActivityForResult(captureIntent, REQUEST_CODE);

                } else {
                    // A projection is already held from an earlier consent, so recording starts
                    // without prompting.
                    WindowStatues.isRecord = true;
                    WindowStatues.isPause = false;
                    playRecord();
                }
            }
        }


    }

    /**
     * 停止录屏
     */
    private void stopRecord() {
        // The path is copied before posting, so the scan uses this recording's file even if a
        // later start replaces WindowStatues.recordUrl.
        String filePath = WindowStatues.recordUrl;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                WindowStatues.isRecord = false;
                WindowStatues.isPause = false;
                PushUtils.stopRecord();
                // Connect, then onMediaScannerConnected scans the file, then onScanCompleted
                // disconnects and adds the file and its content Uri to the app's records.
                connection = new MediaScannerConnection(mContext.getApplicationContext(),
                        new MediaScannerConnection.MediaScannerConnectionClient() {

                            @Override
                            public void onScanCompleted(String path, final Uri uri) {
                                // The database insert runs on a new thread so the scanner callback
                                // returns without waiting on it.
                                connection.disconnect();
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RecorderUtils.addFileToDB(filePath, mContext, uri);
                                    }
                                });
                                t.start();
                            }

                            @Override
                            public void onMediaScannerConnected() {
                                connection.scanFile(filePath, "video/*");
                            }
                        });
                connection.connect();
            }
        });

    }

    /**
     * 暂停录屏
     */
    private void pauseRecord() {
        // Pauses the encoder first and then sets the flag that clickDown reports back to the
        // toolbar.
        PushUtils.pauseRecord();
        WindowStatues.isPause = true;
        return;
    }

    /**
     * 继续录屏
     */
    private void resumeRecord() {
        PushUtils.resumeRecord();
        WindowStatues.isPause = false;
        return;
    }

    /**
     * 摄像头点击处理
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    void cameraClick() {
        // The group is fetched on every call so that onActivityResult and the receiver can reach
        // it later.
        cameraViewGroup = CameraViewGroup.getInstant(this);
        // A click while the camera window is already showing does nothing, so clickDown still
        // reports true.
        if (!WindowStatues.isCameraShow) {
            // Without the overlay permission, the window is created later in onActivityResult
            // under CAMERA_REQUEST_CODE.
            if (!requestAlertWindowPermission(CAMERA_REQUEST_CODE)) {
                cameraViewGroup.creatWindow();
                WindowStatues.isCameraShow = true;
            }
        }

    }

    /**
     * 弹出工具栏
     */
    private void openToolBar() {
        // Registers this activity for toolbar button presses and time updates, which arrive in
        // clickDown and timeReturn.
        toolBarViewGroup = ToolBarViewGroup.getInstant(this);
        toolBarViewGroup.setButtonClickBack(this);
        toolBarViewGroup.creatWindow();
    }


    /**
     * 请求悬浮窗权限，需要请求时返回true
     */
    private boolean requestAlertWindowPermission(final int requestCode) {
        // Returns true only on Android 6.0 and later when overlays are not allowed. "Yes" opens
        // this package's overlay settings and reports back to onActivityResult with requestCode;
        // "No" does nothing, so the flow ends there.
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
                return true;
            }
        }
        return false;
    }

    private void playRecord() {
        // The projection is null when capture consent was declined, because getMediaProjection
        // returns null for any result other than RESULT_OK.
        if (mediaProjection == null) {
            mToastUtil.showToast("录屏功能开启失败！");
            WindowStatues.isRecord = false;
            WindowStatues.isPause = false;
            WindowStatues.recordUrl = "";
            if (mRecrodResultBack != null) {
                mRecrodResultBack.resultBack(false);
            }
        } else {
            // For example, rb2 checked with the microphone box ticked starts with channel 2, audio
            // mode -1 and the microphone on; rb1 with the box clear gives 0, 0 and off.
            int audiochannel = radioGroup.getCheckedRadioButtonId() == R.id.rb1 ? 0 : 2;
            boolean isMic = false;
            int audioMode = 0;
            if (ck_audio.isChecked()) {
                isMic = true;
                WindowStatues.isMicOpen = true;
                audioMode = -1;
            } else {
                isMic = false;
                WindowStatues.isMicOpen = false;
            }
            PushUtils.startRecord(mContext, mediaProjection, WindowStatues.recordUrl, audiochannel, audioMode, isMic);
            // Locks the channel radio buttons and shows the stop icon while recording.
            recordStatue(WindowStatues.isRecord);
            // Sends the task to the background so other screens are recorded; the toolbar window
            // then controls the session.
            moveTaskToBack(true);
            openToolBar();
            if (mRecrodResultBack != null) {
                mRecrodResultBack.resultBack(true);
            }
        }
    }

    /**
     * 注册屏幕旋转监听
     */
    @NeedsPermission({Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
    void registBroacast() {
        //注册屏幕旋转监听
        broadcastReceive = new MyBroadcastReceive();
        IntentFilter filter = new IntentFilter();
        // This broadcast reaches only receivers registered in code, which is why it is registered
        // here and not in the manifest.
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(broadcastReceive, filter);
    }

    /**
     * 销毁注册监听
     */
    public void unRegistBroacast() {
        // The check is needed because unregisterReceiver throws for a receiver that was never
        // registered, for example when the permission request was refused.
        if (broadcastReceive != null) {
            unregisterReceiver(broadcastReceive);
        }
    }

    /**
     * 设置录制中的按钮状态
     */
    private void recordStatue(boolean isRecord) {
        // While recording, the audio channel cannot change, so both radio buttons are disabled.
        if (isRecord) {
            iv_record.setImageResource(R.drawable.stop_record);
            rb2.setEnabled(false);
            rb1.setEnabled(false);
        } else {
            iv_record.setImageResource(R.drawable.ic_launcher);
            rb2.setEnabled(true);
            rb1.setEnabled(true);
        }
        // Keeps the checkbox in step with the mic state that the toolbar may have toggled.
        if (WindowStatues.isMicOpen) {
            ck_audio.setChecked(true);
        } else {
            ck_audio.setChecked(false);
        }
    }

    private void showTipsDialog(int tipsType) {

        // The popup is anchored on the root layout; "yes" opens FileChooseActivity so the user can
        // free space.
        PopuWindowUtil.showTipsWindow(mContext, ll_all, tipsType, null, new PopuWindowUtil.TipsCallBack() {

            @Override
            public void clickYes() {
                Intent intent = new Intent(RecordActivity.this, FileChooseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
            }

            @Override
            public void clickNo() {

            }
        });

    }


    /**
     * 查看文件夹按钮点击
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,})
    void readFileClick() {
        // The file list opens at the same app folder that recordings are written to.
        Intent intent = new Intent(this, RecordFileActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putString("rootPath", RecorderUtils.getAppPath(mContext));
        intent.putExtras(mBundle);
        startActivity(intent);
    }

    /**
     * 录屏权限请求被禁止时，只能去打开
     */
    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA})
    void onPermissionsDeniedRecord() {
        // Runs when a permission was refused with "don't ask again"; the dialog sends the user to
        // the app's system settings.
        new AppSettingsDialog.Builder(this)
                .setRationale("录制视频需要权限")
                .setTitle("权限申请")
                .setPositiveButton("确认")
                .setNegativeButton("取消")
                .setRequestCode(REQUEST_PERM)
                .build().show();
    }

    /**
     * 读文件权限被禁止，只能去打开权限
     */
    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onPermissionsDeniedReadFile() {
        new AppSettingsDialog.Builder(this)
                .setRationale("查看视频需要权限")
                .setTitle("权限申请")
                .setPositiveButton("确认")
                .setNegativeButton("取消")
                .setRequestCode(REQUEST_PERM)
                .build().show();
    }

    /**
     * 摄像头权限被禁止
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void onPermissionsDeniedCamera() {
        new AppSettingsDialog.Builder(this)
                .setRationale("打开摄像头需要权限")
                .setTitle("权限申请")
                .setPositiveButton("确认")
                .setNegativeButton("取消")
                .setRequestCode(REQUEST_PERM)
                .build().show();
    }

    /**
     * 初始化权限被禁止，去打开权限
     */
    @OnNeverAskAgain({Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
    void onPermissionsDeniedInit() {
        new AppSettingsDialog.Builder(this)
                .setRationale("运行APP需要权限")
                .setTitle("权限申请")
                .setPositiveButton("确认")
                .setNegativeButton("取消")
                .setRequestCode(REQUEST_PERM)
                .build().show();
    }

    /**
     * 被拒绝后，显示禁止框，之后弹出系统权限框
     */
    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA})
    void showRationaleRecord(final PermissionRequest request) {
        // Shown after an earlier refusal; proceed asks the system again and cancel abandons the
        // request.
        PermissionsDialog.getInstance().show(mContext, "录制视频需要权限", false, true, new PermissionsDialog.IPermissionClickCallback() {

            @Override
            public void onClickYes() {
                request.proceed();
            }

            @Override
            public void onClickNo() {
                request.cancel();
            }
        });

    }

    /**
     * 读文件权限被拒绝
     *
     * @param request
     */
    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showRationaleReadFile(final PermissionRequest request) {
        PermissionsDialog.getInstance().show(mContext, "查看视频需要权限", false, true, new PermissionsDialog.IPermissionClickCallback() {

            @Override
            public void onClickYes() {
                request.proceed();
            }

            @Override
            public void onClickNo() {
                request.cancel();
            }
        });
    }

    /**
     * 摄像头权限拒绝
     *
     * @param request
     */
    @OnShowRationale(Manifest.permission.CAMERA)
    void showRationaleCamera(final PermissionRequest request) {
        PermissionsDialog.getInstance().show(mContext, "打开摄像头需要权限", false, true, new PermissionsDialog.IPermissionClickCallback() {

            @Override
            public void onClickYes() {
                request.proceed();
            }

            @Override
            public void onClickNo() {
                request.cancel();
            }
        });
    }

    /**
     * 初始化权限拒绝
     *
     * @param request
     */
    @OnShowRationale({Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS})
    void showRationaleInit(final PermissionRequest request) {
        PermissionsDialog.getInstance().show(mContext, "运行APP需要权限", false, true, new PermissionsDialog.IPermissionClickCallback() {

            @Override
            public void onClickYes() {
                request.proceed();
            }

            @Override
            public void onClickNo() {
                request.cancel();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_record:
                recordClick();
                break;
            case R.id.tv_readfile:
                // Opening the folder needs storage permission on Android 6.0 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    RecordActivityPermissionsDispatcher.readFileClickWithPermissionCheck(this);
                } else {
                    readFileClick();
                }
                break;
            case R.id.cv_head:
                logHeadClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // While recording, back only hides the task so recording continues; otherwise the whole
        // app exits.
        if (WindowStatues.isRecord) {
            moveTaskToBack(true);
        } else {
            MyApp.exitApp();
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OVERLAY_REQUEST_CODE) {
            // 请求录屏权限并弹出提醒windows
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                Log.i("permission", "onActivityResult granted");
                WindowStatues.isRecord = true;
                WindowStatues.isPause = false;
                Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                startActivityForResult(captureIntent, REQUEST_CODE);
                return;
            }
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // Creates the camera window once overlays are allowed; otherwise it marks the camera
            // as hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    Log.i("permission", "onActivityResult granted");
                    cameraViewGroup.creatWindow();
                    WindowStatues.isCameraShow = true;
                    return;
                } else {
                    WindowStatues.isCameraShow = false;
                    return;
                }
            } else {
                cameraViewGroup.creatWindow();
                return;
            }

        } else if (requestCode == REQUEST_CODE) {
            // Handles the answer to the capture consent request; playRecord treats a null
            // projection as failure.
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
            playRecord();
        }
    }

    /**
     * True between onStop and the next onStart; startRecord uses it to pick a dialog form that can
     * appear without a visible activity.
     */
    private boolean activityIsStop = false;

    @Override
    protected void onStart() {
        super.onStart();
        activityIsStop = false;
        refreshHead();
    }

    private void refreshHead() {
        // Runs on every onStart, so a login stored by login() shows once the activity becomes
        // visible again.
        if (personInfo.isIslogIn(mContext)) {
            // The avatar URL is the configured domain followed directly by the stored avatar path.
            Glide.with(this).load(UrlConfig.domain + personInfo.getUserInfo(mContext).getAvatar()).into(cv_head);
            tv_head.setText(personInfo.getUserInfo(mContext).getRealName());
        } else {
            cv_head.setImageResource(R.mipmap.ic_launcher);
            tv_head.setText("未登录");
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the button with shared flags that the toolbar may have changed while this activity
        // was in the background.
        recordStatue(WindowStatues.isRecord);
        if (toolBarViewGroup != null) {
            toolBarViewGroup.refreshWindow();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        activityIsStop = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still running when the activity is destroyed is stopped and indexed first.
        if (WindowStatues.isRecord)
            stopRecord();
        unRegistBroacast();
        Log.e("RecordActivity", "onDestroy");
        if (toolBarViewGroup != null) {
            toolBarViewGroup.removeWindow();
        }
        if (mediaProjection != null) {
            // Releases the capture session kept for reuse.
            mediaProjection.stop();
        }

    }

    /**
     * 返回录屏界面
     */
    public void returnCurrentActivity() {
        Intent intent = new Intent(this, RecordActivity.class);
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one; that
        // instance receives onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Stops the current recording on a low-memory callback, then updates the button and closes
        // the toolbar.
        stopRecord();
        recordStatue(WindowStatues.isRecord);
        mToastUtil.showToast("内存太低，停止运行!");
        if (toolBarViewGroup != null) {
            toolBarViewGroup.removeWindow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // verifyPermissions is true only when every result is granted; in both cases the
        // dispatcher then decides whether to run the method, show the rationale or take the
        // never-ask path.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            RecordActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        } else {
            mToastUtil.showToast("权限申请失败!");
            RecordActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        }
    }


    /**
     * The last elapsed time from the toolbar, reset to "00:00" on each start.
     */
    private String mCurrentRecordTime = "00:00";


    @Override
    public boolean clickDown(int buttonId) {
        // Each case returns whether the button's new state took effect, so the toolbar can update
        // its own display.
        switch (buttonId) {
            case ViewKeys.CAST_ACTION_AUDIO:  //麦克风

                // Toggles the mic on the live recording, using mode 1 for on and 0 for off, and
                // keeps the checkbox in step.
                if (WindowStatues.isMicOpen) {
                    WindowStatues.isMicOpen = false;
                    ck_audio.setChecked(false);
                    PushUtils.setAudioMode(0);
                } else {
                    WindowStatues.isMicOpen = true;
                    PushUtils.setAudioMode(1);
                    ck_audio.setChecked(true);
                }
                return true;

            case ViewKeys.CAST_ACTION_START:  //开始
                // Calls startRecord directly, not through the dispatcher. The result is true once
                // a start path has set isRecord, and false if the storage check or the overlay
                // prompt stopped it first.
                startRecord();
                return WindowStatues.isRecord;
            case ViewKeys.CAST_ACTION_STOP:  //停止

                // On the main thread, stopRecord clears isRecord at once, so true here means the
                // stop happened.
                stopRecord();
                recordStatue(WindowStatues.isRecord);
                return !WindowStatues.isRecord;

            case ViewKeys.CAST_ACTION_PAUSE:  //暂停
                pauseRecord();
                return WindowStatues.isPause;

            case ViewKeys.CAST_ACTION_GO_ON:    //继续
                resumeRecord();
                return !WindowStatues.isPause;

            case ViewKeys.CAST_ACTION_CAMERA:  //摄像头

                // Reports true when the camera window is showing, including when it was already
                // open.
                cameraClick();
                return WindowStatues.isCameraShow;

        }
        // Any unknown button id reports false.
        return false;
    }


    @Override
    public void timeReturn(String time) {
        // Posted to the main thread because this callback may come from the recorder's thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mCurrentRecordTime = time;
                tv_time.setText(time);

            }
        });
    }

    public void setRecrodResultBack(IRecrodResultBack mRecrodResultBack) {
        this.mRecrodResultBack = mRecrodResultBack;
    }

    /**
     * Runs on every configuration change, such as rotation, while registered.
     */
    class MyBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // Re-measures the camera preview and adds the camera window again so its layout
            // matches the new orientation.
            if (cameraViewGroup != null && cameraViewGroup.getView() != null) {
                cameraViewGroup.measureTextureview();
                WindowUtils.creatWindow(RecordActivity.this, ViewKeys.CAMERA_WINDOW, cameraViewGroup.getLayoutParams(), cameraViewGroup);
            }

            // Maps the display rotation to 0 through 3. For example, turning the device to
            // ROTATION_90 sets rotation to 1, and ROTATION_270 sets it to 3.
            if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {

                RecordActivity.rotation = 0;
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {

                RecordActivity.rotation = 1;
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {

                RecordActivity.rotation = 2;
            } else if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {

                RecordActivity.rotation = 3;
            }

        }
    }


}
