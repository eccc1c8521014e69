/*
 * Works out the device's product ID and name, and keeps them with a derived flag in a hidden JSON
 * file on external storage so that a later run can tell whether the device has changed. A device
 * is detected first by the system jar path and then by an installed package. On other devices the
 * ID is "0" and the name is Build.MODEL. On detected devices both values come from a class loaded
 * by reflection from that jar, and are cached in static fields. repair writes the file, and check
 * reads it back and verifies it.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

/*
 * 用于获取硬件信息
 */
public class DeviceInfo {
	private static final String NOAHEDU_JAR = "/system/framework/com.noahedu.jar";
	private static String productID = null;
	private static String productName = null;
	private static Class<?> clsSystemLibrary = null;

	/**
	 * The jar check comes first; getPackageInfo throws when the package is absent, and the catch
	 * then leaves the result false.
	 */
	private static boolean isYouXuePai(Context context) {
		boolean exists = false;
		try {
			File productFile = new File(NOAHEDU_JAR);// 判断能否访问系统级jar包,若能,肯定就是优学派
			exists = productFile.exists();
			if (exists){// 存在,直接返回true
				return exists;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {// 还是不存在,判断能否获取到优学派系统软件.若能获取,也认为是优学派
			context.getPackageManager().getPackageInfo(
					"com.noahedu.application.np2600.noahime",
					PackageManager.GET_ACTIVITIES);
			exists = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return exists;
	}	

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean repair(Context context) throws Throwable {
		
		// On other devices the fallback values are cached and true is returned without touching
		// the file, while a detected device gets false after the write.
		if (!isYouXuePai(context)) {
			productName = Build.MODEL;
			productID = "0";
			return true;
		}

		// These locals shadow the static cache, which the getters fill on first use.
		String productID = getProductID(context);
		String productName = getProductName(context);

		File dir = Environment.getExternalStorageDirectory();
		File file = new File(dir, FILE_NAME);
		JSONObject jo = new JSONObject();
		jo.put("productID", productID);
		jo.put("productName", productName);
		String flag = genFlag(productID + productName);
		jo.put("flag", flag);
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(jo.toString().getBytes());
		fos.close();
		return false;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean check(Context context) throws Throwable {
		
		// Same fallback as repair, so on other devices check passes without any file.
		if (!isYouXuePai(context)) {
			productName = Build.MODEL;
			productID = "0";
			return true;
		}

		String productID = getProductID(context);
		String productName = getProductName(context);

		File dir = Environment.getExternalStorageDirectory();
		File file = new File(dir, FILE_NAME);
		// A missing, unreadable or empty file fails at once.
		if (!file.exists() || !file.canRead() || file.length() <= 0) {
			return false;
		}

		FileInputStream fis = new FileInputStream(file);
		// Only one read of at most 1024 bytes is made, so a longer file loses its closing brace,
		// fails to parse and returns false from the catch.
		byte[] content = new byte[1024];
		int read = fis.read(content);
		fis.close();

		try {
			String strInfo = new String(content, 0, read, "UTF-8");
			JSONObject jo = new JSONObject(strInfo);

			String oldID = jo.optString("productID", "");
			String oldName = jo.optString("productName", "");
			String oldFlag = jo.optString("flag", "");

			// The flag is recomputed only when the stored ID and name match the live ones, so a
			// file from another device, or an edited flag, fails.
			if (productID.equals(oldID) && productName.equals(oldName)) {
				boolean check = check(oldFlag, oldID + oldName);
				if (check) {
					return true;
				}
			}
		} catch (Throwable e) {
			return false;
		}

		return false;
	}

	/**
	 * Must apply the same transform as genFlag or every saved file fails: each text byte is XORed
	 * with the key byte at the same index, then Base64 encoded without line breaks; any exception
	 * yields false.
	 */
	private static boolean check(String flag, String text) {
		try {
			byte[] textBytes = text.getBytes();
			byte[] keyBytes = KEY.getBytes();
			byte[] data = new byte[textBytes.length];
			for (int i = 0; i < textBytes.length; i++) {
				data[i] = (byte) ((textBytes[i] ^ keyBytes[i]) & 0xFF);
			}
			String flagCheck = Base64.encodeToString(data, Base64.NO_WRAP);
			if (flag.equals(flagCheck)) {
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Example: a 3-byte text gives 3 bytes, which encode to 4 Base64 characters; an exception
	 * returns the empty string, which is still written.
	 */
	private static String genFlag(String text) {
		String flag = "";
		try {
			byte[] textBytes = text.getBytes();
			byte[] keyBytes = KEY.getBytes();
			byte[] data = new byte[textBytes.length];
			for (int i = 0; i < textBytes.length; i++) {
				data[i] = (byte) ((textBytes[i] ^ keyBytes[i]) & 0xFF);
			}
			flag = Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return flag;
	}

	private static final String FILE_NAME = "/.ebag_device_info";
	private static final String KEY = "";

	/**
	 * Synchronized so that concurrent first calls to the getters load only once, and the loaded
	 * class stays cached for later calls.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static synchronized void loadSystemLibrary(Context context) {
		
		if (!isYouXuePai(context)) {
			productName = Build.MODEL;
			productID = "0";
			return;
		}
		
		try {
			if (clsSystemLibrary == null) {
				File dexOutputDir = context.getCacheDir();
				// The optimized dex goes into the app's cache directory.
				DexClassLoader cl = new DexClassLoader(NOAHEDU_JAR,
						dexOutputDir.getAbsolutePath(), null,
						ClassLoader.getSystemClassLoader());
				clsSystemLibrary = cl
						.loadClass("com.noahedu.system.SystemLibrary");
			}

			Method getProductID = clsSystemLibrary.getMethod("getProductID");
			// The Class object is passed as the receiver, which works only for static methods;
			// anything else throws and lands in the fallback.
			String productID2 = (String) getProductID.invoke(clsSystemLibrary);
			Method getProductName = clsSystemLibrary
					.getMethod("getProductName");
			String productName2 = (String) getProductName
					.invoke(clsSystemLibrary);

			// If either value is null, both fall back together, so ID and name always come from
			// one source.
			if (productName2 == null || productID2 == null) {
				productName = Build.MODEL;
				productID = "0";
			} else {
				productID = productID2;
				productName = productName2;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			productName = Build.MODEL;
			productID = "0";
		}
	}

	/**
	 * Every path of loadSystemLibrary sets both fields, so one load serves both getters.
	 */
	public static String getProductID(Context context) {
		if (productID == null) {
			loadSystemLibrary(context);
		}
		return productID;
	}

	public static String getProductName(Context context) {
		if (productName == null) {
			loadSystemLibrary(context);
		}
		return productName;
	}

	/**
	 * Reads Build.MODEL directly, bypassing the cache and the system library.
	 */
	public static String getProductModel(Context context) {
		return Build.MODEL;
	}
}
