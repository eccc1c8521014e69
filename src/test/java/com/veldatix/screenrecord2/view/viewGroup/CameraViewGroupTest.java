/*
 * Runs the floating camera window on Robolectric's camera shadows. Two fake cameras are
 * registered, the CameraUtils singleton is cleared through reflection, the window is opened and
 * its surface made ready by hand, and each test then presses the window's buttons or drags it and
 * inspects the Camera object that CameraUtils holds. Static state in WindowStatues and CameraUtils
 * outlives a test, so setUp resets it, and tearDown removes windows and the registered camera
 * info.
 */
package com.veldatix.screenrecord2.view.viewGroup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.utils.CameraUtils;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.CameraTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraViewGroupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CameraViewGroup group;

    @Before
    public void setUp() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        // The back camera (id 0) has sensor orientation 0 and the front camera (id 1) has 270, so
        // each switch can be told apart by its display orientation.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Clearing the static field cameraUtils keeps one test's open camera and preview state
        // from reaching the next.
        ReflectionHelpers.setStaticField(CameraUtils.class, "cameraUtils", null);
        WindowStatues.isBackCamera = true;
        WindowStatues.isBigCameraShow = false;
    }

    @After
    public void tearDown() {
        WindowUtils.removeAllWindow();
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The toolbar's camera item: open the window, then the surface becomes ready (the host never fires it). */
    private Camera open(int surfaceWidth, int surfaceHeight) {
        group = CameraViewGroup.getInstant(context);
        group.creatWindow();
        shadowOf(getMainLooper()).idle();
        CameraTextureView textureView = (CameraTextureView) group.getView().findViewById(R.id.textureview);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), surfaceWidth, surfaceHeight);
        return currentCamera();
    }

    private static Camera currentCamera() {
        // Reads the private field camera of CameraUtils, the Camera it currently has open.
        return ReflectionHelpers.getField(CameraUtils.getInstance(), "camera");
    }

    private void click(int id) {
        group.getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void openDragFullScreenAndCloseReleasesTheCamera() {
        // Opening id 0 directly exposes its shadow parameters, so a 640x360 preview size can be
        // added before the window opens that same camera.
        Camera probe = Camera.open(0);
        shadowOf(probe.getParameters()).addSupportedPreviewSize(640, 360);
        // The 320x180 surface is 16:9 like the added 640x360 size, so the first callback buffer
        // must be 640*360*3/2 = 345600 bytes, 1.5 bytes per pixel.
        Camera camera = open(320, 180);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // the frame buffer fits the 16:9 preview size, not the 4:3 picture size
        assertEquals(640 * 360 * 3 / 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);

        View root = group.getView();
        WindowManager.LayoutParams params = group.getLayoutParams();
        int x = params.x, y = params.y;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A move from (50,50) to (80,90) shifts the window by +30, +40 while the finger is still
        // down, with no ACTION_UP needed.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 90, 0));
        assertEquals(x + 30, ((WindowManager.LayoutParams) root.getLayoutParams()).x);
        assertEquals(y + 40, ((WindowManager.LayoutParams) root.getLayoutParams()).y);

        // Full screen sets the width to MATCH_PARENT; toggling back must restore the dragged x and
        // the width from camera_window_width.
        click(R.id.iv_full_window);
        assertTrue(WindowStatues.isBigCameraShow);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, ((WindowManager.LayoutParams) root.getLayoutParams()).width);
        click(R.id.iv_full_window);
        assertFalse(WindowStatues.isBigCameraShow);
        assertEquals(x + 30, ((WindowManager.LayoutParams) root.getLayoutParams()).x);
        assertEquals((int) context.getResources().getDimension(R.dimen.camera_window_width),
                ((WindowManager.LayoutParams) root.getLayoutParams()).width);

        // The close button clears isCameraShow, so it is set first to make that change visible.
        WindowStatues.isCameraShow = true;
        click(R.id.iv_close);
        assertFalse(WindowStatues.isCameraShow);
        assertFalse(root.isAttachedToWindow());
        assertNull(group.getView());
        // Closing must release the Camera and leave CameraUtils not previewing, as well as
        // removing the window and dropping the view.
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(CameraUtils.getInstance().isPreviewing());
    }

    @Test
    public void switchOpensTheFrontCameraWithItsOwnOrientationAndBack() {
        Camera back = open(320, 240);
        click(R.id.iv_switch);
        Camera front = currentCamera();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isPreviewing());
        // The front camera, with sensor orientation 270, must be shown at display orientation 90;
        // after switching back, the rear camera shows at 0.
        assertEquals(90, shadowOf(front).getDisplayOrientation());

        click(R.id.iv_switch);
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, shadowOf(currentCamera()).getDisplayOrientation());
    }

    @Test
    public void switchWhileThePreviewIsNotRunningReleasesTheOpenCamera() {
        CameraUtils.getInstance().openCamera(context, 0, null);
        Camera back = currentCamera();
        // Here the camera was only opened, with no preview started from a surface, and switching
        // must still release it.
        CameraUtils.getInstance().switchCamera(context, new SurfaceTexture(0), false, null);
        assertTrue(shadowOf(back).isReleased());
    }
}
