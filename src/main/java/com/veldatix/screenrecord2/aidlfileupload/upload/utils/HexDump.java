/*
 * Turns bytes into lowercase hex text, two digits per byte, so {0x0f, 0xa0} becomes "0fa0".
 */
package com.veldatix.screenrecord2.aidlfileupload.upload.utils;

public class HexDump {

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xff makes negative bytes print as 80 to ff instead of as sign-extended
            // values.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
