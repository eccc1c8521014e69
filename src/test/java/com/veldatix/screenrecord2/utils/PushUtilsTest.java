/*
 * Records real screen and microphone output through PushUtils under Robolectric, with
 * RecordingHost supplying the projection and the captured input, then measures the resulting MP4
 * with RecordingHost's probe helpers. Each test starts a recording, times its phases with
 * System.nanoTime from the value awaitMic returns, and compares stream durations, packet
 * timestamps or sound levels against those timings.
 */
package com.veldatix.screenrecord2.utils;

import static com.veldatix.screenrecord2.recorder.RecordingHost.duration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;

import com.veldatix.screenrecord2.recorder.RecordingHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private MediaProjection projection;
    private File file;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        projection = RecordingHost.projection(context);
        file = new File(tmp.getRoot(), "record.mp4");
        RecordingHost.micLevel = 8000;
        RecordingHost.beginCapture(10);
    }

    @After
    public void tearDown() throws Exception {
        // Tests already stop their recordings, so this call also requires stopRecord to accept a
        // recorder that is already stopped.
        PushUtils.stopRecord();
        RecordingHost.endCapture();
    }

    private static double seconds(long nanos) {
        return nanos / 1e9;
    }

    @Test
    public void recordsScreenAndMicForAsLongAsItRuns() throws Exception {
        PushUtils.startRecord(context, projection, file.getPath(), 0, 1, true);
        long start = RecordingHost.awaitMic();
        Thread.sleep(2000);
        PushUtils.stopRecord();
        double ran = seconds(System.nanoTime() - start);

        // Both the video and the audio stream must last as long as the wall-clock run, measured
        // from the moment the mic first delivered, within 0.3 s.
        assertEquals(ran, duration(file, "v"), 0.3);
        assertEquals(ran, duration(file, "a"), 0.3);
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RecordingHost.audioSource);
    }

    @Test
    public void pauseLeavesNoGapAndShortensTheFileByThePause() throws Exception {
        PushUtils.startRecord(context, projection, file.getPath(), 0, 1, true);
        long start = RecordingHost.awaitMic();
        Thread.sleep(1000);
        PushUtils.pauseRecord();
        long paused = System.nanoTime();
        Thread.sleep(1000);
        PushUtils.resumeRecord();
        double pause = seconds(System.nanoTime() - paused);
        Thread.sleep(1000);
        PushUtils.stopRecord();
        double ran = seconds(System.nanoTime() - start);

        // Paused time must be cut out rather than kept: a run of about 3.0 s with a 1.0 s pause
        // should give a 2.0 s file.
        assertEquals(ran - pause, duration(file, "v"), 0.3);
        assertEquals(ran - pause, duration(file, "a"), 0.3);
        double last = 0;
        for (String pts : RecordingHost.ffprobe("-select_streams", "v", "-show_entries", "packet=pts_time",
                "-of", "csv=p=0", file.getPath())) {
            double time = Double.parseDouble(pts);
            // Consecutive video packet times may be at most 0.15 s apart, so the pause must not
            // leave a hole in the timeline; the first packet is measured from 0.
            assertTrue("gap before " + time, time - last <= 0.15);
            last = time;
        }
    }

    @Test
    public void micOffRecordsSilenceAndMicOnSoundAgain() throws Exception {
        PushUtils.startRecord(context, projection, file.getPath(), 0, 1, true);
        PushUtils.setAudioMode(0);
        long start = RecordingHost.awaitMic();
        Thread.sleep(1000);
        PushUtils.setAudioMode(1);
        double micOn = seconds(System.nanoTime() - start);
        Thread.sleep(1000);
        PushUtils.stopRecord();

        List<double[]> levels = RecordingHost.soundLevels(file);
        int silent = 0;
        int loud = 0;
        for (double[] level : levels) {
            // level[0] is a time and level[1] its level. The 0.3 s lead-in and the 0.2 s and 0.3 s
            // margins around the switch skip the edges: with micOn near 1.0, samples from about
            // 0.3 to 0.8 s must be below -60 and those after 1.3 s above -30.
            if (level[0] > 0.3 && level[0] < micOn - 0.2) {
                assertTrue("sound at " + level[0] + ": " + level[1], level[1] < -60);
                silent++;
            } else if (level[0] > micOn + 0.3) {
                assertTrue("silence at " + level[0] + ": " + level[1], level[1] > -30);
                loud++;
            }
        }
        // Requiring more than 10 samples on each side stops the test from passing on an empty or
        // nearly empty level list.
        assertTrue(silent > 10 && loud > 10);
    }
}
