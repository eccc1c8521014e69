/*
 * Robolectric tests that drive AIDLUpLoadService end to end against a MockWebServer whose
 * dispatcher is a FakeUploadServer, and that check what the server received, the saved database
 * rows, the listener events and the posted notification. Each test writes seeded random files of
 * 1.5 blocks, builds the same upload parameters the screens build, and then polls until an
 * expected event or row status appears. The fake server's fields let a test preload stored chunks,
 * hold a request open, release it, or force a failure message.
 */
package com.veldatix.screenrecord2.aidlfileupload.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.veldatix.screenrecord2.Host;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.aidlfileupload.param.UpLoadParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.params.CheckFileParam;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.ServiceUploadListener;
import com.veldatix.screenrecord2.aidlfileupload.upload.upTask.UpLoadFileTask;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.DeviceInfo;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.FileUtil;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AIDLUpLoadServiceTest {
    /**
     * At 1 MiB, a video of BLOCK * 3 / 2 = 1572864 bytes splits into exactly two chunks, numbered
     * #1 and #2 in the server's upload log.
     */
    private static final int BLOCK = 1024 * 1024; // the smallest block UploadUrl accepts

    private Context context;
    private String domain;
    private final FakeUploadServer server = new FakeUploadServer();
    private final MockWebServer web = new MockWebServer();
    /**
     * Upload callbacks arrive on other threads while the test thread reads the list, so a
     * copy-on-write list lets both sides use it without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /** What the screens pass in: the activity's listener records the calls. */
    private final ServiceUploadListener listener = new ServiceUploadListener() {
        @Override
        public void onProgress(FileUploadEntity e, long currentSize, long totalSize, float progress, long speed) {
            events.add("progress " + e.getName());
        }

        @Override
        public void onFinish(FileUploadEntity e, String str) {
            // The notification text is read at the moment of finishing, so a test can check the
            // bar reached 100% before the notification goes away.
            events.add("finish " + e.getName() + " " + notificationText(R.id.tv_progress));
        }

        @Override
        public void onError(FileUploadEntity e, String msg) {
            events.add("error " + (e == null ? null : e.getName()) + " " + msg);
        }

        @Override
        public void onCancle() {
            events.add("cancel");
        }

        @Override
        public void onAllTaskEnd() {
            events.add("end");
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // the singletons would keep the previous test's service, listener and database
        Host.freshUploadState();
        web.setDispatcher(server);
        web.start();
        // The original domain is kept so that tearDown can restore the shared static after each
        // test.
        domain = UrlConfig.domain;
        // Every URL that param builds reads this field, so param must only run after setUp has
        // pointed it at the mock server's port.
        UrlConfig.domain = "http://127.0.0.1:" + web.getPort();
    }

    @After
    public void tearDown() throws IOException {
        // Lets go of any request the fake server is still holding, so a test that fails mid-upload
        // does not leave a blocked request behind when the server shuts down.
        server.release.countDown();
        web.shutdown();
        UrlConfig.domain = domain;
    }

    private AIDLUpLoadService startService() {
        // create() runs the service's onCreate, and the bound MyBinder hands back the service
        // instance itself, so tests call its methods directly instead of going through IPC.
        AIDLUpLoadService created = Robolectric.buildService(AIDLUpLoadService.class).create().get();
        AIDLUpLoadService service = ((AIDLUpLoadService.MyBinder) created.onBind(new Intent())).getService();
        service.setServiceUploadListener(listener);
        return service;
    }

    /** A file of 1.5 blocks: two chunks. */
    private File video(String name) throws IOException {
        File file = new File(context.getExternalFilesDir(null), name);
        byte[] data = new byte[BLOCK * 3 / 2];
        // Seeding with the name's hash gives each file name the same bytes in every run, so its
        // MD5 and chunk contents are reproducible.
        new Random(name.hashCode()).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** The parameters as RecordFileActivity.creatTask builds them. */
    private UpLoadParam param(File file) {
        UpLoadParam param = new UpLoadParam();
        param.setBlockLength(BLOCK);
        param.setUrlCheck(UrlConfig.domain + UrlConfig.CHECK_URL);
        param.setUrlMerge(UrlConfig.domain + UrlConfig.MERGE_URL);
        param.setUrlUpload(UrlConfig.domain + UrlConfig.UPLOAD_URL);
        param.setFileAbsolute(file.getAbsolutePath());
        param.setUserid("u1");
        CheckFileParam check = new CheckFileParam();
        check.setFilename(file.getName());
        // Chunk count and MD5 are read from the file now, so a file deleted after this call still
        // yields complete parameters.
        check.setChunks(FileUtil.getChunks(file, BLOCK));
        check.setSn(DeviceInfo.getProductID(context));
        check.setFilemd5(MD5Util.getFileMD5(file));
        check.setUserid("u1");
        param.setCheckParamJson(JSON.toJSONString(check));
        param.setFilemd5(check.getFilemd5());
        return param;
    }

    /** A row as UploadManager.addTask saves it, with the given status and error count. */
    private FileUploadEntity saveRow(File file, String status, int errorsize) {
        UpLoadParam param = param(file);
        FileUploadEntity e = new FileUploadEntity();
        e.setId(UUID.randomUUID().toString());
        e.setName(file.getName());
        e.setAbsolutepath(file.getAbsolutePath());
        e.setStatus(status);
        e.setFilemd5(param.getFilemd5());
        e.setSize(file.length());
        e.setPriority(10);
        e.setBlockLength(BLOCK);
        e.setCheckParamJson(param.getCheckParamJson());
        e.setUrlCheck(param.getUrlCheck());
        e.setUrlMerge(param.getUrlMerge());
        e.setUrlUpload(param.getUrlUpload());
        e.setUserid("u1");
        e.setErrorsize(errorsize);
        // The row is saved straight to the database, without going through the service, so a test
        // can make the service find an interrupted or previously failed upload.
        OperateFileUpload.getInstance(context).saveFile(e);
        return e;
    }

    private FileUploadEntity row(File file) {
        // Rows are looked up by absolute path, and this returns null once the service has deleted
        // the row.
        return OperateFileUpload.getInstance(context).queryFileUpload(file.getAbsolutePath());
    }

    /**
     * Polls the condition for up to 15 seconds, failing with the recorded events on timeout. Each
     * round idles the Robolectric main looper so that work posted to the main thread, such as
     * notification updates, gets to run.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void awaitEvent(final String event) throws Exception {
        await(() -> events.contains(event));
    }

    private String notificationText(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with this id is posted. Otherwise it inflates the
        // RemoteViews into a throwaway FrameLayout and returns the channel id followed by the text
        // of the given view.
        Notification n = shadowOf(nm).getNotification(4482);
        return n == null ? null : n.getChannelId() + " "
                + ((TextView) n.contentView.apply(context, new FrameLayout(context)).findViewById(id)).getText();
    }

    /**
     * A fresh file goes through the whole path: two chunk uploads in order, a merge whose bytes
     * match the file, progress and finish callbacks, and a saved row marked over.
     */
    @Test
    public void uploadsChunksMergesAndShowsProgress() throws Exception {
        AIDLUpLoadService service = startService();
        File file = video("a.mp4");
        String md5 = MD5Util.getFileMD5(file);

        service.addUploadFile(param(file), 10);
        awaitEvent("end");

        assertEquals(Arrays.asList(md5 + "#1", md5 + "#2"), server.uploads);
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.merged.get(md5));
        assertTrue(events.toString(), events.contains("progress a.mp4"));
        assertTrue(events.toString(), events.contains("finish a.mp4 yxwk_02 100%"));
        await(() -> "over".equals(row(file).getStatus()));
        // a finished upload is no failure: the row keeps its priority and error count
        assertEquals(10, row(file).getPriority());
        assertEquals(0, row(file).getErrorsize());
        assertNull("notification removed when all tasks end", notificationText(R.id.tv_progress));
    }

    @Test
    public void endedUploadLeavesNoTaskThread() throws Exception {
        // Threads that exist before the upload are snapshotted, so only UpLoadFileTask threads
        // started by this test count when checking that none remain alive.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startService().addUploadFile(param(video("i.mp4")), 10);
        awaitEvent("end");

        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof UpLoadFileTask && !before.contains(t)));
    }

    @Test
    public void interruptedRowResumesFromServerChunkCount() throws Exception {
        File file = video("b.mp4");
        String md5 = MD5Util.getFileMD5(file);
        // The server already holds chunk 1, made of the file's first BLOCK bytes, and the row is
        // left with status on. Starting the service alone, without addUploadFile, must resume the
        // upload and send only chunk #2.
        server.stored(md5).put(1, Arrays.copyOf(Files.readAllBytes(file.toPath()), BLOCK));
        saveRow(file, "on", 0);

        startService();
        awaitEvent("end");

        assertEquals(Collections.singletonList(md5 + "#2"), server.uploads);
        assertNotNull(server.merged.get(md5));
        await(() -> "over".equals(row(file).getStatus()));
    }

    @Test
    public void fileAlreadyOnServerFinishesAndSecondSubmissionIsRefused() throws Exception {
        AIDLUpLoadService service = startService();
        File file = video("c.mp4");
        String md5 = MD5Util.getFileMD5(file);
        // Both chunks and the merged file already exist on the server, so the upload finishes
        // without sending any chunk.
        server.stored(md5).put(1, new byte[0]);
        server.stored(md5).put(2, new byte[0]);
        server.merged.put(md5, new byte[0]);

        service.addUploadFile(param(file), 10);
        awaitEvent("end");
        // The finish event must come just before end, which the last entry in the list confirms.
        assertTrue(events.toString(), events.get(events.size() - 2).startsWith("finish c.mp4"));
        assertTrue(server.uploads.isEmpty());
        await(() -> "over".equals(row(file).getStatus()));

        // Once the row is over, submitting the same file again yields onError with a null entity
        // and the given message.
        service.addUploadFile(param(file), 10);
        awaitEvent("error null 任务已提交，请勿重复提交!");
    }

    @Test
    public void stopFilesCancelsTheRunningUploadAndTheQueueMovesOn() throws Exception {
        AIDLUpLoadService service = startService();
        File first = video("d.mp4");
        File second = video("e.mp4");
        // Requests for the first file's MD5 are held open, and held reaching zero shows one of
        // them has reached the server.
        server.hold.add(MD5Util.getFileMD5(first));

        service.addUploadFile(param(first), 10);
        await(() -> server.held.getCount() == 0);
        service.addUploadFile(param(second), 10); // one upload at a time: waits in the table
        // Stopping the running upload reports Canceled and removes its row, and the queued second
        // file is then uploaded and merged once the held request is released.
        service.stopFiles(first.getAbsolutePath(), true);
        awaitEvent("error d.mp4 Canceled");
        server.release.countDown();
        awaitEvent("end");

        assertNull(row(first));
        assertNotNull(server.merged.get(MD5Util.getFileMD5(second)));
        await(() -> "over".equals(row(second).getStatus()));
    }

    @Test
    public void notificationCloseStopsAllTasks() throws Exception {
        AIDLUpLoadService service = startService();
        File file = video("f.mp4");
        server.hold.add(MD5Util.getFileMD5(file));
        service.addUploadFile(param(file), 10);
        // the first of its two chunks is sent: the notification shows two thirds
        await(() -> "yxwk_02 66%".equals(notificationText(R.id.tv_progress)));

        // The close action sent by the notification must cancel the task, call onCancle, stop the
        // service and remove the notification.
        context.sendBroadcast(new Intent("close_action"));
        awaitEvent("error f.mp4 Canceled");

        assertTrue(events.contains("cancel"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notificationText(R.id.tv_progress));
    }

    @Test
    public void serverErrorEndsInOnErrorAndThirdFailureDropsTheRow() throws Exception {
        AIDLUpLoadService service = startService();
        File file = video("g.mp4");
        // The row already carries an error count of 3 before the server fails again with a forced
        // message, and the test expects that message in onError and the row deleted afterwards.
        saveRow(file, "error", 3);
        server.failWith = "server busy";

        service.addUploadFile(param(file), 10);
        awaitEvent("end");

        assertTrue(events.toString(), events.contains("error g.mp4 server busy"));
        assertNull(row(file));
    }

    @Test
    public void missingFileEndsInOnErrorAndItsRowIsRemoved() throws Exception {
        AIDLUpLoadService service = startService();
        File file = video("h.mp4");
        UpLoadParam param = param(file);
        // Deleting the file after its parameters are built makes the service start an upload whose
        // source file is gone. It must report the error and remove the row.
        assertTrue(file.delete());

        service.addUploadFile(param, 10);
        awaitEvent("end");

        assertTrue(events.toString(), events.contains("error h.mp4 文件不存在！"));
        assertNull(row(file));
    }
}
