/*
 * Keeps doodle strokes in two square off-screen ARGB bitmaps and draws them onto the view on each
 * draw pass, with a pen icon at the touch point. A touch first passes a bounds check. It is then
 * routed by the integer mode: in PAINT, single-finger gestures go through paintEvent to start,
 * move and end handlers, which build an action on the current channel, draw it and add it to the
 * channel's list. ZOOM and MOVE only update the scale and offset fields. Path and eraser strokes
 * go straight onto the line bitmap, while shape types are previewed on the scratch bitmap and
 * copied to the line bitmap on release. Callers must set width and height and call initMeasure
 * before touches or drawing, since the bitmaps, canvases and bounds rect are made there; end()
 * recycles the bitmaps.
 */
package com.veldatix.screenrecord2.view.drawview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.utils.ScreenUtil;
import com.veldatix.screenrecord2.view.drawview.action.MyArbitrarilyEraser;
import com.veldatix.screenrecord2.view.drawview.action.MyArbitrarilyEraser2;
import com.veldatix.screenrecord2.view.drawview.action.MyEraser;
import com.veldatix.screenrecord2.view.drawview.action.MyLine;
import com.veldatix.screenrecord2.view.drawview.action.MyPath;
import com.veldatix.screenrecord2.view.drawview.action.MyPointLine;
import com.veldatix.screenrecord2.view.drawview.action.MyPointPath;
import com.veldatix.screenrecord2.view.drawview.action.MyPointRect;
import com.veldatix.screenrecord2.view.drawview.action.MyWaveLine;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 画笔绘制画板
 */
@SuppressLint("WrongCall")
public class PaintDoodleView extends View {
    private final String TAG = "DoodleView";
    /**
     * Holds the local stroke settings (color, size, type), the stroke in progress and the list of
     * finished strokes; every setter creates it on demand if it is still null.
     */
    private DoodleChannel paintChannel;//当前画笔通道
    private DoodleChannel syncPaintChannel;//同步画笔通道
    /**
     * Replaced whole by setPlaybackChannelMap; clearAll empties the stroke lists of every channel
     * in it, but nothing here draws them.
     */
    private Map<String, DoodleChannel> playbackChannelMap = new HashMap<>();//回放通道map
    /**
     * Source image for the pen icon; while it is null drawPen draws no icon, which is how
     * arbitrary-erase mode hides the icon.
     */
    private Bitmap cachePenBitmap;//画笔图片
    private int bgColor = Color.GRAY;//白板背景颜色
    private int paintColor = Color.BLACK;//画笔颜色
    private float lastX = 0;//画笔最后的X坐标
    private float lastY = 0;//画笔最后的Y坐标
    /**
     * When false, onTouchEvent ignores every event and returns false.
     */
    private boolean enableView = true;//是否响应触摸
    private DrawFilter drawFilter;//平滑曲线
    /**
     * Used only by init(Mode, ...), which acts on PAINT and ERASER; PLAYBACK and BOTH only set
     * color and size there and then clear. It is separate from the integer mode field below.
     */
    public enum Mode{
        PAINT,
        PLAYBACK,
        BOTH,
        ERASER
    }
    private boolean isSurfaceViewCreated = false;

    boolean isCreator = false;//是否是创建者

    /**
     * Set through setWidth and setHeight; initMeasure then replaces both with the larger side, so
     * the bitmaps and the bounds rect are square.
     */
    int width = 0;
    int height = 0;

    /**
     * Scratch layer over virtualBitmap: shape strokes are previewed here during a drag and cleared
     * before each redraw, so only the latest preview remains.
     */
    private Canvas virtualCanvas;//辅助画布
    private Bitmap virtualBitmap;// 空画布
    private Paint historyPaint;// 画笔

    private Matrix matrix;

    private boolean canDraw = true;//是否可以画画,默认为true

    boolean isErase = false;//是否是擦除模式
    boolean isArbitrarilyErase = false;//是否是任意擦除模式
    boolean drawPen = false;//是否绘制画笔
    float preX = 0;
    float preY = 0;
    boolean syncEraser = false;//同步橡皮擦大小
    int syncColor = Color.WHITE;//同步颜色
    float syncStrokeWidth = 0;//同步画笔大小
    private ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();//单线程池
    //记录移动画布的值
    private float moveX = 0;
    private float moveY = 0;
    //记录缩放画布的值
    private float zoomX = 0;
    private float zoomY = 0;

