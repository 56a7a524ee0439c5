/*
 * Compresses captured frames with a native VP9 encoder and sends each encoded result to the
 * session as a video frame. configure closes any previous native context, opens one sized to
 * frameSize and records the start time, and release closes the context and zeroes the handle.
 * encode picks a native entry point from the type and format of frame.imageData, passes the
 * milliseconds elapsed since configure as the timestamp, and sends the returned buffer with a
 * rising frame index. The incremental and resetHashes flags are ignored, and reset does nothing.
 */
package com.lantarex.android.common.android.screensharing.encoding;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;

import app.shared.core.platform.capture.frame.CapturedFrame;
import app.shared.core.protocol.ScreenFormat;
import app.shared.core.protocol.session.ScreenSharingSession;
import app.shared.core.util.DisplayInfo;
import app.shared.core.util.Logger;

import java.nio.ByteBuffer;

public class Vp9Encoder extends Encoder {

    /**
     * Handle of the native encoder context, zero while none is open
     */
    private long handle;
    /**
     * Set by configure; each frame's timestamp is the milliseconds elapsed since then.
     */
    private long startTimeMillis;
    /**
     * Counts only frames actually sent; it is pre-incremented, so the first is 1.
     */
    private long frameIndex = 0;

    public Vp9Encoder(ScreenSharingSession session) {
        super(session);
    }

    @Override
    public void release() {
        // nativeClose runs only for an open context. Zeroing the handle afterwards lets release
        // run twice, as configure does, without closing the same context again.
        if (handle != 0) {
            nativeClose(handle);
        }
        handle = 0;
        startTimeMillis = 0;
    }

    @Override
    protected void encode(DisplayInfo displayInfo, CapturedFrame frame, boolean incremental, boolean resetHashes) {
        // Encoded frame returned by the native encoder
        final ByteBuffer result;
        if (frame.imageData instanceof Bitmap) {
            result = nativeEncodeBitmap(
                    handle,
                    System.currentTimeMillis() - startTimeMillis,
                    (Bitmap) frame.imageData,
                    frame.cropSize.x,
                    frame.cropSize.y,
                    frame.force,
                    frame.xorMaskOptSize);
        } else if (frame.imageData instanceof ByteBuffer) {
            // RGBA_8888 has 4 bytes per pixel, so the row stride is bufferSize.x * 4, for example
            // 2880 bytes for a 720-pixel-wide buffer.
            final PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, info);
            result = nativeEncodeRgba(
                    handle,
                    System.currentTimeMillis() - startTimeMillis,
                    (ByteBuffer) frame.imageData,
                    frame.bufferSize.x * info.bytesPerPixel,
                    frame.cropOffset.x,
                    frame.cropOffset.y,
                    frame.cropSize.x,
                    frame.cropSize.y,
                    frame.force,
                    frame.xorMaskOptSize);
        } else if (frame.imageData instanceof Image) {
            final Image image = (Image) frame.imageData;
            switch (image.getFormat()) {

                case ImageFormat.YV12:
                    // Each of the three planes is passed with its own buffer and row stride, since
                    // each plane may use a different stride.
                    final Image.Plane yPlane = image.getPlanes()[0];
                    final Image.Plane uPlane = image.getPlanes()[1];
                    final Image.Plane vPlane = image.getPlanes()[2];
                    result = nativeEncodeYv12(handle,
                            System.currentTimeMillis() - startTimeMillis,
                            yPlane.getBuffer(),
                            yPlane.getRowStride(),
                            uPlane.getBuffer(),
                            uPlane.getRowStride(),
                            vPlane.getBuffer(),
                            vPlane.getRowStride(),
                            frame.cropOffset.x,
                            frame.cropOffset.y,
                            frame.cropSize.x,
                            frame.cropSize.y,
                            frame.force,
                            frame.xorMaskOptSize);
                    break;
                case PixelFormat.RGBA_8888:
                    // Single-plane RGBA images use the plane's row stride, which can exceed width
                    // times 4.
                    result = nativeEncodeRgba(
                            handle,
                            System.currentTimeMillis() - startTimeMillis,
                            image.getPlanes()[0].getBuffer(),
                            image.getPlanes()[0].getRowStride(),
                            frame.cropOffset.x,
                            frame.cropOffset.y,
                            frame.cropSize.x,
                            frame.cropSize.y,
                            frame.force,
                            frame.xorMaskOptSize);
                    break;
                default:
                    Logger.i(this, "Unsupported Image format: " + image.getFormat()
                            + ", ImageFormat.YV12 (" + ImageFormat.YV12 + ") or PixelFormat.RGBA_8888 ("
                            + PixelFormat.RGBA_8888 + ") required.");
                    return;
            }
        } else if (frame.imageData instanceof byte[]) {
            // A raw byte array is passed with no row stride, only the crop offset and size.
            result = nativeEncodeNv21(
                    handle,
                    System.currentTimeMillis() - startTimeMillis,
                    (byte[]) frame.imageData,
                    frame.cropOffset.x,
                    frame.cropOffset.y,
                    frame.cropSize.x,
                    frame.cropSize.y,
                    frame.force,
                    frame.xorMaskOptSize);
        } else {
            Logger.i(this, "Unsupported imageData type: " + frame.imageData.getClass().getSimpleName());
            return;
        }

        // A null result sends nothing and leaves frameIndex unchanged, so sent frames are numbered
        // without gaps.
        if (result != null) {
            // Always reported at (0, 0) with the crop size and the fixed thinScreenFormat64
            // format, whatever the input format was.
            session.sendVideoFrame(
                    displayInfo, 0, 0,
                    frame.cropSize.x, frame.cropSize.y,
                    ScreenFormat.thinScreenFormat64,
                    result,
                    ++frameIndex);
        }
    }

    @Override
    public Encoder.Type getType() {
        return Encoder.Type.VP9;
    }

    @Override
    protected void reset(DisplayInfo displayInfo) {

    }

    @Override
    protected void configure(DisplayInfo displayInfo) {
        // Make sure all older context is cleared
        release();

        // The handle and the start time are set together, so timestamps restart from zero for each
        // new context.
        handle = nativeInit(frameSize.x, frameSize.y);
        startTimeMillis = System.currentTimeMillis();
    }

    private native static ByteBuffer nativeEncodeNv21(long context, long timestamp, byte[] preview, int cropOffsetX, int cropOffsetY, int cropWidth, int cropHeight, boolean forceKeyFrame, int xorMaskOptSize);

    private native static ByteBuffer nativeEncodeRgba(long context, long timestamp, ByteBuffer preview, int bytesPerRow, int cropOffsetX, int cropOffsetY, int cropWidth, int cropHeight, boolean forceKeyFrame, int xorMaskOptSize);

    private native static ByteBuffer nativeEncodeBitmap(long context, long timestamp, Bitmap preview, int cropWidth, int cropHeight, boolean forceKeyFrame, int xorMaskOptSize);

    private native static ByteBuffer nativeEncodeYv12(long context, long timestamp, ByteBuffer yPlane, int yStride, ByteBuffer uPlane, int uStride, ByteBuffer vPlane, int vStride, int cropOffsetX, int cropOffsetY, int cropWidth, int cropHeight, boolean forceKeyFrame, int xorMaskOptSize);

    private native static long nativeInit(int width, int height);

    private native static void nativeClose(long context);

    static {
        // Loaded once when the class loads, before any native method can be called.
        System.loadLibrary("vp9_encoding");
    }
}
