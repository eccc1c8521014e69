package com.veldatix.screenrecord2.recorder;

import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.RemoteException;

import com.veldatix.screenrecord2.configure.ConfigureManager;

public class RecordControl {

    private String mSPS = null;
    private SyncScreen mSynvScreen = null;
    private ScreenCapture mScreenCapture;
    private ConfigureManager mCfgManager;

    public RecordControl(ConfigureManager cfgManager) {
        mCfgManager = cfgManager;
    }

    public void release() {
        if (mSynvScreen != null) {
            mSynvScreen.stop();
        }
    }

    public boolean isSCRunning() throws RemoteException {
        if (mSynvScreen != null) {
            return mSynvScreen.isRunning();
        }
        return false;
    }

    public void setAudioMode(final int type) {
        if (mSynvScreen != null) {
            mSynvScreen.setAudioMode(type);
        }
    }

    public void pauseRecord() {
        if (mSynvScreen != null) {
            mSynvScreen.pauseRecord();
        }
    }

    public void resumeRecord() {
        if (mSynvScreen != null) {
            mSynvScreen.resumeRecord();
        }
    }

    public void stopSC() throws RemoteException {
        if (mSynvScreen != null) {
            mSynvScreen.stop();
        }
    }

    public void startSC(MediaProjection mp, final String serverUrl, final int profile, final boolean hasAudio, final int audioMode) throws RemoteException {
        if (mSynvScreen != null) {
            mSynvScreen.stop();
        }
        mSynvScreen = new SyncScreen(mp, mCfgManager.getConfig(profile), serverUrl, hasAudio, audioMode);
        mSynvScreen.start();
    }

    public void startSC(DisplayManager displayManager, final String serverUrl, final int profile, final boolean hasAudio, final int audioMode) throws RemoteException {
        if (mSynvScreen != null) {
            mSynvScreen.stop();
        }
        mSynvScreen = new SyncScreen(displayManager, mCfgManager.getConfig(profile), serverUrl, hasAudio, audioMode);
        mSynvScreen.start();
    }

}
