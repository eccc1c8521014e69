/*
 * Gives a URI for a file: a content URI through FileProvider on API 24 and above, a plain file URI
 * below.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProviderUtil {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            // FileProvider needs a provider registered under this authority whose paths cover the
            // file; otherwise it throws.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
