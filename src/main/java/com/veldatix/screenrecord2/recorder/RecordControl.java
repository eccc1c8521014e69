/*
 * Holds at most one SyncScreen session and forwards start, stop, pause, resume and audio-mode
 * calls to it. Both startSC variants stop any running session before building a new one from the
 * configuration for the given profile, either from a MediaProjection or from a DisplayManager.
 * Every other call is a no-op while no session has been started. Stopping does not clear the
 * field, so isSCRunning keeps asking the last session for its state.
 */
package com.veldatix.screenrecord2.recorder;

import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.os.RemoteException;

import com.veldatix.screenrecord2.configure.ConfigureManager;

public class RecordControl {

    /**
     * Holds the current session; replaced on each startSC and never set back to null here.
     */
    private String mSPS = null;
    private SyncScreen mSyncScreen = null;
    private ScreenCapture mScreenCapture;
    private ConfigureManager mCfgManager;

    public RecordControl(ConfigureManager cfgManager) {
        mCfgManager = cfgManager;
    }

    public void release() {
        if (mSyncScreen != null) {
            mSyncScreen.stop();
        }
    }

    /**
     * Returns false only before any session exists; afterwards the answer comes from
     * SyncScreen.isRunning.
     */
    public boolean isSCRunning() throws RemoteException {
        if (mSyncScreen != null) {
            return mSyncScreen.isRunning();
        }
        return false;
    }

    public void setAudioMode(final int type) {
        if (mSyncScreen != null) {
            mSyncScreen.setAudioMode(type);
        }
    }

    public void pauseRecord() {
        if (mSyncScreen != null) {
            mSyncScreen.pauseRecord();
        }
    }

    public void resumeRecord() {
        if (mSyncScreen != null) {
            mSyncScreen.resumeRecord();
        }
    }

    public void stopSC() throws RemoteException {
        if (mSyncScreen != null) {
            mSyncScreen.stop();
        }
    }

    public void startSC(MediaProjection mp, final String serverUrl, final int profile, final boolean hasAudio, final int audioMode) throws RemoteException {
        // The old session is stopped first, so two sessions never run side by side.
        if (mSyncScreen != null) {
            mSyncScreen.stop();
        }
        mSyncScreen = new SyncScreen(mp, mCfgManager.getConfig(profile), serverUrl, hasAudio, audioMode);
        mSyncScreen.start();
    }

    public void startSC(DisplayManager displayManager, final String serverUrl, final int profile, final boolean hasAudio, final int audioMode) throws RemoteException {
        if (mSyncScreen != null) {
            mSyncScreen.stop();
        }
        mSyncScreen = new SyncScreen(displayManager, mCfgManager.getConfig(profile), serverUrl, hasAudio, audioMode);
        mSyncScreen.start();
    }

}
