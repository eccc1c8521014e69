/*
 * Builds and shows one-off PopupWindows for a file list screen: a dropdown picker, yes/no tip and
 * delete prompts, a rename box for recordings, share and management menus, and a share-target
 * sheet. Each static method inflates its own layout, sizes a new PopupWindow and sets click
 * listeners that mostly report the choice through a small callback interface and dismiss. It then
 * shows the window, either below an anchor view or placed in a parent view. No state is kept
 * between calls; several sizes come from ScreenUtil's screen width, screen height and bottom
 * status height.
 */
package com.veldatix.screenrecord2.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;
import com.veldatix.screenrecord2.fragment.FileInfo;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NewApi lint is suppressed for the whole class. The KITKAT checks below choose the showAsDropDown
 * overload that takes a gravity argument only on versions where it exists.
 */
@SuppressLint("NewApi")
public class PopuWindowUtil {

    /**
     * Tags that shareUrlWindow passes as shareDirection, one for each share-target view.
     */
    public static final String QQ="QQ";
    public static final String QZONE="QZONE";
    public static final String WEIXIN="WEIXIN";
    public static final String WXCIRCLE="WXCIRCLE";
    public static final String SINA="SINA";
    /**
     * 展示弹窗
     *
     * @param dirView     弹窗显示在该视图下方
     * @param pageSizes   列表选项
     * @param callBack2   选中回调
     */


    public static void showPopuWindow(Context context, View dirView, final String[] pageSizes, final PopCallBack callBack2) {
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_choose_layout, null);

        // The width matches the anchor. getWidth() is 0 until the anchor has been laid out.
        int popWidth = dirView.getWidth();
        int popHeight;
        // Height is 41 dp per option, capped at 123 dp. For example, 2 options give 82 dp, while 5
        // options give 123 dp and the list scrolls inside it.
        if (ScreenUtil.dip2px(41) * pageSizes.length > ScreenUtil.dip2px(123)) {
            popHeight = ScreenUtil.dip2px(123);
        } else {
            popHeight = ScreenUtil.dip2px(41) * pageSizes.length;
        }


        final PopupWindow mPopupWindowshowPageSize
                = new PopupWindow(popupwindowView, popWidth, popHeight);

        // Outside touches, focus and a background drawable are set together, so a tap outside the
        // window or the back key can close it.
        mPopupWindowshowPageSize.setOutsideTouchable(true);
        mPopupWindowshowPageSize.setFocusable(true);
        mPopupWindowshowPageSize.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        ListView listView = (ListView) popupwindowView.findViewById(R.id.listview);

