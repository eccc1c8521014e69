/*
 * Full-screen pager for browsing, inspecting, deleting and uploading the video files in the
 * directory passed as the "directory" extra. The files are listed with FileUtils.getFileSort, and
 * each one gets a VideoPreviewFragment in the ViewPager; mIndex follows the selected page.
 * setTopBarName derives the current path and MD5 and hides the upload button when the database
 * already marks that file "over". Uploads go through AIDLUpLoadService, which is bound in onStart
 * and unbound in onStop; pressing upload before the bind completes defers task creation to
 * onServiceConnected.
 */
package com.veldatix.screenrecord2.readfile;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.activity.BaseActivity;
import com.veldatix.screenrecord2.aidlfileupload.param.UpLoadParam;
import com.veldatix.screenrecord2.aidlfileupload.service.AIDLUpLoadService;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.params.CheckFileParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.ServiceUploadListener;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.DeviceInfo;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;
import com.veldatix.screenrecord2.utils.FileUtils;
import com.veldatix.screenrecord2.utils.PermissionsDialog;
import com.veldatix.screenrecord2.utils.RecorderUtils;
import com.veldatix.screenrecord2.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoBrowserActivity extends BaseActivity {
    /**
     * Filled from the intent in checkIntentArgument; null or empty means the empty view is shown
     * and no pager is built.
     */
    private String mDirectory;
    private RelativeLayout mEmptyView;
    /**
     * Set only when mDirectory is non-empty; the delete handler rescans it, which is safe because
     * deletion needs a non-empty mFiles, and that in turn implies this was set.
     */
    private File mFile;
    private TextView topBarView;
    /**
     * The initial fragment list given to the adapter; after a delete, a freshly built list is
     * passed through updateList instead.
     */
    private List<Fragment> mFragments = new ArrayList<>();
    private VideoFragmentStatePagerAdapter mAdapter;
    private ViewPager mViewPager;
    private ToastUtil mToastUtil;
    /**
     * Stays -1 while no files exist, is 0 once files load, then follows the ViewPager position.
     */
    private int mIndex = -1; //表示当前视图
    /**
     * Remains null when no directory was given, which is why the click handlers check for null
     * before size.
     */
    private List<File> mFiles;
    private OperateFileUpload mOperateFileUpload;
    private String urlCheck;
    private String urlUpload;
    private String urlMerge;
    private TextView tv_upload;
    /**
     * The path and MD5 of the file on the selected page, refreshed by setTopBarName; an empty path
     * makes creatTask return without queuing anything.
     */
    private String currentFilePath="";
    private String currentFileMd5="";
    /**
     * Chunk size in bytes (2 × 1024 × 1024). The same value goes into the upload param and into
     * FileUtil.getChunks for the check request.
     */
    int blockLength = 2097152;
    /**
     * Set when upload is pressed before the service is bound, and consumed once in
     * onServiceConnected.
     */
    private boolean needUpload = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_browser);

        // Must run before initActivity, which reads mDirectory to decide between the empty view
        // and the pager.
        checkIntentArgument();
        initActivity();
    }

    private void initActivity() {
        // Created here, in onCreate, because onStart binds the service right afterwards and
        // onServiceConnected passes this listener to it.
        mServiceUploadListener = new MyServiceUploadListener();
        urlUpload = UrlConfig.domain + UrlConfig.UPLOAD_URL;
        urlCheck = UrlConfig.domain + UrlConfig.CHECK_URL;
        urlMerge = UrlConfig.domain + UrlConfig.MERGE_URL;
        mOperateFileUpload = OperateFileUpload.getInstance(this);
        mToastUtil = new ToastUtil(this);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mEmptyView = (RelativeLayout) findViewById(R.id.empty);
        tv_upload=(TextView)findViewById(R.id.upload);
        tv_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadClick();
            }
        });
        TextView backBtn = (TextView) findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView detail = (TextView) findViewById(R.id.detail);
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details and delete buttons both guard against a missing or empty list before
                // indexing with mIndex.
                if (mFiles == null || mFiles.size() == 0) {
                    mToastUtil.showToast("没有视频文件");
                } else {
                    showMetadataDialog(mIndex);
                }
            }
        });
        TextView delete = (TextView) findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFiles == null || mFiles.size() == 0) {
                    mToastUtil.showToast("没有视频文件");
                } else {
                    PermissionsDialog.getInstance().show(VideoBrowserActivity.this, "确定删除？", true, false, "确定", "取消", new PermissionsDialog.IPermissionClickCallback() {
                        @Override
                        public void onClickYes() {
                            // The upload record is removed by absolute path before the file
                            // itself, so no database row is left pointing at a deleted file.
                            mOperateFileUpload.deleteFileByAbsolutepath(mFiles.get(mIndex).getAbsolutePath());
                            RecorderUtils.deleteFile(mFiles.get(mIndex));
                            // Rescans the directory, so the list and the fragments are rebuilt
                            // from what is actually on disk.
                            mFiles = FileUtils.getFileSort(mFile.getAbsolutePath());

                            List<Fragment> fragments = new ArrayList<>();

                            for (int i = 0; i < mFiles.size(); i++) {

                                VideoPreviewFragment fragment = new VideoPreviewFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("path", mFiles.get(i).getPath());
                                fragment.setArguments(bundle);

                                fragments.add(fragment);

                            }

                            if (mFiles.size() == 0) {
                                showEmptyMsg();
                            }
                            mAdapter.updateList(fragments);

                            // mIndex is not changed here. If the last page was deleted, it now
                            // equals the size and the title is cleared: for example, deleting
                            // index 2 of 3 files leaves size 2, and 2 ≥ 2 gives an empty title.
                            tv_upload.setVisibility(View.VISIBLE);
                            setTopBarName();
                        }

                        @Override
                        public void onClickNo() {
                        }
                    });
                }
            }
        });

        // No directory was supplied, so the method returns before mFile, mFiles, the adapter or
        // topBarView are set.
        if (mDirectory == null || mDirectory.equals("")) { //无文件展示
            showEmptyMsg();
            return;
        }

        mFile = new File(mDirectory);
        mFiles = FileUtils.getFileSort(mFile.getAbsolutePath());
        if (mFiles.size() == 0) {
            showEmptyMsg();
        } else {
            // Looked up only when files exist; setTopBarName does nothing while this is null.
            topBarView = (TextView) findViewById(R.id.file_name);
            //文件存在
            mIndex = 0;
            setTopBarName();
            for (int i = 0; i < mFiles.size(); i++) {

                VideoPreviewFragment fragment = new VideoPreviewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("path", mFiles.get(i).getPath());
                fragment.setArguments(bundle);

                mFragments.add(fragment);

            }
            mAdapter = new VideoFragmentStatePagerAdapter(getSupportFragmentManager(), mFragments);
            mViewPager.setAdapter(mAdapter);
            mViewPager.addOnPageChangeListener(pageChangeListener);
        }
    }
    /**
     * Starting the service as well as binding it means it is not destroyed merely because this
     * activity unbinds in onStop. setPackage keeps the implicit action resolved within this app.
     */
    private void bindService() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.veldatix.ScreenRecord.service.AIDLUpLoadService");
        mIntent.setPackage(getPackageName());
        startService(mIntent);
        bindService(mIntent, mAIDLConnection, Context.BIND_AUTO_CREATE);
    }
    /**
     * When the service is not bound yet, this only binds it (without starting it) and raises
     * needUpload; otherwise the task for the current page is queued at once.
     */
    private void uploadClick() {
        if (mAidlUpLoadService == null) {
            Intent mIntent = new Intent();
            mIntent.setAction("com.veldatix.ScreenRecord.service.AIDLUpLoadService");
            mIntent.setPackage(getPackageName());
            bindService(mIntent, mAIDLConnection, Context.BIND_AUTO_CREATE);
            needUpload = true;
        } else {
            creatTask(currentFilePath,currentFileMd5);
        }
    }

    /**
     * Priority is passed through unchanged; without a bound service the request is dropped.
     */
    private void addUploadTask(UpLoadParam param, int priority) {
        if (mAidlUpLoadService != null) {
            mAidlUpLoadService.addUploadFile(param,priority);
        }
    }

    /**
     * Builds an UpLoadParam with the three endpoints, chunk size, path and MD5, and embeds a
     * fastjson-serialised CheckFileParam holding the file name, chunk count, device product ID and
     * MD5.
     */
    private void creatTask(String fileAbsolute, String filemd5) {
        if (TextUtils.isEmpty(fileAbsolute)) {
            return;
        }
        UpLoadParam param = new UpLoadParam();
        param.setBlockLength(blockLength);
        param.setUrlCheck(urlCheck);
        param.setUrlMerge(urlMerge);
        param.setUrlUpload(urlUpload);
        param.setFileAbsolute(fileAbsolute);
        String userid = PersonInfo.getInstance().getUserInfo(this).getUserId();
        param.setUserid(userid);
        File file=new File(fileAbsolute);
        CheckFileParam check = new CheckFileParam();
        check.setFilename(file.getName());
        check.setChunks(FileUtil.getChunks(file, blockLength));
        check.setSn(DeviceInfo.getProductID(this));
        check.setFilemd5(filemd5);
        check.setUserid(userid);
        String json = JSON.toJSONString(check);
        param.setCheckParamJson(json);
        param.setFilemd5(filemd5);
        addUploadTask(param, 10);
    }

    private void showEmptyMsg() {
        mViewPager.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void showImageContent() {
        mViewPager.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Reads the whole selected file to hash it on every page change. The hash and path become the
     * upload target and are used to look up an existing upload record.
     */
    private void setTopBarName() {
        if (topBarView != null) {
            if (mIndex < mFiles.size()) {
                currentFilePath=mFiles.get(mIndex).getPath();
                currentFileMd5 = MD5Util.getFileMD5( mFiles.get(mIndex));
                List<FileUploadEntity>  entities= mOperateFileUpload.queryFileUpload(currentFilePath,currentFileMd5);
                // The button is hidden only when exactly one matching record exists with status
                // "over". It is never re-shown here; onPageSelected and the delete set it visible
                // before calling this.
                if(entities!=null&&entities.size()==1){
                    FileUploadEntity entity = entities.get(0);
                    if ( entity.getStatus().equals( "over")) {
                       tv_upload.setVisibility(View.INVISIBLE);
                    }
                }
                String name = RecorderUtils.getFileName(currentFilePath);

                if (name != null) {
                    topBarView.setText(name);
                }
            } else {
                // Reached when mIndex has run past the list, which happens after the last page is
                // deleted.
                topBarView.setText("");
            }
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Visibility is reset before setTopBarName so that a file already uploaded on the
            // previous page does not leave the button hidden.
            mIndex = position;
            tv_upload.setVisibility(View.VISIBLE);
            setTopBarName();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * service 连接
     */
    private ServiceConnection mAIDLConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reacts to a lost connection by starting and binding the service again.
            Log.e("AIDLActivity", "onServiceDisconnected");
            bindService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the service returns its local MyBinder, so the binding
            // must stay in-process.
            mAidlUpLoadService = ((AIDLUpLoadService.MyBinder) service).getService();
            mAidlUpLoadService.setServiceUploadListener(mServiceUploadListener);
            // Completes an upload requested before the connection existed, then clears the flag so
            // it runs only once.
            if (needUpload) {
                creatTask(currentFilePath,currentFileMd5);
                needUpload = false;
            }
        }
    };

    /**
     * 上传结果监听
     */
    private ServiceUploadListener mServiceUploadListener;
    private AIDLUpLoadService mAidlUpLoadService;



    /**
     * Binding on every onStart and unbinding on every onStop ties the connection to the period
     * when the activity is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unBindService(mAIDLConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is registered only when files existed, but removing one that was never
        // added does nothing.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    private void checkIntentArgument() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing key falls back to the empty string, which initActivity treats the same
                // as null.
                mDirectory = bundle.getString("directory", "");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }



    /**
     * 视频详情
     */
    private void showMetadataDialog(int index) {
        // Rejects the -1 "no files" marker as well as indexes left out of range after a delete.
        if (index == -1 || index >= mFiles.size()) {
            return;
        }
        String path = mFiles.get(index).getPath();
        final Dialog videoMetaDataDialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_video_metadata, null);
        // Checked before metadata is read, so a missing or damaged file produces a toast instead
        // of a dialog.
        if (!RecorderUtils.checkVideoFile(path)) {
            mToastUtil.showToast("视频文件已被删除或损坏");
            return;
        }
        setVideoDialogData(view, path);
        videoMetaDataDialog.setContentView(view);
        WindowManager.LayoutParams params = videoMetaDataDialog.getWindow().getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        // Dialog width is a fraction of the display: on a 1920-pixel-wide display a tablet gets
        // 960 and anything else gets 1536.
        if (RecorderUtils.isTabletDevice(this)) {
            params.width = (int) (display.getWidth() * 0.5);
        } else {
            params.width = (int) (display.getWidth() * 0.8);
        }

        // A plain ColorDrawable with a dim amount of 0 removes the default dialog frame and the
        // darkening behind it.
        videoMetaDataDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        videoMetaDataDialog.getWindow().setDimAmount(0.0f);
        videoMetaDataDialog.show();
    }

    /**
     * Reads height, width, MIME type and duration with MediaMetadataRetriever and fills each into
     * its format string. The duration arrives in milliseconds and is converted with
     * RecorderUtils.ms2HMS.
     */
    private void setVideoDialogData(View view, String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String pathString = getResources().getString(R.string.video_path);
        TextView pathView = view.findViewById(R.id.path);
        pathView.setText(String.format(pathString, path));
        String mimeString = getResources().getString(R.string.video_mime);
        TextView mimeView = view.findViewById(R.id.mime);
        mimeView.setText(String.format(mimeString, mime));
        String heightString = getResources().getString(R.string.video_height);
        TextView heightView = view.findViewById(R.id.height);
        heightView.setText(String.format(heightString, height));
        String widthString = getResources().getString(R.string.video_width);
        TextView widthView = view.findViewById(R.id.width);
        widthView.setText(String.format(widthString, width));
        String durationString = getResources().getString(R.string.video_duration);
        TextView durationView = view.findViewById(R.id.duration);
        durationView.setText(String.format(durationString, RecorderUtils.ms2HMS(Integer.valueOf(duration))));
        String fileSizeString = getResources().getString(R.string.video_file_size);
        TextView fileSizeView = view.findViewById(R.id.file_size);
        String textSize = RecorderUtils.getFileSize(new File(path));
        fileSizeView.setText(String.format(fileSizeString, textSize));
    }
    /**
     * The upload listener is detached before the reference is dropped, so no upload callback
     * reaches this activity once it stops. The parameter shadows the field of the same name.
     */
    private void unBindService(ServiceConnection mAIDLConnection) {

        if (mAidlUpLoadService != null) {
            mAidlUpLoadService.setServiceUploadListener(null);
            mAidlUpLoadService = null;
        }
        if (mAIDLConnection != null) {
            unbindService(mAIDLConnection);
        }
    }


    /**
     * Turns service upload events into toasts; it keeps no state of its own.
     */
    class MyServiceUploadListener extends ServiceUploadListener {

        @Override
        public void onProgress(FileUploadEntity fileUploadEntity, long currentSize, long totalSize, float progress, long networkSpeed) {
        }

        @Override
        public void onFinish(FileUploadEntity fileUploadEntity, String t) {
            if (fileUploadEntity != null) {
                mToastUtil.showToast(fileUploadEntity.getName() + ":" + t);
                // The button is hidden only when the finished upload is the file shown on the
                // current page.
                if (fileUploadEntity.getAbsolutepath().equals(currentFilePath)){
                    tv_upload.setVisibility(View.INVISIBLE);
                }
            }
        }


        @Override
        public void onError(FileUploadEntity fileUploadEntity, String errorMsg) {
            // The file name prefix is added only when the service reports which entity failed.
            String str = "";
            if (fileUploadEntity != null) {
                str = fileUploadEntity.getName() + ":";
            }
            mToastUtil.showToast(str + errorMsg);

        }

        @Override
        public void onCancle() {

        }

        @Override
        public void onAllTaskEnd() {
            // Guarded because this callback may arrive without mToastUtil having been set.
            if (mToastUtil != null) {
                mToastUtil.showToast("上传任务全部完成!");
            }

        }
    }



}
