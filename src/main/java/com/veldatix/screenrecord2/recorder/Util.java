/*
 * Runs one command through /system/bin/sh. It writes the command and an exit line to the shell's
 * input, reads the merged output to its end and waits for the shell to finish. Errors are printed
 * and swallowed, so callers get no output or exit status. The stream is closed and the process
 * destroyed in every case.
 */
package com.veldatix.screenrecord2.recorder;

import com.veldatix.screenrecord2.configure.Debug;

import java.io.DataOutputStream;
import java.io.InputStream;

public class Util {
	private static final String SHELL_PATH = "/system/bin/sh";
	public static void runCmd(String cmd) {
		DataOutputStream os = null;
		Process process = null;
		try {
			Debug.debugLog("------------ 1 ------------- " + cmd);
			process = new ProcessBuilder(SHELL_PATH).redirectErrorStream(true).start();
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\n");
			// Without this line the shell would keep waiting for input, so the read loop would
			// never reach end of stream and waitFor would not return.
			os.writeBytes("exit\n");
			os.flush();
			
			Debug.debugLog("------------ 2 ------------- ");
			InputStream in = process.getInputStream();
			while (in.read() != -1) {
				// the output is read so the shell never blocks on a full pipe
			}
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
			if (process != null) {
				process.destroy();
			}
		}
	}

}
