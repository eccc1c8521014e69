package com.veldatix.screenrecord2.recorder;

import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.view.Surface;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * What the device does around a recording through PushUtils, for tests under Robolectric (see
 * shared BUILD-NOTES): the user's consent to a MediaProjection, a screen that changes (frames drawn into
 * the ImageReader the VirtualDisplay mirrors into), a microphone that delivers PCM in real time, and
 * ffprobe to read the file back. Call {@link #beginCapture} before PushUtils.startRecord and
 * {@link #endCapture} after PushUtils.stopRecord (in @After).
 */
public final class RecordingHost {
    /** Android 14+: a projection needs a registered callback before it captures; the app registers none. */
    private static final long CALLBACK_REQUIRED = 269849258L;
    private static final int SAMPLE_RATE = 44100;

    /** Microphone level (amplitude of a 440 Hz tone, 0 = a quiet room). */
    public static volatile int micLevel = 8000;
    /** The audio source the latest AudioRecord was built with. */
    public static volatile int audioSource = -1;
    /** System.nanoTime() of the latest AudioRecord's first read. */
    private static volatile long micOpenedNanos;

    private static volatile boolean pumping;
    private static Thread pump;

    private RecordingHost() {
    }

    /** The projection MediaProjectionManager hands over once the user allowed the capture. */
    public static MediaProjection projection(Context context) {
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return manager.getMediaProjection(Activity.RESULT_OK, consent(context));
    }

    /** The data the capture-consent screen returns when the user allows the capture. */
    public static Intent consent(Context context) {
        MediaProjectionManager manager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Binder binder = new Binder();
        IMediaProjection session = (IMediaProjection) Proxy.newProxyInstance(
                RecordingHost.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
                    }
                });
        binder.attachInterface(session, IMediaProjection.class.getName());
        Intent data = manager.createScreenCaptureIntent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }

    /** Lets the projection capture, paces the microphone in real time and redraws the screen fps times a second. */
    public static void beginCapture(int fps) {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(
                new HashSet<Long>(), new HashSet<>(Collections.singleton(CALLBACK_REQUIRED))));
        ShadowAudioRecord.setSourceProvider(new PacedMic()::source);
        ShadowScreenImageReader.latestSurface = null;
        micOpenedNanos = 0;
        pumping = true;
        pump = new Thread(() -> {
            while (pumping) {
                Surface surface = ShadowScreenImageReader.latestSurface;
                if (surface != null) {
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                }
                try {
                    Thread.sleep(1000 / fps);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "ScreenChanges");
        pump.start();
    }

    public static void endCapture() throws InterruptedException {
        pumping = false;
        if (pump != null) {
            pump.join();
        }
        Compatibility.clearOverrides();
    }

    /**
     * Waits until a recording opened the microphone (just before its first frame goes in) since the last call;
     * returns System.nanoTime() then.
     */
    public static long awaitMic() throws InterruptedException {
        for (int i = 0; i < 500 && micOpenedNanos == 0; i++) {
            Thread.sleep(10);
        }
        long opened = micOpenedNanos;
        if (opened == 0) {
            throw new AssertionError("the recording did not start");
        }
        micOpenedNanos = 0;
        return opened;
    }

    /** Runs ffprobe with the given arguments and returns its output lines. */
    public static List<String> ffprobe(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line.trim());
            }
        }
        if (process.waitFor() != 0) {
            throw new AssertionError("ffprobe " + command + ": " + lines);
        }
        return lines;
    }

    /** The duration in seconds of the file's stream of the given type ("v" or "a"). */
    public static double duration(File file, String stream) throws Exception {
        return Double.parseDouble(ffprobe("-select_streams", stream, "-show_entries", "stream=duration",
                "-of", "csv=p=0", file.getPath()).get(0));
    }

    /** Time (s) and RMS level (dB) of each audio frame of the file. */
    public static List<double[]> soundLevels(File file) throws Exception {
        List<double[]> levels = new ArrayList<>();
        for (String line : ffprobe("-f", "lavfi", "-i", "amovie=" + file.getPath() + ",astats=metadata=1:reset=1",
                "-show_entries", "frame=pts_time:frame_tags=lavfi.astats.Overall.RMS_level", "-of", "csv=p=0")) {
            String[] parts = line.split(",");
            double db = parts[1].endsWith("inf") ? Double.NEGATIVE_INFINITY : Double.parseDouble(parts[1]);
            levels.add(new double[]{Double.parseDouble(parts[0]), db});
        }
        return levels;
    }

    /** Microphone delivering a tone at {@link #micLevel}, no faster than real time. */
    private static final class PacedMic implements ShadowAudioRecord.AudioRecordSource {
        private AudioRecord record;
        private long startNanos;
        private long samples;

        synchronized ShadowAudioRecord.AudioRecordSource source(AudioRecord audioRecord) {
            if (audioRecord != record) {
                record = audioRecord;
                audioSource = audioRecord.getAudioSource();
                startNanos = System.nanoTime();
                micOpenedNanos = startNanos;
                samples = 0;
            }
            return this;
        }

        @Override
        public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            int count = size / 2;
            for (int i = 0; i < count; i++) {
                short value = (short) (micLevel * Math.sin(2 * Math.PI * 440 * (samples + i) / SAMPLE_RATE));
                buffer[offset + 2 * i] = (byte) value;
                buffer[offset + 2 * i + 1] = (byte) (value >> 8);
            }
            samples += count;
            long dueNanos = startNanos + samples * 1000000000L / SAMPLE_RATE;
            long waitMillis = (dueNanos - System.nanoTime()) / 1000000;
            if (waitMillis > 0) {
                try {
                    Thread.sleep(waitMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return count * 2;
        }
    }
}
