/*
 * Drives VideoBrowserActivity over a folder of fake video files under Robolectric. MockWebServer
 * dispatches to FakeUploadServer, so the upload service talks to an in-memory backend; setUp sets
 * UrlConfig.domain to the server's port before Host.uploadService runs. One test pages through two
 * files newest first, opens the details dialog and deletes the shown file. The other logs a user
 * in, presses upload, waits for a completion toast and checks that the server merged the file.
 */
package com.veldatix.screenrecord2.readfile;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.veldatix.screenrecord2.Host;
import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.Wait;
import com.veldatix.screenrecord2.aidlfileupload.service.FakeUploadServer;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.entity.FileUploadEntity;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateFileUpload;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.configure.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class VideoBrowserActivityTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server and in-memory
     * store.
     */
    private final MockWebServer web = new MockWebServer();
    private final FakeUploadServer server = new FakeUploadServer();
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.freshUploadState();
        // The dispatcher is set before start so the first request already reaches
        // FakeUploadServer.
        web.setDispatcher(server);
        web.start();
        UrlConfig.domain = "http://127.0.0.1:" + web.getPort();
        // The same folder is reused across tests; mkdirs is harmless when it already exists.
        dir = new File(MyApp.appContext.getExternalFilesDir(null), "browse");
        dir.mkdirs();
        Host.uploadService();
    }

    @After
    public void tearDown() throws Exception {
        web.shutdown();
    }

    /**
     * Each file's content is its own name, so every file has a distinct MD5. The bytes are not
     * real video, so Robolectric metadata supplies a duration of 65000 ms and a width of 720.
     */
    private File video(String name, long modified) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes());
        }
        // The modification time sets the page order: 2000000 for new.mp4 beats 1000000 for
        // old.mp4.
        file.setLastModified(modified);
        // The metadata is keyed by this path source, which must match how the activity opens the
        // file.
        DataSource source = DataSource.toDataSource(file.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        return file;
    }

    private VideoBrowserActivity open() {
        return Robolectric.buildActivity(VideoBrowserActivity.class,
                new Intent().putExtra("directory", dir.getPath())).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesShowDetailsAndDelete() throws Exception {
        video("old.mp4", 1000000L);
        File newest = video("new.mp4", 2000000L);
        // An "over" row with the file's MD5 marks new.mp4 as already uploaded, so the upload
        // button is hidden on its page.
        FileUploadEntity uploaded = new FileUploadEntity();
        uploaded.setId("new");
        uploaded.setAbsolutepath(newest.getPath());
        uploaded.setFilemd5(MD5Util.getFileMD5(newest));
        uploaded.setStatus("over");
        OperateFileUpload.getInstance(MyApp.appContext).saveFile(uploaded);
        VideoBrowserActivity activity = open();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.upload).getVisibility());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("new.mp4", text(activity.getWindow().getDecorView(), R.id.file_name));
        pager.setCurrentItem(1);
        assertEquals("old.mp4", text(activity.getWindow().getDecorView(), R.id.file_name));

        activity.findViewById(R.id.detail).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // 65000 ms is shown as 01:05, minutes and seconds.
        assertEquals("时长：01:05", text(details.getWindow().getDecorView(), R.id.duration));
        assertEquals("宽度：720", text(details.getWindow().getDecorView(), R.id.width));

        pager.setCurrentItem(0);
        activity.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tvYes).performClick();
        assertFalse(newest.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("old.mp4", text(activity.getWindow().getDecorView(), R.id.file_name));
        // old.mp4 has no upload row, so the button shows again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.upload).getVisibility());
    }

    @Test
    public void uploadSendsTheShownFileForTheLoggedInUser() throws Exception {
        UserInfo user = new UserInfo();
        user.setUserId("u1");
        // Login state and user are stored before the activity opens.
        PersonInfo.getInstance().setIslogIn(MyApp.appContext, true);
        PersonInfo.getInstance().setUserInfo(MyApp.appContext, user);
        File file = video("lesson.mp4", 1000000L);
        VideoBrowserActivity activity = open();

        activity.findViewById(R.id.upload).performClick();
        // Accepts either toast, since the all-done toast can replace the per-file one before the
        // poll sees it.
        Wait.until(() -> "lesson.mp4:上传完成".equals(ShadowToast.getTextOfLatestToast())
                || "上传任务全部完成!".equals(ShadowToast.getTextOfLatestToast()));
        // merged holds the file only if the merge passed its length and MD5 checks, so the whole
        // file arrived.
        assertNotNull(server.merged.get(MD5Util.getFileMD5(file)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.upload).getVisibility());
    }
}
