/*
 * Encodes every frame as a full VP9-compressed picture through a native encoder identified by
 * encoderHandle. configure runs after each size change, replacing any existing native encoder with
 * one sized to frameSize and restarting the timestamp clock. encodeFrame chooses a native entry
 * point by source type (Bitmap, RGBA ByteBuffer, NV21 byte array, or Image in RGBA or YV12),
 * passes milliseconds since configure as the timestamp, and sends the returned buffer as
 * thinScreenFormat64 with an increasing frame id. The blocked and clearCache flags are not read,
 * reset does nothing, and close releases the native encoder.
 */
package com.lantarex.android.sccbackend.screen.encoder;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.Image;
import android.os.Build;

import com.lantarex.android.command.DeviceCommandSender;
import com.lantarex.android.message.FileProtocol;
import com.lantarex.android.sccbackend.screen.ScreenGeometry;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.Logger;

import java.nio.ByteBuffer;

public class Vp9Encoder extends ScreenEncoder {
    static {
        System.loadLibrary("yuv");
        System.loadLibrary("vp9_encoding");
    }

    /**
     * Zero means no native encoder exists, so close frees a given handle only once.
     */
    private long encoderHandle;
    private long frameCounter = 0L;
    /**
     * Wall-clock milliseconds at configure; a frame captured 40 ms later is sent with pts 40.
     */
    private long startTime;

    public Vp9Encoder(DeviceCommandSender sink) {
        super(sink);
    }

    @Override
    public EncoderType getType() {
        return EncoderType.VP9;
    }

    @Override
    public void close() {
        // The handle is checked first, so calling close before configure or twice in a row is
        // harmless.
        if (encoderHandle != 0L)
            nativeClose(encoderHandle);
        encoderHandle = 0L;
        startTime = 0L;
    }

    @Override
    protected void reset(ByteArray returnAddress) {
        // The encoder needs no reset
    }

    @Override
    protected void configure(ByteArray address) {
        // Re-create the encoder
        close();
        // frameSize has already been set to the new display size by the caller that triggered
        // configure.
        encoderHandle = nativeInit(frameSize.horizontal, frameSize.vertical);

        startTime = System.currentTimeMillis();
    }

    @Override
    protected void encodeFrame(ByteArray address, ScreenGeometry geometry, boolean blocked, boolean clearCache) {
        ByteBuffer compressedData;

        if (geometry.source instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) geometry.source;
            // A Bitmap supplies its own dimensions, so only the target size is given.
            compressedData = nativeEncodeBitmap(encoderHandle, System.currentTimeMillis() - startTime, bitmap, geometry.displaySize.horizontal, geometry.displaySize.vertical, geometry.mirror, geometry.rotation);
        } else if (geometry.source instanceof ByteBuffer) {
            ByteBuffer byteBuffer = (ByteBuffer) geometry.source;

            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, pixelFormat);
            // The row stride assumes tightly packed rows of 4 bytes per pixel, e.g. 2880 bytes for
            // a 720-pixel width.
            compressedData = nativeEncodeRgba(encoderHandle, System.currentTimeMillis() - startTime, byteBuffer, pixelFormat.bytesPerPixel * geometry.sourceSize.horizontal, geometry.encodedSize.horizontal, geometry.encodedSize.vertical, geometry.displaySize.horizontal, geometry.displaySize.vertical, geometry.mirror, geometry.rotation);
        } else if (geometry.source instanceof byte[]) {
            // NV21 format
            byte[] nv21 = (byte[]) geometry.source;
            // The NV21 array is passed without a stride, with the encoded size as its source
            // dimensions.
            compressedData = nativeEncodeNv21(encoderHandle, System.currentTimeMillis() - startTime, nv21, geometry.encodedSize.horizontal, geometry.encodedSize.vertical, geometry.displaySize.horizontal, geometry.displaySize.vertical, geometry.mirror, geometry.rotation);
        } else if (Build.VERSION.SDK_INT >= 19 && geometry.source instanceof Image) {
            Image image = (Image) geometry.source;
            switch (image.getFormat()) {
                case PixelFormat.RGBA_8888:
                    Image.Plane plane = image.getPlanes()[0];
                    ByteBuffer buffer = plane.getBuffer();
                    // Uses the plane's own row stride, since rows can be padded past width times 4
                    // bytes.
                    int rowStride = image.getPlanes()[0].getRowStride();

                    compressedData = nativeEncodeRgba(encoderHandle, System.currentTimeMillis() - startTime, buffer, rowStride, geometry.encodedSize.horizontal, geometry.encodedSize.vertical, geometry.displaySize.horizontal, geometry.displaySize.vertical, geometry.mirror, geometry.rotation);
                    break;
                case ImageFormat.YV12:
                    Image.Plane yPlane = image.getPlanes()[0];
                    Image.Plane uPlane = image.getPlanes()[1];
                    // Planes 0, 1 and 2 are passed as Y, U and V, each with its own row stride.
                    Image.Plane vPlane = image.getPlanes()[2];

                    compressedData = nativeEncodeYv12(encoderHandle, System.currentTimeMillis() - startTime, yPlane.getBuffer(), yPlane.getRowStride(), uPlane.getBuffer(), uPlane.getRowStride(), vPlane.getBuffer(), vPlane.getRowStride(),
                            geometry.encodedSize.horizontal, geometry.encodedSize.vertical, geometry.displaySize.horizontal, geometry.displaySize.vertical, geometry.mirror, geometry.rotation);
                    break;
                default:
                    Logger.logWarning(this, "Unsupported Image format: " + image.getFormat() + ", ImageFormat.YV12 (" + ImageFormat.YV12 + ") or PixelFormat.RGBA_8888 (" + PixelFormat.RGBA_8888 + ") required.");
                    // An unsupported format sends nothing and leaves frameCounter unchanged.
                    return;
            }
        } else {
            Logger.logWarning(this, "Unsupported imageData type: " + geometry.source.getClass().getSimpleName());
            return;
        }

        // A null result means the native encoder produced no output for this frame, so nothing is
        // sent and the id is not consumed.
        if (compressedData == null)
            return;

        // The frame id is pre-incremented, so the first frame sent after construction carries 1.
        sink.sendScreenBuffer(address, 0, 0, geometry.displaySize.horizontal, geometry.displaySize.vertical, FileProtocol.ScreenFormat.thinScreenFormat64, compressedData, ++frameCounter);
    }

    // Sets up the encoder according to the specified parameters
    private static native long nativeInit(int frameWidth, int frameHeight);

    // Releases the encoder used for the image encoding
    private static native void nativeClose(long handle);

    // Encodes the specified RGBA bitmap with the vp9 video codec.
    private static native ByteBuffer nativeEncodeBitmap(long encoderHandle, long pts, Bitmap bitmap, int targetWidth, int targetHeight, boolean mirrored, int rotation);

    // Encodes the specified NV21 image with the vp9 video codec.
    private static native ByteBuffer nativeEncodeNv21(long handle, long pts, byte[] nv21, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean mirror, int rotation);

    // Encodes the specified RGBA image with the vp9 video codec.
    private static native ByteBuffer nativeEncodeRgba(long handle, long pts, ByteBuffer rgba, int bytesPerRow, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean mirrored, int rotation);

    // Encodes the specified YV12 image with the vp9 video codec.
    private static native ByteBuffer nativeEncodeYv12(long encoderHandle, long pts, ByteBuffer planeY, int rowStrideY, ByteBuffer planeU, int rowStrideU, ByteBuffer planeV, int rowStrideV, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean mirrored, int rotation);
}
