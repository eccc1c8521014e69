/*
 * Tests the recorder's failure and shutdown paths. A capture started without
 * RecordingHost.beginCapture must post an ERROR_RECORD event to MessageExecute observers. A
 * running recording's ScreenRecorder thread must end after PushUtils.stopRecord.
 * AudioCaptureThread must return when given audio source -1.
 */
package com.veldatix.screenrecord2.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.veldatix.screenrecord2.event.MessageExecute;
import com.veldatix.screenrecord2.utils.PushUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {

    @Test
    public void virtualDisplayFailurePostsErrorRecord() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A blocking queue lets the test wait, with a timeout, for an event posted from another
        // thread.
        BlockingQueue<String> actions = new LinkedBlockingQueue<>();
        MessageExecute observer = new MessageExecute((action, content) -> actions.add(action));
        try {
            // without RecordingHost.beginCapture Android 15 refuses the capture: the app registers no projection callback
            PushUtils.startRecord(context, RecordingHost.projection(context),
                    new File(context.getCacheDir(), "record.mp4").getPath(), 0, 1, true);
            // Only the first event is checked; none within 5 seconds fails the test.
            String action = actions.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", action);
            assertEquals("ERROR_RECORD", action);
        } finally {
            // Stops the recorder and releases the observer even after a failed assert, so later
            // tests get no stray events.
            PushUtils.stopRecord();
            observer.release();
        }
    }

    @Test
    public void stopEndsTheRecorderThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread recorder = null;
        // Without beginCapture the capture would be refused, as in the test above, and awaitMic
        // would fail.
        RecordingHost.beginCapture(10);
        try {
            PushUtils.startRecord(context, RecordingHost.projection(context),
                    new File(context.getCacheDir(), "record.mp4").getPath(), 0, 1, true);
            RecordingHost.awaitMic();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Thread ids rise as threads are created, so the highest id is the newest
                // ScreenRecorder, not one left over from an earlier test.
                if (t instanceof ScreenRecorder && (recorder == null || t.getId() > recorder.getId())) {
                    recorder = t;
                }
            }
        } finally {
            // stopRecord comes before endCapture, as in the order RecordingHost documents.
            PushUtils.stopRecord();
            RecordingHost.endCapture();
        }
        // Gives the thread up to 3 seconds to finish after the stop.
        recorder.join(3000);
        assertFalse(recorder.isAlive());
    }

    /**
     * run() on the test thread: the test passes if it returns without throwing.
     */
    @Test
    public void audioCaptureWithoutAudioRecordEnds() {
        // a source the framework refuses: no AudioRecord is built
        new AudioCaptureThread(-1, null, false).run();
    }
}
