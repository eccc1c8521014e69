/*
 * Identifies the device and caches a product ID and name in static fields. When isYouxuepai
 * detects the jar at NOAHEDU_JAR or a specific installed package, the class SystemLibrary is
 * loaded from that jar with DexClassLoader and its getProductID and getProductName are called by
 * reflection. On other devices Build.MODEL and the ID "0" are used instead. repair writes the ID,
 * the name and a derived flag as JSON to a hidden file on external storage, and check reads that
 * file back and compares it with the live values. All three loading paths share the loaded class
 * through clsSystemLibrary.
 */
package com.veldatix.screenrecord2.devices;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Null means not loaded yet. The getters use this to trigger loadClass_SystemLibrary on first
     * use.
     */
    private static String productID = null;
    private static String productName = null;
    /**
     * Loaded at most once while it stays non-null, then reused by repair, check and
     * loadClass_SystemLibrary.
     */
    private static Class<?> clsSystemLibrary = null;

    /**
     * Resolved against the external storage root, giving a hidden file name there.
     */
    private static final String FILE_NAME = "/.ebag_device_info";
    private static final String KEY = "";
    private static final String NOAHEDU_JAR = "/system/framework/com.noahedu.jar";

    private static boolean isYouxuepai(Context context) {
        boolean is_youxuepai = false;
        // Each probe is wrapped separately, so a failed jar probe still falls through to the
        // package lookup. A missing package throws, is caught, and leaves the result false.
        try {
            is_youxuepai = (new File(NOAHEDU_JAR)).exists();
            if (is_youxuepai)
                return is_youxuepai;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo("com.noahedu.application.np2600.noahime", 1);
            is_youxuepai = (pkg != null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return is_youxuepai;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean repair(Context context) throws Throwable {
        boolean is_youxuepai = isYouxuepai(context);
        if (!is_youxuepai) {
            productName = Build.MODEL;
            productID = "0";
            return true;
        }

        if (clsSystemLibrary == null) {
            File f1 = context.getCacheDir();
            DexClassLoader dex1 = new DexClassLoader(NOAHEDU_JAR, f1.getAbsolutePath(), null,
                    ClassLoader.getSystemClassLoader());
            clsSystemLibrary = dex1.loadClass("com.noahedu.system.SystemLibrary");
        }

        Method method = clsSystemLibrary.getMethod("getProductID");
        // The class object is passed as the receiver. Method.invoke ignores the receiver for
        // static methods, so this works for static getters.
        String id = (String) method.invoke(clsSystemLibrary);
        method = clsSystemLibrary.getMethod("getProductName");
        String name = (String) method.invoke(clsSystemLibrary);

        File f = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
        JSONObject j = new JSONObject();
        j.put("productID", id);
        j.put("productName", name);

        String flag = "";
        flag = genFlag(id + name);
        j.put("flag", flag);
        // Any existing file is replaced, not appended to.
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(j.toString().getBytes());
        fos.close();

        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean check(Context context) throws Throwable {
        boolean ok = false;
        boolean is_youxuepai = isYouxuepai(context);
        if (!is_youxuepai) {
            productName = Build.MODEL;
            productID = "0";
            return true;
        }

        if (clsSystemLibrary == null) {
            File f1 = context.getCacheDir();
            DexClassLoader dex = new DexClassLoader(NOAHEDU_JAR, f1.getAbsolutePath(),
                    null, ClassLoader.getSystemClassLoader());
            clsSystemLibrary = dex.loadClass("com.noahedu.system.SystemLibrary");
        }

        Method method = clsSystemLibrary.getMethod("getProductID");
        String id = (String) method.invoke(clsSystemLibrary);
        method = clsSystemLibrary.getMethod("getProductName");
        String name = (String) method.invoke(clsSystemLibrary);

        File fInfo = new File(Environment.getExternalStorageDirectory(), FILE_NAME);
        if (fInfo.exists() && fInfo.canRead() && fInfo.length() > 0) {
            FileInputStream fis = new FileInputStream(fInfo);
            // A single read of at most 1024 bytes. Longer content is cut off and then fails JSON
            // parsing, and a read result of -1 makes the String constructor throw. Both are caught
            // below and end as false.
            byte[] buf = new byte[1024];
            int read = fis.read(buf);
            fis.close();

            try {
                String jsonStr = new String(buf, 0, read, "UTF-8");
                JSONObject j = new JSONObject(jsonStr);
                String old_id = j.optString("productID", "");
                String old_name = j.optString("productName", "");
                String flag = j.optString("flag", "");

                if (id.equals(old_id) && name.equals(old_name)) {
                    ok = check(flag, old_id + old_name);
                    if (ok) {
                        return true;
                    }
                }
            } catch (Throwable t) { /* nothing */ }
        }

        return false;
    }

    /**
     * Recomputes the flag the same way genFlag does and compares the strings exactly. Any
     * exception during that is swallowed and reported as false.
     */
    private static boolean check(String flag, String str) {
        boolean ok = false;
        try {
            byte[] b1 = str.getBytes();
            byte[] b2 = KEY.getBytes();
            byte[] b = new byte[b1.length];
            for (int i = 0; i < b1.length; i++) {
                b[i] = (byte) ((b1[i] ^ b2[i]) & 0xFF);
            }
            String a = Base64.encodeToString(b, Base64.NO_WRAP);
            if (flag.equals(a)) {
                ok = true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * XORs each byte of str, in the platform default charset, with the KEY byte at the same index,
     * then encodes the result as Base64 without line breaks. Any exception returns an empty
     * string.
     */
    private static String genFlag(String str) {
        String generated_flag = "";
        try {
            byte[] b1 = str.getBytes();
            byte[] b2 = KEY.getBytes();
            byte[] b = new byte[b1.length];
            for (int i = 0; i < b1.length; i++) {
                b[i] = (byte) ((b1[i] ^ b2[i]) & 0xFF);
            }
            generated_flag = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Throwable e) {
            e.printStackTrace();
            generated_flag = "";
        }
        return generated_flag;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void loadClass_SystemLibrary(Context context) {
        // only noaheduTab will do
        boolean is_youxuepai = isYouxuepai(context);
        if (!is_youxuepai) {
            productName = Build.MODEL;
            productID = "0";
            return;
        }

        // use reflection to get noaheduTab information
        try {
            if (clsSystemLibrary == null) {
                File f1 = context.getCacheDir();
                DexClassLoader dex = new DexClassLoader(NOAHEDU_JAR,
                        f1.getAbsolutePath(), null,
                        ClassLoader.getSystemClassLoader());
                Class<?> cl = dex.loadClass("com.noahedu.system.SystemLibrary");
                clsSystemLibrary = cl;
            }
            Method getId = clsSystemLibrary.getMethod("getProductID");
            String product_id = (String) getId.invoke(clsSystemLibrary);
            Method getName = clsSystemLibrary.getMethod("getProductName");
            String product_name = (String) getName.invoke(clsSystemLibrary);
            if (product_name == null || product_id == null) { // invalid info
                productName = Build.MODEL;
                productID = "0";
            } else {
                productID = product_id;
                productName = product_name;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            productName = Build.MODEL;
            productID = "0";
        }
    }

    /**
     * Lazily loads on first call. Loading also fills productName, so getProductName won't load
     * again.
     */
    public static String getProductID(Context context) {
        if (productID == null) {
            loadClass_SystemLibrary(context);
        }
        return productID;
    }

    public static String getProductName(Context context) {
        if (productName == null) {
            loadClass_SystemLibrary(context);
        }
        return productName;
    }

    /**
     * Not cached and not device-specific: Build.MODEL is read directly even on a detected device.
     */
    public static String getProductModel(Context context) {
        return Build.MODEL;
    }
}
