/*
 * Computes MD5 digests as hex strings. getMD5 streams a file through one shared static digest,
 * getFileMD5 creates its own digest for each call and formats it with HexDump, and MD5 hashes a
 * string through commons-codec. Both file methods return null when reading fails.
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class MD5Util {
	
	/**
	 * Stays null if MD5 is unavailable; being shared, it must not be used by overlapping calls.
	 */
	static MessageDigest MD5 = null;
	
	static {
		try {
			MD5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ne) {
			ne.printStackTrace();
		}
	}
	
	/**
	 * 获取文件MD5值
	 * @param file
	 * @return
	 */
	public static String getMD5(File file) {
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			// Clears state left by an earlier call that failed partway through.
			MD5.reset();
			byte[] buffer = new byte[8192];
			int length;
			while ((length = fileInputStream.read(buffer)) != -1) {
				MD5.update(buffer, 0, length);
			}
			// The 16-byte digest becomes 32 lowercase hex characters.
			return new String(Hex.encodeHex(MD5.digest()));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 获取文件的MD5值
	 * @param tempFile
	 * @return
	 */
	public static String getFileMD5(File tempFile) {
		String resultHex = null;
		byte[] buf = new byte[4 * 1024];
		BufferedInputStream is = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			is = new BufferedInputStream(new FileInputStream(tempFile));
			int num;
			// The loop stops when read returns 0 or -1.
			while ((num = is.read(buf)) > 0)
				md.update(buf, 0, num);
			is.close();
			resultHex = HexDump.toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultHex;
	}

	/**
	 * 生成md5
	 * @param target
	 * @return
	 */
	public static String MD5(String target) {
		return DigestUtils.md5Hex(target);
	}
	
	/**
	 * Prints both file digests back to back so that the two methods can be compared.
	 */
	public static void main(String[] args) {
		File fileZIP = new File("D:/TBSDemo_036217.apk");
		String md51 = MD5Util.getMD5(fileZIP);
		String md52 = MD5Util.getFileMD5(fileZIP);
		
		System.out.println("" + md51 + "" + md52 + "\n");
	}
}
