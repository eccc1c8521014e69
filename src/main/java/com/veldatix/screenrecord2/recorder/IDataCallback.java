/*
 * Callback that receives one frame's pixel bytes with its width, height and byte count.
 */
package com.veldatix.screenrecord2.recorder;

public interface IDataCallback {
    void collect(byte[] bytes, int width, int height, int size);
}
