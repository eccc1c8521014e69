/* Stand-in for the Umeng share SDK (not served): the share platforms the app names. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA;

    public SnsPlatform toSnsPlatform() {
        SnsPlatform platform = new SnsPlatform();
        platform.mPlatform = this;
        return platform;
    }

    public static class SnsPlatform {
        public SHARE_MEDIA mPlatform;
    }
}
