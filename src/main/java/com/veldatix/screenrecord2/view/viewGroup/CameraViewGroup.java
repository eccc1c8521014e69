/*
 * Singleton floating window that shows the camera preview, with close, full-screen and
 * camera-switch buttons. The constructor sizes a small window from dimension resources, places it,
 * then inflates the layout. initView picks a TextureView or SurfaceView preview by API level and
 * wires the buttons. Dragging moves the window through WindowUtils.updateWindow. The shared
 * WindowStatues flags record whether the window is shown and whether it is full screen; full
 * screen also turns off dragging. creatWindow must be called to actually add the window.
 */
package com.veldatix.screenrecord2.view.viewGroup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.CameraSurfaceView;
import com.veldatix.screenrecord2.view.CameraTextureView;
import com.veldatix.screenrecord2.view.ViewKeys;

/**
 * @Description: 摄像头悬浮窗
 */

public class CameraViewGroup extends BaseViewGroup implements View.OnClickListener {

    private static CameraViewGroup cameraViewGroup = null;

    /**
     * Returns the cached instance and rebuilds it when none exists or its view has been cleared;
     * until then the first context passed in is kept.
     */
    public static CameraViewGroup getInstant(Context context) {
        if (cameraViewGroup == null || cameraViewGroup.getView() == null) {
            cameraViewGroup = new CameraViewGroup(context);
        }
        return cameraViewGroup;
    }

    /**
     * Gives WindowUtils the prepared layoutParams and this group under the CAMERA_WINDOW key.
     */
    public void creatWindow() {
        WindowUtils.creatWindow(mContext, ViewKeys.CAMERA_WINDOW, layoutParams, this);
    }

    private View textureview;
    private ImageView iv_close;
    private ImageView iv_full_window;
    private ImageView iv_switch;

    /**
     * The chosen preview view, kept through this interface for switching cameras.
     */
    private ViewFactory viewFactory;
    private WindowManager.LayoutParams layoutParams;

    private int screenW, screenH;
    private int windowWidth = 0;
    private int windowHeight = 0;
    /**
     * Window position saved before going full screen and restored when leaving it.
     */
    private int lastWindowX;
    private int lastWindowY;


    protected CameraViewGroup(Context context) {
        super(context);
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;

        windowWidth = (int) mContext.getResources().getDimension(R.dimen.camera_window_width);
        windowHeight = (int) mContext.getResources().getDimension(R.dimen.camera_window_height);
        // An overlay window whose flags keep it from taking focus and let touches outside it reach
        // the windows behind.
        layoutParams = new WindowManager.LayoutParams(windowWidth, windowHeight, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 0, PixelFormat.RGBA_8888);
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.NO_GRAVITY;
        // With NO_GRAVITY the window is centred and x/y shift it from the centre, so these values
        // place it at the top-right corner. For example, a 1080x1920 screen and a 300x400 window
        // give x 390 and y -760.
        layoutParams.x = (int) ((screenW - windowWidth) / 2d);
        layoutParams.y = (int) -((screenH - windowHeight) / 2d);

        setContentView(R.layout.layout_window_camera);
    }

    @Override
    protected void initView() {
        // Above KitKat the TextureView preview is used and the SurfaceView hidden; otherwise the
        // reverse happens. Either one is stored as viewFactory.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            textureview = findView(R.id.textureview);
            findView(R.id.textureview1).setVisibility(View.GONE);
            CameraTextureView cameraViewOne = (CameraTextureView) textureview;

            viewFactory = cameraViewOne;
        } else {
            textureview = findView(R.id.textureview1);
            findView(R.id.textureview).setVisibility(View.GONE);
            CameraSurfaceView cameraViewOne = (CameraSurfaceView) textureview;

            viewFactory = cameraViewOne;
        }

        iv_close = (ImageView) findView(R.id.iv_close);
        iv_full_window = (ImageView) findView(R.id.iv_full_window);
        iv_switch = (ImageView) findView(R.id.iv_switch);
        iv_close.setOnClickListener(this);
        iv_full_window.setOnClickListener(this);
        iv_switch.setOnClickListener(this);

