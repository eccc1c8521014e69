/*
 * Receives transfer progress as the expected total and bytes done so far.
 */
package com.veldatix.screenrecord2.utils.okhttp;

public interface OkHttpProgress {
    void onProgress(long total, long current);
}
