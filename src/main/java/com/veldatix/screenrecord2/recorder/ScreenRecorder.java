/*
 * Streams the screen as raw RGBA frames on its own thread by pointing a virtual display at an
 * ImageReader surface and passing each frame to an IDataCallback. run() prepares a Looper, creates
 * the reader and its listener, then creates the virtual display from the MediaProjection or,
 * failing that, the DisplayManager, and loops until quit() stops the Looper. The listener copies
 * each image row by row, dropping row padding, into a reused buffer of width*height*4 bytes before
 * calling collect. quit() sets the stop flag, releases the display and reader and ends the Looper;
 * getStatus reports true until then.
 */
package com.veldatix.screenrecord2.recorder;

import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.veldatix.screenrecord2.MyApp;
import com.veldatix.screenrecord2.activity.RecordActivity;
import com.veldatix.screenrecord2.configure.Configure;
import com.veldatix.screenrecord2.configure.ConfigureManager;
import com.veldatix.screenrecord2.event.MessageEventObservable;
import com.veldatix.screenrecord2.utils.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecorder extends Thread {

    private static final String TAG = "ScreenRecorder";
    private MediaProjection mMediaProjection;
    /**
     * Set by quit() from another thread and read by run() to decide whether to enter the Looper.
     */
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private IDataCallback mDataCallback;
    private int rotation = 0;
    private int mWidth, mHeight, mDpi;
    private Matrix matrix;
    private VirtualDisplay mVirtualDisplay;
    private DisplayManager	mDisplayManager;
    private ImageReader imageReader;
    private Surface mSurface;
    private ImageAvailableListener imageAvailableListener;
    /**
     * Assigned in run() and read by quit() on another thread, hence volatile; it stays null until
     * run() has prepared its Looper.
     */
    private volatile Looper mLooper;

    public ScreenRecorder(Configure cfg, DisplayManager dm, final IDataCallback dataCallback) {
        super(TAG);
        // Tablets use the configured width and height as given; other devices swap them.
        if (MyApp.isPad()) {
            mWidth = cfg.getVideoWidth();
            mHeight = cfg.getVideoHeight();
        } else {
            mWidth = cfg.getVideoHeight();
            mHeight = cfg.getVideoWidth();
        }
        mDpi = cfg.getDpi();
        mDisplayManager = dm;
        this.mDataCallback = dataCallback;
        this.matrix = new Matrix();
    }

    public ScreenRecorder(Configure cfg, MediaProjection mp, final IDataCallback callback) {
        super(TAG);
        if (MyApp.isPad()) {
            mWidth = cfg.getVideoWidth();
            mHeight = cfg.getVideoHeight();
        } else {
            mWidth = cfg.getVideoHeight();
            mHeight = cfg.getVideoWidth();
        }
        mDpi = cfg.getDpi();
        mMediaProjection = mp;
        this.mDataCallback = callback;
        this.matrix = new Matrix();
    }

    public final void quit() {
        mQuit.set(true);
        release();
        if (mLooper != null) {
            mLooper.quit();
        }
    }

    @Override
    public void run() {
        // The Looper must exist before prepareEncoder, because the listener is registered with a
        // null handler and is then called on this thread's Looper.
        Looper.prepare();
        mLooper = Looper.myLooper();
        try {
            try {
                prepareEncoder();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A MediaProjection takes precedence; the DisplayManager is used only when none
                // was given, and below Lollipop only the DisplayManager is used.
                if (mMediaProjection != null) {
                    mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG + "-display",
                            mWidth, mHeight, mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
                } else if (mDisplayManager != null) {
                    mVirtualDisplay = mDisplayManager.createVirtualDisplay(TAG + "-display",
                            mWidth, mHeight, 1, mSurface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
                }
            } else {
                if (mDisplayManager != null) {
                    mVirtualDisplay = mDisplayManager.createVirtualDisplay(TAG + "-display",
                            mWidth, mHeight, 1, mSurface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
                }
            }
            Log.d(TAG, "created virtual display: " + mVirtualDisplay);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, e != null ? e.getMessage() : "error");
            MessageEventObservable.getInstance().onNewEvent("ERROR_RECORD", e != null ? e.getMessage() : "error");
        }
        // If quit() already ran, the loop is skipped so the thread ends right away.
        if (!mQuit.get()) {
            Looper.loop();
        }
    }

    private void prepareEncoder() throws IOException {
        // RGBA_8888 is 4 bytes per pixel, which the listener's buffer sizes and copy widths depend
        // on; up to 3 images can be held at once.
        this.imageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
        this.mSurface = this.imageReader.getSurface();
        this.imageAvailableListener = new ImageAvailableListener();
        this.imageReader.setOnImageAvailableListener(imageAvailableListener, null);
    }

    class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        private byte[] buffer;
        private byte[] srcbuffer;
        private ByteBuffer srcByteBuffer;
        private ByteBuffer byteBuffer;
        long t;

        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                t = System.currentTimeMillis();
                LogUtils.d("ImageReader1", ""+t);
                Image image = imageReader.acquireNextImage();
                if (image != null) {
                    Image.Plane[] planes = image.getPlanes();// 在这里获取ImageReader中捕获到的图像数据
                    // Buffers are allocated on the first frame, sized from that frame's plane, and
                    // reused afterwards, so collect receives the same array every time and must
                    // copy it to keep a frame.
                    if (srcbuffer == null || buffer == null) {
                        srcbuffer = new byte[planes[0].getBuffer().limit()];
                        buffer = new byte[mWidth * mHeight * 4];
                        srcByteBuffer = ByteBuffer.wrap(srcbuffer);
                        byteBuffer = ByteBuffer.wrap(buffer);
                    } else {
                        byteBuffer.clear();
                        srcByteBuffer.clear();
                    }
                    srcByteBuffer.put(planes[0].getBuffer());
                    int offset = 0;
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Padding is the extra bytes at the end of each row: with width 720,
                    // pixelStride 4 and rowStride 2944, rowPadding is 64 and wid is 736 pixels.
                    int rowPadding = rowStride - pixelStride * image.getWidth();
                    // row length of the source image in pixels, including padding
                    int wid = image.getWidth() + rowPadding / pixelStride;
                    int nH = mHeight;
                    int nW = mWidth;
                    for (int i = 0; i < nH; ++i) {
                        // Each row starts at i * wid * 4 in the source (2944 bytes apart in the
                        // example) and only nW * 4 bytes are copied, so the output rows are packed
                        // with no padding.
                        System.arraycopy(srcbuffer, i * wid * 4, buffer, offset, nW * 4);
                        offset += nW * 4;
                    }
                    if (ConfigureManager.isPortrait) {
                        if (RecordActivity.rotation == Surface.ROTATION_0 || RecordActivity.rotation == Surface.ROTATION_180) {
                        }
                    } else {
                        if (RecordActivity.rotation == Surface.ROTATION_90 || RecordActivity.rotation == Surface.ROTATION_270) {
                        }
                    }
                    mDataCallback.collect(buffer, mWidth, mHeight, mWidth*mHeight*4);
                    // Closing the image returns it to the reader, which can hold only 3 at a time.
                    image.close();
                    LogUtils.d("ImageReader2", ""+(System.currentTimeMillis()-t));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void release() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (imageReader != null) {
            // The listener is detached before closing so no further frames reach the callback.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
        }
    }

    public final boolean getStatus() {
        return !mQuit.get();
    }
}