    /**
     * Last reference point of a pan; it moves only when a step passes the 5-pixel threshold on x.
     */
    private float moveXBegin = 0;
    private float moveYBegin = 0;

    /**
     * Values for the mode field below, unrelated to the Mode enum: PAINT sends touches to drawing,
     * ZOOM and MOVE to gesture handling.
     */
    public static final int PAINT = 16;
    public static final int ZOOM = 17;
    public static final int MOVE = 18;
    private int mode = PAINT;
    /**
     * Set true when a gesture ends in ZOOM and false while two fingers are down; a single finger
     * pans only while it is true.
     */
    boolean canMove = false;

    /**
     * Finger distance from the previous two-finger MOVE, the baseline for the next scale step.
     */
    private float beforeLength = 0;//两触点距离

    private float miniScale = 1.0f;//最小比例
    private float maxScale = 3.0f;//最大比例

    private boolean canMoveOut = false;
    private final int canOutSize = 20;
    /**
     * Filled by initCanOutMap with keys "0" to "3", each mapped to 0.
     */
    private Map<String, Integer> canOutMap = new HashMap();

    /**
     * Picks the arbitrary-erase variant: 0 draws a free path outline with MyPointPath and builds a
     * MyArbitrarilyEraser2 action; any other value draws a rectangle with MyPointRect and builds a
     * MyArbitrarilyEraser action.
     */
    private int arbitrarilyEraserNum = 0;
    /**
     * Degrees (0, 90, 180 or 270) from getScreenRotation or setScreenRotation; needRotation is the
     * change from the previous value.
     */
    private int screenRotation = 0;//屏幕旋转角度
    private int needRotation = 0;//需要旋转角度
    /**
     * Half the gap between the long and short sides, worked out in initMeasure; only one of the
     * two is non-zero.
     */
    private int translateX = 0;//x偏移量
    private int translateY = 0;//y偏移量
    boolean flag = true;

    private float betX = 0;
    private float betY = 0;

    /**
     * Starts at 1.0; each two-finger move adds the change in finger distance divided by 500.
     */
    private float scale = 1.0f;

    /**
     * True means the next two-finger MOVE only records the baseline distance instead of scaling;
     * it is reset on UP or CANCEL.
     */
    private boolean zoomTouch = true;

    /**
     * Layer of committed strokes; onDraw draws nothing while it is null.
     */
    Bitmap linBitmap;//线条图像
    Canvas lineCanvas;

    /**
     * Outline shapes drawn on the scratch layer while an arbitrary-erase selection is dragged.
     */
    MyPointPath myPointPath;//任意擦除自定义路径
    MyPointRect myPointRect;//任意擦除自定义矩形


    /**
     * Set to (0, 0, width, height) by initMeasure and used as the bounds for accepting touches.
     */
    RectF srcRectF;//src rect
    RectF dstRectF;//dst rect
    float degrees = 0;//旋转度数
    boolean isPerversion = false;//是否颠倒


    /**
     * Every constructor stores the context, which initMeasure and getScreenRotation need, and then
     * runs init().
     */
    public PaintDoodleView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public PaintDoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public PaintDoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    public void setCreator(boolean creator) {
        isCreator = creator;
    }

    /**
     * Created as an identity matrix in init and not reassigned in this class; paintEvent maps
     * touches through its inverse, so points currently pass through unchanged.
     */
    private Matrix surfaceMatrix;
    /**
     * Shared setup run by every constructor: builds the matrix, the filter and the history paint,
     * and seeds canOutMap.
     */
    private void init() {
        this.setFocusable(true);
        surfaceMatrix = new Matrix();
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        historyPaint = new Paint();
        historyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        historyPaint.setAntiAlias(true);
        historyPaint.setDither(true);
        historyPaint.setSubpixelText(true);
        initCanOutMap();
    }


