/*
 * Streams a file as an OkHttp request body, reporting upload progress as it goes. contentLength
 * gives the file's current size. writeTo copies the file into the sink in 1024-byte chunks,
 * calling progress with that size and the bytes written so far after each chunk.
 */
package com.veldatix.screenrecord2.utils.okhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class FileRequestBody extends RequestBody {

    private MediaType contentType;
    private File file;
    private OkHttpProgress progress;

    public FileRequestBody(MediaType contentType, File file, OkHttpProgress progress) {
        this.contentType = contentType;
        this.file = file;
        this.progress = progress;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() throws IOException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        // Taken once before streaming, so a file that changes size mid-upload can report uploaded
        // above or below total.
        long total = this.contentLength();
        try {
            fis = new FileInputStream(this.file);
            int read;
            long uploaded = 0;
            // read returns -1 at end of file; for example a 2500-byte file yields callbacks
            // (2500,1024), (2500,2048), (2500,2500).
            while ((read = fis.read(buffer)) > 0) {
                sink.write(buffer, 0, read);
                uploaded += read;
                if (this.progress != null) {
                    progress.onProgress(total, uploaded);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fis != null) {
                try {
                    // A failure while closing is ignored, so it does not replace an exception
                    // already thrown from the copy.
                    fis.close();
                } catch (Exception e) {
                }
            }
        }

    }
}