        // Deferred with post so the saved full-screen state is applied after the current setup
        // finishes, not during construction.
        textureview.post(new Runnable() {
            public void run() {
                initCameraLayout();
            }
        });
    }

    public void measureTextureview() {
        if (WindowStatues.isBigCameraShow) {
            return;
        }
    }


    /**
     * Window position and raw touch point captured on ACTION_DOWN; each move is applied as an
     * offset from them.
     */
    private float initialTouchX;
    private float initialTouchY;
    private int initialX;
    private int initialY;

    @Override
    protected void onTouchEvent(View v, MotionEvent event) {
        // Dragging is disabled while the window is full screen.
        if (WindowStatues.isBigCameraShow) {
            return;
        }
        Log.e("onTouchEvent", "onTouchEvent");
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                layoutParams.gravity = Gravity.NO_GRAVITY;
                initialX = layoutParams.x;
                initialY = layoutParams.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates keep the offset stable while the window itself moves. For
                // example, a finger moving 50 pixels right from an initial x of 390 gives x 440.
                layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                WindowUtils.updateWindow(mContext, ViewKeys.CAMERA_WINDOW, layoutParams);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Closing removes the window and clears the shown flag.
                WindowUtils.removeWindow(ViewKeys.CAMERA_WINDOW);
                WindowStatues.isCameraShow = false;
                break;
            case R.id.iv_full_window:
                clickFullCamera();
                break;
            case R.id.iv_switch:
                viewFactory.switchCamera();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles between the small window and a MATCH_PARENT window. It stores the position before
     * expanding and restores that position and the original size when shrinking; the flag and the
     * button icon follow each change.
     */
    private void clickFullCamera() {
        if (WindowStatues.isBigCameraShow) {
            layoutParams.x = lastWindowX;
            layoutParams.y = lastWindowY;
            layoutParams.width = windowWidth;
            layoutParams.height = windowHeight;
            WindowUtils.updateWindow(mContext, ViewKeys.CAMERA_WINDOW, layoutParams);
            WindowStatues.isBigCameraShow = false;

            iv_full_window.setImageResource(R.drawable.white_open_fullscreen);
        } else {
            lastWindowX = layoutParams.x;
            lastWindowY = layoutParams.y;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            WindowUtils.updateWindow(mContext, ViewKeys.CAMERA_WINDOW, layoutParams);
            WindowStatues.isBigCameraShow = true;
            iv_full_window.setImageResource(R.drawable.white_close_fullscreen);

            // The preview's own layout params are also set to fill the window.
            ViewGroup.LayoutParams layout = textureview.getLayoutParams();
            layout.width = WindowManager.LayoutParams.MATCH_PARENT;
            layout.height = WindowManager.LayoutParams.MATCH_PARENT;
            textureview.setLayoutParams(layout);
        }
    }

    /**
     * Reapplies full-screen mode when the shared flag is already set, for example when a new
     * instance is built while WindowStatues still says full screen; otherwise the small window
     * stays.
     */
    private void initCameraLayout() {
        if (WindowStatues.isBigCameraShow) {
            lastWindowX = layoutParams.x;
            lastWindowY = layoutParams.y;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            WindowUtils.updateWindow(mContext, ViewKeys.CAMERA_WINDOW, layoutParams);
            WindowStatues.isBigCameraShow = true;
            iv_full_window.setImageResource(R.drawable.white_close_fullscreen);

            ViewGroup.LayoutParams layout = textureview.getLayoutParams();
            layout.width = WindowManager.LayoutParams.MATCH_PARENT;
            layout.height = WindowManager.LayoutParams.MATCH_PARENT;
            textureview.setLayoutParams(layout);
        }
    }

    /**
     * Returns the field itself, so changes made by callers affect later window updates.
     */
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

}
