/*
 * Drives RecordFileActivity, the list of recordings, against a MockWebServer whose dispatcher
 * answers the login, update-check, share-code and chunk-upload paths, sending the chunk paths on
 * to FakeUploadServer. Files are written into the app's record folder with durations registered
 * for the media retriever, and upload rows are saved straight into the database. Each test then
 * reads the list back as name-and-status strings. The tests cover the tabs, manage mode and batch
 * delete, per-row delete, rename, play and share, uploads with live progress and network checks,
 * and recording through the floating toolbar. tearDown resets the static WindowStatues flags and
 * the camera shadow.
 */
package com.veldatix.screenrecord2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldatix.screenrecord2.Host;
import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.Wait;
import com.veldatix.screenrecord2.aidlfileupload.service.AIDLUpLoadService;
import com.veldatix.screenrecord2.aidlfileupload.service.FakeUploadServer;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.RecordFileEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateRecordFileload;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.configure.UserInfo;
import com.veldatix.screenrecord2.event.MessageEventObservable;
import com.veldatix.screenrecord2.fragment.AllFileFragment;
import com.veldatix.screenrecord2.fragment.BaseFileFragment;
import com.veldatix.screenrecord2.readfile.vlc.VlcActivity;
import com.veldatix.screenrecord2.recorder.RecordingHost;
import com.veldatix.screenrecord2.utils.PushUtils;
import com.veldatix.screenrecord2.utils.RecorderUtils;
import com.veldatix.screenrecord2.utils.SharedPreferencesUtils;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.ViewKeys;
import com.veldatix.screenrecord2.view.viewGroup.CameraViewGroup;
import com.veldatix.screenrecord2.view.viewGroup.ToolBarViewGroup;
import com.veldatix.screenrecord2.view.viewGroup.WindowStatues;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordFileActivityTest {
    /**
     * Every API call reaches this server once setUp points UrlConfig.domain at it.
     */
    private final MockWebServer web = new MockWebServer();
    /**
     * Handles the UploadChunk requests. Its merged map, keyed by a file's MD5, holds the
     * reassembled bytes.
     */
    private final FakeUploadServer chunks = new FakeUploadServer();
    /**
     * Every request path in order of arrival. It is a concurrent list because the server thread
     * appends to it while the test reads it.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private final Context app = MyApp.appContext;
    /** answer to getShareCode, and the form it got */
    private volatile String shareAnswer = "{\"errcode\":0,\"url\":\"http://share.example/v/9\"}";
    private volatile String shareForm;
    /** the Upload call of this number waits at the server until released */
    private volatile int holdUpload;
    /**
     * Counts Upload calls so that the holdUpload-th one can be matched. When holdUpload is 0
     * nothing is held, since the count starts at 1.
     */
    private final AtomicInteger uploads = new AtomicInteger();
    /**
     * Counted down when the held call arrives, so the test knows the upload is stalled part way.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * The held call waits on this for up to 10 seconds. tearDown counts it down so that no server
     * thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private File dir;
    private ActivityController<RecordFileActivity> controller;
    private boolean capturing;
    private RecordFileActivity activity;


    @Before
    public void setUp() throws Exception {
        Host.freshUploadState();
        // The dispatcher runs on the server's thread, which is why the fields it shares with the
        // test are volatile, atomic or concurrent.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                asked.add(path);
                // Any /api_dist/ path is answered as a successful login of user 7.
                if (path.startsWith("/api_dist/")) {
                    return json("{\"status\":1,\"recordset\":{\"userId\":\"7\",\"realName\":\"Li Lei\",\"userName\":\"lilei\"}}");
                }
                if (path.contains("getNewPackage")) {
                    return json("{\"status\":1,\"msg\":\"\",\"recordset\":[]}");
                }
                if (path.endsWith("getShareCode")) {
                    // The share request's body is kept so a test can check the form fields it
                    // sent.
                    shareForm = request.getBody().readUtf8();
                    return json(shareAnswer);
                }
                // Only the chosen Upload call blocks, and && short-circuits so other paths never
                // advance the counter. Example: with holdUpload 2 the first Upload passes and the
                // second is held.
                if (path.endsWith("UploadChunk/Upload") && uploads.incrementAndGet() == holdUpload) {
                    held.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                // Every UploadChunk path, Upload or not, goes to the fake server; any other path
                // gets a 404.
                return path.contains("UploadChunk") ? chunks.dispatch(request) : new MockResponse().setResponseCode(404);
            }
        });
        web.start();
        UrlConfig.domain = "http://127.0.0.1:" + web.getPort();
        // The folder where recordings live. It may not exist yet in a fresh sandbox, hence mkdirs.
        dir = new File(RecorderUtils.getAppPath(app));
        dir.mkdirs();
        Host.uploadService();
        Host.mediaScanner();
    }

    @After
    public void tearDown() throws Exception {
        // Released first, so a held upload thread returns before the server shuts down.
        release.countDown();
        if (WindowStatues.isRecord) {
            PushUtils.stopRecord();
        }
        if (capturing) {
            RecordingHost.endCapture();
        }
        if (controller != null) {
            // Runs the full teardown of the test's activity. A test that destroyed its activity
            // itself sets controller to null.
            controller.pause().stop().destroy();
        }
        web.shutdown();
        WindowUtils.removeAllWindow();
        WindowStatues.isToolBarShow = false;
        WindowStatues.isRecord = false;
        WindowStatues.isPause = false;
        WindowStatues.isMicOpen = true;
        WindowStatues.recordUrl = "";
        WindowStatues.isCameraShow = false;
        ShadowCamera.clearCameraInfo();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    /** A recording in the app's folder that the media retriever can read. */
    private File video(String name, long modified, int size) throws Exception {
        File file = new File(dir, name);
        byte[] data = new byte[size];
        // The random generator is seeded with the size, so files of equal size get identical bytes
        // and therefore the same MD5.
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The modification time orders the list: in these tests a larger value is listed first.
        file.setLastModified(modified);
        // A duration of 65000 ms is shown as 01:05 in the row's time.
        readable(file, "65000");
        return file;
    }

    private static void readable(File file, String durationMs) {
        // The duration is registered under the file's path, so a retriever reading that path gets
        // this value.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
    }

    /**
     * Saves an upload row keyed by the file name with the given status; the statuses used here are
     * over, on and error.
     */
    private void uploadRow(File file, String status) {
        FileUploadEntity row = new FileUploadEntity();
        row.setId(file.getName());
        row.setAbsolutepath(file.getAbsolutePath());
        row.setName(file.getName());
        row.setStatus(status);
        OperateFileUpload.getInstance(app).saveFile(row);
    }

    /**
     * Logs in user 7 locally, matching the id in the login reply the dispatcher serves.
     */
    private void logIn() {
        UserInfo user = new UserInfo();
        user.setUserId("7");
        PersonInfo.getInstance().setIslogIn(app, true);
        PersonInfo.getInstance().setUserInfo(app, user);
    }

    /**
     * A negative type means there is no active network; otherwise a connected network of that type
     * and subtype is set. It uses activity, so call it after open.
     */
    private void network(int type, int subtype) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Builds and fully starts the activity, keeps the controller for tearDown, and waits for the
     * first list.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(RecordFileActivity.class).setup();
        activity = controller.get();
        loaded();
    }

    /**
     * The list fragment currently shown in fr_layout, which changes when a tab is chosen.
     */
    private BaseFileFragment list() {
        return (BaseFileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fr_layout);
    }

    private View inList(int id) {
        return list().getView().findViewById(id);
    }

    /** Waits until the shown list finished its scan. */
    private void loaded() throws Exception {
        // A scan counts as finished once either the list or the empty view is visible.
        Wait.until(() -> list() != null && list().getView() != null
                && (inList(R.id.recyclerView).getVisibility() == View.VISIBLE
                || inList(R.id.ll_empty).getVisibility() == View.VISIBLE));
    }

    /** The row's holder, scrolled into view if needed. */
    private RecyclerView.ViewHolder holder(int position) {
        RecyclerView view = (RecyclerView) inList(R.id.recyclerView);
        // Rows off screen have no holder, so the list is scrolled and the main looper run to lay
        // them out.
        if (view.findViewHolderForAdapterPosition(position) == null) {
            view.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.findViewHolderForAdapterPosition(position);
    }

    private View row(int position) {
        return holder(position).itemView;
    }

    /** Each row as "name status" (the status only when shown). */
    private List<String> rows() {
        RecyclerView view = (RecyclerView) inList(R.id.recyclerView);
        List<String> texts = new ArrayList<>();
        // The visibility test sits in the loop condition, so a hidden list gives an empty result;
        // a row still without a holder is written as ?.
        for (int i = 0; view.getVisibility() == View.VISIBLE && i < view.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holder(i);
            if (holder == null) {
                texts.add("?");
                continue;
            }
            TextView status = holder.itemView.findViewById(R.id.tv_statues);
            texts.add(text(holder.itemView, R.id.tv_filename)
                    + (status.getVisibility() == View.VISIBLE ? " " + status.getText() : ""));
        }
        return texts;
    }

    /**
     * Compares with the list's toString form, for example "[b.mp4]".
     */
    private void waitForRows(String expected) throws Exception {
        Wait.until(() -> expected.equals(rows().toString()));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private PopupWindow popup() {
        // Popups are tracked on the application's shadow, so this is null until one has been
        // shown.
        return shadowOf(MyApp.appContext).getLatestPopupWindow();
    }

    private void tapInPopup(int id) {
        popup().getContentView().findViewById(id).performClick();
    }

    /** The phone row's manager icon, then one of its popup's actions. */
    private void manage(int position, int action) {
        row(position).findViewById(R.id.iv_manager_icon).performClick();
        tapInPopup(action);
    }

    private String toast() {
        // Runs posted main-thread work first, so that a toast posted by the last click has been
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void waitForToast(String text) throws Exception {
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String started() {
        // Takes the next started activity. Each call consumes one intent, so null means nothing
        // more was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void startBindsTheServiceLogsInChecksQuietlyAndShowsAll() throws Exception {
        // A saved user name and Base64 password let the screen log in by itself at start.
        SharedPreferencesUtils.setParam(app, "username", "lilei");
        SharedPreferencesUtils.setParam(app, "password", Base64.encodeToString("se cr+t&#1".getBytes(), Base64.DEFAULT));
        video("a.mp4", 1000000L, 100);
        open();

        Wait.until(() -> "Li Lei".equals(text(activity.getWindow().getDecorView(), R.id.tv_head)));
        // The request path is checked after URL decoding, because the password contains characters
        // that get encoded.
        assertTrue(URLDecoder.decode(asked.toString(), "UTF-8").contains(
                "/api_dist/?q=json/user/Login/login&info={\"username\":\"lilei\",\"password\":\"se cr+t&#1\"}"));
        assertTrue(PersonInfo.getInstance().isIslogIn(app));
        assertEquals("7", PersonInfo.getInstance().getUserInfo(app).getUserId());
        assertTrue(asked.contains("/yxp_update/api/?q=json/app/getNewPackage/getPackage"));
        // No toast: the update check, answered with an empty package list, stays silent.
        assertNull(toast());
        assertEquals(AIDLUpLoadService.class.getName(),
                shadowOf(MyApp.appContext).getNextStartedService().getComponent().getClassName());
        // The upload service is both started and bound, once.
        assertEquals(1, shadowOf(MyApp.appContext).getBoundServiceConnections().size());
        assertTrue(list() instanceof AllFileFragment);
        assertEquals("[a.mp4]", rows().toString());
        assertEquals("01:05", text(row(0), R.id.tv_recordTime));

        activity.findViewById(R.id.ll_head).performClick();
        assertEquals(CenterInfoActivity.class.getName(), started());
        // Four taps on the title start nothing; the fifth opens ExtraActivity.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.tv_filetitle).performClick();
        }
        assertNull(started());
        activity.findViewById(R.id.tv_filetitle).performClick();
        assertEquals(ExtraActivity.class.getName(), started());

        // The first back press only warns with a toast, and the second finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出优学微课", toast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        // The same toast text after destroy shows that closing adds no new toast.
        assertEquals("再按一次退出优学微课", toast());
    }

    @Test
    public void tabsFilterByUploadStatus() throws Exception {
        // Statuses over and on each show a label, while error and no upload row both show none.
        uploadRow(video("a.mp4", 3000000L, 100), "over");
        uploadRow(video("b.mp4", 2000000L, 100), "on");
        uploadRow(video("c.mp4", 1500000L, 100), "error");
        video("d.mp4", 1000000L, 100);
        open();
        assertEquals("[a.mp4 已上传, b.mp4 等待中..., c.mp4, d.mp4]", rows().toString());

        // rb_upload lists only finished uploads. rb_notload lists the rest, both waiting and
        // failed.
        activity.findViewById(R.id.rb_upload).performClick();
        loaded();
        assertEquals("[a.mp4 已上传]", rows().toString());
        activity.findViewById(R.id.rb_notload).performClick();
        loaded();
        assertEquals("[b.mp4 等待中..., c.mp4, d.mp4]", rows().toString());
    }

    @Test
    public void manageModeSelectsAllAndDeletesTheBatch() throws Exception {
        File a = video("a.mp4", 2000000L, 100);
        uploadRow(a, "over");
        File b = video("b.mp4", 1000000L, 100);
        open();
        View screen = activity.findViewById(R.id.ll_layout);
        // Enter manage mode, leave it, tap a row outside manage mode, then enter again: the count
        // is 0, and delete with nothing chosen opens no popup and leaves manage mode.
        activity.findViewById(R.id.tv_manager).performClick();
        Wait.until(() -> row(0).findViewById(R.id.iv_choose).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.tv_manager).performClick();
        row(0).performClick();
        activity.findViewById(R.id.tv_manager).performClick();
        assertEquals("0", text(screen, R.id.tv_choosenum));
        inList(R.id.btn_all_delete).performClick();
        assertNull(popup());
        assertEquals("管理", text(screen, R.id.tv_manager));

        activity.findViewById(R.id.tv_manager).performClick();
        assertEquals("取消", text(screen, R.id.tv_manager));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_alreadychoose).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_head).getVisibility());
        assertEquals(View.VISIBLE, inList(R.id.ll_choose).getVisibility());
        Wait.until(() -> row(1).findViewById(R.id.iv_choose).getVisibility() == View.VISIBLE);
        row(1).performClick();
        assertEquals("1", text(screen, R.id.tv_choosenum));
        // Select-all counts both rows, including the one tapped just before.
        inList(R.id.ll_chooseall).performClick();
        assertEquals("2", text(screen, R.id.tv_choosenum));

        inList(R.id.btn_all_delete).performClick();
        // The confirmation text names the number of selected files.
        assertEquals("删除后不能恢复，确定删除这2个文件？", text(popup().getContentView(), R.id.tvMsg));
        tapInPopup(R.id.btn_yes);
        Wait.until(() -> inList(R.id.ll_empty).getVisibility() == View.VISIBLE);
        assertFalse(a.exists());
        assertFalse(b.exists());
        // The batch delete removes the files, their upload rows and their record rows, then leaves
        // manage mode.
        assertNull(OperateFileUpload.getInstance(app).queryFileUpload(a.getAbsolutePath()));
        assertTrue(OperateRecordFileload.getInstance(app).queryRecordFileAll().isEmpty());
        assertEquals("管理", text(screen, R.id.tv_manager));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_head).getVisibility());
    }

    @Test
    public void deleteOneFromItsManagerPopup() throws Exception {
        File a = video("a.mp4", 2000000L, 100);
        uploadRow(a, "over");
        File b = video("b.mp4", 1000000L, 100);
        open();

        manage(0, R.id.iv_delete);
        assertEquals("确定删除?", text(popup().getContentView(), R.id.tvMsg));
        tapInPopup(R.id.btn_yes);
        waitForRows("[b.mp4]");
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertNull(OperateFileUpload.getInstance(app).queryFileUpload(a.getAbsolutePath()));
        assertNull(OperateRecordFileload.getInstance(app).queryRecordFile(a.getAbsolutePath()));
        assertNotNull(OperateRecordFileload.getInstance(app).queryRecordFile(b.getAbsolutePath()));

        manage(0, R.id.iv_changeFile); // b, bound as the second row
        ((EditText) popup().getContentView().findViewById(R.id.et_fileName)).setText("c");
        tapInPopup(R.id.btn_yes);
        waitForRows("[c.mp4]");
    }

    @Test
    public void renameChecksTheNameThenMovesFileRowsAndListItem() throws Exception {
        File a = video("a.mp4", 2000000L, 100);
        uploadRow(a, "over");
        File b = video("b.mp4", 1000000L, 100);
        uploadRow(b, "on");
        open();

        // Row 1 has status on, so renaming is refused at once with a toast.
        manage(1, R.id.iv_changeFile);
        assertEquals("该文件正在上传，不能编辑文件名!", toast());

        manage(0, R.id.iv_changeFile);
        EditText name = popup().getContentView().findViewById(R.id.et_fileName);
        // Each refused name leaves a.mp4 in place: b clashes with the existing b.mp4, a:b holds a
        // reserved character, and the empty name is rejected.
        for (String[] refused : new String[][]{{"b", "文件名已存在，请重新命名！"},
                {"a:b", "文件名不能包含下列任何字符:\\/:*?<>|\""}, {"", "文件名不能为空!\\/:*?<>|\""}}) {
            name.setText(refused[0]);
            tapInPopup(R.id.btn_yes);
            assertEquals(refused[1], toast());
            assertTrue(a.exists());
        }
        // A valid name gets .mp4 appended, and the file, its upload row and its record row all
        // move to the new path.
        name.setText("lesson");
        tapInPopup(R.id.btn_yes);
        File renamed = new File(dir, "lesson.mp4");
        assertFalse(a.exists());
        assertTrue(renamed.isFile());
        FileUploadEntity uploaded = OperateFileUpload.getInstance(app).queryFileUpload(renamed.getAbsolutePath());
        assertEquals("lesson.mp4", uploaded.getName());
        assertEquals("lesson.mp4", OperateRecordFileload.getInstance(app).queryRecordFile(renamed.getAbsolutePath()).getName());
        assertNull(OperateRecordFileload.getInstance(app).queryRecordFile(a.getAbsolutePath()));
        waitForRows("[lesson.mp4 已上传, b.mp4 等待中...]");
    }

    @Test
    public void tappingTheThumbnailPlaysTheFile() throws Exception {
        File a = video("a.mp4", 2000000L, 100);
        open();
        row(0).findViewById(R.id.iv_pic).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VlcActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + a.getAbsolutePath(), play.getStringExtra("url"));
    }

    @Test
    public void shareTheFileThroughTheSystemChooser() throws Exception {
        video("a.mp4", 2000000L, 100);
        open();
        manage(0, R.id.iv_share);
        tapInPopup(R.id.ll_sharefile);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("a.mp4", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The stream is a content URI under the app's provider authority, not a file path.
        assertEquals(Uri.parse("content://com.veldatix.screenrecord2.fileprovider/record/a.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareTheLinkOnlyOfAnUploadedFileForALoggedInUser() throws Exception {
        File a = video("a.mp4", 2000000L, 100);
        uploadRow(a, "over");
        video("b.mp4", 1000000L, 100);
        logIn();
        open();

        // b has no upload row, so sharing its link is refused with a toast.
        manage(1, R.id.iv_share);
        tapInPopup(R.id.ll_shareurl);
        assertEquals("微课上传成功才能分享链接!", toast());

        // A reply with a non-zero errcode gives a refusal toast.
        shareAnswer = "{\"errcode\":3}";
        manage(0, R.id.iv_share);
        tapInPopup(R.id.ll_shareurl);
        waitForToast("当前账号下无法分享链接!");
        // The body is a form with a single info field holding URL-encoded JSON.
        JSONObject info = new JSONObject(URLDecoder.decode(shareForm.substring("info=".length()), "UTF-8"));
        assertEquals(MD5Util.getFileMD5(a), info.getString("filemd5"));
        assertEquals("7", info.getString("userid"));

        // A reply that is not JSON gives the server-error toast.
        shareAnswer = "<html>busy</html>";
        manage(0, R.id.iv_share);
        tapInPopup(R.id.ll_shareurl);
        waitForToast("服务器请求异常!");

        shareAnswer = "{\"errcode\":0,\"url\":\"http://share.example/v/9\"}";
        manage(0, R.id.iv_share);
        tapInPopup(R.id.ll_shareurl);
        // A good reply opens a second popup of share targets; tapping one sends the returned URL
        // as text through the chooser.
        Wait.until(() -> popup().getContentView().findViewById(R.id.tv_weixin) != null);
        tapInPopup(R.id.tv_weixin);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://share.example/v/9"));
        assertEquals("分享成功!", toast());

        // When logged out, the link option sends the user to LoginActivity.
        PersonInfo.getInstance().setIslogIn(app, false);
        manage(0, R.id.iv_share);
        tapInPopup(R.id.ll_shareurl);
        assertEquals("登录状态才能分享文件链接!", toast());
        assertEquals(LoginActivity.class.getName(), started());
    }

    @Test
    public void uploadShowsLiveProgressPausesAndFinishes() throws Exception {
        // The file is 5 MiB, and holdUpload 2 stalls the second Upload call, so progress freezes
        // part way, between 40 and 99.
        File a = video("a.mp4", 2000000L, 5 * 1024 * 1024);
        logIn();
        holdUpload = 2;
        open();
        // On Wi-Fi the upload starts without the mobile-data prompt.
        network(ConnectivityManager.TYPE_WIFI, 0);

        row(0).findViewById(R.id.iv_upload).performClick();
        Wait.until(() -> held.getCount() == 0);
        waitForRows("[a.mp4 正在上传...]");
        int progress = ((ProgressBar) row(0).findViewById(R.id.pb)).getProgress();
        assertTrue("progress " + progress, progress >= 40 && progress < 100);

        // Tapping during the upload pauses it and the status label disappears. Releasing the held
        // call and tapping again resumes it to the end, and the merged bytes must equal the file.
        row(0).findViewById(R.id.iv_upload).performClick();
        waitForRows("[a.mp4]");
        release.countDown();
        row(0).findViewById(R.id.iv_upload).performClick();
        waitForRows("[a.mp4 已上传]");
        assertArrayEquals(Files.readAllBytes(a.toPath()), chunks.merged.get(MD5Util.getFileMD5(a)));
        assertEquals("over", OperateFileUpload.getInstance(app).queryFileUpload(a.getAbsolutePath()).getStatus());
    }

    @Test
    public void theNetworkTypeDecidesHowAnUploadStarts() throws Exception {
        video("a.mp4", 2000000L, 100);
        open();
        // With no network and nobody logged in, the login check comes first.
        network(-1, 0);

        row(0).findViewById(R.id.iv_upload).performClick();
        assertEquals("登录状态才能上传文件!", toast());
        assertEquals(LoginActivity.class.getName(), started());

        logIn();
        // Logged in but with no network, nothing starts and no popup opens.
        row(0).findViewById(R.id.iv_upload).performClick();
        assertNull(popup());
        assertEquals("[a.mp4]", rows().toString());

        // On LTE the screen warns about mobile data. Declining sends no chunk check at all.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        row(0).findViewById(R.id.iv_upload).performClick();
        assertEquals("正在使用4G网络,上传视频会消耗数据流量!", text(popup().getContentView(), R.id.tv_text));
        tapInPopup(R.id.btn_no);
        assertEquals("[a.mp4]", rows().toString());
        assertFalse(asked.toString().contains("verifyChunk"));

        // Confirming the warning uploads the file to the end. No call is held because holdUpload
        // stays 0.
        row(0).findViewById(R.id.iv_upload).performClick();
        tapInPopup(R.id.btn_yes);
        waitForRows("[a.mp4 已上传]");
    }

    /** The record button with the overlay allowed: the capture consent is asked and given; the toolbar opens. */
    private void openToolbarWithConsent() {
        inList(R.id.ll_record).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        // The activity is paused around the result, as it would be behind the system consent
        // screen.
        controller.pause();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, RecordingHost.consent(app));
        controller.resume();
        assertTrue(WindowStatues.isToolBarShow);
    }

    private File startRecording() throws Exception {
        // clickDown returns true for a handled toolbar action, and START sets recordUrl to the new
        // file.
        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_START));
        File file = new File(WindowStatues.recordUrl);
        // A duration of 1500 ms is registered, which the saved record later shows as 00:01.
        readable(file, "1500");
        RecordingHost.awaitMic();
        return file;
    }

    private String recordButton() {
        return text(list().getView(), R.id.btn_record);
    }

    @Test
    public void recordsThroughTheFloatingToolbarAndSavesTheFile() throws Exception {
        open();
        // Total, free and available are each 1 << 20 blocks, so the storage check at START passes.
        ShadowStatFs.registerStats(RecorderUtils.getAppPath(app), 1 << 20, 1 << 20, 1 << 20);
        inList(R.id.ll_record).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("录屏需要悬浮窗权限!", ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
        ask.findViewById(R.id.tvYes).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, RecordingHost.consent(app));
        assertTrue(WindowStatues.isToolBarShow);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ToolBarViewGroup.getInstant(activity).getView().isAttachedToWindow());

        RecordingHost.beginCapture(10);
        // The flag is set right after the capture begins, so tearDown ends it even if an assertion
        // fails.
        capturing = true;
        File file = startRecording();
        assertEquals(dir, file.getParentFile());
        assertTrue(file.getName().startsWith("优学微课"));
        assertTrue(WindowStatues.isRecord);
        assertEquals("退出录制", recordButton());
        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_PAUSE));
        assertTrue(WindowStatues.isPause);
        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_GO_ON));
        assertFalse(WindowStatues.isPause);
        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_AUDIO));
        assertFalse(WindowStatues.isMicOpen);
        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_AUDIO));
        assertTrue(WindowStatues.isMicOpen);
        // A camera must be registered for the camera action to attach its window.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_CAMERA));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CameraViewGroup.getInstant(activity).getView().isAttachedToWindow());
        // One second of recording, so the file holds data before the stop.
        Thread.sleep(1000);
        assertTrue(file.length() > 0);

        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_STOP));
        assertFalse(WindowStatues.isRecord);
        waitForToast("微课保存成功!");
        assertTrue(RecordingHost.duration(file, "v") > 0.5);
        RecordFileEntity saved = OperateRecordFileload.getInstance(app).queryRecordFile(file.getAbsolutePath());
        assertEquals("00:01", saved.getFileRecordLong());
        // Each poll advances the main looper by 100 ms, so delayed list-refresh work gets to run.
        Wait.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ("[" + file.getName() + "]").equals(rows().toString());
        });
    }

    @Test
    public void exitDeletesThePartialFileAndARecorderErrorResetsTheScreen() throws Exception {
        open();
        ShadowStatFs.registerStats(RecorderUtils.getAppPath(app), 1 << 20, 1 << 20, 1 << 20);
        ShadowSettings.setCanDrawOverlays(true);
        openToolbarWithConsent();
        RecordingHost.beginCapture(10);
        capturing = true;

        File partial = startRecording();
        // EXIT discards the recording: the partial file is deleted and recordUrl is cleared.
        assertTrue(activity.clickDown(ViewKeys.CAST_ACTION_EXIT));
        assertFalse(partial.exists());
        assertFalse(WindowStatues.isRecord);
        assertEquals("", WindowStatues.recordUrl);

        startRecording();
        // An ERROR_RECORD event stops recording with a toast, while the toolbar stays up and the
        // button still offers to exit.
        MessageEventObservable.getInstance().onNewEvent("ERROR_RECORD", "encoder failed");
        assertEquals("录屏开启失败!", toast());
        assertFalse(WindowStatues.isRecord);
        assertEquals("退出录制", recordButton());
    }

    @Test
    public void theRecordButtonFollowsIdleToolbarAndRecordingStates() throws Exception {
        open();
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("我要录制", recordButton());
        inList(R.id.ll_record).performClick();
        // Cancelling consent opens no toolbar and keeps the task in front.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(WindowStatues.isToolBarShow);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        openToolbarWithConsent();
        assertEquals("退出录制", recordButton());

        // No disk stats are registered for the app folder yet, so START finds too little space and
        // offers cleanup, which opens FileChooseActivity.
        activity.clickDown(ViewKeys.CAST_ACTION_START);
        assertEquals("存储空间不足，是否清理文件？", text(popup().getContentView(), R.id.tv_text));
        tapInPopup(R.id.btn_yes);
        assertEquals(FileChooseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(WindowStatues.isRecord);

        // While the toolbar is up, the button closes it; the next tap reopens it without asking
        // for consent again.
        inList(R.id.ll_record).performClick();
        assertFalse(WindowStatues.isToolBarShow);
        assertEquals("我要录制", recordButton());

        inList(R.id.ll_record).performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(WindowStatues.isToolBarShow);

        ShadowStatFs.registerStats(RecorderUtils.getAppPath(app), 1 << 20, 1 << 20, 1 << 20);
        RecordingHost.beginCapture(10);
        capturing = true;
        File file = startRecording();
        Thread.sleep(500);
        // During a recording the button stops it, saves the file and closes the toolbar.
        inList(R.id.ll_record).performClick();
        assertFalse(WindowStatues.isRecord);
        assertFalse(WindowStatues.isToolBarShow);
        assertEquals("我要录制", recordButton());
        waitForToast("微课保存成功!");
        assertTrue(file.isFile());
    }
}
