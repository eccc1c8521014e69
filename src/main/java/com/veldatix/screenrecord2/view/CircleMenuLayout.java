/*
 * Lays out a round menu in a square view. Child 0 is a center frame holding either a text or an
 * image, and every later child is an icon item spaced evenly on a circle. onMeasure sizes the
 * square from the smaller bound, onLayout places each item by angle starting at startAngle, and
 * dispatchTouchEvent turns finger drags around the center into changes of startAngle followed by a
 * new layout. Clicks go to one listener: an item reports its index, and the center reports
 * CENTER_KEY_BACK while the image shows and CENTER_KEY_TEXT otherwise.
 */
package com.veldatix.screenrecord2.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 圆形菜单：菜单项均匀排在圆周上，中间显示时间文字或返回图片。
 * 中间显示图片时点击中间回调 key 10（返回），显示文字时回调 key 0。
 */
public class CircleMenuLayout extends ViewGroup {
    public static final int CENTER_KEY_TEXT = 0;
    public static final int CENTER_KEY_BACK = 10;

    private final FrameLayout centerView;
    private final TextView centerText;
    private final ImageView centerImage;
    private OnMenuItemClickListener onMenuItemClickListener;
    private boolean scrollAble = true;
    /**
     * Angle in degrees of the first item; -90 puts it straight above the center because screen y
     * grows downward.
     */
    private double startAngle = -90;
    /**
     * Touch angle from the previous event, so each move can be turned into a change of angle.
     */
    private double lastTouchAngle;

    public interface OnMenuItemClickListener {
        void itemClick(View view, int pos);

        void itemCenterClick(View view, int key);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerView = new FrameLayout(context);
        centerText = new TextView(context);
        centerText.setTextColor(Color.WHITE);
        centerText.setGravity(Gravity.CENTER);
        centerView.addView(centerText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        centerImage = new ImageView(context);
        centerImage.setVisibility(GONE);
        centerView.addView(centerImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        centerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMenuItemClickListener != null) {
                    // The key follows which of image or text is visible; setCenterText and
                    // setCenterImageSrc each leave just one of them visible.
                    onMenuItemClickListener.itemCenterClick(v,
                            centerImage.getVisibility() == VISIBLE ? CENTER_KEY_BACK : CENTER_KEY_TEXT);
                }
            }
        });
        // Added first so it stays at index 0; every item loop starts at 1 and setItemImage offsets
        // by one.
        addView(centerView);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        onMenuItemClickListener = listener;
    }

    /** 是否可用手指转动菜单 */
    public void setScrollAble(boolean scrollAble) {
        this.scrollAble = scrollAble;
    }

    public void setCenterText(String text) {
        centerText.setText(text);
        centerText.setVisibility(VISIBLE);
        centerImage.setVisibility(GONE);
    }

    public void setCenterImageSrc(int resId) {
        centerImage.setImageResource(resId);
        centerImage.setVisibility(VISIBLE);
        centerText.setVisibility(GONE);
    }

    /** 重建菜单项（中间的视图保留在第 0 位） */
    public void setMenuItemIconsAndTexts(int[] resIds, String[] texts) {
        // Removes every item but keeps the center view at index 0.
        removeViews(1, getChildCount() - 1);
        for (int i = 0; i < resIds.length; i++) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(resIds[i]);
            item.addView(icon, new LinearLayout.LayoutParams(0, 0, 1));
            if (texts != null && i < texts.length && texts[i].length() > 0) {
                TextView text = new TextView(getContext());
                text.setText(texts[i]);
                text.setTextColor(Color.WHITE);
                text.setTextSize(10);
                text.setGravity(Gravity.CENTER);
                item.addView(text);
            }
            // Copied into a final local so each listener reports its own index.
            final int pos = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMenuItemClickListener != null) {
                        onMenuItemClickListener.itemClick(v, pos);
                    }
                }
            });
            addView(item);
        }
        requestLayout();
    }

    /** 换掉第 index 项的图标 */
    public void setItemImage(int resId, int index) {
        // The index is shifted by one past the center view; an index outside the items gives null
        // from getChildAt, which fails the instanceof check, so nothing changes.
        View item = getChildAt(index + 1);
        if (item instanceof LinearLayout) {
            ((ImageView) ((LinearLayout) item).getChildAt(0)).setImageResource(resId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu is a square of the smaller side: a 600 by 800 bound gives a 600 square, a 200
        // center and 150 items.
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
        int centerSpec = MeasureSpec.makeMeasureSpec(size / 3, MeasureSpec.EXACTLY);
        centerView.measure(centerSpec, centerSpec);
        int itemSpec = MeasureSpec.makeMeasureSpec(size / 4, MeasureSpec.EXACTLY);
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).measure(itemSpec, itemSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = getMeasuredWidth();
        int half = size / 2;
        // Half of the center's measured width, used to center it; for a 600 square this is 100, so
        // the center spans 200 to 400.
        int c = centerView.getMeasuredWidth() / 2;
        centerView.layout(half - c, half - c, half + c, half + c);
        int count = getChildCount() - 1;
        int itemHalf = size / 8;
        // The radius is pulled in by half an item (size / 8 matches the size / 4 measure) so items
        // stay inside the square: for 600, radius = 300 - 75 = 225.
        int radius = half - itemHalf;
        for (int i = 0; i < count; i++) {
            // With four items and startAngle -90, the angles are -90, 0, 90 and 180, so in a 600
            // square item 1 sits at (300, 75) at the top and item 2 at (525, 300) on the right.
            double angle = Math.toRadians(startAngle + 360.0 * i / count);
            int x = half + (int) (radius * Math.cos(angle));
            int y = half + (int) (radius * Math.sin(angle));
            getChildAt(i + 1).layout(x - itemHalf, y - itemHalf, x + itemHalf, y + itemHalf);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (scrollAble) {
            // Angle of the touch around the view's center in degrees, from atan2, in the range
            // -180 to 180.
            double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Only moves rotate; a down just records its angle below, so the first move has a
                // base. A finger going from 10 to 25 degrees adds 15 to startAngle.
                startAngle += angle - lastTouchAngle;
                requestLayout();
            }
            lastTouchAngle = angle;
        }
        // The event is still passed on, so a tap on an item or the center still reaches its click
        // listener.
        return super.dispatchTouchEvent(event);
    }
}
