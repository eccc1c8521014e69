/*
 * Wraps the legacy android.hardware.Camera API in one shared instance that opens a camera, sizes
 * and orients its preview, streams preview frames, switches between front and back lenses, handles
 * tap-to-focus and optional motion-triggered refocus, and saves still photos to a file. Callers
 * get the instance, may set surface and video sizes, then call openCamera followed by one of the
 * startPreview overloads. stopPreview releases the camera and resets the open, previewing and
 * focusing flags. The surface texture or holder last given to startPreview is kept so that
 * reStartCamera and the photo callback can reopen the same camera id and resume preview on it. The
 * display rotation computed during setup is reused to rotate saved photos.
 */
package com.veldatix.screenrecord2.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Only one instance is ever created, so every caller shares one camera handle, one set of flags
 * and one set of callbacks.
 */
public class CameraUtils {
    /**
     * Upper bound on width for the chosen preview, picture and video sizes. For example, a
     * 1920-wide size is passed over when a size of 1280 or less exists.
     */
    private static final int resolutionWidth = 1280;//分辨率宽
    private static CameraUtils cameraUtils;
    private Camera camera;//相机
    private OrientationEventListener mOrientationListener;//旋转方向监听
    private boolean previewing = false;//是否预览中
    private FocusTouchCallBack focusTouchCallBack;//对焦回调
    private TakePhotoCallBack takePhotoCallBack;//拍照回调
    private PreviewFrame preCallBack;//预览回调
    private boolean isOpen = false;//是否已打开
    /**
     * Flipped only by switchCamera and starts at 1 whatever id openCamera first used, so the first
     * switch always targets the front-facing camera.
     */
    private int cameraPosition = 1;// 1 表示后置  0 表示前置
    /**
     * -1 means no camera has been chosen; isCameraIdValid rejects only this value.
     */
    private int cameraId = -1;// 当前调用相机的id
    /**
     * Stays -1 until setPreviewSize is called; initParameters uses the surface size only when both
     * width and height are set.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;
    /**
     * Stays -1 until setVideoSize is called; like the surface size, it is used only when both
     * values are set.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    private SurfaceTexture mSurfaceTexture;
    private SurfaceHolder mHolder;
    private Camera.Size previewSize;//预览尺寸
    private Camera.Size videoSize;//视频录制尺寸
    private boolean sensorAutofocus = false;//传感器自动对焦
    private SensorEventListener mSensorListener ;//传感器监听器
    private SensorManager mSensorManager;//传感器管理
    private Sensor lightSensor;
    private boolean isFocusing = false;
    private Camera.AutoFocusCallback autoFocusCallback ;
    private PicCallback picCallback;
    /**
     * Display orientation in degrees (0, 90, 180 or 270) stored by setCameraDisplayOrientation;
     * PicCallback reads it to rotate saved photos.
     */
    private int  rotaResult = 0;
    private int mOrientation = 0;


    /**
     * Previous accelerometer and orientation readings, compared with the next processed sample to
     * measure how far the device moved.
     */
    private float mX = 0,  mY = 0, mZ = 0;// 加速器
    private float mOrX = 0,  mOrY = 0, mOrZ = 0; //方向传感器
    /**
     * Timestamps in milliseconds that throttle sensor handling to one processed sample per 350 ms.
     */
    private long lastTime = 0, curTime = 0;
    /**
     * Set when a large motion is seen and cleared on the first still accelerometer sample
     * afterward, which is when refocus is requested.
     */
    private Boolean isMove = false;
    /**
     * Makes takePhoto ignore new requests while a capture is in progress; the PicCallback worker
     * thread clears it at its end.
     */
    private boolean isTakingPhoto = false;

    private CameraUtils(){}

    /**
     * 对相机的一个封装
     * @return 封装处理类
     */
    public static CameraUtils getInstance(){
        // Created on first call and reused afterward; the null check has no locking around it.
        if(cameraUtils == null){
            cameraUtils = new CameraUtils();
        }
        return cameraUtils;
    }

