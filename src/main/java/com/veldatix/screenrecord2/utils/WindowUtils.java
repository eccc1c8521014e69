/*
 * Keeps a registry of overlay views, each held in a BaseViewGroup under a caller-chosen int key,
 * and adds, relayouts and removes them through one cached WindowManager. Every creatWindow
 * overload gets the manager, then either re-adds the view already registered under the key or adds
 * and registers the new one. updateWindow acts only on keys already registered. The static
 * manager, the views map and currentKey are shared by all methods, and the remove methods do
 * nothing until some call has set the manager.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.veldatix.screenrecord2.view.viewGroup.BaseViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 悬浮窗口类
 */
public class WindowUtils {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;

    /**
     * Cached lazily by getWindowManager and reassigned by each create and update call; it stays
     * null until one of them runs, which the remove methods check.
     */
    private static WindowManager windowManager;
    private static boolean flag = false;
    /**
     * Registry of shown windows by key; an entry is added only when a new view is attached, and is
     * dropped by the remove methods or removeByKey.
     */
    private static Map<Integer,BaseViewGroup> views = new HashMap<>();
    /**
     * Key of the window last added or re-added; -1 means none, and it is restored to -1 when that
     * key or all windows are removed.
     */
    private static int currentKey = -1;

    /** 获得WindowManager */
    public static WindowManager getWindowManager(Context context) {
        if (windowManager == null) {
            // Uses the application context so the cached manager is not bound to the lifetime of
            // whatever context is passed first.
            windowManager = (WindowManager) context.getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    /** 创建窗口 */
    public static void creatWindow(Context context,int key, BaseViewGroup baseViewGroup) {
        windowManager = getWindowManager(context);
        WindowManager.LayoutParams wmLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                0,PixelFormat.RGBA_8888);
        // NOT_TOUCH_MODAL lets touches outside the window reach windows behind it, KEEP_SCREEN_ON
        // stops the display sleeping while it shows, and LAYOUT_IN_SCREEN lays it out against the
        // whole screen.
        wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wmLayoutParams.gravity = Gravity.CENTER;
        View view = baseViewGroup.getView();
        // When the key is already registered, the stored view is detached and attached again with
        // the new params, which brings it back on top; the passed baseViewGroup is then neither
        // added nor stored.
        if(views.get(key) != null){
            BaseViewGroup basePre = views.get(key);
            View viewPre = basePre.getView();
            windowManager.removeView(viewPre);
            windowManager.addView(viewPre, wmLayoutParams);
            currentKey = key;
        }else if(view != null){
            windowManager.addView(view, wmLayoutParams);
            views.put(key,baseViewGroup);
            currentKey = key;
        }
    }

    /** 创建窗口 */
    public static void creatWindow(Context context,int key, int width,int height,int type ,BaseViewGroup baseViewGroup) {
        windowManager = getWindowManager(context);
        // Same flow as the full-screen overload but with caller-given size and window type; for
        // example width 300 and height 200 give a 300x200 window centred on screen.
        WindowManager.LayoutParams wmLayoutParams = new WindowManager.LayoutParams(
                width,
                height,
                type,
                0,PixelFormat.RGBA_8888);
        wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wmLayoutParams.gravity = Gravity.CENTER;
        View view = baseViewGroup.getView();
        if(views.get(key) != null){
            BaseViewGroup basePre = views.get(key);
            View viewPre = basePre.getView();
            windowManager.removeView(viewPre);
            windowManager.addView(viewPre, wmLayoutParams);
            currentKey = key;
        }else if(view != null){
            windowManager.addView(view, wmLayoutParams);
            views.put(key,baseViewGroup);
            currentKey = key;
        }
    }

    /** 创建窗口 */
    public static void creatWindow(Context context,int key, WindowManager.LayoutParams wmLayoutParams,BaseViewGroup baseViewGroup) {
        // The caller's params are used as given, so flags and gravity are whatever the caller set.
        windowManager = getWindowManager(context);
        View view = baseViewGroup.getView();
        if(views.get(key) != null){
            BaseViewGroup basePre = views.get(key);
            View viewPre = basePre.getView();
            windowManager.removeView(viewPre);
            windowManager.addView(viewPre, wmLayoutParams);
            currentKey = key;
        }else if(view != null){
            windowManager.addView(view, wmLayoutParams);
            views.put(key,baseViewGroup);
            currentKey = key;
        }
    }

    /** 更新窗口 */
    public static void updateWindow(Context context,int key, int width,int height,int x,int y,int type) {
        // -1 is MATCH_PARENT, so a window filling either dimension is pinned at offset 0,0
        // whatever x and y were passed.
        if (width == -1 || height == -1) {
            x = 0;
            y = 0;
        }
        windowManager = getWindowManager(context);
        WindowManager.LayoutParams wmLayoutParams = new WindowManager.LayoutParams(
                width,
                height,
                type,
                0,PixelFormat.RGBA_8888);
        wmLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wmLayoutParams.gravity = Gravity.CENTER;
        // With CENTER gravity, x and y are offsets from the screen centre rather than from a
        // corner.
        wmLayoutParams.x = x;
        wmLayoutParams.y = y;
        // Unregistered keys are ignored, so updating never creates a window.
        if(views.get(key) != null){
            BaseViewGroup basePre = views.get(key);
            View viewPre = basePre.getView();
            windowManager.updateViewLayout(viewPre,wmLayoutParams);
        }
    }

    /** 更新窗口 */
    public static void updateWindow(Context context,int key, WindowManager.LayoutParams wmLayoutParams) {
        windowManager = getWindowManager(context);
        if(views.get(key) != null){
            BaseViewGroup basePre = views.get(key);
            View viewPre = basePre.getView();
            windowManager.updateViewLayout(viewPre,wmLayoutParams);
        }
    }

    /** 移除窗口 */
    public static void removeWindow(int key) {
        if (windowManager != null) {
            BaseViewGroup viewGroup = views.get(key);
            if(viewGroup != null) {
                View view = viewGroup.getView();
                try {
                    if (viewGroup != null) {
                        // The view group is told before detaching and cleared in finally, so
                        // clearView runs even when removal throws.
                        viewGroup.beginRemoveView();
                    }
                    // isAttachedToWindow exists from API 19; below that, removeView is called
                    // unconditionally, and a view that is not attached makes it throw into the
                    // catch.
                    if(Build.VERSION.SDK_INT >= 19){
                        if (view.isAttachedToWindow()) {
                            windowManager.removeView(view);
                        }
                    }else {
                        windowManager.removeView(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The return still lets finally run, so the entry is dropped and the view
                    // cleared even when removal failed.
                    return;
                }finally {
                    if (viewGroup != null) {
                        viewGroup.clearView();
                    }
                    if (key == currentKey) {
                        currentKey = -1;
                    }
                    views.remove(key);
                }
            }
        }
    }

    /** 移除全部窗口 */
    public static void removeAllWindow() {
        if (windowManager != null) {
            // Entries are removed through the iterator in finally, because removing through the
            // map while iterating would throw ConcurrentModificationException.
            Iterator<Map.Entry<Integer, BaseViewGroup>> iterator = views.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<Integer, BaseViewGroup>  map = iterator.next();
                BaseViewGroup viewGroup = map.getValue();
                View view = viewGroup.getView();
                try {
                    viewGroup.beginRemoveView();
                    if(Build.VERSION.SDK_INT >= 19){
                        if (view.isAttachedToWindow()) {
                            windowManager.removeView(view);
                        }
                    }else {
                        windowManager.removeView(view);
                    }
                } catch (Exception e) {
                    // A failure on one window is logged and the loop moves on to the rest.
                    e.printStackTrace();
                }finally {
                    viewGroup.clearView();
                    iterator.remove();
                }
            }
            currentKey = -1;
        }
    }
    /**
     * Drops the registry entry only: the view is neither detached nor cleared and currentKey is
     * left as it is.
     */
    public static void removeByKey(int key){
        views.remove(key);
    }
}