    private Context mContext;
    /**
     * Public setup: stores the colors, sets the channel size and color, picks the stroke type or
     * eraser from the mode, then wipes all strokes with clearAll. Unlike setPaintColor, the color
     * is stored exactly as given, with its alpha byte left unchanged.
     */
    public void init(Mode mode, int bgColor, int paintColor, float paintSize,Context context) {
        if (paintChannel == null) {
            paintChannel = new DoodleChannel();
        }
        this.bgColor = bgColor;
        this.paintColor = paintColor;
        paintChannel.setColor(paintColor);
        paintChannel.setSize(paintSize);
        // PAINT chooses the Path stroke type and the pen icon; ERASER gives the channel the
        // background color and the fixed eraser size, and uses the eraser icon.
        if (mode == Mode.PAINT) {
            isErase = false;
            isArbitrarilyErase = false;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
            paintChannel.setType(ActionTypeEnum.Path.getValue());
        } else if (mode == Mode.ERASER) {
            isErase = true;
            isArbitrarilyErase = false;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
            if (paintChannel == null) {
                paintChannel = new DoodleChannel();
            }
            paintChannel.setEraseType(this.bgColor, PaintConstants.ERASER_SIZE);
        }
        clearAll();
    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 初始化画板尺寸
     */
    public void initMeasure() {
        if(width == 0 || height == 0) {
            return;
        }
        int max = Math.max(width , height);
        // The nav bar height is added only in portrait, where width is less than height.
        if(width < height) {
            max += ScreenUtil.getNavBarHeight(mContext);
        }
        int min = Math.min(width,height);
        if(width>height) {
            translateY = (max - min)/2;
            translateX = 0;
        }else {
            translateX = (max - min)/2;
            translateY = 0;
        }
        width = max;
        height = max;
        screenRotation = getScreenRotation();
        linBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        lineCanvas = new Canvas(linBitmap);
        virtualBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        virtualCanvas = new Canvas(virtualBitmap);

        // The bounds rect covers the whole square, so touches anywhere on it are accepted.
        srcRectF = new RectF(0,0,width,height);
        dstRectF = new RectF();

        invalidate();
    }

    public void onResume() {
    }

    /**
     * 清空同步数据
     */
    private void clearSyncData() {
        // Puts the channel color back to the value saved by init(Mode, ...), undoing later
        // setPaintColor calls; paintChannel must already exist.
        paintChannel.paintColor = paintColor;
    }

    /**
     * Recycles and drops both layers; after this onDraw draws nothing until initMeasure makes them
     * again.
     */
    public void end() {
        if (linBitmap != null) {
            linBitmap.recycle();
            linBitmap = null;
        }if (virtualBitmap != null) {
            virtualBitmap.recycle();
            virtualBitmap = null;
        }
    }



    /**
     * 获取屏幕旋转角度
     * @return
     */
    private int getScreenRotation() {
        // Turns the display's Surface rotation constant into degrees; any other value leaves 0.
        int rotation = 0;
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display.getRotation() == Surface.ROTATION_0) {
            rotation = 0;

        }else if(display.getRotation() == Surface.ROTATION_90) {
            rotation = 90;
        }else if(display.getRotation() == Surface.ROTATION_180) {
            rotation = 180;
        }else if(display.getRotation() == Surface.ROTATION_270) {
            rotation = 270;
        }

        return rotation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws nothing until initMeasure has made the line bitmap.
        super.onDraw(canvas);
        if (linBitmap != null) {
            drawHistoryActions(canvas);
        }
    }

    /**
     * 设置画笔颜色
     */
    public void setPaintColor(int paintColor) {
        // The color is forced fully opaque through convertRGBToARGB before it is stored.
        if (paintChannel == null) {
            paintChannel = new DoodleChannel();
        }
        paintChannel.setColor(convertRGBToARGB(paintColor));
    }

    /**
     * 设置回放的画笔颜色
     */
    public void setPlaybackColor(DoodleChannel playbackChannel, int paintColor) {
        playbackChannel.setColor(convertRGBToARGB(paintColor));
    }

    public void setPlaybackSize(DoodleChannel playbackChannel, float paintSize) {
        playbackChannel.setSize(paintSize);
    }