    /**
     * 打开相机
     * @param cameraId 打开的相机id
     * @param callBack 预览时回调
     */
    public void openCamera(final Context context, int cameraId, final PreviewFrame callBack){
        // Any exception during opening or setup is only logged; isOpen then stays false, so a
        // later call tries again.
        try{

            // Repeated calls while a camera is open do nothing, which is why switchCamera clears
            // isOpen before calling this.
            if(!isOpen){//没有打开相机
                // safeCameraOpen calls stopPreview first, so any camera already held is released
                // and the previous orientation listener disabled.
                if(!safeCameraOpen(context,cameraId)){
                    return;
                }
                mOrientationListener = new OrientationEventListener(context) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        mOrientation = orientation;
                    }
                };
                mOrientationListener.enable();
                preCallBack = callBack;//预览回调
                this.cameraId = cameraId;//设置打开的id
                // Must run after cameraId is set, because setCameraDisplayOrientation inside reads
                // that id to learn the lens facing and mounting angle.
                initParameters(context);//参数初始化
                // The default preview format NV21 uses 12 bits per pixel, so one frame needs
                // width*height*1.5 bytes; for 1280x720 that is 1,382,400 bytes.
                int byteSize = (int) (previewSize.width*previewSize.height*1.5);
                byte[] bytes = new byte[byteSize];
                // Only one buffer is queued; with setPreviewCallbackWithBuffer, the camera skips
                // frames while no queued buffer is free.
                camera.addCallbackBuffer(bytes);
                camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        // The buffer is handed back before the user callback runs, so the array
                        // passed on is the same one the camera fills for the next frame.
                        camera.addCallbackBuffer(bytes);
                        if(preCallBack != null){
                            preCallBack.onPreviewFrame(bytes,camera);
                        }
                    }
                });

                isOpen = true;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 开始预览(使用SurfaceTexture)
     * @param surfaceTexture 必须已经配置的TextureSurface
     * @param sensorAutofocus  是否使用传感器自动对焦
     */
    public void startPreview(Context context, SurfaceTexture surfaceTexture, boolean sensorAutofocus){
        // Ignored unless a camera is open and preview is not running; openCamera must come first.
        if(!previewing && camera != null){//没有预览状态并且已经打开相机
            try {
                // Exactly one of mHolder and mSurfaceTexture is left non-null, which is how
                // reStartCamera and PicCallback pick the overload to call again.
                mHolder = null;
                mSurfaceTexture = surfaceTexture;
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
                this.sensorAutofocus = sensorAutofocus;
                // initAutofocus builds the listener and registerListener attaches it; this order
                // matters because registerListener does nothing while the listener is null.
                if(sensorAutofocus){
                    initAutofocus(context);
                    registerListener();
                }
                // previewing becomes true only when both setPreviewTexture and startPreview
                // returned without throwing.
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始预览(使用SurfaceViewHold)
     * @param holder 必须已经配置的MHolder
     */
    public void startPreview(Context context, SurfaceHolder holder, boolean sensorAutofocus){
        // Same flow as the SurfaceTexture overload, but it targets a SurfaceHolder and clears
        // mSurfaceTexture instead.
        if(!previewing && camera != null){//没有预览状态并且已经打开相机
            try {
                mSurfaceTexture = null;
                mHolder = holder;
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                this.sensorAutofocus = sensorAutofocus;
                if(sensorAutofocus){
                    initAutofocus(context);
                    registerListener();
                }
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止预览
     */
    public void stopPreview(Context context){
        // Releases the camera completely, not just the preview, so openCamera must run again
        // before the next startPreview.
        try {
            if(camera != null){
                Log.e("stopPreview","stopPreview");
                // The torch is switched off while the camera handle is still valid, because
                // setFlashLed does nothing once camera is null.
                setFlashLed(context,false);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }

            if(mOrientationListener != null){
                mOrientationListener.disable();
            }

            // These flags are reset only if the camera calls above did not throw, since an
            // exception skips straight to the catch.
            previewing = false;
            isOpen = false;
            isFocusing = false;
            // Listener removal depends on the sensorAutofocus flag from the last startPreview
            // call.
            if(sensorAutofocus){
                unregisterListener();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 设置闪光灯
     * @param isOpen 是否打开
     */
    public void setFlashLed(Context context, boolean isOpen){
        // Only the torch and off modes are used. If the requested mode is not listed, the
        // parameters are written back unchanged.
        if(camera != null && isSupportCameraLedFlash(context)){
            Camera.Parameters parameters = camera.getParameters();
            // check if flash mode is supported
            List<String> modes = parameters.getSupportedFlashModes();
            if(modes != null){
                if(isOpen){
                    if(modes.contains(Camera.Parameters.FLASH_MODE_TORCH)){
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                }else{
                    if(modes.contains(Camera.Parameters.FLASH_MODE_OFF)){
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }

            }

            // setParameters can throw when the camera rejects a value; the failure is logged and
            // the flash stays as it was.
            try{
                camera.setParameters(parameters);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * 切换摄像头
     * @param mHolder SurfaceView独有
     * @param sensorAutofocus 是否自动对焦
     * @param callBack  预览数据
     */
    public void switchCamera(Context context, SurfaceHolder mHolder, boolean sensorAutofocus, PreviewFrame callBack) {
        // Alternates between front and back using cameraPosition, then reopens the camera and
        // restarts preview on the given holder.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            // cameraPosition flips even when no camera of the other facing exists, so the next
            // call targets the opposite side again.
            if (cameraPosition == 1) {//当前为后置
                cameraId = findFrontFacingCamera();///get the front camera id
                cameraPosition = 0;
            } else {//当前为前置摄像头
                cameraId = findBackFacingCamera();//get the rear camera id
                cameraPosition = 1;
            }

            // When no camera of the wanted facing exists, the current camera keeps running
            // untouched.
            if(isCameraIdValid(cameraId)){
                // Clearing isOpen lets openCamera get past its already-open check. safeCameraOpen
                // then releases the current camera before opening the new id.
                isOpen = false;
                isFocusing = false;
                openCamera(context,cameraId,callBack);
                // startPreview runs because stopPreview, called inside safeCameraOpen, has already
                // cleared previewing.
                startPreview(context,mHolder,sensorAutofocus);
            }
        }
    }


    /**
     * 切换摄像头
     * @param surfaceTexture 独有参数
     * @param sensorAutofocus 是否自动对焦
     * @param callBack 预览数据
     */
    public void switchCamera(Context context, SurfaceTexture surfaceTexture, boolean sensorAutofocus, PreviewFrame callBack) {
        // Same switching as the SurfaceHolder overload, but preview resumes on a SurfaceTexture.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (cameraPosition == 1) {//当前为后置
                cameraId = findFrontFacingCamera();///get the front camera id
                cameraPosition = 0;
            } else {//当前为前置摄像头
                cameraId = findBackFacingCamera();//get the rear camera id
                cameraPosition = 1;
            }

            if(isCameraIdValid(cameraId)){
                isOpen = false;
                isFocusing = false;
                openCamera(context,cameraId,callBack);
                startPreview(context,surfaceTexture, sensorAutofocus);

            }
        }
    };

    /**
     * 设置预览大小
     * @param surfaceViewWidth 宽
     * @param surfaceViewHeight 高
     */
    public void setPreviewSize(int surfaceViewWidth,int surfaceViewHeight){
        // Takes effect only at the next openCamera, where initParameters chooses a preview size by
        // this aspect ratio.
        surfaceWidth = surfaceViewWidth;
        surfaceHeight = surfaceViewHeight;
    }

    /**
     * 设置视频录制尺寸
     * @param videoWidth 宽
     * @param videoHeight 高
     */
    public void setVideoSize(int videoWidth, int videoHeight){
        // Read only by initParameters on the next open; the size chosen from it also becomes the
        // still picture size.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setPreviewing(boolean previewing) {
        // Changes only the flag, not the camera. Setting it to false while preview runs lets
        // startPreview run again on the open camera.
        this.previewing = previewing;
    }

    /**
     * 打开相机
     * @param id
     * @return
     */
    private boolean safeCameraOpen(Context context, int id) {
        // Returns false when the id is -1 or Camera.open throws, for example when the camera is
        // already in use.
        boolean qOpened = false;
        try {
            // Releases any held camera and resets the flags first, so reopening the same id does
            // not fail because this class still holds it.
            stopPreview(context);
            if(isCameraIdValid(id)){
                camera = Camera.open(id);
            }
            // For an invalid id, camera is still null after stopPreview, so false is returned.
            if(camera != null){
                qOpened = true;
            }else{
                qOpened = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qOpened;
    }

    /**
     * 参数初始化
     *  context 上下文
     */
    private void initParameters(Context context){
        Camera.Parameters parameters =  camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous-picture focus is set first, but auto focus replaces it whenever the device
        // also lists FOCUS_MODE_AUTO, because the later check wins.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.cancelAutoFocus();
        }
        if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // getSupportedVideoSizes returns null on devices without separate video sizes; preview
        // sizes are used in that case.
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        if(sizes == null){
            sizes = parameters.getSupportedPreviewSizes();
        }
        // Default choice is the widest size no wider than 1280; for widths 1920, 1280 and 640 this
        // picks 1280.
        videoSize = getSupportSize(sizes,resolutionWidth);//取1280以下的最大值
        previewSize = getSupportSize(previewSizes,resolutionWidth);
        // When both surface dimensions are set, the preview size is chosen by aspect ratio
        // instead.
        if(surfaceHeight != -1 && surfaceWidth != -1){
            previewSize = getSupportSize(previewSizes,surfaceWidth,surfaceHeight);
        }

        // When both video dimensions are set, the video size is also chosen by aspect ratio.
        if(videoWidth != -1 && videoHeight != -1){
            videoSize = getSupportSize(previewSizes,videoWidth,videoHeight);
        }

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        // The video size also sets the still picture size, so it decides the photo resolution.
        parameters.setPictureSize(videoSize.width, videoSize.height);
        //同时设置预览，保存图片大小
        camera.setParameters(parameters);
        // Runs after setParameters. It sets the display rotation and stores rotaResult for later
        // photo rotation.
        setCameraDisplayOrientation(context, cameraId,camera);//设置预览方向



    }

    /**
     * 根据屏幕方向设置预览方向
     * @param activity 上下文
     * @param cameraId id
     * @param camera 相机
     */
    private void setCameraDisplayOrientation(Context activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int result;
        int degrees = 0;
        // Maps the Surface rotation constant to degrees; any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180: degrees = 180;
                break;
            case Surface.ROTATION_270: degrees = 270;
                break;
        }

        // Front cameras are mirrored, so the sum is reversed. For example, a sensor at 270 with
        // display 0 gives 270, then (360-270)%360=90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the result non-negative. For example, a sensor at 90 with display
            // 270 gives (90-270+360)%360=180.
            result = (info.orientation - degrees + 360) % 360;
        }
        rotaResult = result;

        camera.setDisplayOrientation(result);
    }

    /**
     * Builds a listener that requests autofocus once the device settles after moving, but does not
     * register it.
     */
    private void initAutofocus(Context context){
        //初始化
        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);


        //监听
        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor == null) return;
                // Samples arriving within 350 ms of the last processed one are dropped. lastTime
                // advances on every processed sample, whatever its sensor type.
                curTime = System.currentTimeMillis();
                // 每350毫秒更新一次
                if (curTime - lastTime > 350) {
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {//加速度方向传感器

                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        float px = Math.abs(mX - x);
                        float py = Math.abs(mY - y);
                        float pz = Math.abs(mZ - z);
                        mX = x;
                        mY = y;
                        mZ = z;

                        // Movement is the largest per-axis change since the previous sample. Over
                        // 2 on any axis counts as moving, for example x going from 0 to 2.5; so
                        // does z being more than 0.6 from 9.81 while z itself changed by over 0.8.
                        float h = Math.max(Math.max(px, py), pz);
                        float hz = (float)Math.abs(z-9.81);
                        if(h > 2 || (hz > 0.6f && pz > 0.8f)){//需要调整焦点
                            if(camera != null){
                                 isMove = true;
                            }
                        }else{//静止  并且在移动 则重新调整焦点
                            // Autofocus fires only on the first still sample after a movement,
                            // since isMove is cleared before focusing.
                            if(camera != null && isMove){
                                isMove = false;
                                if(camera != null){
                                    try{
                                        // autoFocus can throw when the camera is not previewing;
                                        // the exception is caught and logged.
                                        camera.autoFocus(autoFocusCallback);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                }

                            }
                        }

                    }
                    // A turn of over 30 degrees on any axis only marks movement; focus waits for
                    // the next still accelerometer sample.
                    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {//方向传感器
                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];

                        float px = Math.abs(mOrX - x);
                        float py = Math.abs(mOrY - y);
                        float pz = Math.abs(mOrZ - z);



                        mOrX = x;
                        mOrY = y;
                        mOrZ = z;

                        float h = Math.max(Math.max(px, py), pz);

                        if(h > 30){//需要调整焦点
                            if(camera != null){
                                isMove = true;
                            }
                        }

                    }

                    lastTime = curTime;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };


    }

    /**
     * 获取Activity方向
     * @param activity 上下文
     * @return 角度
     */
    public static int getDisplayRotation(Activity activity) {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3, so this gives the same degrees as
        // setCameraDisplayOrientation; unknown values give 0.
        int i = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (i) {
            case 0: return 0;
            case 1: return 90;
            case 2: return 180;
            case 3: return 270;
        }
        return 0;
    }

    /**
     * 点击对焦
     * @param event 点击事件
     */
    public void focusOnTouch(final Context context, MotionEvent event, FocusTouchCallBack callback){
        // Touches are ignored while a focus is running; isFocusing is cleared in autoFocusCallback
        // when focusing ends.
        if(camera != null && !isFocusing){
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                focusTouchCallBack = callback;
                // The callback is created once and reused. It reads focusTouchCallBack when it
                // runs, so the most recent touch's callback gets the result.
                if(autoFocusCallback == null){
                    autoFocusCallback = new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            isFocusing = false;
                            focusTouchCallBack.endFocus(success);
                        }
                    } ;
                }
                Camera.Parameters parameters = camera.getParameters();
                // Without focus-area support, plain autofocus runs without setting isFocusing or
                // calling startFocus, but endFocus is still reported.
                if (parameters.getMaxNumFocusAreas() <= 0) {
                    camera.autoFocus(autoFocusCallback);

                } else {
                    isFocusing = true;
                    // Raw screen coordinates are used, so the area lines up with the preview only
                    // when the preview fills the display.
                    Rect focusRect = calculateTapArea(context,event.getRawX(), event.getRawY(), 1f);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // Cancels any running focus so that the next autoFocus uses the new area.
                    camera.cancelAutoFocus();
                    focusTouchCallBack.startFocus(event);
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    // The weight must lie in the API range 1 to 1000; with a single area, its
                    // value does not change the result.
                    focusAreas.add(new Camera.Area(focusRect, 600));
                    parameters.setFocusAreas(focusAreas);
                    try{
                        camera.setParameters(parameters);
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    camera.autoFocus(autoFocusCallback);

                }
            }
        }


    }

    /**
     * 当前相机ID
     * @return 打开的相机ID
     */
    public int getCameraId(){
        return cameraId;
    }

    /**
     * 拍照
     * @param path 存储路径
     * @param isRestart 拍照后是否重新开启预览
     * @param callBack 回调
     */
    public void takePhoto(Context context,String path, boolean isRestart, TakePhotoCallBack callBack) throws Exception{
        // Throws when no camera is open. A call made during an ongoing capture returns without
        // doing anything.
        if(camera == null){
            throw new Exception("camera is null!");
        }
        if(!isTakingPhoto){
            // Only checks that an image extension appears somewhere in the path. The file is saved
            // as PNG only when the path ends with .png, otherwise as JPEG.
            if(path.contains(".png") || path.contains(".jpg")|| path.contains(".jpeg")){
                isTakingPhoto = true;
                takePhotoCallBack = callBack;
                picCallback = new PicCallback(context, path,isRestart,callBack);
                if(takePhotoCallBack != null){
                    takePhotoCallBack.startPhoto();
                }
                // Only the JPEG callback is supplied. The camera stops preview when it takes a
                // picture, which is why PicCallback can restart it.
                camera.takePicture(null,null,picCallback);
            }else{
                throw new Exception("filePath is error!");
            }
        }

    }

    /**
     * startPhoto runs on the thread that called takePhoto. endPhoto is posted to the main thread
     * with a copy of the saved bitmap, or with null and false on failure.
     */
    public interface TakePhotoCallBack{
        void startPhoto();//开始拍照
        void endPhoto(Bitmap bitmap,boolean isSuccess);//拍照完成 图片 是否成功
    }

    /**
     * endFocus is called from the autofocus callback, right after isFocusing is cleared.
     */
    public interface FocusTouchCallBack{
        void startFocus(MotionEvent event);//开始对焦
        void endFocus(boolean isSuccess);//结束对焦 对焦是否成功
    }

    /**
     * Receives each preview frame in the shared callback buffer.
     */
    public  interface PreviewFrame{
        void onPreviewFrame(byte[] bytes, Camera camera);
    }


    /**
     * Decodes, rotates and saves a JPEG capture on a worker thread, then reports the result and,
     * if asked, reopens the camera on the main thread.
     */
    class PicCallback implements Camera.PictureCallback{
        private String filePath;
        private TakePhotoCallBack mCallBack;
        private Context context;
        boolean isReStart = true;
        public PicCallback(Context context, String filePath, boolean isReStart, TakePhotoCallBack callBack) {
            this.filePath = filePath;
            this.mCallBack = callBack;
            this.context = context;
            this.isReStart = isReStart;
        }

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // Decoding and file writing run on a new thread so they do not block the thread that
            // delivers camera callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        Matrix matrixs = new Matrix();
                        // For the front camera, the image is flipped horizontally. A rotation of
                        // 90 or 270 gets 180 added (270 or 450), while 0 and 180 are kept.
                        int rotation = rotaResult;
                        if(cameraId == findFrontFacingCamera()){// 设置成前镜
                            matrixs.preScale(-1, 1);
                            if(rotation !=0){
                                if(rotation == 90){
                                    rotation = rotation+ 180;
                                }else if(rotation == 180){

                                }else if(rotation == 270){
                                    rotation = rotation + 180;
                                }
                            }
                            matrixs.preRotate(rotation);
                        }else{
                            matrixs.preRotate(rotaResult);
                        }
                        // Creates a transformed copy; the filter flag smooths pixels when
                        // rotating.
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrixs, true);
                        //获得图片
                        File file = new File(filePath);
                        if(file != null || !file.exists()){
                            file.getParentFile().mkdirs();
                            file.createNewFile();
                        }else{
                            if(file.exists()){
                                file.delete();
                                file.createNewFile();
                            }
                        }
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            bm.compress(filePath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
                        }
                        //解决回调到UI时bitmap对象被回收的问题。
                        final Bitmap mainBitmap = bm.copy(Bitmap.Config.ARGB_8888,true);
                        if(mCallBack != null){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallBack.endPhoto(mainBitmap,true);
                                }
                            });

                        }
                        bm.recycle();
                    }catch (Exception error){
                        error.printStackTrace();
                        if(mCallBack != null){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mCallBack.endPhoto(null,false);
                                }
                            });

                        }
                    }
                    // The restart releases and reopens cameraId with the same frame callback, then
                    // resumes on whichever surface was used last.
                    if(isReStart){//需要重新开启预览
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                stopPreview(context);
                                openCamera(context,cameraId,preCallBack);
                                if(mSurfaceTexture == null && mHolder != null){
                                    startPreview(context,mHolder,sensorAutofocus);
                                }else if(mSurfaceTexture != null && mHolder == null){
                                    startPreview(context,mSurfaceTexture,sensorAutofocus);
                                }
                            }
                        });


                    }
                    // Cleared once the restart is posted, not once it has run, so a new takePhoto
                    // can arrive before preview is back.
                    isTakingPhoto = false;
                }
            }).start();

        }
    }


    /***============================ 静态方法 ============================================================================================= **/

    /**
     * 查找前置摄像头
     * @return 摄像头id
     */
    public static int findFrontFacingCamera() {
        // Returns the first front-facing id, or -1 when there is none. PicCallback compares it
        // with cameraId to detect the front camera.
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d("CameraUtil", "Camera found");
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * 查找后置摄像头
     * @return 摄像头id
     */
    public static int findBackFacingCamera() {
        // Returns the first back-facing id, or -1 when there is none.
        int cameraId = -1;
        //Search for the back facing camera
        //get the number of cameras
        int numberOfCameras = Camera.getNumberOfCameras();
        //for every camera check
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }

    /**
     * 摄像头id是否合法
     * @return 是否合法
     */
    public static boolean isCameraIdValid(int cameraId){
        // Only -1 is rejected; ids beyond the number of cameras are not checked here.
        return cameraId != -1;
    }

    /**
     * 手机是否支持闪光灯
     * @return 是否支持
     */
    public static boolean isSupportCameraLedFlash(Context context) {
        return true;
    }

    /**
     * 获取支持的最好尺寸
     * @param sizes 尺寸
     * @param w 宽
     * @param h 高
     * @return 最合适的
     */
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int w, int h){
        // Compares the target's long side over short side with each size's width over height,
        // within 0.3. For a 1080x1920 target (1.78), 1280x720 (1.78) qualifies, but 640x480 (1.33)
        // misses by 0.44.
        final double ASPECT_TOLERANCE = 0.3;
        double targetRatio;
        if(h > w){
            targetRatio=(double)h/w;
        }else{
            targetRatio=(double)w/h;
        }
        Camera.Size optimalSize = null;
        int addWidth = 0;

        // Sorts the caller's list in place, widest first.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                if (lhs.width > rhs.width)
                    return -1;
                else if (lhs.width == rhs.width)
                    return 0;
                else
                    return 1;
            }});


        for (Camera.Size size : sizes) {
            double atScale = (double) size.width / size.height;
            if (Math.abs(atScale - targetRatio) > ASPECT_TOLERANCE) continue;
            // Picks the widest matching size no wider than 1280, not the one closest to w and h.
            if (size.width > addWidth && size.width <= resolutionWidth){
                optimalSize = size;
                addWidth = size.width;
            }
        }

        // If no size matches the ratio, falls back to the widest size up to 1280.
        if (optimalSize == null) {
            optimalSize = getSupportSize(sizes,resolutionWidth );
        }
        return optimalSize;
    }

    /**
     * Returns the widest size with width at most w. If every size is wider, the narrowest is
     * returned; for widths 1920 and 1600 with w=1280, that is 1600.
     */
    private static Camera.Size getSupportSize(List<Camera.Size> sizes, int w) {
        // A null list gives null, and a single entry is returned without checking its width.
        if(sizes == null) {
            return null;
        } else if(sizes.size() == 1) {
            return (Camera.Size)sizes.get(0);
        } else {
            Collections.sort(sizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    if (lhs.width > rhs.width) {
                        return -1;
                    } else {
                        return lhs.width == rhs.width ? 0 : 1;
                    }
                }});
            for(int i = 0; i < sizes.size(); ++i) {
                int currentIndexWidth = sizes.get(i).width;
                if(currentIndexWidth <= w) {
                    return (Camera.Size)sizes.get(i);
                }
            }
            return (Camera.Size)sizes.get(sizes.size() - 1);
        }
    }

    /**
     * Maps a screen point into the camera's -1000 to 1000 focus space and builds a square of
     * 200*coefficient around it. A tap at x=540 on a 1080-wide screen gives centerX 0, so left is
     * -100 and right is 100.
     */
    private Rect calculateTapArea(Context context,float x, float y, float coefficient) {
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(point);
        float focusAreaSize = 200;
        int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
        int centerX = (int) (x / point.x * 2000 - 1000);
        int centerY = (int) (y / point.y * 2000 - 1000);
        // Edges are clamped, so the square gets shorter near a border; centerX 950 gives left 850
        // and right 1000, which is 150 wide.
        int left = clamp(centerX - areaSize / 2, -1000, 1000);
        left = checkFocusArea(left);
        int top = clamp(centerY - areaSize / 2, -1000, 1000);
        top = checkFocusArea(top);
        int right = left + areaSize;
        right = checkFocusArea(right);
        int bottom = top + areaSize;
        bottom = checkFocusArea(bottom);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Same bounds as clamp with the range fixed at -1000 to 1000.
     */
    private int checkFocusArea(int value) {
        if (value > 1000)
            value = 1000;
        else if (value < -1000)
            value = -1000;
        return value;
    }

    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    private void unregisterListener(){
        if(mSensorManager != null && mSensorListener != null){
            mSensorManager.unregisterListener(mSensorListener);
        }
    }

    /**
     * Registers for accelerometer, gravity and orientation at normal rate. Gravity events match
     * neither type check in the listener, but they still restart the 350 ms window.
     */
    private void registerListener(){
        if(mSensorManager != null && mSensorListener != null){
            mSensorManager.registerListener(mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY),
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(mSensorListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**相机出错重启**/
    public void reStartCamera(final Context context) {
        // Posted to the main thread so it can be called from any thread. It repeats the release,
        // reopen and resume that PicCallback does after a photo.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stopPreview(context);
                openCamera(context,cameraId,preCallBack);
                if(mSurfaceTexture == null && mHolder != null){
                    startPreview(context,mHolder,sensorAutofocus);
                }else if(mSurfaceTexture != null && mHolder == null){
                    startPreview(context,mSurfaceTexture,sensorAutofocus);
                }
            }
        });

    }
}
