/*
 * A single-method callback that reports the end of an action with a boolean isRefresh flag.
 */
package com.veldatix.screenrecord2.fragment;

public interface ActionOverCallBack {

    public void callBack(boolean isRefresh);
}
