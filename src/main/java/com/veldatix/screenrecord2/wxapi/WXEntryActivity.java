/*
 * Activity that takes all its behavior from the Umeng WeChat callback activity.
 */
package com.veldatix.screenrecord2.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
