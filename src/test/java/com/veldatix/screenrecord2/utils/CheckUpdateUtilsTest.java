/*
 * Drives the update check end to end by clicking the check-version view of CenterInfoActivity
 * against a local MockWebServer that acts as both the update service and the package host. setUp
 * points UrlConfig.domain at the server, whose dispatcher answers one query path and one package
 * path and records the query body. Each test first sets the fields the dispatcher reads
 * (newestVersion, fileCode, status), then clicks and asserts on the dialog or the latest toast.
 * JUnit builds a new instance per test, so each test gets its own server and port.
 */
package com.veldatix.screenrecord2.utils;

import android.app.AlertDialog;
import android.widget.TextView;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.Wait;
import com.veldatix.screenrecord2.activity.CenterInfoActivity;
import com.veldatix.screenrecord2.aidlfileupload.upload.contasts.UrlConfig;
import com.veldatix.screenrecord2.aidlfileupload.upload.utils.MD5Util;
import com.veldatix.screenrecord2.utils.okhttp.OkHttp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateUtilsTest {
    private MockWebServer server = new MockWebServer();
    private final byte[] apk = "not really an apk".getBytes();
    /**
     * Stays 0 unless a test sets it, which makes the dispatcher return an empty recordset, meaning
     * no newer package.
     */
    private int newestVersion;
    private String fileCode;
    /**
     * The raw form body of the latest update query, kept so a test can check which version the app
     * reported.
     */
    private String asked;
    private int status = 200;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Serves the apk bytes for the download URL handed out in the recordset below;
                // every other path except the query gets a 404, which the missing-file test relies
                // on.
                if (request.getPath().equals("/pkg/app.apk")) {
                    return new MockResponse().setBody(new Buffer().write(apk));
                }
                if (!request.getPath().equals("/yxp_update/api/?q=json/app/getNewPackage/getPackage")) {
                    return new MockResponse().setResponseCode(404);
                }
                asked = request.getBody().readUtf8();
                // 112 is the installed version the app reports by default (asserted below), so any
                // newestVersion up to it yields an empty recordset; above it, one package pointing
                // back at this server with the given checksum and a file_size of 17, the length of
                // the apk bytes.
                String set = newestVersion <= 112 ? "[]" : "[{\"version\":\"" + newestVersion + "\",\"version_name\":\"1.2.0\","
                        + "\"upgradec\":\"fixes\",\"upgradetype\":0,\"package_info_full\":{\"file_path\":\"" + server.url("/pkg/app.apk")
                        + "\",\"file_code\":\"" + fileCode + "\",\"file_size\":\"17\"}}]";
                // status changes only the HTTP code and the body stays a well-formed status 1
                // reply, so a 500 must be treated as a failure on its code alone.
                return new MockResponse().setResponseCode(status).setBody("{\"status\":1,\"msg\":\"\",\"recordset\":" + set + "}");
            }
        });
        server.start();
        UrlConfig.domain = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private CenterInfoActivity checkFromCentre() {
        CenterInfoActivity activity = Robolectric.setupActivity(CenterInfoActivity.class);
        activity.findViewById(R.id.tv_checkVersion).performClick();
        return activity;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndCheckedBeforeInstall() throws Exception {
        newestVersion = 120;
        File apkFile = new File(File.createTempFile("apk", ".apk").getPath());
        try (FileOutputStream out = new FileOutputStream(apkFile)) {
            out.write(apk);
        }
        // The checksum handed out matches the served bytes, so this run gets past the MD5 check
        // and fails only at install.
        fileCode = MD5Util.getMD5(apkFile);
        CenterInfoActivity activity = checkFromCentre();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The query is sent form-encoded as info=<URL-encoded JSON>; stripping the prefix and
        // decoding gives the JSON, with the installed version under packageData.
        JSONObject info = new JSONObject(java.net.URLDecoder.decode(asked.substring("info=".length()), "UTF-8"));
        assertEquals(112, info.getJSONArray("packageData").getJSONObject(0).getInt("version"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("最新版本:1.2.0", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());

        dialog.findViewById(R.id.tvYes).performClick();
        // the download is whole and its MD5 matches, but it is not signed like this app: refused and removed
        File saved = new File(activity.getExternalCacheDir(), "pkg/app.apk");
        Wait.until(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(saved.exists());
    }

    @Test
    public void wrongChecksumIsRefused() throws Exception {
        newestVersion = 120;
        // Any value that differs from the served file's MD5 must lead to the checksum-failure
        // toast after the download.
        fileCode = "0123";
        checkFromCentre();
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvYes).performClick();
        Wait.until(() -> "md5校验失败，请重新下载或联系管理员".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sameVersionAndServerFailureOnlyToast() throws Exception {
        // Raising the installed versionCode to 120 makes the offered 120 equal rather than newer,
        // so the check must end in the up-to-date toast and show no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.veldatix.screenrecord2").versionCode = 120;
        newestVersion = 120;
        checkFromCentre();
        Wait.until(() -> "已经是最新版本!".equals(ShadowToast.getTextOfLatestToast()));
        // With the server down, the second check hits a connection failure, which must produce the
        // same failed-check toast as an HTTP error and leave no dialog showing.
        server.shutdown();
        checkFromCentre();
        Wait.until(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void errorStatusIsAFailedCheck() throws Exception {
        status = 500;
        checkFromCentre();
        Wait.until(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadOfAMissingFileFailsAndKeepsNoFile() throws Exception {
        String dir = Files.createTempDirectory("dl").toString();
        // The dispatcher answers this path with 404; both the plain and the named download must
        // throw and leave no missing.apk in the target directory.
        String url = server.url("/missing.apk").toString();
        assertThrows(Exception.class, () -> OkHttp.sGetFileSync(url, dir, null));
        assertThrows(Exception.class, () -> OkHttp.sDownloadFileSync(url, null, dir, null));
        assertFalse(new File(dir, "missing.apk").exists());
    }
}
