/*
 * Lists recorded video files from a folder and lets the user play, rename, delete, share or upload
 * them. Each file is merged with its stored record entry and its upload entry. onViewCreated
 * builds the views and starts a one-time background scan (MyRunnable), which posts its result to
 * the main thread and loads it into MyAdapter. User actions go to the ClickCallBack set by the
 * host, which answers through ActionOverCallBack so the adapter can update the row, and upload
 * progress, finish, error and cancel events are forwarded through the fragment to the adapter.
 * fragmentType, read from the arguments, decides which files are listed (all, uploaded, not
 * uploaded) and how upload events change the list, and the host must be a RecordFileActivity
 * because several paths cast getActivity() to it.
 */
package com.veldatix.screenrecord2.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.activity.LoginActivity;
import com.veldatix.screenrecord2.activity.RecordFileActivity;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.RecordFileEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateRecordFileload;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.readfile.vlc.VlcActivity;
import com.veldatix.screenrecord2.utils.FileProviderUtil;
import com.veldatix.screenrecord2.utils.FileUtils;
import com.veldatix.screenrecord2.utils.LoadingDialog;
import com.veldatix.screenrecord2.utils.LogUtils;
import com.veldatix.screenrecord2.utils.NetUtils;
import com.veldatix.screenrecord2.utils.PopuWindowUtil;
import com.veldatix.screenrecord2.utils.RecorderUtils;
import com.veldatix.screenrecord2.utils.ToastUtil;
import com.veldatix.screenrecord2.utils.okhttp.OkHttp;
import com.veldatix.screenrecord2.utils.okhttp.OkHttpCallBack;
import com.veldatix.screenrecord2.view.viewGroup.WindowStatues;
import com.bumptech.glide.Glide;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.UmengTool;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.SocializeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments bundle must carry rootPath and fragmentType. initView reads them with no null
 * check, so a fragment created without arguments fails when its view is built.
 */
public class BaseFileFragment extends BaseFragment {

    private TextView btn_record;//录制按钮
    private ImageView iv_record;//录制图片

    private LinearLayout ll_record;

    private ImageView iv_select_all;//全选按钮

    private LinearLayout ll_chooseall;

    protected RecyclerView recyclerView;

    protected MyAdapter myAdapter;//列表适配器

    protected LinearLayout ll_empty; //空布局

    protected TextView btn_all_delete; //删除按钮

    protected RelativeLayout rl_all;

    private LinearLayout ll_choose;

    protected LoadingDialog loadingDialog; //加载框

    protected OperateFileUpload mOperateFileUpload;//数据库
    private OperateRecordFileload mOperateRecordFileload;

    private ToastUtil mToastUtil;

    /**
     * Filled from the checked rows each time the batch delete button is pressed, and cleared again
     * once the host reports the result, so it only holds items during one delete round.
     */
    protected List<FileInfo> deleteItems; //批量删除的元素

    /**
     * Set by the host through setClickCallBack. While it is null, the upload, pause, single delete
     * and batch delete actions do nothing.
     */
    protected ClickCallBack clickCallBack;

    protected String rootPath; //文件路径
    /**
     * 0 lists every file, 1 only uploaded files and 2 the rest. The adapter also reads it to
     * decide whether a finished upload updates, removes or inserts a row.
     */
    protected int fragmentType = 0; //分类

    /**
     * Read by onBindViewHolder for every row, so a change only shows after a rebind, which
     * setItemStatues triggers with notifyDataSetChanged.
     */
    protected int itemStatues = 0; //item状态0显示管理按钮 1显示选择按钮

    /**
     * Lives on the fragment instance, so the automatic scan runs once per instance even if the
     * view is rebuilt. Later rescans must call scanItem directly.
     */
    private boolean isTaskStart = false;

    /**
     * Toggled by changeDelete and reset by initDeleteButton. The host reads it through isDeleted()
     * to learn which mode the list is in.
     */
    private boolean isDeleted = false; //判断是否为删除状态 默认为false 不删除

    /**
     * Loading dialog with an animated icon and no text, shown only while a share is running.
     * MyShareListener opens and closes it, and the host can close it through cancleDialog.
     */
    private AlertDialog dialog;

    private MyShareListener myShareListener;

    private PersonInfo personInfo;

