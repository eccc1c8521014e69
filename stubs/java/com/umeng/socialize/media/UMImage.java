/* Stand-in for the Umeng share SDK (not served): an image from the app's resources. */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class UMImage {
    private final Bitmap bitmap;

    public UMImage(Context context, int resId) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
