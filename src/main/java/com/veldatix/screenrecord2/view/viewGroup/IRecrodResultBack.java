/*
 * Callback that carries a single success flag for a recording result.
 */
package com.veldatix.screenrecord2.view.viewGroup;

/**
 * @Description: 录屏结果回调
 */

public interface IRecrodResultBack {
    void resultBack(boolean isSuccess);
}
