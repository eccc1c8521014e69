/* Stand-in for the Umeng share SDK (not served): what ShareAction shares. */
package com.umeng.socialize;

import com.umeng.socialize.media.UMWeb;

public class ShareContent {
    public UMWeb mMedia;
}
