/*
 * Camera controls: restart, flash on or off, switch, and refresh.
 */
package com.veldatix.screenrecord2.view.viewGroup;

public interface ViewFactory {
    void onRestartCamera();
    void openFLash(boolean open);
    void switchCamera();
    void refreshCamera();
}