        ArrayAdapter<String> listArrayAdapter = new ArrayAdapter<String>(context, R.layout.popuwindow_choose_item, R.id.tv,pageSizes);
        listView.setAdapter(listArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built from the same array, so the position indexes pageSizes
                // directly. The callback runs before the window closes.
                String str = pageSizes[position];
                callBack2.callMethod(str);
                mPopupWindowshowPageSize.dismiss();

            }
        });

        if (null != mPopupWindowshowPageSize) {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mPopupWindowshowPageSize.showAsDropDown(dirView, 0, 0, Gravity.BOTTOM);
            } else {
                mPopupWindowshowPageSize.showAsDropDown(dirView, 0, 0);
            }

        }

    }

    /**
     * Shows a centered tip with a message, no/yes buttons and a back icon, sized from dimension
     * resources. A layoutType of -1 keeps the default window type; any other value is passed to
     * setWindowLayoutType. Only a str array of exactly 3 entries replaces the layout's text:
     * message, no label, yes label; any other length or null keeps the layout's text.
     */
    public static void showTipsWindow(Context context, View parent,int layoutType, final String[] str, final TipsCallBack tipsCallBack) {
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_tips_layout, null);

        int popWidth = (int) context.getResources().getDimension(R.dimen.permissions_dialog_width);
        int popHeight = (int) context.getResources().getDimension(R.dimen.permissions_dialog_height);
        final PopupWindow popupWindow
                = new PopupWindow(popupwindowView, popWidth, popHeight);
        popupWindow.setOutsideTouchable(true);
        // With clipping off, the window may extend past the screen edges.
        popupWindow.setClippingEnabled(false);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));
        if (layoutType!=-1) {
            popupWindow.setWindowLayoutType(layoutType);
        }



        ImageView iv_back= (ImageView) popupwindowView.findViewById(R.id.iv_back);
        TextView tv_text= (TextView) popupwindowView.findViewById(R.id.tv_text);
        TextView btn_no= (TextView) popupwindowView.findViewById(R.id.btn_no);
        TextView btn_yes= (TextView) popupwindowView.findViewById(R.id.btn_yes);
        if (str!=null&&str.length==3) {
            tv_text.setText(str[0]);
            btn_no.setText(str[1]);
            btn_yes.setText(str[2]);
        }
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon only closes the window; no callback is made.
                popupWindow.dismiss();
            }
        });
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (tipsCallBack!=null) {
                    tipsCallBack.clickNo();
                }

            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (tipsCallBack!=null) {
                    tipsCallBack.clickYes();
                }

            }
        });
        if (null != popupWindow) {
            popupWindow.showAtLocation(parent,Gravity.CENTER,0,0);
        }

    }

    //修改文件名称弹出框
    public static void changeFileWindow(final Context context, View parent, final File file, final ChangeFileCallBack changeFileCallBack) {
        // The pattern matches any one of backslash, slash, ?, :, *, <, >, " or |. A name
        // containing any of them is rejected below.
        final Pattern p = Pattern
                .compile("\\\\|\\/|\\?|:|\\*|<|>|\"|\\|");
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_changefile_layout, null);

        int popWidth =  ViewGroup.LayoutParams.WRAP_CONTENT;
        int popHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        final PopupWindow popupWindow
                = new PopupWindow(popupwindowView, popWidth, popHeight);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        //不遮挡输入框
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        final EditText et_fileName= (EditText) popupwindowView.findViewById(R.id.et_fileName);
        final TextView tv_suffix= (TextView) popupwindowView.findViewById(R.id.tv_suffix);
        // The extension is fixed at .mp4 and is appended to the typed base name when renaming.
        tv_suffix.setText(".mp4");
        TextView btn_no= (TextView) popupwindowView.findViewById(R.id.btn_no);
        TextView btn_yes= (TextView) popupwindowView.findViewById(R.id.btn_yes);
        //只能输入30个字
        et_fileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text longer than 30 characters is cut to its first 30. The setText call fires
                // this listener again with exactly 30 characters, which stops the loop; pasting 35
                // characters keeps the first 30.
                String str=s.toString();
                if(str.length()>30){
                    et_fileName.setText(str.substring(0,30));
                }

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null file, or a path that is not a regular file, only closes the window, with
                // no callback.
                if (file!=null && file.isFile()) {
                    String str = et_fileName.getText().toString();
                    String suffix = tv_suffix.getText().toString();
                    // The new path stays in the same directory: renaming /x/rec.mp4 with the input
                    // "demo" gives /x/demo.mp4.
                    String filePath = file.getParentFile().getPath() + File.separator + str + suffix;
                    Matcher m = p.matcher(str);
                    // Matcher.find(int) resets the matcher before it searches, so the call in this
                    // log line does not change the result of the same call in the condition below.
                    LogUtils.e("Strings", str + ":   \\\\|\\/|\\?|:|\\*|<|>|\"|\\|::" + str.hashCode() + ":::" + m.find(0));
                    // The checks run in this order: empty name, forbidden character, then a name
                    // already present in the parent directory. Each rejection shows a toast and
                    // leaves the window open so the user can retry.
                    if (TextUtils.isEmpty(str)) {
                        Toast.makeText(context, "文件名不能为空!\\/:*?<>|\"", Toast.LENGTH_SHORT).show();

                    } else if (m.find(0)) {
                        Toast.makeText(context, "文件名不能包含下列任何字符:\\/:*?<>|\"", Toast.LENGTH_SHORT).show();

                    } else if (!FileUtil.containFile(str + suffix, file.getParentFile().getPath())) {
                        // The rename result goes to the callback as (filePath, true) or (null,
                        // false). The window closes in both cases.
                        if (FileUtils.renameFile(file.getAbsolutePath(), filePath)) {
                            changeFileCallBack.callMethod(filePath, true);
                        } else {
                            changeFileCallBack.callMethod(null, false);
                        }
                        popupWindow.dismiss();
                    } else {
                        Toast.makeText(context, "文件名已存在，请重新命名！", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    popupWindow.dismiss();
                }

            }
        });
        if (null != popupWindow) {

            //居中显示
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }


    }
    //删除文件弹出框
    public static void showDeleteFileWindow(Context context, View parent, final String msg, final TipsCallBack tipsCallBack) {
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_deletefile_layout, null);

        // The window covers the whole screen plus the bottom status height. Clipping is turned off
        // so that it can reach into that area.
        int popWidth = ScreenUtil.screenWidth;//宽度要铺满全屏
        int popHeight = ScreenUtil.screenHeight+ScreenUtil. getBottomStatusHeight(context);
        final PopupWindow popupWindow
                = new PopupWindow(popupwindowView, popWidth, popHeight);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setClippingEnabled(false);
        popupWindow.setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));


        TextView tvMsg= (TextView) popupwindowView.findViewById(R.id.tvMsg);
        TextView btn_yes= (TextView) popupwindowView.findViewById(R.id.btn_yes);
        TextView btn_no= (TextView) popupwindowView.findViewById(R.id.btn_no);
        tvMsg.setText(msg);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tipsCallBack is called without a null check here, so callers must pass one. Each
                // button calls it before closing the window.
                tipsCallBack.clickNo();
                popupWindow.dismiss();
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsCallBack.clickYes();

                popupWindow.dismiss();
            }
        });
        if (null != popupWindow) {
            popupWindow.showAtLocation(parent,Gravity.CENTER,0,0);
        }

    }
    //分享按钮弹出框
    public static void shareChooseWindow(Context context, View rootView, final FileInfo fileInfo, final ShareCallBack shareCallBack) {
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_sharechoose_layout, null);

        // A fixed 100 × 80 dp menu that drops below rootView and hands fileInfo back for either
        // share choice.
        int popWidth =ScreenUtil.dip2px(100);
        int popHeight = ScreenUtil.dip2px(80);

        final PopupWindow popupWindow
                = new PopupWindow(popupwindowView, popWidth, popHeight);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        LinearLayout ll_sharefile = (LinearLayout) popupwindowView.findViewById(R.id.ll_sharefile);
        LinearLayout ll_shareurl = (LinearLayout) popupwindowView.findViewById(R.id.ll_shareurl);

        ll_sharefile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the window closes; the same order holds for the URL
                // option.
                shareCallBack.shareFile(fileInfo);
                popupWindow.dismiss();
            }
        });
        ll_shareurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCallBack.shareUrl(fileInfo);
                popupWindow.dismiss();
            }
        });

        if (null != popupWindow) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popupWindow.showAsDropDown(rootView, 0, 0,Gravity.BOTTOM);
            } else {
                popupWindow.showAsDropDown(rootView, 0, 0);
            }
        }
    }
    //管理按钮弹出框
    public static void managerButtonWindow(Context context, View rootView,  final ManagerCallBack managerCallBack) {
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_manager_layout, null);

        // The width comes from a dimension resource and the height wraps the three icons.
        int popWidth = (int) context.getResources().getDimension(R.dimen.manager_item_width);
        int popHeight =  ViewGroup.LayoutParams.WRAP_CONTENT;

        final PopupWindow popupWindow
                = new PopupWindow(popupwindowView, popWidth, popHeight);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView iv_delete = (ImageView) popupwindowView.findViewById(R.id.iv_delete);
        ImageView iv_changeFile = (ImageView) popupwindowView.findViewById(R.id.iv_changeFile);
        ImageView iv_share = (ImageView) popupwindowView.findViewById(R.id.iv_share);

        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values 1, 2 and 3 are the only action IDs this method sends, one for each
                // icon.
                managerCallBack.managerMethod(1);//删除
                popupWindow.dismiss();
            }
        });
        iv_changeFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managerCallBack.managerMethod(2);//编辑
                popupWindow.dismiss();
            }
        });
        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                managerCallBack.managerMethod(3);//分享
                popupWindow.dismiss();
            }
        });


        if (null != popupWindow) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Shifting left by the width difference lines up the popup's right edge with the
                // anchor's right edge. For example, a 300 px popup under a 60 px anchor gets an x
                // offset of -240.
                popupWindow.showAsDropDown(rootView, -(popWidth-rootView.getWidth()), 0, Gravity.BOTTOM);
            } else {
                popupWindow.showAsDropDown(rootView, -(popWidth-rootView.getWidth()), 0);
            }
        }
    }
    //分享按钮弹出框
    public static void shareChooseWindowCenter(Context context, View parent, final FileInfo fileInfo, final ShareCallBack shareCallBack) {
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_sharechoose_layout, null);

        // Uses the same full-screen sizing as the delete prompt. Tapping the fr_all frame closes
        // the window without a callback.
        int popWidth =ScreenUtil. screenWidth;//宽度要铺满全屏
        int popHeight = ScreenUtil.screenHeight+ScreenUtil. getBottomStatusHeight(context);
        final PopupWindow popupWindow
                = new PopupWindow(popupwindowView, popWidth, popHeight);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setClippingEnabled(false);
        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout ll_sharefile = (LinearLayout) popupwindowView.findViewById(R.id.ll_sharefile);
        LinearLayout ll_shareurl = (LinearLayout) popupwindowView.findViewById(R.id.ll_shareurl);
        FrameLayout fr_all = (FrameLayout) popupwindowView.findViewById(R.id.fr_all);

        ll_sharefile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCallBack.shareFile(fileInfo);
                popupWindow.dismiss();
            }
        });
        ll_shareurl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCallBack.shareUrl(fileInfo);
                popupWindow.dismiss();
            }
        });

        fr_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        if (null != popupWindow) {

            popupWindow.showAtLocation(parent, Gravity.CENTER,0,0);

        }
    }
    //分享链接弹出框
    public static void shareUrlWindow(Context context, View parent, final String url, final ShareUrlCallBack shareUrlCallBack) {
        View popupwindowView = LayoutInflater.from(context).inflate(R.layout.popuwindow_shareurl_layout, null);

        // Full screen width with a wrapped height. The window is shown at the bottom and raised by
        // the bottom status height so that it sits above that area.
        int popWidth =ScreenUtil.screenWidth;
        int popHeight =  ViewGroup.LayoutParams.WRAP_CONTENT;

        final PopupWindow popupWindow
                = new PopupWindow(popupwindowView, popWidth, popHeight);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setFocusable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tv_qq = (TextView) popupwindowView.findViewById(R.id.tv_qq);
        TextView tv_qzone = (TextView) popupwindowView.findViewById(R.id.tv_qzone);
        TextView tv_weixin = (TextView) popupwindowView.findViewById(R.id.tv_weixin);
        TextView tv_wxcircle = (TextView) popupwindowView.findViewById(R.id.tv_wxcircle);

        TextView tv_sina = (TextView) popupwindowView.findViewById(R.id.tv_sina);



        tv_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each target sends its own tag constant together with the same url.
                shareUrlCallBack.shareMethod(QQ,url);//QQ
                popupWindow.dismiss();
            }
        });
        tv_qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(QZONE,url);//QQZONE
                popupWindow.dismiss();
            }
        });
        tv_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(WEIXIN,url);//WEIXIN
                popupWindow.dismiss();
            }
        });
        tv_wxcircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(WXCIRCLE,url);//WXCIRCLE
                popupWindow.dismiss();
            }
        });
        tv_sina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareUrlCallBack.shareMethod(SINA,url);//SINA
                popupWindow.dismiss();
            }
        });

        if (null != popupWindow) {
            popupWindow.showAtLocation(parent, Gravity.BOTTOM,0,ScreenUtil.getBottomStatusHeight(context));

        }

    }



    /**
     * Receives the pageSizes entry the user tapped.
     */
    public interface PopCallBack {
        void callMethod(String pageSize);

    }
    /**
     * Called only after a rename is attempted: newPath with true on success, null with false on
     * failure. Rejected names and a missing file do not call it.
     */
    public interface ChangeFileCallBack {
        void callMethod(String newPath, boolean isSuccess);

    }
    /**
     * actionID is 1, 2 or 3, matching the delete, edit and share icons of managerButtonWindow.
     */
    public interface ManagerCallBack {
        void managerMethod(int actionID);

    }
    public interface ShareCallBack {
        void shareFile(FileInfo fileInfo);
        void shareUrl(FileInfo fileInfo);

    }
    /**
     * Used by showTipsWindow, where it may be null, and by showDeleteFileWindow, where it is
     * required.
     */
    public interface TipsCallBack {
        void clickYes();
        void clickNo();
    }
    /**
     * shareDirection is one of the class's tag constants; fileUrl is the url given to
     * shareUrlWindow.
     */
    public interface ShareUrlCallBack {
        void shareMethod(String shareDirection , String fileUrl);
    }
}