    /**
     * Backing list handed to MyAdapter, which keeps the same reference. Changes made through the
     * adapter are therefore seen in this field too.
     */
    private List<FileInfo> fileInfos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.layout_recordfile, null);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before the scan starts. scanItem needs loadingDialog, and MyRunnable
        // later uses recyclerView, ll_empty, myAdapter, rootPath and fragmentType.
        initView(view);
        Log.e("startTime0", System.currentTimeMillis() + "");
        if (!isTaskStart) {
            scanItem();
            isTaskStart = true;
        }
    }

    public void scanItem() {
        // Shows the loading dialog, then reads the files and database on a new thread. The dialog
        // is dismissed by the main-thread post at the end of MyRunnable.run, or in onDestroyView
        // if the view goes first.
        loadingDialog.show(getContext(), true, false);
        // MyRunnable holds the fragment only weakly, so a running scan does not keep a destroyed
        // fragment reachable.
        new Thread(new MyRunnable(this)).start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scan may not have posted its result yet, so the dialog can still be showing when the
        // view is torn down.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void initView(View view) {
        // An empty tip hides the text, true starts the icon animation, and the last true makes the
        // dialog cancelable by the user.
        dialog = creatDialog(getContext(), "", true, true);
        myShareListener = new MyShareListener();
        personInfo = PersonInfo.getInstance();
        mOperateRecordFileload = OperateRecordFileload.getInstance(getContext());
        mOperateFileUpload = OperateFileUpload.getInstance(getContext());
        loadingDialog = new LoadingDialog();
        mToastUtil = new ToastUtil(getContext());

        deleteItems = new ArrayList<>();

        btn_record = (TextView) view.findViewById(R.id.btn_record);
        iv_record = (ImageView) view.findViewById(R.id.iv_record);
        ll_record = (LinearLayout) view.findViewById(R.id.ll_record);
        iv_select_all = (ImageView) view.findViewById(R.id.iv_select_all);
        ll_chooseall = (LinearLayout) view.findViewById(R.id.ll_chooseall);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
        btn_all_delete = (TextView) view.findViewById(R.id.btn_all_delete);
        rl_all = (RelativeLayout) view.findViewById(R.id.rl_all);
        ll_choose = (LinearLayout) view.findViewById(R.id.ll_choose);

        // The adapter starts empty and shares fileInfos. MyRunnable fills it later through
        // addAllItem.
        myAdapter = new MyAdapter(fileInfos);
        //加入分隔线，最后一个参数是分隔线颜色
        recyclerView.addItemDecoration(new RecyclerViewDivider(getContext(), 0, 1, getContext().getResources().getColor(R.color.grey)));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(myAdapter);

        // Sets the record bar from the shared WindowStatues flags, so the label matches the
        // recorder state whenever the view is rebuilt.
        changRecordButton(WindowStatues.isRecord, WindowStatues.isToolBarShow);

        ll_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RecordFileActivity) getActivity()).recordClick();
            }
        });

        // Toggles select-all from the button's own selected state. selectAllItem also recounts
        // chooseNum and reports it to the host.
        ll_chooseall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iv_select_all.isSelected()) {
                    selectAllItem(false);
                    iv_select_all.setSelected(false);
                } else {
                    selectAllItem(true);
                    iv_select_all.setSelected(true);
                }
                myAdapter.notifyDataSetChanged();
            }
        });

        btn_all_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt from the rows' checked flags on every press, so items from an earlier
                // round do not carry over.
                deleteItems.clear();
                for (FileInfo fileInfo1 : myAdapter.getData()) {
                    if (fileInfo1.isChecked)
                        deleteItems.add(fileInfo1);
                }
                // With nothing checked, pressing delete only leaves selection mode through the
                // host and shows no prompt.
                if (deleteItems.size() == 0) {
                    changeDeleteStatus();
                    return;
                }
                // The prompt includes the count; for example, three checked rows ask to confirm
                // deleting 3 files.
                PopuWindowUtil.showDeleteFileWindow(getContext(), rl_all, "删除后不能恢复，确定删除这" + deleteItems.size() + "个文件？", new PopuWindowUtil.TipsCallBack() {
                    @Override
                    public void clickYes() {
                        if (clickCallBack != null) {
                            // The host does the deletion and reports back. Rows are removed from
                            // the list only on success, but selection mode is left either way.
                            clickCallBack.batchDeleteCallBack(deleteItems, new ActionOverCallBack() {
                                @Override
                                public void callBack(boolean result) { //执行完成回调
                                    if (result)
                                        myAdapter.removeItem(deleteItems);
                                    deleteItems.clear();
                                    // When the last row is gone, the list is hidden and the empty
                                    // layout is shown in its place.
                                    if (myAdapter.getData().size() == 0) {
                                        recyclerView.setVisibility(View.GONE);
                                        ll_empty.setVisibility(View.VISIBLE);
                                    }
                                    changeDeleteStatus();
                                }
                            });
                        }
                    }

                    @Override
                    public void clickNo() {

                    }
                });
            }
        });
        // Read last, after the listeners are set. A missing arguments bundle makes getArguments()
        // return null and this line throws.
        Bundle bundle = getArguments();
        rootPath = bundle.getString("rootPath");
        fragmentType = bundle.getInt("fragmentType");
    }

    /**
     * Clears the mode flag and hides the choose bar. It does not change item state, the record bar
     * or the checked flags, unlike changeDelete.
     */
    public void initDeleteButton() {
        isDeleted = false;
        ll_choose.setVisibility(View.GONE);
    }

    /**
     * The result depends only on isToolBarShow. With the toolbar shown, both branches give the
     * stop label and icon; without it, both give the start label and icon. For example, isRecord
     * true with isToolBarShow false still shows the start label.
     */
    public void changRecordButton(boolean isRecord, boolean isToolBarShow) {
        if (!isRecord && !isToolBarShow) {//不录制状态
            btn_record.setText("我要录制");
            iv_record.setImageResource(R.drawable.icon_startrecord);
        } else if (isRecord && isToolBarShow) {//录制状态
            btn_record.setText("退出录制");
            iv_record.setImageResource(R.drawable.icon_stoprecord);
        } else if (!isRecord && isToolBarShow) {
            btn_record.setText("退出录制");
            iv_record.setImageResource(R.drawable.icon_stoprecord);
        } else {
            btn_record.setText("我要录制");
            iv_record.setImageResource(R.drawable.icon_startrecord);
        }

    }

    /**
     * Selection mode is left by calling the host's clickManager rather than by changing the views
     * here.
     */
    private void changeDeleteStatus() {
        ((RecordFileActivity) getActivity()).clickManager();
    }

    /**
     * Switches between normal mode (item state 0, record bar shown) and selection mode (item state
     * 1, choose bar shown). Leaving selection mode also unchecks every row, which reports a count
     * of zero to the host.
     */
    public void changeDelete() {
        if (isDeleted) {
            setItemStatues(0);
            ll_choose.setVisibility(View.GONE);
            ll_record.setVisibility(View.VISIBLE);
            selectAllItem(false);
            isDeleted = false;
        } else {
            setItemStatues(1);
            ll_choose.setVisibility(View.VISIBLE);
            ll_record.setVisibility(View.GONE);
            isDeleted = true;
        }
    }

    public void cancleDialog(){
        // Lets the host close the share progress dialog from outside the share callbacks.
        SocializeUtils.safeCloseDialog(dialog);
    }

    /**
     * Every row is rebound, so each one picks up the new mode together.
     */
    public void setItemStatues(int statues) { //item状态0 显示管理图标 1 显示选择框
        itemStatues = statues;
        myAdapter.notifyDataSetChanged();
    }

    //全选item
    public void selectAllItem(boolean checked) {
        // The null check covers calls made before initView has built the adapter.
        if (myAdapter != null) {
            myAdapter.selectAllItem(checked);
            myAdapter.notifyDataSetChanged();
        }

    }

    public void setClickCallBack(ClickCallBack clickCallBack) {
        this.clickCallBack = clickCallBack;
    }

    //上传进度回调，转交给适配器
    public void onProgress(FileUploadEntity fileUploadEntity, long currentSize, long totalSize, float progress, long networkSpeed) {
        // Upload events from outside reach the list through these forwarders. Events that arrive
        // before initView are dropped because myAdapter is still null.
        if (myAdapter != null) {
            myAdapter.onProgress(fileUploadEntity, currentSize, totalSize, progress, networkSpeed);
        }
    }

    public void onFinish(FileUploadEntity fileUploadEntity, String t) {
        if (myAdapter != null) {
            myAdapter.onFinish(fileUploadEntity, t);
        }
    }

    public void onError(FileUploadEntity fileUploadEntity, String errorMsg) {
        if (myAdapter != null) {
            myAdapter.onError(fileUploadEntity, errorMsg);
        }
    }

    public void onAllTaskEnd() {
        if (myAdapter != null) {
            myAdapter.onAllTaskEnd();
        }
    }

    public void onCancle() {
        if (myAdapter != null) {
            myAdapter.onCancle();
        }
    }

    /**
     * Implemented by the host, which does the real file, database or upload work. The host must
     * call the given ActionOverCallBack with the outcome, because the adapter's upload and pause
     * actions stay blocked until it does.
     */
    public interface ClickCallBack {
        void batchDeleteCallBack(List<FileInfo> deleteItems, ActionOverCallBack actionOverCallBack); //批量删除文件回调

        void uploadClickCallBack(FileInfo fileInfo, ActionOverCallBack actionOverCallBack); //点击上传回调

        void pauseClickCallBack(FileInfo fileInfo, ActionOverCallBack actionOverCallBack); //点击暂停回调

        void singleDeleteCallBack(FileInfo fileInfo, ActionOverCallBack actionOverCallBack); //删除单个文件回调

    }

    /**
     * After each asynchronous result, rows are found again by file path instead of by the position
     * captured at bind time.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.Holder> {
        private List<FileInfo> fileInfos;
        /**
         * Count of checked rows that is reported to the host. setChooseNum recomputes it from
         * scratch, and each row tap adjusts it by one.
         */
        private int chooseNum = 0;

        public MyAdapter(List<FileInfo> fileInfos) {
            this.fileInfos = fileInfos;
            myShareListener = new MyShareListener();
        }

        @Override
        public BaseFileFragment.MyAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, as RecyclerView
            // attaches holders itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_recordfile_item, parent, false);
            Holder viewHolder = new Holder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // These copies let the click listeners below capture this bind's position and item. A
            // later bind of the same holder installs new listeners over them.
            final int index = position;
            final FileInfo fileInfo = fileInfos.get(position);
            // A row whose item, path or size text is missing is removed from the backing list
            // during binding, and this holder is not filled.
            if (fileInfo == null || fileInfo.getFilePath() == null || fileInfo.getFileSize() == null) {
                fileInfos.remove(position); //数据不完整的item直接移除
                return;
            }

            holder.tv_filename.setText(fileInfo.getFileName());
            holder.tv_creat_time.setText(fileInfo.getFileModifyTime());
            holder.tv_filesize.setText(fileInfo.getFileSize());
            holder.tv_recordTime.setText(fileInfo.getFileRecordLong());
            // The thumbnail is loaded from the stored image path. The black shape is shown while
            // it loads and if loading fails.
            Glide.with(getContext())
                    .load(Uri.fromFile(new File(fileInfo.getImagePath())))
                    .crossFade()  //淡入淡出
                    .error(R.drawable.shape_black)
                    .placeholder(R.drawable.shape_black)
                    .into(holder.iv_pic);
            holder.iv_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //转到播放界面
                    Intent intent = new Intent(mActivity, VlcActivity.class);
                    intent.putExtra("url", "file://" + fileInfo.getFilePath());
                    startActivity(intent);
                    // Passing zero for both animation resources turns off the activity switch
                    // animation.
                    mActivity.overridePendingTransition(0, 0);
                }
            });

            // Item layouts differ in which buttons they contain, so each optional view is
            // null-checked before a listener is attached.
            if (holder.iv_changeFile != null) { //修改文件名
                holder.iv_changeFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickChangeFile(fileInfo, index);
                    }
                });
            }

            if (holder.iv_delete != null) { //删除按钮
                holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickDeleteFile(fileInfo);
                    }
                });
            }

            if (holder.iv_share != null) { //分享
                holder.iv_share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickShare(fileInfo);
                    }
                });

            }

            if (holder.iv_manager_icon != null) { //管理窗口
                holder.iv_manager_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickManagerWindow(view, fileInfo, index, fileInfo.getUploadStatues());
                    }
                });
            }

            // The action depends on the row's state: 0 starts an upload, 1 only shows a toast, and
            // 2 pauses. Any other value does nothing.
            if (holder.iv_upload != null) { //上传按钮
                holder.iv_upload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fileInfo.getUploadStatues() == 0) {
                            clickUpStatusStart(fileInfo);
                        } else if (fileInfo.getUploadStatues() == 1) {
                            mToastUtil.showToast("视频已上传!");
                        } else if (fileInfo.getUploadStatues() == 2) {
                            clickUpStatusPause(fileInfo);
                        }
                    }
                });
            }

            // The badge is reset to visible with the white background before the state branches,
            // so a recycled holder does not keep the look of the row it showed before.
            holder.tv_statues.setVisibility(View.VISIBLE);
            holder.tv_statues.setBackground(getResources().getDrawable(R.drawable.textview_white_bg1));
            //item状态改变
            if (fileInfo.getUploadStatues() == 1) {
                // Only on a pad whose layout has the status icon does the icon get its own click
                // action. Otherwise only the upStatusCanClick flag is set.
                if (holder.iv_upstatues != null && MyApp.isPad()){
                    holder.iv_upstatues.setEnabled(true);
                    holder.iv_upstatues.setImageResource(R.drawable.icon_item_upload);
                    holder.iv_upstatues.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mToastUtil.showToast("视频已上传!");
                        }
                    });
                }else {
                    upStatusCanClick = false;
                }
                holder.tv_statues.setText("已上传");
                holder.tv_statues.setBackground(getResources().getDrawable(R.drawable.textview_yellow_bg));
            } else if (fileInfo.getUploadStatues() == 2) {
                holder.tv_statues.setText("等待中...");
                holder.tv_statues.setBackground(getResources().getDrawable(R.drawable.textview_white_bg1));
                if (holder.iv_upstatues != null && MyApp.isPad()){
                    holder.iv_upstatues.setImageResource(R.drawable.icon_item_upload);
                    holder.iv_upstatues.setEnabled(true);
                    holder.iv_upstatues.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickUpStatusPause(fileInfo);
                        }
                    });
                }else {
                    upStatusCanClick = true;
                }
            } else {
                holder.tv_statues.setVisibility(View.INVISIBLE);
                // Any status other than 1 and 2 is treated as not uploaded: the badge is hidden
                // and the pad icon starts an upload.
                if (holder.iv_upstatues != null && MyApp.isPad()){
                    holder.iv_upstatues.setImageResource(R.drawable.icon_item_upload);
                    holder.iv_upstatues.setEnabled(true);
                    holder.iv_upstatues.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickUpStatusStart(fileInfo);
                        }
                    });
                }else {
                    upStatusCanClick = true;
                }
            }

            //根据itemStatues状态做出界面改变
            if (itemStatues == 0) { //管理状态
                // Normal mode shows whichever manager area the layout has, hides the checkbox, and
                // clears the row click listener so a recycled holder stops toggling selection.
                if (holder.ll_manager != null) { //显示manager
                    holder.ll_manager.setVisibility(View.VISIBLE);
                } else if (holder.ll_manager_icon != null) {
                    holder.ll_manager_icon.setVisibility(View.VISIBLE);
                }
                holder.iv_choose.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(null);
            } else { //选择状态
                // Selection mode hides the manager area, shows the checkbox, and makes the whole
                // row the toggle.
                if (holder.ll_manager != null) { //不显示manager
                    holder.ll_manager.setVisibility(View.INVISIBLE);
                } else if (holder.ll_manager_icon != null) {
                    holder.ll_manager_icon.setVisibility(View.INVISIBLE);
                }
                holder.iv_choose.setVisibility(View.VISIBLE);

                // The checkbox is set from the item's flag, so a selection survives rebinding and
                // scrolling.
                holder.iv_choose.setSelected(fileInfo.isChecked());
                // Each tap flips the row's flag. Unchecking always clears select-all, while
                // checking sets select-all only if every row is now checked. chooseNum moves by
                // one and is sent to the host.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.iv_choose.isSelected()) {
                            fileInfo.setChecked(false);
                            holder.iv_choose.setSelected(false);
                            iv_select_all.setSelected(false);
                            chooseNum--;
                        } else {
                            fileInfo.setChecked(true);
                            holder.iv_choose.setSelected(true);
                            if (checkAllChecked())
                                iv_select_all.setSelected(true);
                            else
                                iv_select_all.setSelected(false);
                            chooseNum++;
                        }
                        ((RecordFileActivity) getActivity()).setChooseNum(chooseNum);
                    }
                });

            }
            // The progress bar is shown only for status 2 and is filled with the stored
            // percentage, truncated to an int.
            if (fileInfo.getUploadStatues() == 2) { //上传中
                holder.pb.setVisibility(View.VISIBLE);
                holder.pb.setProgress((int) fileInfo.getProgress());//百分比
                // The truncation decides the badge text. For example, a progress of 0.4 becomes 0
                // and keeps the waiting text, while 1.0 becomes 1 and switches it to the uploading
                // text.
                if ((int) fileInfo.getProgress() > 0)
                    holder.tv_statues.setText("正在上传...");
            } else if (fileInfo.getUploadStatues() == 0 || fileInfo.getUploadStatues() == 1) { //未上传 或者 已上传
                holder.pb.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Shared guard for start and pause on every row. It is set false when a request goes to
         * the host and true again in the host's callback, so further taps are ignored until the
         * host answers.
         */
        private boolean canClick = true; //暂停 或 上传
        private boolean upStatusCanClick = true; //平板上传

        /**
         * On a successful pause the row is found again by path and set back to status 0. A failed
         * pause leaves the row unchanged but still releases canClick.
         */
        private void clickUpStatusPause(FileInfo fileInfo) { //暂停上传
            if (clickCallBack != null && canClick) {
                canClick = false;
                clickCallBack.pauseClickCallBack(fileInfo, new ActionOverCallBack() {
                    @Override
                    public void callBack(boolean result) {
                        if (result) { //暂停成功
                            int index = -1;
                            for (int i = 0; i < fileInfos.size(); i++) {
                                FileInfo fileInfo1 = fileInfos.get(i);
                                if (fileInfo.getFilePath().equals(fileInfo1.getFilePath())) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index != -1) {
                                fileInfos.get(index).setUploadStatues(0);
                                notifyItemChanged(index);
                            }
                        }
                        canClick = true;
                    }
                });
            }
        }

        /**
         * Requires a logged-in user; otherwise it shows a toast and opens the login screen.
         * Network type 2 or 3 asks for confirmation with a mobile data warning, type 1 uploads at
         * once, and any other type does nothing.
         */
        private void clickUpStatusStart(FileInfo fileInfo) { //开始上传
            if (personInfo.isIslogIn(mActivity)) { //判断是否登录
                int type = NetUtils.getNetType(getContext());
                if (type == 2 || type == 3) {
                    PopuWindowUtil.showTipsWindow(getContext(), rl_all, -1, new String[]{"正在使用4G网络,上传视频会消耗数据流量!", "取消", "继续"}, new PopuWindowUtil.TipsCallBack() {
                        @Override
                        public void clickYes() {
                            upFile(fileInfo);
                        }

                        @Override
                        public void clickNo() {
                        }
                    });
                } else if (type == 1) {
                    upFile(fileInfo);
                }
            } else {
                showToast("登录状态才能上传文件!");
                startActivity(new Intent(getContext(), LoginActivity.class));
            }
        }

        /**
         * On success the row becomes status 2 with zero progress and a 0/s speed. It then shows
         * the waiting text until the first progress event above zero.
         */
        private void upFile(FileInfo fileInfo) {
            if (clickCallBack != null && canClick) { //添加到上传队列中
                canClick = false;
                clickCallBack.uploadClickCallBack(fileInfo, new ActionOverCallBack() {
                    @Override
                    public void callBack(boolean result) {
                        if (result) { //加入队列成功
                            int index = -1;
                            for (int i = 0; i < fileInfos.size(); i++) {
                                FileInfo fileInfo1 = fileInfos.get(i);
                                if (fileInfo.getFilePath().equals(fileInfo1.getFilePath())) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index != -1) {
                                FileInfo fileInfo1 = fileInfos.get(index);
                                fileInfo1.setUploadStatues(2); //开始上传
                                fileInfo1.setProgress(0f);
                                fileInfo1.setSpeed("0/s");
                                notifyItemChanged(index);
                            }
                        }
                        canClick = true;
                    }
                });
            }
        }

        /**
         * Renaming is refused while the upload entry's status is on. Otherwise the dialog gets the
         * row's current position from indexOf rather than the index parameter.
         */
        private void clickChangeFile(FileInfo fileInfo, final int index) { //修改文件名
            FileUploadEntity fileUploadEntity = mOperateFileUpload.queryFileUpload(fileInfo.getFilePath());
            if (fileUploadEntity != null && fileUploadEntity.getStatus().equals("on"))
                mToastUtil.showToast("该文件正在上传，不能编辑文件名!");
            else
                changeFileDialog(fileInfo.getFilePath(), fileInfos.indexOf(fileInfo));
        }

        /**
         * After confirmation the host deletes the file. On success the row is found by path and
         * removed, and because the loop has no break, index ends as the last row with that path.
         */
        private void clickDeleteFile(final FileInfo fileInfo) { //删除文件
            PopuWindowUtil.showDeleteFileWindow(getContext(), rl_all, "确定删除?", new PopuWindowUtil.TipsCallBack() {
                @Override
                public void clickYes() {
                    if (clickCallBack != null)
                        clickCallBack.singleDeleteCallBack(fileInfo, new ActionOverCallBack() {
                            @Override
                            public void callBack(boolean result) {
                                if (result) {
                                    int index = -1;
                                    for (int i = 0; i < fileInfos.size(); i++) {
                                        FileInfo fileInfo1 = fileInfos.get(i);
                                        if (fileInfo.getFilePath().equals(fileInfo1.getFilePath())) {
                                            index = i;
                                        }
                                    }
                                    if (index != -1) {
                                        fileInfos.remove(fileInfo);
                                        notifyItemRemoved(index);
                                    }
                                }
                            }
                        });
                }

                @Override
                public void clickNo() {

                }
            });
        }

        /**
         * The share popup offers two routes: sending the video file itself through the system
         * chooser, or asking the server for a link and passing it to the Umeng share flow.
         */
        private void clickShare(FileInfo fileInfo) { //分享文件
            PopuWindowUtil.shareChooseWindowCenter(getContext(), rl_all, fileInfo, new PopuWindowUtil.ShareCallBack() {
                @Override
                public void shareFile(FileInfo fileInfo) { //分享文件
                    Intent share = new Intent(Intent.ACTION_SEND);
                    // The stream extra holds the URI that FileProviderUtil builds for the file,
                    // and the type admits any video format.
                    share.putExtra( //存储分享文件路径
                            Intent.EXTRA_STREAM,
                            FileProviderUtil.getUriForFile(getContext(), new File(fileInfo.getFilePath())));
                    share.setType("video/*");
                    ((Activity) getContext()).startActivity(Intent.createChooser(share, fileInfo.getFileName()));
                }

                @Override
                public void shareUrl(FileInfo fileInfo) { //分享链接
                    // Link sharing needs status 1 and a logged-in user. Each failed condition
                    // shows a toast, and the not-logged-in case also opens the login screen.
                    if (fileInfo.getUploadStatues() == 1) { //已上传

                        if (personInfo.isIslogIn(mActivity)) {
                            // The request sends one form field, info, holding a JSON object with
                            // the file's hash from MD5Util and the user id. If a put fails, the
                            // object is sent with whatever was added before the failure.
                            FormBody.Builder builder = new FormBody.Builder();
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("filemd5", MD5Util.getFileMD5(new File(fileInfo.getFilePath())));
                                jsonObject.put("userid", personInfo.getUserInfo(mActivity).getUserId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            builder.add("info", jsonObject.toString());

                            OkHttp.sPostAsync(UrlConfig.domain + UrlConfig.SHARE_CODE, builder.build(), new OkHttpCallBack() {
                                @Override
                                public void onResponse(final String result) {
                                    // Handling of the reply is posted with runOnUiThread before
                                    // any popup or toast touches the views.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                // errcode 0 means the reply carries a url, which
                                                // opens the share-target popup. Any other code shows
                                                // a toast, and a reply that lacks these fields or is
                                                // not JSON shows the request error toast.
                                                int code = jsonObject.getInt("errcode");
                                                if (code == 0) {
                                                    String url = jsonObject.getString("url");
                                                    PopuWindowUtil.shareUrlWindow(getContext(), rl_all, url, new PopuWindowUtil.ShareUrlCallBack() {
                                                        @Override
                                                        public void shareMethod(String tag, String url) {
                                                            playShareUrl(tag, url);
                                                        }
                                                    });
                                                } else {
                                                    showToast("当前账号下无法分享链接!");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                showToast("服务器请求异常!");
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    super.onFailure(e);
                                    showToast("服务器请求异常!");
                                }
                            });
                        } else {
                            showToast("登录状态才能分享文件链接!");
                            startActivity(new Intent(getContext(), LoginActivity.class));
                        }

                    } else {
                        showToast("微课上传成功才能分享链接!");
                    }
                }
            });
        }

        /**
         * The popup reports 1 for delete, 2 for rename and 3 for share. Any other code does
         * nothing.
         */
        private void clickManagerWindow(View view, FileInfo fileInfo, int index, int upStatues) { //管理弹窗
            PopuWindowUtil.managerButtonWindow(getContext(), view, new PopuWindowUtil.ManagerCallBack() {
                @Override
                public void managerMethod(int statues) { //删除 1 修改 2 分享 3
                    switch (statues) {
                        case 1:
                            clickDeleteFile(fileInfo);
                            break;
                        case 2:
                            clickChangeFile(fileInfo, index);
                            break;
                        case 3:
                            clickShare(fileInfo);
                            break;
                    }
                }
            });
        }

        /**
         * Recounts the checked rows and sends the count to the host; for example, three checked
         * rows out of five report 3.
         */
        private void setChooseNum() {
            chooseNum = 0;
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.isChecked()) {
                    chooseNum++;
                }
            }
            ((RecordFileActivity) getActivity()).setChooseNum(chooseNum);
        }

        @Override
        public int getItemCount() {
            return fileInfos.size();
        }

        public List<FileInfo> getData() {
            return fileInfos;
        }

        /**
         * Removes the given items with List.removeAll, so matching follows FileInfo equality. No
         * RecyclerView notify is sent from here.
         */
        public void removeItem(List<FileInfo> fileInfos1) {
            fileInfos.removeAll(fileInfos1);
        }

        /**
         * Replaces the contents in place rather than swapping the list, so the fragment field and
         * the adapter keep sharing one list. Callers must notify.
         */
        public void addAllItem(List<FileInfo> fileInfos1) {
            fileInfos.clear();
            fileInfos.addAll(fileInfos1);
        }

        /**
         * 判断是否全部选中
         */
        private boolean checkAllChecked() {
            for (FileInfo fileInfo : fileInfos) {
                if (!fileInfo.isChecked())
                    return false;
            }
            return true;
        }

        //全选或全不选
        public void selectAllItem(boolean checked) {
            for (FileInfo fileInfo : fileInfos) {
                fileInfo.setChecked(checked);
            }
            setChooseNum();
        }

        /**
         * Looks up every view that any item layout may contain. Ids missing from a layout give
         * null fields, which onBindViewHolder checks for the optional views.
         */
        class Holder extends RecyclerView.ViewHolder {
            private ImageView iv_pic; //缩略图
            private TextView tv_recordTime;//录制时长
            private TextView tv_filesize; //文件大小
            private TextView tv_filename; //文件名称
            private TextView tv_creat_time; //创建时间

            private ProgressBar pb; //上传进度条

            private ImageView iv_upstatues; //上传状态图标
            private ImageView iv_choose;//选择框

            //左右上传删除
            private ImageView iv_delete;  //删除图标
            private ImageView iv_share;//分享
            private ImageView iv_changeFile; //修改文件名

            //上传状态对应文字信息
            private TextView tv_statues; //上传 等待 完成

            private ImageView iv_manager_icon; //管理按钮
            private ImageView iv_upload; //上传按钮
            private LinearLayout ll_manager_icon;
            private LinearLayout ll_manager; //管理按钮

            Holder(View itemView) {
                super(itemView);
                iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);
                tv_recordTime = (TextView) itemView.findViewById(R.id.tv_recordTime); //录制时长
                tv_filesize = (TextView) itemView.findViewById(R.id.tv_filesize);
                tv_filename = (TextView) itemView.findViewById(R.id.tv_filename);
                tv_creat_time = (TextView) itemView.findViewById(R.id.tv_creat_time);
                pb = (ProgressBar) itemView.findViewById(R.id.pb);
                iv_upstatues = (ImageView) itemView.findViewById(R.id.iv_upstatues);
                //是否选择管理 共用一个itemView
                iv_choose = (ImageView) itemView.findViewById(R.id.iv_choose);

                //从右往左的左右三个管理图标
                iv_delete = (ImageView) itemView.findViewById(R.id.iv_delete);  //删除图标
                iv_delete = (ImageView) itemView.findViewById(R.id.iv_delete);
                iv_changeFile = (ImageView) itemView.findViewById(R.id.iv_changeFile);
                iv_share = (ImageView) itemView.findViewById(R.id.iv_share); //分享

                tv_statues = (TextView) itemView.findViewById(R.id.tv_statues); //上传等待完成

                iv_manager_icon = (ImageView) itemView.findViewById(R.id.iv_manager_icon); // 管理按钮
                iv_upload = (ImageView) itemView.findViewById(R.id.iv_upload); // 上传按钮
                ll_manager_icon = (LinearLayout) itemView.findViewById(R.id.ll_manager_icon);
                ll_manager = (LinearLayout) itemView.findViewById(R.id.ll_manager);  //管理按钮
            }
        }

        public List<FileInfo> getFileInfos() {
            return fileInfos;
        }

        /**
         * These two change only the list. The caller is responsible for any RecyclerView notify.
         */
        public void addItem(int position, FileInfo fileInfo) {
            fileInfos.add(position, fileInfo);
        }

        public void removeItem(int position) {
            fileInfos.remove(position);
        }

        /**
         * Only list types 0 and 2 track progress. The row is found by path and its status is
         * forced to 2. If its holder is on screen, the bar and badge are updated in place, which
         * avoids a full rebind on every event.
         */
        public void onProgress(FileUploadEntity fileUploadEntity, long currentSize, long totalSize, float progress, long networkSpeed) {
            if (fileUploadEntity == null)
                return;
            if (fragmentType == 0 || fragmentType == 2) { //全部 or 未上传 进度条更新
                int index = -1;
                for (int i = 0; i < fileInfos.size(); i++) {
                    FileInfo fileInfo = fileInfos.get(i);
                    if (fileUploadEntity.getAbsolutepath().equals(fileInfo.getFilePath())) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    FileInfo fileInfo = fileInfos.get(index);
                    fileInfo.setUploadStatues(2);
                    // Stored as a percentage capped at 100; for example, 0.37 becomes 37 and 1.02
                    // becomes 100.
                    fileInfo.setProgress(progress * 100 >= 100 ? 100 : progress * 100);
                    // The speed is formatted with the platform file size formatter and suffixed
                    // with /s.
                    String speed = Formatter.formatFileSize(getContext(), networkSpeed);
                    fileInfo.setSpeed(speed + "/s");
                    LogUtils.e("onProgress", "" + fileInfo.getProgress());
                    // findViewHolderForAdapterPosition returns null for rows that are not laid
                    // out. Their stored progress shows when they are next bound.
                    Holder viewHolder = (Holder) recyclerView.findViewHolderForAdapterPosition(index);
                    if (viewHolder != null && viewHolder.pb != null && viewHolder.tv_statues != null) {
                        // If the bar was hidden, a rebind of the row is also requested so the rest
                        // of the row matches status 2.
                        if (viewHolder.pb.getVisibility() != View.VISIBLE) {
                            viewHolder.pb.setVisibility(View.VISIBLE);
                            notifyItemChanged(index);
                        }
                        if (fileInfo.getProgress() > 0)
                            viewHolder.tv_statues.setText("正在上传...");
                        viewHolder.pb.setProgress((int) fileInfo.getProgress()); //进度条更新
                        return;
                    }
                }
            }
        }


        /**
         * List type 0 marks the row as uploaded and type 2 drops it. Any other type builds a new
         * row from the record table and inserts it at the top.
         */
        public void onFinish(FileUploadEntity fileUploadEntity, String t) { //全部界面更新状态 未上传界面移除 已上传界面新增
            if (fileUploadEntity != null) {
                if (fragmentType == 0 || fragmentType == 2) { //首页  未上传状态改变
                    int index = -1;
                    for (int i = 0; i < fileInfos.size(); i++) {
                        FileInfo fileInfo = fileInfos.get(i);
                        if (fileUploadEntity.getAbsolutepath().equals(fileInfo.getFilePath())) {
                            index = i;
                            break;
                        }
                    }
                    if (index != -1) {
                        FileInfo fileInfo = fileInfos.get(index);

                        if (fragmentType == 0) { //所有视频
                            fileInfo.setUploadStatues(1);
                            notifyItemChanged(index);
                        } else if (fragmentType == 2) { //未上传 归档
                            fileInfos.remove(fileInfo);
                            notifyItemRemoved(index);
                        }

                    }
                } else { //已上传界面 直接新增item
                    // A path with no record entry adds nothing. The size text is computed from the
                    // file on disk at this moment.
                    RecordFileEntity recordFileEntity = mOperateRecordFileload.queryRecordFile(fileUploadEntity.getAbsolutepath());
                    if (recordFileEntity != null) {
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setFileModifyTime(recordFileEntity.getFileModifyTime());
                        fileInfo.setFileName(recordFileEntity.getName());
                        fileInfo.setFilePath(recordFileEntity.getAbsolutepath());
                        fileInfo.setImagePath(recordFileEntity.getImagePath());
                        fileInfo.setFileSize(FileUtils.translateFileSize(getContext(), new File(recordFileEntity.getAbsolutepath())));
                        fileInfo.setFileRecordLong(recordFileEntity.getFileRecordLong());
                        fileInfo.setProgress(100f);
                        fileInfo.setUploadStatues(1);

                        fileInfos.add(0, fileInfo); //添加到首位
                        notifyItemInserted(0);
                    }
                }
            }
        }

        /**
         * A failed upload returns the row to status 0 in list types 0 and 2. Other list types
         * ignore errors.
         */
        public void onError(FileUploadEntity fileUploadEntity, String errorMsg) {
            LogUtils.e("errorItem", errorMsg);
            if (fileUploadEntity == null)
                return;
            if (fragmentType == 0 || fragmentType == 2) { //全部 or 未上传 状态重置
                int index = -1;
                for (int i = 0; i < fileInfos.size(); i++) {
                    FileInfo fileInfo = fileInfos.get(i);
                    if (fileUploadEntity.getAbsolutepath().equals(fileInfo.getFilePath())) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    fileInfos.get(index).setUploadStatues(0); //恢复为未上传
                    notifyItemChanged(index);
                }
            }
        }

        public void onAllTaskEnd() {

        }

        /**
         * Any row still at status 2 goes back to 0, and every row is rebound. Rows at status 1
         * keep their state.
         */
        public void onCancle() {
            for (FileInfo fileInfo : fileInfos) { //重置状态
                if (fileInfo.getUploadStatues() == 2)
                    fileInfo.setUploadStatues(0);
            }
            notifyDataSetChanged();
        }

        /**
         * Builds a web share with a fixed title, thumbnail and description, then picks the target
         * from the tag chosen in the popup. A tag matching none of the five checks leaves
         * share_media null.
         */
        private void playShareUrl(String shareWay, String shareUrl) {
            UMWeb web = new UMWeb(shareUrl);
            web.setTitle("晨光课堂");//标题
            web.setThumb(new UMImage(getContext(), R.drawable.icon_share));  //缩略图
            web.setDescription("快来看看我录制的微课视频吧!");//描述
            ShareContent shareContent = new ShareContent();
            shareContent.mMedia = web;
            SHARE_MEDIA share_media = null;
            if (shareWay.equals("QQ")) {
                share_media = SHARE_MEDIA.QQ.toSnsPlatform().mPlatform;
            } else if (shareWay.equals("QZONE")) {
                share_media = SHARE_MEDIA.QZONE.toSnsPlatform().mPlatform;
            } else if (shareWay.equals("WEIXIN")) {
                share_media = SHARE_MEDIA.WEIXIN.toSnsPlatform().mPlatform;
            } else if (shareWay.equals("WXCIRCLE")) {
                share_media = SHARE_MEDIA.WEIXIN_CIRCLE.toSnsPlatform().mPlatform;
            } else if (shareWay.equals("SINA")) {
                share_media = SHARE_MEDIA.SINA.toSnsPlatform().mPlatform;
            }
            // Progress and outcome of the share go to myShareListener, which opens and closes the
            // dialog and shows the toasts.
            new ShareAction(getActivity()).withText("晨光学堂")
                    .setPlatform(share_media)
                    .setShareContent(shareContent)
                    .setCallback(myShareListener).share();
        }

        /**
         * After a successful rename, the upload and record tables are updated where they hold the
         * old path. The row then takes the new path and name, so later path lookups match it.
         */
        private void changeFileDialog(final String path, final int index) {
            PopuWindowUtil.changeFileWindow(getContext(), rl_all, new File(path), new PopuWindowUtil.ChangeFileCallBack() {
                @Override
                public void callMethod(String newFilePath, boolean result) {
                    if (result) {
                        // Looked up by the old path, which must still be the stored key at this
                        // point.
                        FileUploadEntity fileUploadEntity = mOperateFileUpload.queryFileUpload(path);
                        if (fileUploadEntity != null) {
                            fileUploadEntity.setAbsolutepath(newFilePath);
                            fileUploadEntity.setName(new File(newFilePath).getName());
                            mOperateFileUpload.upFile(fileUploadEntity);
                        }
                        RecordFileEntity recordFileEntity = mOperateRecordFileload.queryRecordFile(path);
                        if (recordFileEntity != null) {
                            recordFileEntity.setAbsolutepath(newFilePath);
                            recordFileEntity.setName(new File(newFilePath).getName());
                            mOperateRecordFileload.upRecordFile(recordFileEntity);
                        }
                        // index was taken with indexOf when the dialog opened, so the row must
                        // still be at that position.
                        FileInfo fileInfo = fileInfos.get(index);
                        fileInfo.setFilePath(newFilePath);
                        fileInfo.setFileName(new File(newFilePath).getName());
                        myAdapter.notifyItemChanged(index);
                    } else {
                        Toast.makeText(getContext(), "重命名失败！", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. The fragment is reached only
     * through the weak reference, which is checked again on the main thread before any view is
     * touched.
     */
    static class MyRunnable implements Runnable {

        WeakReference<BaseFileFragment> baseFileFragmentWeakReference;

        public MyRunnable(BaseFileFragment baseFileFragment) {
            baseFileFragmentWeakReference = new WeakReference<BaseFileFragment>(baseFileFragment);
        }

        @Override
        public void run() {
            if (baseFileFragmentWeakReference.get() != null) {
                final BaseFileFragment baseFileFragment = baseFileFragmentWeakReference.get();
                List<FileInfo> fileInfos = null;
                // The type picks the query. A type other than 0, 1 or 2 leaves the result null,
                // which leads to the empty layout.
                if (baseFileFragment.fragmentType == 0)
                    fileInfos = searchAll(baseFileFragment);
                else if (baseFileFragment.fragmentType == 1)
                    fileInfos = searchUpload(baseFileFragment);
                else if (baseFileFragment.fragmentType == 2)
                    fileInfos = searchNotload(baseFileFragment);

                // A null or empty first result is retried once after a 500 ms pause, and the
                // second result is used whatever it is. An interrupt only cuts the pause short.
                if (fileInfos == null || fileInfos.size() == 0) {
                    //结果为空时延时后重新查询一次
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (baseFileFragment.fragmentType == 0)
                        fileInfos = searchAll(baseFileFragment);
                    else if (baseFileFragment.fragmentType == 1)
                        fileInfos = searchUpload(baseFileFragment);
                    else if (baseFileFragment.fragmentType == 2)
                        fileInfos = searchNotload(baseFileFragment);
                }

                final List<FileInfo> infos = fileInfos;
                // Views may only be changed on the main thread, so the result is posted through a
                // Handler bound to the main Looper.
                Handler mhandler = new Handler(Looper.getMainLooper());
                mhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (baseFileFragmentWeakReference.get() != null) {
                            BaseFileFragment baseFileFragment = baseFileFragmentWeakReference.get();
                            // A non-empty result replaces the adapter contents. An empty one shows
                            // the empty layout but leaves any earlier rows in the adapter list.
                            if (infos != null && infos.size() > 0) {
                                baseFileFragment.recyclerView.setVisibility(View.VISIBLE);
                                baseFileFragment.ll_empty.setVisibility(View.GONE);
                                baseFileFragment.myAdapter.addAllItem(infos);
                                baseFileFragment.myAdapter.notifyDataSetChanged();
                            } else {
                                baseFileFragment.recyclerView.setVisibility(View.GONE);
                                baseFileFragment.ll_empty.setVisibility(View.VISIBLE);
                            }
                            // Dismissed in both cases, ending the loading state that scanItem
                            // started.
                            baseFileFragment.loadingDialog.dismiss();
                        }
                    }
                });
            }
        }

        /**
         * For each file from FileUtils.getFileSort under rootPath, details come from the matching
         * record entry, and the upload status from the upload table. Output keeps the order of the
         * file list.
         */
        private List<FileInfo> searchAll(BaseFileFragment baseFileFragment) { //查询出所有录制完成的视频

            Log.e("startTime1", System.currentTimeMillis() + "");
            List<File> files = FileUtils.getFileSort(baseFileFragment.rootPath);
            List<FileInfo> fileInfos = new ArrayList<>();
            List<FileUploadEntity> fileUploadEntities = baseFileFragment.mOperateFileUpload.queryFileUpload(); //查询所有的上传文件
            List<RecordFileEntity> recordFileEntities = baseFileFragment.mOperateRecordFileload.queryRecordFileAll();
            Log.e("startTime2", "" + System.currentTimeMillis() + recordFileEntities.size() + "," + files.size());

            for (File file : files) {
                //录制文件内容加入
                FileInfo fileInfo = new FileInfo(); //文件实体

                //先从录制记录查询
                boolean addDB = true; //是否需要加入数据库
                // Matched by exact absolute path string in a linear scan per file, so the cost
                // grows with files times records.
                for (RecordFileEntity recordFileEntity : recordFileEntities) {
                    if (recordFileEntity.getAbsolutepath().equals(file.getAbsolutePath())) {
                        fileInfo.setFileModifyTime(recordFileEntity.getFileModifyTime());
                        fileInfo.setFileName(recordFileEntity.getName());
                        fileInfo.setFilePath(recordFileEntity.getAbsolutepath());
                        fileInfo.setImagePath(recordFileEntity.getImagePath());
                        fileInfo.setFileSize(FileUtils.translateFileSize(baseFileFragment.getContext(), file));
                        fileInfo.setFileRecordLong(recordFileEntity.getFileRecordLong());
                        addDB = false;
                        break;
                    }
                }

                // A file with no record entry is added to the record table only if it is a
                // readable regular file. Any other file without an entry is skipped and left on
                // disk.
                if (addDB && file.isFile() && file.canRead()) {
                    boolean flag = RecorderUtils.addFileToDB(file.getAbsolutePath(), baseFileFragment.getContext(), null);
                    // A readable file that addFileToDB rejects is deleted from storage and left
                    // out of the list.
                    if (!flag) { //无法获取视频 删除
                        file.delete();
                        continue;
                    }
                    // The entry is re-read after insertion to get its stored fields. If none
                    // exists, the file is skipped but kept on disk.
                    RecordFileEntity recordFileEntity = baseFileFragment.mOperateRecordFileload.queryRecordFile(file.getAbsolutePath());
                    if (recordFileEntity == null)
                        continue;
                    fileInfo.setFileModifyTime(recordFileEntity.getFileModifyTime());
                    fileInfo.setFileName(recordFileEntity.getName());
                    fileInfo.setFilePath(recordFileEntity.getAbsolutepath());
                    fileInfo.setImagePath(recordFileEntity.getImagePath());
                    fileInfo.setFileSize(FileUtils.translateFileSize(baseFileFragment.getContext(), file));
                    fileInfo.setFileRecordLong(recordFileEntity.getFileRecordLong());
                } else if (addDB) { //无法读取的文件不加入
                    continue;
                }

                //再从数据库对比上传状态
                boolean addAble = true;
                // Status mapping: over gives 1, on gives 2, and any other status gives 0. A file
                // with no upload entry also gets 0 below.
                for (FileUploadEntity fileUploadEntity : fileUploadEntities) {
                    if (fileUploadEntity.getAbsolutepath().equals(fileInfo.getFilePath())) {
                        if (fileUploadEntity.getStatus().equals("over"))
                            fileInfo.setUploadStatues(1);
                        else if (fileUploadEntity.getStatus().equals("on"))
                            fileInfo.setUploadStatues(2);
                        else
                            fileInfo.setUploadStatues(0);
                        addAble = false;
                        break;
                    }
                }
                if (addAble)
                    fileInfo.setUploadStatues(0); //未上传
                fileInfos.add(fileInfo);
            }
            Log.e("startTime3", System.currentTimeMillis() + "");
            return fileInfos;
        }

        /**
         * Runs the full scan, including its record inserts and file deletions, then keeps only
         * rows with status 1.
         */
        private List<FileInfo> searchUpload(BaseFileFragment baseFileFragment) { //查找出已上传的视频
            List<FileInfo> allInfos = searchAll(baseFileFragment);
            List<FileInfo> fileInfos = new ArrayList<>();
            for (FileInfo fileInfo : allInfos) {
                if (fileInfo.getUploadStatues() == 1)
                    fileInfos.add(fileInfo);
            }
            return fileInfos;
        }

        /**
         * The full scan minus rows with status 1, so rows at 0 and 2 both remain. removeAll
         * removes the same objects collected in the loop.
         */
        private List<FileInfo> searchNotload(BaseFileFragment baseFileFragment) { //查找出未上传的视频
            List<FileInfo> fileInfos = searchAll(baseFileFragment);
            List<FileInfo> deleteInfos = new ArrayList<>();
            for (FileInfo fileInfo : fileInfos) {
                if (fileInfo.getUploadStatues() == 1)
                    deleteInfos.add(fileInfo);
            }
            fileInfos.removeAll(deleteInfos);
            return fileInfos;
        }

    }

    /**
     * Builds a dialog around view_loading with a transparent window. isShow animates the icon or
     * hides it, and an empty tip hides the text. An exception is printed: one raised before create
     * returns null, and one raised after returns the partly set-up dialog.
     */
    private AlertDialog creatDialog(Context context, String tip, boolean isShow,
                                    boolean cancelable) {
        AlertDialog mDialog = null;
        try {
            View view = View.inflate(context, R.layout.view_loading, null);
            //progressBar动画
            if (isShow) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_loading);
                view.findViewById(R.id.iv).startAnimation(animation);
            } else {
                view.findViewById(R.id.iv).setVisibility(View.GONE);
            }

            mDialog = new AlertDialog.Builder(context)
                    .setCancelable(cancelable)
                    .setView(view)
                    .create();
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            }
            TextView tv = (TextView) view.findViewById(R.id.tv);
            if (!TextUtils.isEmpty(tip)) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(tip);
            } else {
                tv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mDialog;
    }

    /**
     * Ties the share dialog to the share lifecycle. The dialog opens on start and closes on
     * result, error or cancel, with a toast for success and for failure.
     */
    class MyShareListener implements UMShareListener {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            SocializeUtils.safeShowDialog(dialog);
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(getContext(), "分享成功!", Toast.LENGTH_SHORT).show();
            SocializeUtils.safeCloseDialog(dialog);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            SocializeUtils.safeCloseDialog(dialog);
            // The failure toast appends the throwable's message to the fixed text.
            Toast.makeText(getContext(), "分享失败!" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            SocializeUtils.safeCloseDialog(dialog);
        }
    }

    /**
     * Codes 1 to 7 run UmengTool diagnostic checks against the host activity: first the signature,
     * then one per share platform. Any other code does nothing.
     */
    private void check(int checkStyle) {
        if (checkStyle == 1) {
            UmengTool.getSignature(getActivity());
        } else if (checkStyle == 2) {
            UmengTool.checkSina(getActivity());
        } else if (checkStyle == 3) {
            UmengTool.checkWx(getActivity());
        } else if (checkStyle == 4) {
            UmengTool.checkAlipay(getActivity());
        } else if (checkStyle == 5) {
            UmengTool.checkQQ(getActivity());
        } else if (checkStyle == 6) {
            UmengTool.checkFacebook(getActivity());
        } else if (checkStyle == 7) {
            UmengTool.checkVK(getActivity());
        }
    }

    /**
     * True while the list is in selection mode, as set by changeDelete.
     */
    public boolean isDeleted(){
        return isDeleted;
    }

}
