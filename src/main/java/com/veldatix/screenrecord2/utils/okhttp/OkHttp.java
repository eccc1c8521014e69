/*
 * Wraps OkHttp for the app's GET, form POST, multipart file upload and file download calls, and
 * returns response bodies as strings. Most methods use one lazily built shared client from
 * getClient, while the two methods taking a FormBody build a fresh client on each call. Most
 * synchronous methods throw an Exception carrying the body text when the status is not 2xx. Async
 * methods hand the Call to OkHttpCallBack through setCall before enqueueing, then pass the body
 * text to onResponse or onFailure. Downloads skip the network when the target file already exists
 * and report byte progress through OkHttpProgress.
 */
package com.veldatix.screenrecord2.utils.okhttp;

import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.veldatix.screenrecord2.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public class OkHttp {
    /**
     * Holds the shared client, built on the first getClient call and reused by every method except
     * the two FormBody POST methods.
     */
    private static OkHttpClient mOkHttpClient;
    private static final String tag = "okhttp";

    /**
     * Synchronized, so two threads calling at once can't each build a client; later calls return
     * the same instance. Only the connect timeout is set, to 5 seconds, so read and write timeouts
     * keep OkHttp's defaults.
     */
    public static synchronized OkHttpClient getClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .build();
            /// 每个主机最大请求数
            mOkHttpClient.dispatcher().setMaxRequestsPerHost(10);
            /// 最大并发请求数
            mOkHttpClient.dispatcher().setMaxRequests(20);
        }
        return mOkHttpClient;
    }

    private static OkHttpClient createOkHttpClient() {
        // A 3000 ms connect timeout is 3 seconds, shorter than the shared client's 5 seconds.
        return createOkHttpClient(3000l);
    }

    /**
     * Each call builds a new client with its own dispatcher, so the 10/20 limits below only count
     * requests made through that one instance.
     */
    private static OkHttpClient createOkHttpClient(long timeOut) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .build();
        client.dispatcher().setMaxRequestsPerHost(10);
        client.dispatcher().setMaxRequests(20);
        return client;
    }

    /**
     * Sync Get
     */
    public static String sGetSync(String url) throws Exception {
        OkHttpClient okHttpClient = getClient();
        return sGetSync(okHttpClient, url);
    }

    /**
     * Sync Get
     */
    private static String sGetSync(OkHttpClient okHttpClient, String url) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            // The body is read before the status check so that, on a non-2xx reply, its text
            // becomes the exception message.
            String json = response.body().string();
            if (!response.isSuccessful()) {
                throw new Exception(json);
            }
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + json);
            return json;
        } catch (Exception e) {
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
            throw e;
        }
    }

    /**
     * Async Get
     */
    public static Call sGetAsync(String url, OkHttpCallBack callBack) {
        OkHttpClient okHttpClient = getClient();
        return sGetAsync(okHttpClient, url, callBack);
    }

    /**
     * Async Get
     */
    @NonNull
    private static Call sGetAsync(OkHttpClient okHttpClient, String url, OkHttpCallBack callBack) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        // The callback gets the Call before it is enqueued, so its holder can reach the request
        // through getCall, for example to cancel it, before any reply arrives.
        if (callBack != null) {
            callBack.setCall(call);
        }
        // Both callbacks below run on OkHttp's dispatcher threads, not on the caller's thread, so
        // callback code that touches the UI must switch threads itself.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.i(tag, "url-->" + url + "\nresult-->" + e.getCause());
                e.printStackTrace();
                if (callBack != null) callBack.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                LogUtils.i(tag, "url-->" + url + "\nresult-->" + json);
                if (response.isSuccessful()) {
                   if (callBack != null) callBack.onResponse(json);
                } else {
                    if (callBack != null) callBack.onFailure(new Exception(json));
                }
            }
        });
        // Returned so that callers without a callback can still cancel the request.
        return call;
    }

    /**
     * 同步post请求
     */
    public static String sPostSync(String url, RequestBody body) throws Exception {
        OkHttpClient okHttpClient = getClient();

        Request request = new Request.Builder().url(url).post(body).build();
        Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            String json = response.body().string();
            if (!response.isSuccessful()) {
                throw new Exception(json);
            }
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + json);
            return json;
        } catch (Exception e) {
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + "IOException");
            throw e;
        }
    }

    /**
     * 同步基于post的文件上传
     */
    public static String sPostFileSync(String url, String file_key, String file_path) throws Exception {
        OkHttpClient okHttpClient = getClient();
        File f = new File(file_path);
        LogUtils.i(tag, file_path);

        // The file is sent as raw bytes under the form field file_key, using the file's own name
        // as the filename. The file is read while the request is written, so a missing path fails
        // inside execute() and is rethrown.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), f);

        RequestBody fileRequestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(file_key, f.getName(), fileBody).build();

        Request request = new Request.Builder().url(url).post(fileRequestBody).build();
        Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            String json = response.body().string();
            if (!response.isSuccessful()) {
                throw new Exception(json);
            }
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + json);
            return json;
        } catch (Exception e) {
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
            throw e;
        }
    }

    /**
     * 同步基于post的文件上传，带上传进度
     */
    public static String sPostFileSync(String url, String file_key, String file_path, OkHttpProgress progress) throws Exception {
        OkHttpClient okHttpClient = getClient();
        File f = new File(file_path);
        LogUtils.i(tag, file_path);

        MediaType mediaType_stream = MediaType.parse("application/octet-stream");

        // Builds the same multipart shape as the overload above, but the file part is created from
        // the file together with the progress listener.
        RequestBody fileBody = new FileRequestBody(mediaType_stream, f, progress);
        RequestBody fileRequestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(file_key, f.getName(), fileBody).build();

        Request request = new Request.Builder().url(url).post(fileRequestBody).build();
        Call call = okHttpClient.newCall(request);
        try {
            Response response = call.execute();
            String json = response.body().string();
            if (!response.isSuccessful()) {
                throw new Exception(json);
            }
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + json);
            return json;
        } catch (Exception e) {
            LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
            throw e;
        }
    }

    /**
     * 异步基于post的文件上传
     */
    public static Call sPostFileASync(String url, String file_key, String file_path, OkHttpProgress progress, OkHttpCallBack callBack) throws Exception {
        OkHttpClient okHttpClient = getClient();
        File f = new File(file_path);
        LogUtils.i(tag, file_path);

        MediaType mediaType_stream = MediaType.parse("application/octet-stream");

        RequestBody fileBody = new FileRequestBody(mediaType_stream, f, progress);
        RequestBody fileRequestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(file_key, f.getName(), fileBody).build();

        Request request = new Request.Builder().url(url).post(fileRequestBody).build();
        Call call = okHttpClient.newCall(request);
        if (callBack != null) callBack.setCall(call);
        // Routes replies the same way as sGetAsync; the log also records the request URL and
        // status code.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.i(tag, "url-->" + call.request().url() + "\nresult-->" + e.getCause());
                e.printStackTrace();
                if (callBack != null) callBack.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                LogUtils.i(tag, "url-->" + call.request().url() + "\nresult-->" + json + ", response.code()=" + response.code());
                if (response.isSuccessful()) {
                    if (callBack != null) callBack.onResponse(json);
                } else {
                    if (callBack != null) callBack.onFailure(new Exception(json));
                }
            }
        });
        return call;
    }

    /**
     * 从url中下载文件
     */
    public static String sGetFileSync(String fileUrl, String destFileDir, OkHttpProgress progress) throws Exception {
        // Passing null as the name makes the overload below take it from the URL's last path
        // segment.
        return sGetFileSync(fileUrl, null, destFileDir, progress);
    }

    /**
     * 从url中下载文件，文件已存在时直接返回其路径
     */
    public static String sGetFileSync(String fileUrl, String fileName, String destFileDir, OkHttpProgress progress) throws Exception {
        String result = null;
        // For a URL ending in "/v/clip.mp4", lastIndexOf finds the slash before "clip.mp4" and the
        // +1 skips it, so the name is "clip.mp4". A query string after the last slash stays part
        // of the name.
        if (fileName == null)
            fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        File file = new File(destFileDir, fileName);
        // Any existing file with this name counts as already downloaded, and neither its size nor
        // its content is checked. That is why a failed download below deletes its partial file.
        if (file.exists()) {
            result = file.getAbsolutePath();
        } else {
            OkHttpClient okHttpClient = getClient();
            Request request = new Request.Builder().url(fileUrl).build();
            Call call = okHttpClient.newCall(request);
            InputStream is = null;
            FileOutputStream fos = null;
            // The exception is kept and thrown only after finally has closed the stream, the file
            // and the response.
            Exception exception = null;
            Response response = null;
            try {
                response = call.execute();
                // A non-2xx status fails here, before the target file is opened, so no empty file
                // is created.
                if (!response.isSuccessful()) {
                    throw new Exception("error response.code: " + response.code());
                }
                is = response.body().byteStream();
                fos = new FileOutputStream(file);
                byte[] buf = new byte[2048];
                int len = 0;
                // contentLength is -1 when the server sends no length, so listeners can receive
                // total = -1 while current keeps growing.
                long total = response.body().contentLength();
                LogUtils.i(tag, "total-->" + total);
                long current = 0;
                // Each read takes at most 2048 bytes and progress fires once per read with the
                // running count. If every read fills the buffer, a 5000-byte body reports 2048,
                // then 4096, then 5000.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    current += len;
                    if (progress != null) {
                        progress.onProgress(total, current);
                    }
                }
                fos.flush();
                LogUtils.i(tag, "url-->" + fileUrl + "\nresult-->" + file.getAbsolutePath());
                result = file.getAbsolutePath();
            } catch (Exception e) {
                exception = e;
                // Removes the partial file so that the existence check above won't return a
                // truncated download on a later call.
                if (file.exists()) file.delete();
                LogUtils.i(tag, "url-->" + fileUrl + "\nresult-->" + "Exception");
            } finally {
                //关闭资源
                Util.closeQuietly(is);
                Util.closeQuietly(fos);
                Util.closeQuietly(response);
            }
            if (exception != null) {
                throw exception;
            }
        }

        return result;
    }

    /**
     * 从url中下载文件，返回文件路径、大小及是否已存在
     */
    public static DownloadFileInfo sDownloadFileSync(String fileUrl, String fileName, String destFileDir, OkHttpProgress progress) throws Exception {
        // exists is true only when a file with that name was already present; its size is then the
        // length on disk and no request is made.
        DownloadFileInfo fileInfo = new DownloadFileInfo();
        if (fileName == null)
            fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        File file = new File(destFileDir, fileName);
        fileInfo.setPath(file.getAbsolutePath());
        if (file.exists()) {
            fileInfo.setSize(file.length());
            fileInfo.setExists(true);
        } else {
            OkHttpClient okHttpClient = getClient();
            Request request = new Request.Builder().url(fileUrl).build();
            Call call = okHttpClient.newCall(request);
            InputStream is = null;
            FileOutputStream fos = null;
            Exception exception = null;
            Response response = null;
            try {
                response = call.execute();
                if (!response.isSuccessful()) {
                    throw new Exception("error response.code: " + response.code());
                }
                is = response.body().byteStream();
                fos = new FileOutputStream(file);
                byte[] buf = new byte[2048];
                int len = 0;
                long total = response.body().contentLength();
                // Size here is the server's Content-Length, which can be -1, rather than the
                // number of bytes actually written.
                fileInfo.setSize(total);
                fileInfo.setExists(false);
                long current = 0;
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    current += len;
                    if (progress != null) {
                        progress.onProgress(total, current);
                    }
                }
                fos.flush();
            } catch (Exception e) {
                exception = e;
                // Deletes the partial file for the same reason as in sGetFileSync, since the
                // existence check above would otherwise report it as complete.
                if (file.exists()) file.delete();
                LogUtils.i(tag, "url-->" + fileUrl + "\nresult-->" + "Exception");
            } finally {
                //关闭资源
                Util.closeQuietly(is);
                Util.closeQuietly(fos);
                Util.closeQuietly(response);
            }
            if (exception != null) {
                throw exception;
            }
        }

        return fileInfo;
    }

    /**
     * Result of sDownloadFileSync: path is the target's absolute path, and exists separates a file
     * already on disk from a fresh download.
     */
    public static class DownloadFileInfo {
        private boolean exists;
        private String path;
        private long size;

        public boolean isExists() {
            return exists;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * 返回 {url, Content-Type, Content-Disposition, 文件名, Content-Length}
     */
    public static String[] getFileNameFromUrl(String url) {
        LogUtils.i(tag, "url=" + url);
        // Slot 0 always holds the input URL, and slots 1 to 4 stay null until filled. A non-http
        // URL, an unsuccessful status or an exception returns the array with the later slots still
        // null.
        String ret[] = new String[]{url, null, null, null, null};
        if (url.startsWith("http://") || url.startsWith("https://")) {
            String userAgent = "Mozilla/5.0 (Linux; Android;) Firefox/50.0 AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Safari/537.36";
            OkHttpClient okHttpClient = getClient();
            // Sends a full GET but reads only the headers; the body is never consumed, and the
            // response is closed in finally.
            Request downLoadImgRequest = new Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .build();
            Call downLoadImgCall = okHttpClient.newCall(downLoadImgRequest);
            Response downLoadImgResponse = null;
            try {
                downLoadImgResponse = downLoadImgCall.execute();
                int code = downLoadImgResponse.code();
                LogUtils.i(tag, "--------- code=" + code);
                if (!downLoadImgResponse.isSuccessful()) return ret;
                String contentType = downLoadImgResponse.header("Content-Type");
                String contentDisposition = downLoadImgResponse.header("Content-Disposition");
                LogUtils.i(tag, "--------- Content_Type=" + contentType);
                LogUtils.i(tag, "--------- Content_Disposition=" + contentDisposition);
                ret[1] = contentType;
                ret[2] = contentDisposition;
                // For text content types the method stops after recording the two headers, leaving
                // the name and length slots null.
                if (contentType != null && contentType.contains("text/")) return ret;
                // Android's URLUtil builds a name from the URL, the Content-Disposition header and
                // the MIME type.
                String name = URLUtil.guessFileName(url, contentDisposition, contentType);
                LogUtils.i(tag, "--------- filename=" + name);
                ret[3] = name;

                String fileLength = downLoadImgResponse.header("Content-Length");
                LogUtils.i(tag, "--------- fileLength=" + fileLength);
                // Content-Length is stored as the raw header string, or null when the header is
                // absent.
                ret[4] = fileLength;
            } catch (Exception e) {
                LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
                e.printStackTrace();
            } finally {
                if (downLoadImgResponse != null)
                    downLoadImgResponse.close();
            }
        }
        return ret;
    }

    /**
     * Sync Post请求
     */
    public static void sPostSync(final String requestUrl, FormBody body, final OkHttpCallBack callBack) {
        // Runs on the calling thread but reports through the callback instead of throwing, so
        // non-2xx statuses and network errors both reach onFailure.
        Request request = new Request.Builder()
                .url(requestUrl)
                .post(body)
                .build();
        // Builds a fresh client with a 3-second connect timeout on each call instead of using
        // getClient's shared one.
        OkHttpClient okHttpClient = createOkHttpClient();

        Call call = okHttpClient.newCall(request);
        if (callBack != null) {
            callBack.setCall(call);
        }
        // try-with-resources closes the response whether or not the body was read, including when
        // callBack is null and the body is skipped.
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("error response.code: " + response.code());
            }
            if (callBack != null) {
                ResponseBody responseBody = response.body();
                String responseData = responseBody.string();
                callBack.onResponse(responseData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onFailure(e);
            }
        }
    }

    /**
     * Async Post 请求
     */
    public static Call sPostAsync(final String requestUrl, FormBody body, final OkHttpCallBack callBack) {
        Request request = new Request.Builder()
                .url(requestUrl)
                .post(body)
                .build();
        OkHttpClient okHttpClient = createOkHttpClient();

        Call call = okHttpClient.newCall(request);
        if (callBack != null) {
            callBack.setCall(call);
        }

        // The catch only sees exceptions thrown immediately by enqueue; network failures arrive
        // later through the onFailure callback above.
        try {
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (callBack != null) {
                        callBack.onFailure(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    String responseData = responseBody.string();
                    if (callBack != null) {
                        // Unlike sGetAsync, nothing is logged here, but non-2xx replies still
                        // reach onFailure with the body text as the message.
                        if (response.isSuccessful()) {
                            callBack.onResponse(responseData);
                        } else {
                            callBack.onFailure(new Exception(responseData));
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onFailure(e);
            }
        }
        return call;
    }

}
