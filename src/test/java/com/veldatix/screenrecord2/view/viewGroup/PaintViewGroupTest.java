/*
 * Drives the floating paint layer through PaintViewGroup's action codes and synthetic strokes on
 * its PaintDoodleView, then reads the view's DoodleChannel, and the private color and size of
 * recorded actions, by reflection. Each test opens the layer with a tool, draws, and checks which
 * Action subclass each gesture produced and which colour, size and mode the channel holds.
 * tearDown resets the static paint and eraser flags in WindowStatues and removes the windows, so
 * every test starts from a closed layer.
 */
package com.veldatix.screenrecord2.view.viewGroup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.veldatix.screenrecord2.R;
import com.veldatix.screenrecord2.utils.WindowUtils;
import com.veldatix.screenrecord2.view.drawview.ActionTypeEnum;
import com.veldatix.screenrecord2.view.drawview.DoodleChannel;
import com.veldatix.screenrecord2.view.drawview.PaintConstants;
import com.veldatix.screenrecord2.view.drawview.PaintDoodleView;
import com.veldatix.screenrecord2.view.drawview.action.Action;
import com.veldatix.screenrecord2.view.drawview.action.MyArbitrarilyEraser;
import com.veldatix.screenrecord2.view.drawview.action.MyArbitrarilyEraser2;
import com.veldatix.screenrecord2.view.drawview.action.MyEraser;
import com.veldatix.screenrecord2.view.drawview.action.MyPath;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaintViewGroupTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PaintViewGroup group;

    @After
    public void tearDown() {
        WindowUtils.removeAllWindow();
        WindowStatues.isPaintShow = false;
        WindowStatues.isEraser = false;
    }

    /** The toolbar's "画笔" / "擦除" items: open the layer (24), then pick the tool. */
    private PaintDoodleView open(int tool) {
        group = PaintViewGroup.getInstant(context);
        group.paintViewClick(PaintViewGroup.ACTION_STATUE_OPEN);
        group.paintViewClick(tool);
        shadowOf(getMainLooper()).idle();
        return (PaintDoodleView) group.getView().findViewById(R.id.paintView);
    }

    private static DoodleChannel channel(PaintDoodleView view) {
        return ReflectionHelpers.getField(view, "paintChannel");
    }

    /**
     * Takes x,y pairs: the first becomes ACTION_DOWN, the last ACTION_UP and any in between
     * ACTION_MOVE, 10 ms apart, so two pairs give no move at all. Returns the newest action in the
     * channel as the one this gesture finished.
     */
    private static Action stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[2 * i], xy[2 * i + 1], 0));
        }
        List<Action> actions = channel((PaintDoodleView) view).actions;
        return actions.get(actions.size() - 1);
    }

    private static int colorOf(Action action) {
        return ReflectionHelpers.getField(action, "color");
    }

    @Test
    public void openDrawInColourAndSizeThenSelectClosesTheLayer() {
        PaintDoodleView view = open(PaintViewGroup.ACTION_STATUE_PAINT);
        assertTrue(WindowStatues.isPaintShow);
        assertTrue(view.isAttachedToWindow());

        assertTrue(stroke(view, 10, 10, 40, 40, 80, 60, 90, 90) instanceof MyPath);
        // With no colour chosen, the pen draws in the color_red_d1021c resource.
        assertEquals(context.getResources().getColor(R.color.color_red_d1021c), colorOf(channel(view).actions.get(0)));

        group.paintViewClick(PaintViewGroup.ACTION_COLOR_BLUE);
        // ACTION_COLOR_BLUE maps to 0xff228bf7 and ACTION_SIZE2 to PAINT_SIZE18, and both apply to
        // the next stroke, which becomes the second action.
        group.paintViewClick(PaintViewGroup.ACTION_SIZE2);
        Action second = stroke(view, 20, 20, 60, 30, 100, 50);
        assertEquals(0xff228bf7, colorOf(second));
        assertEquals((float) PaintConstants.PAINT_SIZE18, (float) ReflectionHelpers.getField(second, "size"), 0f);
        assertEquals(2, channel(view).actions.size());

        // Closing needs a looper idle before the layer shows as detached, the flag cleared and the
        // view dropped.
        group.paintViewClick(PaintViewGroup.ACTION_STATUE_CLOSE);
        shadowOf(getMainLooper()).idle();
        assertFalse(WindowStatues.isPaintShow);
        assertFalse(view.isAttachedToWindow());
        assertNull(group.getView());
    }

    @Test
    public void eraserFirstThenPenRestoresAVisiblePen() {
        PaintDoodleView view = open(PaintViewGroup.ACTION_STATUE_ERASER);
        assertTrue(view.isErase());
        // Opening straight into the eraser switches the channel to ERASER_SIZE, and strokes then
        // become MyEraser actions.
        assertEquals(PaintConstants.ERASER_SIZE, channel(view).paintSize, 0f);
        assertTrue(stroke(view, 10, 10, 50, 50, 90, 90) instanceof MyEraser);

        group.paintViewClick(PaintViewGroup.ACTION_STATUE_PAINT);
        assertFalse(view.isErase());
        assertEquals(ActionTypeEnum.Path.getValue(), channel(view).type);
        // The top 8 bits are the alpha, and they must be 0xff, so leaving the eraser brings back
        // an opaque pen rather than a see-through one.
        assertEquals(0xff, channel(view).paintColor >>> 24);

        group.paintViewClick(PaintViewGroup.ACTION_COLOR_GREEN);
        group.paintViewClick(PaintViewGroup.ACTION_SIZE1);
        group.paintViewClick(PaintViewGroup.ACTION_STATUE_ERASER);
        // The colour and size chosen before the eraser round trip must survive it: green
        // 0xff7dd21f and PAINT_SIZE8, which comes from ACTION_SIZE1.
        group.paintViewClick(PaintViewGroup.ACTION_STATUE_PAINT);
        Action pen = stroke(view, 10, 10, 50, 50, 90, 90);
        assertEquals(0xff7dd21f, colorOf(pen));
        assertEquals((float) PaintConstants.PAINT_SIZE8, (float) ReflectionHelpers.getField(pen, "size"), 0f);
    }

    @Test
    public void eachGestureLeavesOneFinishedActionInTheChannel() {
        PaintDoodleView view = open(PaintViewGroup.ACTION_STATUE_PAINT);
        // A down and an up at one point, with no move, must still count as a gesture and leave an
        // action.
        stroke(view, 30, 30, 30, 30);
        stroke(view, 10, 10, 60, 80, 120, 90, 150, 20);
        view.setArbitrarilyEraseType(PaintConstants.ERASER_SIZE);
        assertTrue(stroke(view, 10, 10, 80, 10, 80, 80, 10, 80) instanceof MyArbitrarilyEraser2);
        view.setArbitrarilyEraserNum(1);
        // The setArbitrarilyEraserNum(1) call made after the type setting switches the next
        // gesture from MyArbitrarilyEraser2 to MyArbitrarilyEraser.
        assertTrue(stroke(view, 10, 10, 50, 50, 80, 80) instanceof MyArbitrarilyEraser);

        // Four gestures give exactly four actions, the dot included, and no action is left in
        // progress afterwards.
        assertEquals(4, channel(view).actions.size());
        assertNull(channel(view).action);
    }
}
