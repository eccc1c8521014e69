/*
 * Publishes video, and optionally audio, through a native instance whose handle is kept in
 * pObject. The caller pushes frames with addPicture and PCM with addPcm, while a VideoThread
 * repeatedly asks the native side to send a picture and paces itself to the target frame rate. The
 * expected order is construct, start (open the instance and launch the thread), then stop (end the
 * thread, send the end marker, free the handle). videoLock keeps native picture calls from the
 * caller and from VideoThread apart, and stop takes both locks before freeing, so no add or send
 * call overlaps the free.
 */
package com.veldatix.live.streampublisher;

import android.util.Log;

import com.veldatix.screenrecord2.configure.Debug;

public class PushTask {
    /**
     * Written by stop on the caller's thread and read by VideoThread on each pass; volatile makes
     * the write visible there.
     */
    private volatile boolean bExit = false;
    private boolean bStart = false;
    private long pObject;
    /**
     * Pacing target in milliseconds per frame; integer division truncates, so 30 fps gives 33 ms,
     * not 33.3.
     */
    private long mDstFrameDuration; // 1/fps * 1000
    private PushTaskListener listener;
    private boolean hasAudio = false;
    private boolean isPause = false;

    // 传输线程
    private VideoThread videoThread;

    private Object videoLock;
    private Object audioLock;

    static {
        System.loadLibrary("anoahstpub");
    }

    public PushTask(int srcW, int srcH, int srcPixFmt, int dstW, int dstH, int dstRotate, int dstPixFmt, String dstFmt, String dstUrl, int dstBitrate, int dstQMin, int dstQMax, int dstFramerate, int dstGopSize) {
        Debug.debugLog("this=" + this);
        pObject = naNewInstance(srcW, srcH, srcPixFmt, dstW, dstH, dstRotate, dstPixFmt, dstFmt, dstUrl, dstBitrate, dstQMin, dstQMax, dstFramerate, dstGopSize);
        // dstFramerate must be nonzero or this integer division throws; for example, 25 fps gives
        // 40 ms per frame.
        mDstFrameDuration = 1000 / dstFramerate;
        hasAudio = false;
        videoLock = new Object();
        audioLock = new Object();
    }

    public PushTask(int srcW, int srcH, int srcPixFmt, int dstW, int dstH, int dstRotate, int dstPixFmt, String dstFmt, String dstUrl, int dstBitrate, int dstQMin, int dstQMax, int dstFramerate, int dstGopSize, int dstSampleRate, int dstAudioBitrate) {
        Debug.debugLog("this=" + this);
        pObject = naNewInstance(srcW, srcH, srcPixFmt, dstW, dstH, dstRotate, dstPixFmt, dstFmt, dstUrl, dstBitrate, dstQMin, dstQMax, dstFramerate, dstGopSize, dstSampleRate, dstAudioBitrate);
        mDstFrameDuration = 1000 / dstFramerate;
        // Turns on the audio path; addPcm checks this flag before passing PCM to the native side.
        hasAudio = true;
        videoLock = new Object();
        audioLock = new Object();
    }

    class VideoThread extends Thread {
        public VideoThread() {
            setName("VideoThread");
        }