    /**
     * Keeps the RGB bytes and forces alpha to 0xFF. Example: 0x80FF0000 gives r = 0xFF, g = 0, b =
     * 0, so the result is 0xFFFF0000.
     */
    public int convertRGBToARGB(int color) {
        final int a = 0xFF, r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = (color >> 0) & 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * 设置画笔大小
     */
    public void setPaintSize(float paintSize) {
        // Sizes of zero or below are ignored, and the current size is kept.
        if (paintSize > 0) {
            if (paintChannel == null) {
                paintChannel = new DoodleChannel();
            }
            paintChannel.paintSize = paintSize;
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    /**
     * 设置画笔类型
     * @param paintType
     */
    public void setPaintType(int paintType) {
        // Type -1 selects the plain eraser and its icon, the ArbitrarilyEraser type selects
        // arbitrary erase, and any other value is a drawing type. The type is stored on the
        // channel in every case.
        if(paintType != -1 && paintType != ActionTypeEnum.ArbitrarilyEraser.getValue()) {
            isErase = false;
            isArbitrarilyErase = false;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        }else if(paintType == ActionTypeEnum.ArbitrarilyEraser.getValue()) {
            isErase = false;
            isArbitrarilyErase = true;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_dash_10);
        }else {
            isErase = true;
            isArbitrarilyErase = false;
            cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
        }
        // Dropping the scaled icon makes drawPen rebuild it from the new source image.
        penBitmap = null;
        if (paintChannel == null) {
            paintChannel = new DoodleChannel();
        }
        paintChannel.setType(paintType);
    }

    @Override
    public void setLayerType(int layerType, @Nullable Paint paint) {
        super.setLayerType(layerType, paint);
    }

    /**
     * 设置橡皮擦
     */
    public void setEraseType(float eraserSize) {
        isErase = true;
        isArbitrarilyErase = false;
        cachePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hpa_bt_erase_10);
        penBitmap = null;
        if (paintChannel == null) {
            paintChannel = new DoodleChannel();
        }
        paintChannel.setEraseType(bgColor, eraserSize);
    }

    /**
     * 设置任意擦除
     */
    public void setArbitrarilyEraseType(float eraserSize) {
        // Arbitrary erase shows no pen icon, because cachePenBitmap is null; the channel gets
        // black and the given size.
        isArbitrarilyErase = true;
        isErase = false;
        cachePenBitmap = null;
        if (paintChannel == null) {
            paintChannel = new DoodleChannel();
        }
        paintChannel.setArbitrarilyEraseType(Color.BLACK, eraserSize);
    }

    public void setEnableView(boolean isEnable) {
        this.enableView = isEnable;
    }

    /**
     * 清空白板
     */
    public void clear() {
        clearAll();
    }

    /**
     * When disabled, it lets the parent intercept the gesture and returns false, so no more events
     * of that gesture come here. Otherwise it redraws after every event, even one rejected by the
     * bounds check, and returns true to keep the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean isAddBoundary = false;
        if(!enableView) {//不响应触摸
            getParent().requestDisallowInterceptTouchEvent(isAddBoundary);
            return isAddBoundary;
        }
        if(canControlCanvas(event)) {
            controlCanvas(event);
        }
        invalidate();
        isAddBoundary = true;
        return isAddBoundary;
    }

    /**
     * 是否能触发Canvas事件
     * @param event
     * @return
     */
    private boolean canControlCanvas(MotionEvent event) {
        // UP and CANCEL always pass, so a stroke can still end when the finger lifts outside the
        // canvas. One or two pointers must all lie inside the bounds rect, and three or more are
        // rejected.
        boolean can = true;
        if(event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_CANCEL) {
            return can;
        }
        int w = width;
        int h = height;
        float []point = {0,0,w,h};
        if(surfaceMatrix != null) {
            surfaceMatrix.mapPoints(point);
        }
        if(event.getPointerCount() == 2) {
            float x1 = event.getX(0);
            float y1 = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);
            if(!isInCanvas(x1,y1) || !isInCanvas(x2,y2)){
                can = false;
            }
        }else if(event.getPointerCount() == 1) {

            float x = event.getX();
            float y = event.getY();
            if(!isInCanvas(x,y)) {
                can = false;
            }

        }else {
            can = false;
        }

        return can;
    }

    /**
     * 判断当前坐标是否在Canvas内
     * @param x
     * @param y
     * @return
     */
    private boolean isInCanvas(float x , float y) {
        // Checks against srcRectF, so initMeasure must have run before touches reach here.
        return srcRectF.contains(x,y);
    }

