/*
 * Captures 44.1 kHz mono 16-bit PCM from an AudioRecord on its own thread and hands each 2048-byte
 * chunk to PushTask.addPcm until exit() is called. The constructor builds the recorder, and run()
 * starts it, loops reading and pushing, then stops and releases it. While paused, capture keeps
 * running so reads still pace the loop, but a zero-filled buffer is pushed with flag 1 instead of
 * the captured bytes. If building the recorder throws, mRecord stays null and run() ends without
 * reading.
 */
package com.veldatix.screenrecord2.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.veldatix.live.streampublisher.PushTask;
import com.veldatix.screenrecord2.configure.Debug;

import java.lang.reflect.Method;

@SuppressLint("InlinedApi")
class AudioCaptureThread extends Thread {

    private final int kSampleRate = 44100;
    private final int kChannelMode = AudioFormat.CHANNEL_IN_MONO;
    private final int kEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Bytes per read: 2048 bytes is 1024 16-bit mono samples, about 23 ms of audio at 44100 Hz.
     */
    private final int kFrameSize = 2048;

    private int mAudioSource;
    private PushTask mPushTask;
    private AudioRecord mRecord = null;
    /**
     * Written by exit() on another thread and read by run(), hence volatile; it is checked once
     * per read, so the loop ends only after the current read returns.
     */
    private volatile boolean mExit = false;
    private boolean mPauseAudio;
    private AudioManager mAudioManager;
    private Class<?> clsAudioManager;
    private Method mSetRemoteSubmixOn;

    public AudioCaptureThread(int audioSource, PushTask pushTask, boolean pauseAudio) {
        super();
        setName("AudioCaptureThread");
        mAudioSource = audioSource;
        mPushTask = pushTask;
        mPauseAudio = pauseAudio;
        init();
    }

    public void exit() {
        mExit = true;
    }

    private void init() {
        //实例化AudioRecord
        int mMinBufferSize = AudioRecord.getMinBufferSize(kSampleRate, kChannelMode, kEncodeFormat);
        Debug.debugLog("minBufferSize=" + mMinBufferSize);
        try {
            // The buffer is twice the reported minimum; on an exception mRecord stays null, which
            // the null checks in run() rely on.
            mRecord = new AudioRecord(mAudioSource, kSampleRate, kChannelMode, kEncodeFormat,
                    mMinBufferSize * 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Debug.debugLog("------- start " + getName() + ":" + getId());
        byte[] buffer = new byte[kFrameSize];
        byte[] bufferDummy = new byte[kFrameSize];
        for (int i = 0; i < bufferDummy.length; i++) {
            bufferDummy[i] = 0;
        }
        if (mRecord != null) {
            mRecord.startRecording();
        }
        while (!mExit && mRecord != null) {
            // Blocks until a chunk is read; num is the returned count and is passed on unchanged,
            // even when silence is sent.
            int num = mRecord.read(buffer, 0, kFrameSize);
            if (mPushTask != null) {
                // The zero buffer is sent with the same count as the real read, so paused output
                // keeps the same length and timing.
                if (mPauseAudio) {
                    mPushTask.addPcm(bufferDummy, num, 1);
                } else {
                    mPushTask.addPcm(buffer, num, 0);
                }
            }
        }
        // Stop and release happen on this thread after the loop, so a caller only needs exit() and
        // never touches the recorder itself.
        if(mRecord != null){
            mRecord.stop();
            mRecord.release();
            mRecord = null;
        }
        //结束AudioCapture
        if (mSetRemoteSubmixOn != null && mAudioManager != null) {
            try {
                mSetRemoteSubmixOn.invoke(mAudioManager.getClass(), false, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Debug.debugLog("------- stop " + getName() + ":" + getId());
    }

    /**
     * @return the mPauseAudio
     */
    public boolean isPauseAudio() {
        return mPauseAudio;
    }

    /**
     * @param pauseAudio the mPauseAudio to set
     */
    public void setPauseAudio(boolean pauseAudio) {
        this.mPauseAudio = pauseAudio;
    }

}
