/*
 * Shows the camera preview on a SurfaceView by passing surface lifecycle events to the shared
 * CameraUtils singleton. When the surface is created, it sets the preview size from the view,
 * opens the camera chosen by the static WindowStatues.isBackCamera flag and starts the preview;
 * when the surface is destroyed, it stops the preview. The ViewFactory commands (restart, flash,
 * switch, refresh) act on the same singleton.
 */
package com.veldatix.screenrecord2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldatix.screenrecord2.utils.CameraUtils;
import com.veldatix.screenrecord2.view.viewGroup.ViewFactory;
import com.veldatix.screenrecord2.view.viewGroup.WindowStatues;

/**
 * 摄像头预览（SurfaceView，旧系统用）：Surface 创建时打开摄像头预览，销毁时释放
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, ViewFactory {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering this view as its own holder callback is what makes surfaceCreated run;
        // without it the camera is never opened.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraUtils cameraUtils = CameraUtils.getInstance();
        cameraUtils.setPreviewSize(getWidth(), getHeight());
        cameraUtils.openCamera(getContext(), WindowStatues.isBackCamera
                ? CameraUtils.findBackFacingCamera() : CameraUtils.findFrontFacingCamera(), null);
        cameraUtils.startPreview(getContext(), holder, false);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraUtils.getInstance().stopPreview(getContext());
    }

    @Override
    public void onRestartCamera() {
        CameraUtils.getInstance().reStartCamera(getContext());
    }

    @Override
    public void openFLash(boolean open) {
        CameraUtils.getInstance().setFlashLed(getContext(), open);
    }

    @Override
    public void switchCamera() {
        // Flipping the shared flag first also means the next surfaceCreated opens the other
        // camera.
        WindowStatues.isBackCamera = !WindowStatues.isBackCamera;
        CameraUtils.getInstance().switchCamera(getContext(), getHolder(), false, null);
    }

    @Override
    public void refreshCamera() {
        CameraUtils.getInstance().reStartCamera(getContext());
    }
}
