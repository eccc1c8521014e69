/*
 * Exercises RecordActivity under Robolectric: login from a UserInfo intent extra, the permission
 * and overlay dialogs, the capture-consent round trip, and recording through the floating toolbar
 * together with the files it writes. setUp grants both permission sets, allows overlays and
 * registers disk stats, so by default recording may start; each test denies or revokes what it
 * needs. WindowStatues holds static flags shared with the toolbar and recorder, so tearDown stops
 * recording, ends any capture RecordingHost began, removes the windows and resets those flags.
 * Recorded files are checked by reading their streams through RecordingHost.ffprobe.
 */
package com.veldatix.screenrecord2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.veldatix.screenrecord2.Host;
import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.Wait;
import com.veldatix.screenrecord2.aidlfileupload.upload.database.oprate.OperateRecordFileload;
import com.veldatix.screenrecord2.configure.Configure;
import com.veldatix.screenrecord2.configure.ConfigureManager;
import com.veldatix.screenrecord2.configure.PersonInfo;
import com.veldatix.screenrecord2.configure.UserInfo;
import com.veldatix.screenrecord2.recorder.RecordingHost;
import com.veldatix.screenrecord2.utils.PushUtils;
import com.veldatix.screenrecord2.utils.RecorderUtils;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.viewGroup.ToolBarViewGroup;
import com.veldatix.screenrecord2.view.viewGroup.WindowStatues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
    /**
     * The permissions the record button requests. Request code 3 in the rationale test carries
     * exactly this array.
     */
    private static final String[] RECORD = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /**
     * The permissions requested at start-up, under request code 2.
     */
    private static final String[] INIT = {Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set once a test begins a capture, so tearDown ends a capture only when one was started.
     */
    private boolean capturing;

    @Before
    public void setUp() {
        Host.freshUploadState();
        shadowOf(app).grantPermissions(INIT);
        shadowOf(app).grantPermissions(RECORD);
        ShadowSettings.setCanDrawOverlays(true);
        // Registers block counts for the app's external files directory so that the activity's
        // storage check has figures to read.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        // Each test starts logged out, so the intent-extra test sees the logged-out header first.
        PersonInfo.getInstance().setIslogIn(app, false);
        // Cleared so that a path left by an earlier test is not taken for this test's recording.
        WindowStatues.recordUrl = "";
    }

    @After
    public void tearDown() throws Exception {
        // Recording is stopped first, before the capture and windows it uses are torn down.
        PushUtils.stopRecord();
        if (capturing) {
            RecordingHost.endCapture();
        }
        WindowUtils.removeAllWindow();
        WindowStatues.isToolBarShow = false;
        WindowStatues.isRecord = false;
        WindowStatues.isPause = false;
        WindowStatues.isMicOpen = true;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static UserInfo user(String id, String name) {
        UserInfo user = new UserInfo();
        user.setUserId(id);
        user.setRealName(name);
        return user;
    }

    private RecordActivity open() {
        return Robolectric.setupActivity(RecordActivity.class);
    }

    /**
     * Reads a text view from the most recently shown dialog, so call it right after the action
     * that shows the dialog.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Tap on the toolbar's ball, then on the stop item of its menu (the recording state's item 6). */
    private static void stopOnTheToolbar(RecordActivity activity) {
        ViewGroup root = (ViewGroup) ToolBarViewGroup.getInstant(activity).getView();
        View ball = root.getChildAt(0);
        // Both events share the down time t, and the up comes 50 ms later at the same point, so
        // the ball receives a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advancing the main looper by 300 ms runs the work the tap posted before the menu item is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((ViewGroup) root.findViewById(R.id.menulayout)).getChildAt(7).performClick();
    }

    /**
     * The file's streams as "video,width,height,duration" / "audio,duration"; its video has the frame size of the
     * recorder's profile (in either orientation).
     */
    private static List<String> streams(File file, int profile) throws Exception {
        // Asks for one CSV line per stream, without section prefixes, giving the type first and
        // then width, height and duration.
        List<String> streams = RecordingHost.ffprobe("-show_entries", "stream=codec_type,width,height,duration",
                "-of", "csv=p=0", file.getPath());
        Configure cfg = new ConfigureManager(RuntimeEnvironment.getApplication()).getConfig(profile);
        // The video stream is expected to be the first line.
        String[] video = streams.get(0).split(",");
        assertEquals("video", video[0]);
        // The sizes are compared as sets, so a profile of, for example, 1280 by 720 also matches a
        // 720 by 1280 file recorded in the other orientation.
        assertEquals(new HashSet<>(Arrays.asList(cfg.getVideoWidth(), cfg.getVideoHeight())),
                new HashSet<>(Arrays.asList(Integer.parseInt(video[1]), Integer.parseInt(video[2]))));
        return streams;
    }

    @Test
    public void theUserInfoExtraLogsInOnCreateAndOnNewIntent() {
        // An empty UserInfo in the extra leaves the header showing the logged-out text.
        ActivityController<RecordActivity> screen = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("UserInfo", new UserInfo())).setup();
        assertEquals("未登录", text(screen.get(), R.id.tv_head));

        // Pause and stop come before newIntent, then restart and resume, following the lifecycle
        // Android uses for an activity brought back with a new intent.
        screen.pause().stop();
        screen.newIntent(new Intent(app, RecordActivity.class).putExtra("UserInfo", user("8", "Han Meimei")));
        screen.restart().resume();
        assertEquals("Han Meimei", text(screen.get(), R.id.tv_head));
        assertTrue(PersonInfo.getInstance().isIslogIn(app));
        assertEquals("8", PersonInfo.getInstance().getUserInfo(app).getUserId());

        // A second, fresh activity shows that onCreate reads the extra too, not only onNewIntent.
        RecordActivity again = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("UserInfo", user("9", "Li Lei"))).setup().get();
        assertEquals("Li Lei", text(again, R.id.tv_head));
    }

    @Test
    public void recordsWithTheChosenQualityAndMicThenStops() throws Exception {
        Host.mediaScanner();
        // With overlays denied, the first tap on the record button must show the overlay dialog
        // before anything else.
        ShadowSettings.setCanDrawOverlays(false);
        RecordActivity activity = open();
        ShadowActivity screen = shadowOf(activity);
        // rb2 selects the quality checked later as profile 2. The mic is turned off so the first
        // file has only a video stream.
        activity.findViewById(R.id.rb2).performClick();
        ((CheckBox) activity.findViewById(R.id.ck_audio)).setChecked(false);

        activity.findViewById(R.id.iv_record).performClick();
        assertEquals("录屏需要悬浮窗权限!", dialogText(R.id.tvMsg));
        tapDialog(R.id.tvYes);
        ShadowActivity.IntentForResult overlay = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Granting the overlay and returning OK makes the activity go straight on to request
        // capture consent, under request code 1.
        screen.receiveResult(overlay.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult capture = screen.getNextStartedActivityForResult();
        assertEquals(1, capture.requestCode);

        capturing = true;
        // The capture is begun before the consent result is delivered, because recordUrl is read
        // right after that result.
        RecordingHost.beginCapture(10);
        screen.receiveResult(capture.intent, Activity.RESULT_OK, RecordingHost.consent(activity));
        File first = new File(WindowStatues.recordUrl);
        // getAppPath ends with a separator, so one is appended to the parent before comparing.
        assertEquals(RecorderUtils.getAppPath(activity), first.getParent() + File.separator);
        assertTrue(WindowStatues.isToolBarShow);
        assertTrue(screen.isTaskMovedToBack());
        // The quality buttons are disabled while recording and are enabled again only after the
        // stop.
        assertFalse(activity.findViewById(R.id.rb1).isEnabled());
        // the toolbar's timer reports to the screen
        Wait.until(() -> "00:01".equals(text(activity, R.id.tv_time)));
        // The 1100 ms duration is registered for the file before stopping, so that a read of its
        // length at stop time finds a value.
        ShadowMediaMetadataRetriever.addMetadata(first.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1100");
        stopOnTheToolbar(activity);
        assertFalse(WindowStatues.isRecord);
        assertTrue(activity.findViewById(R.id.rb1).isEnabled());
        // The record row appears asynchronously, so the test waits for it before probing the file.
        Wait.until(() -> OperateRecordFileload.getInstance(app).queryRecordFile(first.getPath()) != null);
        List<String> streams = streams(first, 2);
        // Only one stream, because the mic was off.
        assertEquals(1, streams.size());
        assertTrue(Double.parseDouble(streams.get(0).split(",")[3]) > 0);

        // again in the other quality with the mic: the consent is kept, the record button stops it
        activity.findViewById(R.id.rb1).performClick();
        ((CheckBox) activity.findViewById(R.id.ck_audio)).setChecked(true);
        activity.findViewById(R.id.iv_record).performClick();
        // No new consent request: the consent from the first recording is kept, and the record
        // button starts recording directly.
        assertNull(screen.getNextStartedActivityForResult());
        File second = new File(WindowStatues.recordUrl);
        // Waits for the mic and then 300 ms more, so the file holds some audio before the second
        // tap stops the recording.
        RecordingHost.awaitMic();
        Thread.sleep(300);
        activity.findViewById(R.id.iv_record).performClick();
        assertFalse(WindowStatues.isToolBarShow);
        // Profile 0 is the one rb1 selects, and the second stream line is audio because the mic
        // was on.
        assertTrue(streams(second, 0).get(1).startsWith("audio,"));
    }

    @Test
    public void viewFilesAndPersonalCentreOpenTheirScreens() {
        RecordActivity activity = open();
        activity.findViewById(R.id.tv_readfile).performClick();
        assertEquals(RecordFileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.cv_head).performClick();
        assertEquals(CenterInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // It takes five taps on the header name to open ExtraActivity.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.tv_head).performClick();
        }
        assertEquals(ExtraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRationaleAsksFirstAndARefusalOffersTheSettings() {
        // Both permission sets are denied and READ_PHONE_STATE is flagged for a rationale, so
        // opening the screen shows the rationale dialog instead of requesting at once.
        shadowOf(app).denyPermissions(INIT);
        shadowOf(app).denyPermissions(RECORD);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        RecordActivity activity = open();
        assertEquals("运行APP需要权限", dialogText(R.id.tvMsg));
        tapDialog(R.id.tvYes);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertArrayEquals(INIT, asked.requestedPermissions);
        shadowOf(app).grantPermissions(INIT);
        // An all-zero results array means PERMISSION_GRANTED for each entry, so request 2
        // succeeds.
        activity.onRequestPermissionsResult(2, INIT, new int[INIT.length]);
        // the rotation receiver is registered now
        RecordActivity.rotation = 3;
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, RecordActivity.rotation);

        packages.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.findViewById(R.id.iv_record).performClick();
        assertEquals("录制视频需要权限", dialogText(R.id.tvMsg));
        // Declining the rationale requests nothing new, so the last request still has code 2.
        tapDialog(R.id.tvNo);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        packages.setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.findViewById(R.id.iv_record).performClick();
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(RECORD, asked.requestedPermissions);
        int[] answer = new int[RECORD.length];
        // Only RECORD_AUDIO, at index 2, is denied; the other entries stay 0, which means granted.
        answer[2] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(3, RECORD, answer);
        shadowOf(Looper.getMainLooper()).idle();
        // A partial denial shows a toast and a dialog that points to the settings, while the
        // activity stays open and nothing records.
        assertEquals("权限申请失败!", ShadowToast.getTextOfLatestToast());
        assertEquals("录制视频需要权限", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        assertFalse(WindowStatues.isRecord);
    }

    @Test
    public void settingsAndRefusedOverlayAnswersLeaveTheProjectionAndTheRecordingAlone() {
        RecordActivity activity = open();
        // A projection is planted in the private field so the test can show later that neither
        // flow below replaces or clears it.
        MediaProjection kept = RecordingHost.projection(activity);
        ReflectionHelpers.setField(activity, "mediaProjection", kept);
        // never ask again: the dispatcher's refusal branch
        RecordActivityPermissionsDispatcher.onRequestPermissionsResult(activity, 3,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("录制视频需要权限", ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens this app's details page in Settings, requested with
        // REQUEST_PERM so that the result returns to the activity.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecordActivity.REQUEST_PERM, opened.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals("package:" + app.getPackageName(), opened.intent.getDataString());
        // A CANCELED result from the settings page must not start a recording.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);

        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.iv_record).performClick();
        tapDialog(R.id.tvYes);
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        // Refusing the overlay in settings ends the flow: no consent request follows and no toast
        // appears.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(kept, ReflectionHelpers.getField(activity, "mediaProjection"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(WindowStatues.isRecord);
        assertFalse(WindowStatues.isToolBarShow);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
