/*
 * Shows the camera preview on a TextureView, driving the shared CameraUtils singleton from the
 * texture's lifecycle. When the texture becomes available, it keeps the SurfaceTexture, sets the
 * preview size, opens the camera chosen by WindowStatues.isBackCamera and starts the preview.
 * Destroying the texture or detaching from the window stops the preview. The ViewFactory commands
 * act on the same singleton, and switchCamera reuses the stored texture.
 */
package com.veldatix.screenrecord2.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.veldatix.screenrecord2.utils.CameraUtils;
import com.veldatix.screenrecord2.view.viewGroup.ViewFactory;
import com.veldatix.screenrecord2.view.viewGroup.WindowStatues;

/**
 * 摄像头预览（TextureView）：画面可用时打开摄像头预览，销毁或移出窗口时释放
 */
public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener, ViewFactory {
    /**
     * Holds the texture from the last onSurfaceTextureAvailable; it stays null until then, so a
     * switchCamera before that passes null.
     */
    private SurfaceTexture surfaceTexture;

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        CameraUtils cameraUtils = CameraUtils.getInstance();
        cameraUtils.setPreviewSize(width, height);
        cameraUtils.openCamera(getContext(), WindowStatues.isBackCamera
                ? CameraUtils.findBackFacingCamera() : CameraUtils.findFrontFacingCamera(), null);
        cameraUtils.startPreview(getContext(), surface, false);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        CameraUtils.getInstance().stopPreview(getContext());
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here as well covers the view being taken out of its window; the preview is
        // stopped before super runs.
        CameraUtils.getInstance().stopPreview(getContext());
        super.onDetachedFromWindow();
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
        WindowStatues.isBackCamera = !WindowStatues.isBackCamera;
        // Flipping the shared flag first also means the next onSurfaceTextureAvailable opens the
        // other camera.
        CameraUtils.getInstance().switchCamera(getContext(), surfaceTexture, false, null);
    }

    @Override
    public void refreshCamera() {
        CameraUtils.getInstance().reStartCamera(getContext());
    }
}
