package com.veldatix.screenrecord2.recorder;

import com.veldatix.screenrecord2.configure.Debug;

import java.io.DataOutputStream;

public class Util {
	private static final String SHELL_PATH = "/system/bin/sh";
	public static void runCmd(String cmd) {
		DataOutputStream os = null;
		try {
			Debug.debugLog("------------ 1 ------------- " + cmd);
			Process process = Runtime.getRuntime().exec(SHELL_PATH);
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\n");
			os.writeBytes("exit\n");
			os.flush();
			
			Debug.debugLog("------------ 2 ------------- ");
			process.waitFor();
			Debug.debugLog("------------ 3 ------------- ");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