        @Override
        public void run() {
            Debug.debugLog("------- start " + getName() + ":" + getId());
            // While isPause is true, each pass skips all work and goes straight back to the bExit
            // check.
            while (!bExit) {
                if (!isPause) {
                    // start launches this thread before it sets bStart, so the first passes poll
                    // every 100 ms until publishing is switched on.
                    if (!bStart) {
                        try {
                            sleep(100);
                        } catch (InterruptedException ex) {
                            // nothing
                        }
                        continue;
                    }

                    long t1 = System.currentTimeMillis();
                    int ret;
                    // Shares the lock with addPicture and stop, so sending never runs at the same
                    // time as adding a frame or freeing the handle.
                    synchronized (videoLock) {
                        ret = naSendPicture(pObject);
                    }
                    long t2 = System.currentTimeMillis();
                    long dt = t2 - t1;
                    Log.d("PushTask", "dt=" + dt + ", ret=" + ret);
                    // Sleeps for the rest of the frame slot; for example, at 40 ms per frame a
                    // send that takes 15 ms leaves a 25 ms sleep.
                    long delay = mDstFrameDuration - dt;
                    if (ret >= 0 && delay > 0) {
                        try {
                            sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A successful send that used the whole slot or more is only logged, and
                        // the loop starts the next send at once with no sleep.
                        if (ret >= 0) {
                            t2 = System.currentTimeMillis() - t1;
                            Debug.debugLog("send, ret=" + ret + ", delay=" + delay
                                    + ", ddt=" + t2);


                        } else {
                            try {
                                // A negative result other than -1000 is reported to the listener;
                                // every failure then waits 50 ms before the next try.
                                if (ret != -1000 && listener != null) {
                                    listener.onSendFailure();
                                }
                                sleep(50);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            Debug.debugLog("------- stop " + getName() + ":" + getId());
        }
    }

    public static final int PIX_FMT_ARGB = 1;
    public static final int PIX_FMT_ABGR = 2;
    public static final int PIX_FMT_NV21 = 3;
    public static final int PIX_FMT_NV12 = 4;
    public static final int PIX_FMT_YUV420P = 5;

    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90 = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;

    public void setOnSendListener(PushTaskListener sendListener) {
        listener = sendListener;
    }

    public int addPicture(byte[] buffer, int len) {
        synchronized (videoLock) {
            return naAddPicture(pObject, buffer, len);
        }
    }

    /**
     * 添加音频数据
     *
     * @param buffer
     * @param len
     * @param silence
     * @return 未带音频初始化时返回 -1000，否则返回底层发送结果
     */
    public int addPcm(byte[] buffer, int len, int silence) {
        synchronized (audioLock) {
            if (!hasAudio) {
                Log.e("", "not initialized with audio!");
                return -1000;
            }
            return naSendPcm(pObject, buffer, len, silence);
        }
    }

    public void stop() {
        Debug.debugLog("---- stop [0] -----this=" + this);
        bExit = true;
        try {
            if (videoThread != null) {
                // Waits at most 3 seconds for the thread to finish, then goes on to release the
                // native instance either way.
                videoThread.join(3000);
                videoThread = null;
            }

        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Takes videoLock and then audioLock. Setting pObject to 0 makes any later stop, including
        // the one from finalize, skip the second free.
        synchronized (videoLock) {
            synchronized (audioLock) {
                if (pObject != 0) {
                    naSendEnd(pObject);
                    naFreeInstance(pObject);
                    pObject = 0;
                }
            }
        }

        Debug.debugLog("---- stop [1] -----");
    }

    public void start() throws Exception {
        Debug.debugLog("------start [0] ------");
        // A handle of 0 means the instance was already freed, either by stop or by a failed open.
        if (pObject == 0)
            throw new Exception("error!");
        int ret = naOpen(pObject);
        if (ret < 0) {
            // A failed open frees the native instance straight away, so this object cannot be
            // started again.
            naFreeInstance(pObject);
            pObject = 0;
            throw new Exception("open error!");
        }
        videoThread = new VideoThread();
        videoThread.start();
        Debug.debugLog("------start [1] ------");
        bStart = true;
    }

    @Override
    protected void finalize() throws Throwable {
        Debug.debugLog("---- finalize [0]-----this=" + this);
        // Relies on the pObject check in stop so that an object already stopped is not freed
        // twice.
        stop();
        Debug.debugLog("---- finalize [1]-----");
    }

    public boolean isbStart() {
        return bStart;
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * Only changes the flag read by VideoThread; it makes no native call.
     */
    public void setPause(boolean pause) {
        isPause = pause;
    }

    /**
     * Called from VideoThread, so implementations run on that thread and not on the caller's
     * thread.
     */
    public interface PushTaskListener {
        void onSendFailure();
    }

    private native long naNewInstance(int vSrcW, int vSrcH, int vSrcFmt,
                                      int vDstW, int vDstH, int vDstAngle, int vDstFmt,
                                      String vCodecId, String vUrl,
                                      int vBitrate, int vMinQ, int vMaxQ,
                                      int vFrameRate, int vGopSize);

    private native long naNewInstance(int vSrcW, int vSrcH, int vSrcFmt,
                                      int vDstW, int vDstH, int vDstAngle, int vDstFmt,
                                      String vCodecId, String vUrl,
                                      int vBitrate, int vMinQ, int vMaxQ,
                                      int vFrameRate, int vGopSize,
                                      int aSampleRate, int aBitrate);

    private native int naOpen(long vThiz);

    private native int naSendPicture(long vThiz);

    private native int naSendPcm(long vThiz, byte[] buffer, int len, int silence);

    private native int naSendEnd(long vThiz);

    private native int naPause(long vThiz);

    private native int naResume(long vThiz);

    private native int naAddPicture(long vThiz, byte[] vBuffer, int vLen);

    private native int naFreeInstance(long vThiz);

    /**
     * Acts only on the native instance; it leaves isPause unchanged, so VideoThread keeps sending
     * unless setPause is also called.
     */
    public void pause() {
        Log.e("Record", "pause");
        naPause(pObject);
    }

    public void resume() {
        Log.e("Record", "resume");
        naResume(pObject);
    }
}
