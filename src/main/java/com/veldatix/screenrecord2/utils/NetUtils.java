/*
 * Maps the active network to a small code for Wi-Fi, LTE, other mobile, or none.
 */
package com.veldatix.screenrecord2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtils {

    /**
     * 网络类型：1 WIFI，2 4G，3 其它移动网络，0 无网络
     */
    public static int getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // Only LTE gives 2. Any other mobile subtype, such as 3G or NR, gives 3.
            return info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE ? 2 : 3;
        }
        // Other transports, such as Ethernet or Bluetooth, report 0, the same as being offline.
        return 0;
    }
}
