/*
 * Checks a remote update service for a newer build of this app and, when one is found, guides the
 * user through download, verification and install. checkUpdate sends the package name and
 * installed version code, parses the first returned package into mVersionEntity, and opens
 * versionDialog when the server's version is higher. The dialog's buttons call downloadFile or
 * exit according to upgradetype. downloadFile streams the APK on a worker thread and reports
 * progress through showDownloadDialog, then checks the file's MD5 and signing certificates before
 * installApk hands it to the system installer. Each UI step is posted to the main looper through
 * handler.
 */
package com.veldatix.screenrecord2.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;
import com.veldatix.screenrecord2.devices.DeviceInfo;
import com.veldatix.screenrecord2.utils.okhttp.OkHttp;
import com.veldatix.screenrecord2.utils.okhttp.OkHttpCallBack;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateUtils {

    /**
     * Spinner shown while the APK download connects; it is dismissed once execute returns or
     * fails.
     */
    private LoadingDialog mLoadingDialog = new LoadingDialog();

    private Context context;

    /**
     * Bound to the main looper in the constructor. Network callbacks and the download thread post
     * their toasts and dialog changes through it, because views may only be touched on the main
     * thread.
     */
    private Handler handler;
    /**
     * Created lazily by the first progress update, then reused for the rest of the download.
     */
    private ProgressDialog mDownloadDialog;
    private ToastUtil mToastUtil;
    private AlertDialog mVersionDialog;
    private ProgressDialogUtils progressDialogUtils;

    public CheckUpdateUtils(Context context) {

        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        mToastUtil = new ToastUtil(context);
    }

    /**
     * 获取当前版本
     */
    public int getVersionCode(Context ctx) {
        // Reads the versionCode of the running package. If the package manager can't find it, the
        // method falls back to 0, so any positive server version compares as newer.
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = null;
        int versionCode = 0;
        try {
            pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return versionCode;
    }

    public void checkUpdate(final boolean toast) {
        // Captured once, so the comparison in the response handler uses the same value that was
        // sent.
        final int versionCode = getVersionCode(context);

        FormBody formBody = null;
        JSONObject reqJson = new JSONObject();

        try {
            // The request body is a single form field "info" holding JSON shaped as
            // {"packageData":[{"package":<name>,"version":<code>}],"device":<product name>}.
            JSONArray jsonArray = new JSONArray();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("package", context.getPackageName());
            jsonObject.put("version", versionCode);
            jsonArray.put(jsonObject);

            reqJson.put("packageData", jsonArray);
            reqJson.put("device", DeviceInfo.getProductName(context));
            formBody = new FormBody.Builder().add("info", reqJson.toString()).build();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // formBody stays null only if building the JSON threw. In that case no request is sent and
        // no toast is shown, even when toast is true.
        if (formBody == null) {
            return;
        }

        String domainUp = DomainUtil.getModuleSchema(UrlConfig.domain.replaceFirst("http://", ""), DomainUtil.MODULE_UPDATE) + DomainUtil.getModuleDomain(UrlConfig.domain.replaceFirst("http://", ""), DomainUtil.MODULE_UPDATE);

        OkHttp.sPostAsync(domainUp + "/api/?q=json/app/getNewPackage/getPackage", formBody, new OkHttpCallBack() {

            @Override
            public void onResponse(final String result) {

                // Parsing and all UI work happen inside this runnable on the main looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        mLoadingDialog.dismiss();

                        try {
                            JSONObject json = new JSONObject(result);

                            // A status of -1 marks a server error; any other status falls through
                            // to the recordset check.
                            int code = json.getInt("status");
                            String msg = json.getString("msg");
                            msg = msg.trim();
                            String data = json.get("recordset").toString();

                            if (code == -1) {
                                //服务器出错
                                if (toast) {
                                    mToastUtil.showToast("检查更新失败");
                                }
                                return;
                            }
                            // recordset is read as text and reparsed as an array; an empty array
                            // means the server has nothing newer for this package.
                            JSONArray respArray = new JSONArray(data);
                            if (respArray.length() == 0) {
                                //已是最新版本
                                if (toast) {
                                    mToastUtil.showToast("已经是最新版本!");
                                }
                                return;
                            }

                            // Only the first package in the array is used. Gson fills the
                            // VersionEntity fields whose names match the JSON keys.
                            JSONObject pkgJson = respArray.getJSONObject(0);
                            mVersionEntity = new Gson().fromJson(pkgJson.toString(), VersionEntity.class);

                        } catch (Exception e) {
                            e.printStackTrace();
                            if (toast) {
                                mToastUtil.showToast("检查更新失败");
                            }
                            return;
                        }

                        if (Integer.valueOf(mVersionEntity.version) == versionCode && mVersionEntity.version_name.equals("1.1.2")) {
                            if (toast) {
                                mToastUtil.showToast("已经是最新版本!");
                            }
                        } else if (versionCode < Integer.valueOf(mVersionEntity.version)) {
                            //需要升级
                            versionDialog(mVersionEntity);
                        } else {
                            if (toast) {
                                mToastUtil.showToast("已经是最新版本!");
                            }
                        }
                    }
                });

            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                // A failed request also reports through a toast on the main looper, but only when
                // toast is true.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (toast) {
                            mToastUtil.showToast("检查更新失败");

                        }
                    }
                });

            }
        });
    }


    /**
     * Filled by the latest checkUpdate response. The dialog buttons, the download thread and the
     * verification step all read it afterwards, so they rely on checkUpdate having run first.
     */
    private VersionEntity mVersionEntity;

    /**
     * Gson target for one package entry, so the field names must match the server's JSON keys
     * exactly. upgradetype 0 lets the user postpone the update and 1 makes it mandatory.
     */
    private class VersionEntity {
        String upgradec;
        String version;
        String app_name;
        String version_name;
        int upgradetype;
        FullPkg package_info_full;
        int has_diff;
        int packagetype;

        /**
         * Download details. file_path is the APK's URL, and its last segment becomes the local
         * file name; file_code is compared against the MD5 of the downloaded file.
         */
        class FullPkg {
            String file_path;
            String file_code;
            String file_size;
        }
    }

    /**
     * 版本更新提示对话框
     */
    private void versionDialog(final VersionEntity versionEntity) {
        if (versionEntity == null) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_versioninfo, null);
        TextView tv_version = (TextView) view.findViewById(R.id.tv_version);
        TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
        TextView tvYes = (TextView) view.findViewById(R.id.tvYes);
        TextView tvNo = (TextView) view.findViewById(R.id.tvNo);

        // Not cancelable, so the back key and outside taps can't close it; the user must choose
        // one of the two buttons.
        mVersionDialog = new AlertDialog.Builder(context).setCancelable(false).create();
        mVersionDialog.setView(view);
        mVersionDialog.show();
        Window window = mVersionDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // getDimension returns pixels as a float, and the cast truncates; for example, 300.6
            // px becomes 300.
            params.width = (int) context.getResources().getDimension(R.dimen.dialog_width);
            params.height = (int) context.getResources().getDimension(R.dimen.dialog_height);
            window.setAttributes(params);
        }

        // 当前版本名字

        tv_version.setText("最新版本:" + versionEntity.version_name);
        tv_info.setText(versionEntity.upgradec);

        // For upgradetype 0 or 1 a download starts before the prompt closes; any other value only
        // closes the prompt.
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mVersionEntity.upgradetype == 0) {
                    //可忽略
                    downloadFile(false);
                } else if (mVersionEntity.upgradetype == 1) {
                    //必须

                    downloadFile(true);
                }

                mVersionDialog.dismiss();
            }
        });

        // The second button's label and action follow upgradetype: postpone for 0, quit the app
        // for 1. For other values it keeps its layout text, and its click does nothing.
        if (mVersionEntity.upgradetype == 0) {
            //可忽略
            tvNo.setText("下次再说");
        } else if (mVersionEntity.upgradetype == 1) {
            //必须
            tvNo.setText("退出");
        }

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVersionEntity.upgradetype == 0) {
                    //可忽略
                    mVersionDialog.dismiss();
                } else if (mVersionEntity.upgradetype == 1) {
                    //必须
                    MyApp.exitApp();
                }
            }
        });
    }

    private void downloadFile(final boolean canCancel) {

        // The local file name is the part of the URL after the last slash; for example, a path
        // ending in /apk/app-6.apk gives app-6.apk. A URL without a slash is used whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        final String pkgName = mVersionEntity.package_info_full.file_path.substring(mVersionEntity.package_info_full.file_path.lastIndexOf("/") + 1);

        // A fresh client with a 30-second read timeout; a read that stalls longer fails with an
        // IOException and reaches the catch block below.
        final OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .build();


        mLoadingDialog.show(context);

        // call.execute blocks, so the request and the file writing run on their own thread rather
        // than the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder()
                        .url(mVersionEntity.package_info_full.file_path)
                        .build();
                final Call call = client.newCall(request);
                // try-with-resources closes the response, and with it the body stream, on every
                // exit path, including the early return after a finished download.
                try (Response response = call.execute()) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLoadingDialog.dismiss();
                        }
                    });

                    if (!response.isSuccessful()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mToastUtil.showToast("更新失败");
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mToastUtil.showToast("更新失败");

                            }
                        });
                    } else {

                        final ResponseBody body = response.body();
                        if (null != body) {
                            InputStream is = body.byteStream();

                            // The APK is saved at <external cache>/pkg/<name>. A file with the
                            // same name is deleted first, and the parent directory is created,
                            // because FileOutputStream can't create missing directories.
                            final File file = new File(context.getExternalCacheDir(), "/pkg/" + pkgName);

                            //如果已存在,删除
                            if (file.exists()) {
                                file.delete();
                            }

                            //创建父级目录
                            file.getParentFile().mkdirs();

                            file.createNewFile();
                            file.setExecutable(true);

                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                long raw = 0;
                                // Copies in 2 KiB chunks. read returns -1 at the end of the stream
                                // and may fill less than the buffer, so only readed bytes are
                                // written.
                                byte[] data = new byte[2 * 1024];
                                while (true) {
                                    int readed = is.read(data);
                                    if (-1 == readed) {
                                        break;
                                    } else {
                                        fos.write(data, 0, readed);
                                        fos.flush();

                                        raw += readed;
                                        // raw is the running byte total. It is copied into a final
                                        // local because the posted runnable can only capture
                                        // effectively final values, and each chunk posts its own
                                        // snapshot.
                                        final long finalRaw = raw;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //显示进度条

                                                showDownloadDialog(call, finalRaw, body.contentLength(), canCancel);
                                            }
                                        });
                                    }
                                }
                            }
                            // After the stream ends, verification runs on the main looper. The MD5
                            // must equal file_code, and then the APK must pass
                            // isSignedLikeThisApp. A failure at either step deletes the file and
                            // shows a toast; only a file passing both is installed, and then the
                            // app exits.
                            is.close();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mDownloadDialog != null) {
                                        mDownloadDialog.dismiss();
                                    }
                                    if (!mVersionEntity.package_info_full.file_code.equals(MD5Util.getMD5(file))) {
                                        file.delete();
                                        mToastUtil.showToast("md5校验失败，请重新下载或联系管理员");
                                    } else if (!isSignedLikeThisApp(file)) {
                                        file.delete();
                                        mToastUtil.showToast("更新失败");
                                    } else {
                                        installApk(file);
                                        MyApp.exitApp();
                                    }
                                }
                            });
                            // Returning here skips the download-error toast below, which is
                            // reached only when the response has no body.
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mToastUtil.showToast("下载错误!");
                                if (mDownloadDialog != null) {
                                    mDownloadDialog.dismiss();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // Catches connection and read failures, including the IOException raised when
                    // the call is cancelled from the progress dialog. The spinner is dismissed
                    // here too, because execute may fail before the earlier post runs.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mToastUtil.showToast("下载错误!");
                            if (mDownloadDialog != null) {
                                mDownloadDialog.dismiss();
                            }

                            mLoadingDialog.dismiss();
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Runs on the main looper once per chunk. The first call builds and shows a non-cancelable
     * horizontal progress dialog scaled 0 to 100; later calls only update it.
     */
    private void showDownloadDialog(final Call call, long finalRaw, long contentLength, final boolean canCancel) {
        if (mDownloadDialog == null) {
            mDownloadDialog = new ProgressDialog(context);
            mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadDialog.setCancelable(false);
            mDownloadDialog.setTitle("正在下载更新...");
            mDownloadDialog.setMax(100);

            if (!canCancel) {
                mDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the call makes the blocked read on the download thread throw,
                        // which leads to its IOException handler and the download-error toast.
                        call.cancel();
                        mDownloadDialog.dismiss();
                    }
                });
            }

            mDownloadDialog.show();
        }

        // Percentage of bytes received; for example, 1,048,576 of 4,194,304 bytes gives 25. The
        // title shows both sizes in MiB to two decimals, here 1.00M / 4.00M.
        int value = (int) (finalRaw * 100 / contentLength);
        LogUtils.e("value", "" + value);
        mDownloadDialog.setProgress(value);
        mDownloadDialog.setTitle("下载更新（" + String.format("%.2f", finalRaw / 1024.00 / 1024) + "M / " + String.format("%.2f", contentLength / 1024.00 / 1024) + "M)");
    }

    /**
     * 下载的apk须与当前应用包名相同且签名一致
     */
    private boolean isSignedLikeThisApp(File file) {
        // Reads the package name and signing certificates straight from the APK file. A file that
        // can't be parsed, has no certificates, or declares a different package is rejected before
        // the installed app is consulted.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Certificates are compared as sets, so order doesn't matter, and the APK must carry
            // the same set as the installed app, no more and no fewer.
            return new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info can't be read, the APK is rejected.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 安装apk文件
     */
    private void installApk(File file) {
        // 通过Intent安装APK文件
        file.exists();
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= 24) {
            apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            //7.0之前
            apkUri = Uri.fromFile(file);
        }
        // The package-archive MIME type makes the system route the intent to its package
        // installer.
        i.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(i);
    }

}
