/*
 * Takes a single screenshot and writes it to a JPEG file, turned upright by the display rotation
 * plus the configured degree. takeScreenShot reads the real display size, swaps width and height
 * when the total rotation calls for it, grabs a bitmap through a reflected screenshot method
 * chosen by SDK level, draws it rotated and centred into a MyBitmap, and compresses that at
 * quality 90. The reflected class and method are cached in fields after the first successful
 * lookup. It returns false when no bitmap was obtained or when writing the file throws.
 */
package com.veldatix.screenrecord2.recorder;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.veldatix.screenrecord2.configure.Configure;
import com.veldatix.screenrecord2.configure.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class ScreenCapture {
	private Display mDisplay;
	private DisplayMetrics mDisplayMetrics;
	private Method mScreenShot;
	private Class<?> clsSurface;
	private Configure mCfg = null;

	public ScreenCapture(final Configure cfg) {
		mCfg = cfg;
		WindowManager wm = (WindowManager) mCfg.getContext().getSystemService(Context.WINDOW_SERVICE);
		mDisplay = wm.getDefaultDisplay();
		mDisplayMetrics = new DisplayMetrics();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean takeScreenShot(final String fileName) {
	    boolean retVal = true;

		float[] dims = { 0, 0 };
		Matrix matrix = new Matrix();
		// Below API 17 only getMetrics is used; from 17 on, getRealMetrics is used to get the full
		// display size.
		if (Build.VERSION.SDK_INT < 17) {
            mDisplay.getMetrics(mDisplayMetrics);
		} else {
			mDisplay.getRealMetrics(mDisplayMetrics);
		}
        dims[0] = mDisplayMetrics.widthPixels;
        dims[1] = mDisplayMetrics.heightPixels;
        // getDegreesForRotation gives 360 minus the rotation angle, plus the configured degree.
        float degrees = getDegreesForRotation(mDisplay.getRotation()) + mCfg.getDegree();
        matrix.reset();
        // Rotating the size point by the negative angle and taking absolute values swaps the sides
        // for quarter turns: 1080x1920 at 270 degrees becomes 1920x1080, while 180 leaves it as it
        // was.
        if (degrees > 0) {
            matrix.preRotate(-degrees);
            matrix.mapPoints(dims);
            dims[0] = Math.abs(dims[0]);
            dims[1] = Math.abs(dims[1]);
        }

		Bitmap bitmap = null;
		// API 14 to 17 use Surface.screenshot and 18 on use SurfaceControl.screenshot; below 14
		// neither branch runs, bitmap stays null and false is returned.
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 18) {
			try {
				if (clsSurface == null || mScreenShot == null) {
					clsSurface = Class.forName("android.view.Surface");
					mScreenShot = clsSurface.getMethod("screenshot", int.class, int.class);
				}
				bitmap = (Bitmap) mScreenShot.invoke(clsSurface, (int) dims[0], (int) dims[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (Build.VERSION.SDK_INT >= 18) {
            try {
                if (clsSurface == null || mScreenShot == null) {
                    clsSurface = Class.forName("android.view.SurfaceControl");
                    mScreenShot = clsSurface.getMethod("screenshot", int.class, int.class);
                }
                bitmap = (Bitmap) mScreenShot.invoke(clsSurface, (int) dims[0], (int) dims[1]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		if (null == bitmap) {
		    retVal = false;
			Debug.debugError("takescreenshot null");
		} else {
		    dims[0] = bitmap.getWidth();
		    dims[1] = bitmap.getHeight();
            MyBitmap bufferBmp;
		    // A multiple of 180 keeps the bitmap's shape; otherwise the target swaps width and
		    // height so the rotated image fits.
		    if (degrees % 180 == 0) {
                bufferBmp = new MyBitmap((int)dims[0], (int)dims[1], mCfg);
            } else {
                bufferBmp = new MyBitmap((int)dims[1], (int)dims[0], mCfg);
            }
		    // Offsets centre the source in the target using integer division: a 1920x1080 shot
		    // into a 1080x1920 target gives dx -420 and dy 420, with mx 540 and my 960.
		    float dx = (bufferBmp.getWidth() - bitmap.getWidth())/2;
		    float dy = (bufferBmp.getHeight() - bitmap.getHeight())/2;
			float mx = bufferBmp.getWidth()/2;
			float my = bufferBmp.getHeight()/2;
		    matrix.reset();
		    matrix.preTranslate(dx, dy);
			// Pivot (mx - dx, my - dy) is the source's own centre, (960, 540) in that example, so
			// the image turns in place and the translation then lines its centre up with the
			// target's.
			matrix.preRotate(degrees, mx - dx, my - dy);
			bufferBmp.drawBitmap(bitmap, matrix, null);
		    try {
		        File f = new File(fileName);
		        File dir = f.getParentFile();
		        // The parent directory is created before opening the stream, and a chmod command
		        // string for it is passed to Util.runCmd.
		        dir.mkdirs();
		        Util.runCmd("chmod -R 777 " + dir.getAbsolutePath());
		        FileOutputStream out = new FileOutputStream(fileName);
		        bufferBmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		        out.flush();
		        out.close();
                Util.runCmd("chmod 666 " + fileName);
		    } catch(Exception e) {
		        e.printStackTrace();
		        retVal = false;
		    }
			// Both bitmaps are recycled whether or not the write succeeded.
			bitmap.recycle();
			bufferBmp.recycle();
		}
		return retVal;
	}

    /**
     * Maps a Surface rotation constant to 360 minus its angle: 90 to 270, 180 to 180, 270 to 90;
     * ROTATION_0 and any other value give 0.
     */
    private float getDegreesForRotation(int value) {
        switch (value) {
        case Surface.ROTATION_90:
            return 360f - 90f;
        case Surface.ROTATION_180:
            return 360f - 180f;
        case Surface.ROTATION_270:
            return 360f - 270f;
        }
        return 0f;
    }

}