    /**
     * Canvas事件
     * @param event
     */
    private void controlCanvas(MotionEvent event) {
        // In PAINT only single-pointer events draw. In ZOOM or MOVE, two pointers zoom, and one
        // pointer pans only once a pinch has ended, so a pinch followed by a one-finger drag pans
        // the canvas.
        if (mode == PAINT) {
            if(event.getPointerCount() == 1 ) {//单指操作
                paintEvent(event);
            }
        } else if(mode == ZOOM || mode == MOVE) {
            if(event.getPointerCount() == 2) {
                mode = ZOOM;
                canMove = false;
                zoomEvent(event);
            }else if(canMove) {
                mode = MOVE;
                moveEvent(event);
            }
            // On release, a gesture that ended while zooming unlocks panning, and the next pinch
            // will record a fresh baseline distance.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if(mode == ZOOM) {
                        canMove = true;
                    }
                    zoomTouch = true;
                    drawPen = false;
                    break;
            }

        }
    }

    /**
     * 移动事件
     * @param event
     */
    private void moveEvent(MotionEvent event) {
        //根据事件的类型分别处理
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://第一个手指按到屏幕上的事件
                moveXBegin = event.getX();
                moveYBegin = event.getY();
                break;
            case MotionEvent.ACTION_MOVE://一个手指的滑动事件
                float moveXC = event.getX();
                float moveYC = event.getY();
                if(Math.abs(moveXC - moveXBegin) > 5) {
                    betX = (moveXC - moveXBegin);
                    betY = (moveYC - moveYBegin);
                    moveXBegin = moveXC;
                    moveYBegin = moveYC;
                    moveX += betX;
                    moveY += betY;
                }
                break;
        }
    }

    /**
     * 缩放事件
     * @param event
     */
    private void zoomEvent(MotionEvent event) {
        // Scales by the change in distance between the fingers. Example: a baseline of 200
        // followed by a distance of 300 adds 100 / 500 = 0.2 to scale, and 300 becomes the new
        // baseline.
        float X = (event.getX(1) - event.getX(0));
        float Y = (event.getY(1) - event.getY(0));
        float zoomXMotion = (event.getX(1) + event.getX(0)) / 2;
        float zoomYMotion = (event.getY(1) + event.getY(0)) / 2;
        zoomX = zoomXMotion;
        zoomY = zoomYMotion;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if(zoomTouch) {
                    float length = (float)Math.sqrt(X * X + Y * Y);//计算两触点间的距离
                    beforeLength = length;
                    zoomTouch = false;
                }else {
                    float lastLength = (float)Math.sqrt(X * X + Y * Y);
                    scale += (lastLength - beforeLength) / 500;
                    beforeLength = lastLength;
                }
                break;
        }
    }

    /**
     * 画笔事件
     * @param event
     */
    private void paintEvent(MotionEvent event) {
        // The masked action is used so that pointer-index bits do not hide DOWN, MOVE and UP. The
        // mapped point is saved in preX and preY, both for the pen icon and for ending a cancelled
        // stroke.
        int action = MotionEventCompat.getActionMasked(event);
        if (action != MotionEvent.ACTION_CANCEL) {
            float touchX = event.getX();
            float touchY = event.getY();
            float[] point = {touchX, touchY};
            if(surfaceMatrix != null) {
                Matrix matrix = new Matrix();
                // If the matrix cannot be inverted, the raw touch point is used.
                if(surfaceMatrix.invert(matrix)) {
                    matrix.mapPoints(point);
                }
            }
            preX = point[0];
            preY = point[1];
            switch (action) {
                case MotionEvent.ACTION_DOWN: //画笔落下，初始化笔画
                    drawPen = true;
                    onPaintActionStart(preX,preY);
                    break;
                case MotionEvent.ACTION_UP: //画笔抬起
                case MotionEvent.ACTION_CANCEL:
                    drawPen = false;
                    onPaintActionEnd(preX,preY);
                    break;
                case MotionEvent.ACTION_MOVE: //画笔移动
                    onPaintActionMove(preX,preY);
                    break;
                default:
                    break;
            }
        } else { //手势取消，在最后的触点结束笔画
            // On cancel the stroke ends at the last point stored, because the event's own
            // coordinates are not read.
            drawPen = false;
            onPaintActionEnd(preX,preY);
        }
    }

    /**
     * 画笔开始
     * @param touchX
     * @param touchY
     */
    private void onPaintActionStart(float touchX, float touchY) {
        onActionStart(touchX, touchY);
    }

    /**
     * 画笔移动
     * @param touchX
     * @param touchY
     */
    private void onPaintActionMove(float touchX, float touchY) {
        // Moves within 0.1 of the last point on both axes are dropped, so the stroke does not grow
        // from jitter.
        if (paintChannel != null && isNewPoint(touchX, touchY)) {
            onActionMove(touchX, touchY);
        }
    }

    /**
     * 画笔结束
     * @param touchX
     * @param touchY
     */
    private void onPaintActionEnd(float touchX, float touchY) {
        if(paintChannel != null) {
            onActionEnd(touchX, touchY);
        }
    }

    /**
     * 设置回放通道
     */
    private void setPlaybackEraseType(DoodleChannel playbackChannel, int eraserSize) {
        playbackChannel.setEraseType(bgColor, eraserSize);
    }

    /**
     * 初始化通道
     */
    private void initPlaybackChannel(){
        if(syncPaintChannel == null){
            syncPaintChannel = new DoodleChannel();
        }
    }

    /**
     * 新画
     * @param x
     * @param y
     */
    private void onActionStart(float x, float y) {
        // Records the start point for isNewPoint and builds an action that matches the channel
        // type. Eraser and Path strokes draw straight onto the committed layer; the Line,
        // PointLine and WaveLine types draw onto the scratch layer as a preview. If the type
        // matches no branch, no new action is made.
        DoodleChannel channel = paintChannel;
        if (channel != null) {
            lastX = x;
            lastY = y;
            if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
                // The eraser paints with the resource white, forced opaque, whatever the channel
                // color is.
                channel.action = new MyEraser(x, y,convertRGBToARGB(getResources().getColor(R.color.color_white_ffffff)), channel.paintSize);
                channel.action.onStart(lineCanvas);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.Path.getValue()) {
                channel.action = new MyPath(x, y, channel.paintColor, channel.paintSize);
                channel.action.onStart(lineCanvas);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.Line.getValue()) {
                channel.action = new MyLine(x, y, channel.paintColor, channel.paintSize);
                channel.action.onStart(virtualCanvas);
                channel.action.onDraw(virtualCanvas);
            } else if (paintChannel.type == ActionTypeEnum.PointLine.getValue()) {
                channel.action = new MyPointLine(x, y, channel.paintColor, channel.paintSize);
                channel.action.onStart(virtualCanvas);
                channel.action.onDraw(virtualCanvas);
            } else if (paintChannel.type == ActionTypeEnum.WaveLine.getValue()) {
                channel.action = new MyWaveLine(x, y, channel.paintColor, channel.paintSize);
                channel.action.onStart(virtualCanvas);
                channel.action.onDraw(virtualCanvas);
            } else if (paintChannel.type == ActionTypeEnum.ArbitrarilyEraser.getValue()) {
                // For arbitrary erase only the black outline is drawn now; the erase action is
                // created but not drawn until the stroke ends.
                if (arbitrarilyEraserNum == 0) {
                    myPointPath = new MyPointPath(x, y, Color.BLACK, (float) PaintConstants.PAINT_SIZE2);
                    myPointPath.onStart(virtualCanvas);
                    myPointPath.onDraw(virtualCanvas);
                    channel.action = new MyArbitrarilyEraser2(x, y, channel.paintColor, channel.paintSize);
                } else {
                    myPointRect = new MyPointRect(x, y, Color.BLACK, (float) PaintConstants.PAINT_SIZE2);
                    myPointRect.onStart(virtualCanvas);
                    myPointRect.onDraw(virtualCanvas);
                    channel.action = new MyArbitrarilyEraser(x, y, channel.paintColor, channel.paintSize);
                }
            }
        }
    }

    /**
     * 移动画笔
     * @param x
     * @param y
     */
    private void onActionMove(float x, float y) {
        // If no stroke is open, for example because DOWN landed outside the bounds, it starts one
        // at this point first.
        DoodleChannel channel = paintChannel;
        if (channel != null) {
            if (channel.action == null) {
                onPaintActionStart(x, y);
            }
            if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.Path.getValue()) {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.Line.getValue()) {
                // The scratch layer is cleared before each redraw, so only the shape at the
                // current point stays visible.
                virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// 清空画布
                channel.action.onMove(x, y);
                channel.action.onDraw(virtualCanvas);
            } else if (paintChannel.type == ActionTypeEnum.PointLine.getValue()) {
                virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// 清空画布
                channel.action.onMove(x, y);
                channel.action.onDraw(virtualCanvas);
            } else if (paintChannel.type == ActionTypeEnum.WaveLine.getValue()) {
                virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                channel.action.onMove(x, y);
                channel.action.onDraw(virtualCanvas);
            } else if (paintChannel.type == ActionTypeEnum.ArbitrarilyEraser.getValue()) {
                // With variant 0 the outline path keeps growing on the scratch layer without being
                // cleared, and the erase action only collects the point. With any other value the
                // rectangle is redrawn on a cleared layer.
                if (arbitrarilyEraserNum == 0) {
                    myPointPath.onMove(x, y);
                    myPointPath.onDraw(virtualCanvas);
                    channel.action.onMove(x, y);
                } else {
                    virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// 清空画布
                    myPointRect.onMove(x, y);
                    myPointRect.onDraw(virtualCanvas);
                }
            }
        }
    }

    /**
     * 画结束
     * @param x
     * @param y
     */
    private void onActionEnd(float x, float y) {
        // Feeds the last point and commits the stroke onto the committed layer. For every type
        // except eraser and Path, the scratch preview is cleared first. The action is then added
        // to the channel's list and the open action reset to null, so the next move without a DOWN
        // starts a new stroke. Without an open action it does nothing.
        DoodleChannel channel = paintChannel;
        if (channel != null && channel.action != null) {
            if (paintChannel.type == SupportActionType.getInstance().getEraserType()) {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.Path.getValue()) {
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.Line.getValue()) {
                virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.PointLine.getValue()) {
                virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.WaveLine.getValue()) {
                virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                channel.action.onMove(x, y);
                channel.action.onDraw(lineCanvas);
            } else if (paintChannel.type == ActionTypeEnum.ArbitrarilyEraser.getValue()) {
                if (arbitrarilyEraserNum == 0) {
                    virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    channel.action.onMove(x, y);
                    channel.action.onDraw(lineCanvas);
                } else {
                    virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    channel.action.onMove(x, y);
                    channel.action.onDraw(lineCanvas);
                }
            }
            channel.actions.add(channel.action);
            channel.action = null;

        }
    }

    /**
     * 绘制
     */
    private void drawHistoryActions(Canvas canvas) {
        // The canvas is first cleared to transparent; CLEAR mode ignores the color. Committed
        // strokes go first, the scratch preview above them and the pen icon on top, so a shape
        // being dragged shows over the finished strokes.
        if (canvas == null) {
            return;
        }
        canvas.drawColor(bgColor, PorterDuff.Mode.CLEAR);
        if (linBitmap != null) {
            canvas.drawBitmap(linBitmap, 0,0,null);
        }
        if (virtualBitmap != null) {
            canvas.drawBitmap(virtualBitmap, 0, 0, null);
        }
        drawPen(canvas);
    }

    /**
     * 清空画布所有数据
     */
    public void clearAll() {

        // Empties the stroke lists of every channel and wipes both layers; it works before
        // initMeasure too, since the canvases are null-checked.
        for (Map.Entry<String, DoodleChannel> entry : playbackChannelMap.entrySet()) {
            clear(entry.getValue(), false);
        }
        clear(paintChannel, true);
        clear(syncPaintChannel, false);
        if (lineCanvas != null) {
            lineCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        if (virtualCanvas != null) {
            virtualCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    /**
     * 清空当前通道的数据
     */
    private void clear(DoodleChannel playbackChannel, boolean isPaintView) {
        // When isPaintView is true, the channel argument is ignored and paintChannel is cleared
        // instead.
        DoodleChannel channel = isPaintView ? paintChannel : playbackChannel;
        if (channel != null) {
            if (channel.actions != null) {
                channel.actions.clear();
            }
            channel.action = null;
        }
    }

    /**
     * 判断是否需要刷新点
     * @param x
     * @param y
     * @return
     */
    private boolean isNewPoint(float x, float y) {
        // A point counts as new when either axis moves by more than 0.1. Example: last (10, 10)
        // and new (10.05, 10.2) differ by 0.2 in y, so the point is new and becomes the last
        // point.
        boolean isNew;
        if (Math.abs(x - lastX) > 0.1f || Math.abs(y - lastY) > 0.1f) {
            isNew = true;
            lastX = x;
            lastY = y;
        } else {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Scaled pen icon cached between draws; it is rebuilt when the brush size changes or after it
     * is dropped.
     */
    Bitmap penBitmap;
    Matrix penMatrix = new Matrix();
    float lastPaintSize = 0;
    /**
     * 在触点处绘制画笔图标
     */
    private void drawPen(Canvas canvas) {
        // The icon shows only between DOWN and UP. Its scale is (k * size + w) / w, where k is 1
        // for the eraser and 1.5 for drawing. Example: with w = 40 and size 8, drawing gives (12 +
        // 40) / 40 = 1.3 and erasing gives 1.2. paintChannel must not be null here.
        if (cachePenBitmap != null && drawPen) {
            canvas.save();
            int width = cachePenBitmap.getWidth();
            int height = cachePenBitmap.getHeight();
            if(lastPaintSize != paintChannel.paintSize || penBitmap == null) {
                penMatrix.reset();
                float radio;
                if(isErase) {
                    radio = ((1.0f*paintChannel.paintSize+width*1.0f)/width*1.0f);
                }else {
                    radio = ((1.5f*paintChannel.paintSize+width*1.0f)/width*1.0f);
                }
                penMatrix.preScale(radio,radio);
                lastPaintSize = paintChannel.paintSize;
                // The copy is taken from a source area one pixel smaller than the image on each
                // axis.
                penBitmap = Bitmap.createBitmap(cachePenBitmap,0,0,width - 1,height - 1,penMatrix,true);

            }
            // The icon's bottom-left corner is placed at the touch point.
            canvas.drawBitmap(penBitmap,preX,
                preY - penBitmap.getHeight(),null);
            canvas.restore();
        }
    }

    private void initCanOutMap() {
        canOutMap.clear();
        canOutMap.put("0",0);
        canOutMap.put("1",0);
        canOutMap.put("2",0);
        canOutMap.put("3",0);
    }

    public int getViewWidth() {
        return width;
    }

    public int getViewHeight() {
        return height;
    }

    public boolean isErase() {
        return isErase;
    }

    public boolean isSyncEraser() {
        return syncEraser;
    }

    public void setSyncEraser(boolean syncEraser) {
        this.syncEraser = syncEraser;
    }

    public int getSyncColor() {
        return syncColor;
    }

    public void setSyncColor(int syncColor) {
        this.syncColor = syncColor;
    }

    public float getSyncStrokeWidth() {
        return syncStrokeWidth;
    }

    public void setSyncStrokeWidth(float syncStrokeWidth) {
        this.syncStrokeWidth = syncStrokeWidth;
    }

    /**
     * Takes one of the PAINT, ZOOM or MOVE constants.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Keeps the caller's map itself; clearAll later clears the strokes of those channels.
     */
    public void setPlaybackChannelMap(Map<String,DoodleChannel> map) {
        playbackChannelMap = map;
    }

    /**
     * Takes effect only when initMeasure next runs.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isArbitrarilyErase() {
        return isArbitrarilyErase;
    }

    public int getArbitrarilyEraserNum() {
        return arbitrarilyEraserNum;
    }

    /**
     * Read at stroke start, move and end; it chooses between the path and rectangle selection
     * variants.
     */
    public void setArbitrarilyEraserNum(int arbitrarilyEraserNum) {
        this.arbitrarilyEraserNum = arbitrarilyEraserNum;
    }

    /**
     * Stores the change from the previous rotation. Example: going from 90 to 0 gives needRotation
     * = 90.
     */
    public void setScreenRotation(int rotation) {
        needRotation = screenRotation - rotation;
        screenRotation = rotation;
    }



}
