/*
 * Makes a short real recording through PushUtils at each record level 0 to 2, with RecordingHost
 * playing the device. Each file is read back: ffprobe checks the frame size against that level's
 * Configure profile, and a byte search checks the encoder bitrate.
 */
package com.veldatix.screenrecord2.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.projection.MediaProjection;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.recorder.RecordingHost;
import com.veldatix.screenrecord2.utils.PushUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigureManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        // Stops the recorder before endCapture stops the frame pump and clears the overrides; this
        // runs even when an assert fails mid-loop.
        PushUtils.stopRecord();
        RecordingHost.endCapture();
    }

    @Test
    public void recordLevelPicksTheProfilesSizeAndBitrate() throws Exception {
        MyApp app = MyApp.appContext;
        MediaProjection projection = RecordingHost.projection(app);
        ConfigureManager profiles = new ConfigureManager(app);
        RecordingHost.beginCapture(10);
        for (int level = 0; level <= 2; level++) {
            app.setRecordLevel(level);
            File file = new File(tmp.getRoot(), "level" + level + ".mp4");
            // The level is read back through getRecordLevel, so the recorder gets what the app
            // stored.
            PushUtils.startRecord(app, projection, file.getPath(), app.getRecordLevel(), 1, true);
            // Returns once the recorder has opened the microphone; the sleep then adds half a
            // second of content.
            RecordingHost.awaitMic();
            Thread.sleep(500);
            PushUtils.stopRecord();

            Configure cfg = profiles.getConfig(level);
            // the recorder captures the screen turned a quarter on phones (MyApp.isPad() false)
            String size = MyApp.isPad() ? cfg.getVideoWidth() + "," + cfg.getVideoHeight()
                    : cfg.getVideoHeight() + "," + cfg.getVideoWidth();
            // csv=p=0 prints "width,height"; a 720x1280 profile on a phone expects "1280,720".
            assertEquals(size, RecordingHost.ffprobe("-select_streams", "v", "-show_entries", "stream=width,height",
                    "-of", "csv=p=0", file.getPath()).get(0));
            // the encoder's settings, as x264 writes them into the stream
            String video = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            // The bitrate in bit/s over 1000: 2000000 gives " bitrate=2000 ", and the spaces stop
            // it matching inside a longer number.
            assertTrue(video.contains(" bitrate=" + cfg.getBitrate() / 1000 + " "));
        }
    }
}
