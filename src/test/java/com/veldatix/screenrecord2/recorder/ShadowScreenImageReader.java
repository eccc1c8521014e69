package com.veldatix.screenrecord2.recorder;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

/**
 * Host part for recording under Robolectric, registered for every test in robolectric.properties (one
 * sandbox for all, so PushTask's library loads once): remembers the Surface of the latest ImageReader (the
 * one the recorder's VirtualDisplay mirrors into) and serves plane 0 of its images as RGBA with pixel
 * stride 4 and no row padding, from {@link #frames}.
 */
@Implements(ImageReader.class)
public class ShadowScreenImageReader extends ShadowImageReader {
    public static volatile Surface latestSurface;
    public static volatile FrameSource frames = (width, height) -> new byte[width * height * 4];

    public interface FrameSource {
        byte[] frame(int width, int height);
    }

    @Implementation
    @Override
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        latestSurface = surface;
        return surface;
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            final int width = getWidth();
            final byte[] frame = frames.frame(width, getHeight());
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(frame);
                }
            }};
        }
    }
}
