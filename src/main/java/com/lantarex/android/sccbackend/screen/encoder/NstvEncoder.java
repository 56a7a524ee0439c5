/*
 * Converts each captured frame into the current screen format and sends it to a device, either as
 * one deflate-compressed image or as a grid of 64-pixel blocks. In blocked mode, native code fills
 * encodeBuffer with the converted pixels and writes one hash per block into currentHashes. Each
 * block is then compared with the hash from the previous blocked frame and with the device's cache
 * of recent ids: an unchanged block is skipped, a cached one is referenced by its hash, and any
 * other block is compressed and sent. The base class calls configure on a size change and reset on
 * a format change, both before encodeFrame.
 */
package com.lantarex.android.sccbackend.screen.encoder;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.os.Build;

import com.lantarex.android.command.DeviceCommandSender;
import com.lantarex.android.c.geometry.IntVector;
import com.lantarex.android.util.ArrayUtils;
import com.lantarex.android.util.ByteArray;
import com.lantarex.android.util.Logger;
import com.lantarex.android.sccbackend.screen.ScreenGeometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.zip.Deflater;

public class NstvEncoder extends ScreenEncoder {
    static {
        // The yuv library is loaded ahead of nstv_encoding, and nativeInitCrc runs once at class
        // load, before any instance can call the block natives.
        System.loadLibrary("yuv");
        System.loadLibrary("nstv_encoding");
        nativeInitCrc();
    }

    /**
     * Counts of 64-pixel blocks across and down, set by configure from frameSize.
     */
    private final IntVector blockGrid = new IntVector(0, 0);
    /**
     * One long per block in row-major block order; this holds the hashes of the last blocked
     * frame, and a freshly allocated buffer holds zeros.
     */
    private LongBuffer previousHashes;
    private LongBuffer currentHashes;
    /**
     * Id for full-frame sends; pre-incremented, so the first full frame sends 1.
     */
    private long frameCounter = 0L;
    /**
     * Stays empty until configure or reset sizes it to width times height times bytes per pixel.
     */
    private byte[] encodeBuffer = ArrayUtils.EMPTY_BYTES;

    public NstvEncoder(DeviceCommandSender sink) {
        super(sink);
    }

    @Override
    public EncoderType getType() {
        return EncoderType.NSTV;
    }

    @Override
    protected void configure(ByteArray address) {
        // Rounds up, so for a 1080x1920 frame the grid is 1143/64 = 17 columns and 1983/64 = 30
        // rows.
        blockGrid.horizontal = (frameSize.horizontal + 64 - 1) / 64;
        blockGrid.vertical = (frameSize.vertical + 64 - 1) / 64;

        // Allocate a new buffer for encoding the image
        encodeBuffer = new byte[frameSize.horizontal * frameSize.vertical * format.getBytesPerPixel()];

        // A new size means new block positions, so old hashes are dropped and every block is
        // compared against zeros.
        allocatePreviousHashes();

        // Eight bytes per long, in native byte order because the native code writes these hashes
        // directly.
        currentHashes = ByteBuffer.allocateDirect(blockGrid.horizontal * blockGrid.vertical * 8).order(ByteOrder.nativeOrder()).asLongBuffer();
    }

    @Override
    protected void reset(ByteArray address) {
        // Allocate a new buffer for encoding the image
        encodeBuffer = new byte[frameSize.horizontal * frameSize.vertical * format.getBytesPerPixel()];

        // Blocks hashed in the old format no longer describe the device's pixels, so the
        // comparison baseline is dropped; the grid is unchanged, so currentHashes keeps its size.
        allocatePreviousHashes();

        // Clear the device screen
        sink.clearDevice(address);
    }

    @Override
    protected void close() {
        // Nothing to do here
    }

    @Override
    public void encodeFrame(ByteArray address, ScreenGeometry geometry, boolean blocked, boolean clearCache) {
        DeviceCommandSender.RecentIdCache deviceCache = sink.getDeviceCache(address);
        if (clearCache) {
            // With both the hash baseline and the device cache emptied, the next frame
            // recompresses and sends every block in full.
            allocatePreviousHashes();
            deviceCache.clear();
        }

        if (blocked) {
            encodeBlocks(address, deviceCache, geometry);
        } else {
            encodeFullFrame(address, geometry);
        }
    }

    private void allocatePreviousHashes() {
        previousHashes = ByteBuffer.allocateDirect(blockGrid.horizontal * blockGrid.vertical * 8).order(ByteOrder.nativeOrder()).asLongBuffer();
    }

    private void encodeBlocks(ByteArray address, DeviceCommandSender.RecentIdCache deviceCache, ScreenGeometry geometry) {
        if (geometry.source instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) geometry.source;
            // A Bitmap carries its own size and stride, so only the target size is passed.
            nativeEncodeBlocksBitmap(format.getFormatCode(), encodeBuffer, bitmap, geometry.displaySize.horizontal, geometry.displaySize.vertical, blockGrid.horizontal, blockGrid.vertical, currentHashes, 64, geometry.mirror, geometry.rotation);
        } else if (geometry.source instanceof ByteBuffer) {
            ByteBuffer byteBuffer = (ByteBuffer) geometry.source;

            PixelFormat pixelFormat = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, pixelFormat);
            // The row stride is computed as 4 bytes times the source width, e.g. 720 pixels give
            // 2880 bytes per row.
            nativeEncodeBlocksRgba(format.getFormatCode(), encodeBuffer, byteBuffer, pixelFormat.bytesPerPixel * geometry.sourceSize.horizontal, geometry.encodedSize.horizontal, geometry.encodedSize.vertical, geometry.displaySize.horizontal, geometry.displaySize.vertical, blockGrid.horizontal, blockGrid.vertical, currentHashes, 64, geometry.mirror, geometry.rotation);
        } else if (Build.VERSION.SDK_INT >= 19 && geometry.source instanceof Image) {
            Image image = (Image) geometry.source;

            // Returns before any hash is read or swapped, so previousHashes still reflects the
            // last frame that was sent.
            if (image.getFormat() != PixelFormat.RGBA_8888) {
                Logger.logWarning(this, "Unsupported Image format: " + image.getFormat() + ", PixelFormat.RGBA_8888 (1) required.");
                return;
            }

            // The row stride comes from the plane itself, since an Image's rows can be longer than
            // width times 4 bytes.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            nativeEncodeBlocksRgba(format.getFormatCode(), encodeBuffer, buffer, plane.getRowStride(), geometry.encodedSize.horizontal, geometry.encodedSize.vertical, geometry.displaySize.horizontal, geometry.displaySize.vertical, blockGrid.horizontal, blockGrid.vertical, currentHashes, 64, geometry.mirror, geometry.rotation);
        } else {
            Logger.logWarning(this, "Unsupported imageData type: " + geometry.source.getClass().getSimpleName());
            return;
        }

        // Last block can have different sizes
        int lastRowHeight = geometry.displaySize.vertical - ((blockGrid.vertical - 1) * 64);
        // For a 1080-wide display, the last column is 1080 - 16*64 = 56 pixels wide; for 1920
        // rows, the last row is 1920 - 29*64 = 64 high.
        int lastColWidth = geometry.displaySize.horizontal - ((blockGrid.horizontal - 1) * 64);

        // Init compressor
        Deflater compressor = new Deflater(Deflater.BEST_SPEED);
        // Output space for one tile of at most 64*64 = 4096 pixels, with room for deflate's
        // overhead on incompressible data.
        byte[] buffer = new byte[format.getBytesPerPixel() * 4096 + 64];

        // blockId indexes the hash buffers and offset indexes encodeBuffer; both advance per block
        // in row-major order, so the native code must pack each block's pixels contiguously in
        // that order.
        int blockId = 0;
        int offset = 0;
        for (int y = 1; y <= blockGrid.vertical; ++y) {
            // If this is the last row, it can have different size
            int currentBlockHeight = 64;
            if (y == blockGrid.vertical)
                currentBlockHeight = lastRowHeight;

            for (int x = 1; x <= blockGrid.horizontal; ++x) {
                // If this is the last column, it can have different size
                int currentBlockWidth = 64;
                if (x == blockGrid.horizontal)
                    currentBlockWidth = lastColWidth;

                int currentFrameDataLen = currentBlockWidth * currentBlockHeight * format.getBytesPerPixel();
                long hash = currentHashes.get(blockId);
                long previousHash = previousHashes.get(blockId);

                // An equal hash means the block is unchanged since the last blocked frame and
                // nothing is sent; otherwise a hash the device already holds is sent as a
                // cached-block reference, with the hash as a decimal string.
                if (hash != previousHash) {
                    // Check if the device already has this block
                    if (!deviceCache.containsId(hash)) {
                        // Compress
                        compressor.setInput(encodeBuffer, offset, currentFrameDataLen);
                        // finish marks this block as the whole input, so a single deflate call
                        // emits a complete stream.
                        compressor.finish();
                        int compressedLen = compressor.deflate(buffer);
                        // reset lets the one Deflater be reused for the next block without
                        // allocating a new one.
                        compressor.reset();

                        // The block's pixel position is its one-based grid index minus one, times
                        // 64; the hash travels as the block's id so the device can cache it.
                        sink.sendScreenBytes(address, (x - 1) * 64, (y - 1) * 64, currentBlockWidth, currentBlockHeight, this.format, buffer, compressedLen, hash);
                    } else {
                        // Tell the device to use an already cached block
                        sink.sendCachedUpdate((x - 1) * 64, (y - 1) * 64, Long.toString(hash), address);
                    }
                }

                // Advances for skipped blocks as well, keeping offset aligned with blockId.
                offset += currentFrameDataLen;
                blockId += 1;
            }
        }

        // Frees the Deflater's native memory as soon as the frame is done.
        compressor.end();

        // Swap buffers
        LongBuffer buf = previousHashes;
        // The hashes just used become the next frame's baseline; the old baseline buffer is reused
        // and overwritten by the next native call.
        previousHashes = currentHashes;
        currentHashes = buf;
    }

    private void encodeFullFrame(ByteArray address, ScreenGeometry geometry) {

        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, pixelFormat);
        // The whole frame is converted in one call with no block hashes, so previousHashes is left
        // untouched.
        nativeEncodeBlockRgba(format.getFormatCode(), encodeBuffer, (ByteBuffer) geometry.source, pixelFormat.bytesPerPixel * geometry.sourceSize.horizontal, geometry.encodedSize.horizontal, geometry.encodedSize.vertical, geometry.displaySize.horizontal, geometry.displaySize.vertical, geometry.mirror, geometry.rotation);

        // Compressing the screen
        Deflater compressor = new Deflater(Deflater.BEST_SPEED);
        compressor.setInput(encodeBuffer);
        compressor.finish();
        // The raw frame size plus deflate's overhead on incompressible data.
        byte[] buffer = new byte[encodeBuffer.length + encodeBuffer.length / 1000 + 64];
        int compressedLen = compressor.deflate(buffer);
        compressor.end();

        // The frame always starts at the origin and spans frameSize, with the frame counter as its
        // id.
        sink.sendScreenBytes(address, 0, 0, frameSize.horizontal, frameSize.vertical, format, buffer, compressedLen, ++frameCounter);
    }

    // Transforms the image according to the geometry and fills the specified encodeBuffer with the new image.
    private static native void nativeEncodeBlockRgba(int imageFormat, byte[] encodeBuffer, ByteBuffer sourceBuffer, int sourceStride, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean mirrored, int rotation);

    // Transforms the image according to the geometry and fills the specified encodeBuffer with the new image.
    // Extracts 64x64 pixel wide blocks, calculates their hashes and stores them in frameHashes.
    private static native void nativeEncodeBlocksRgba(int imageFormat, byte[] encodeBuffer, ByteBuffer sourceBuffer, int sourceStride, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, int blocksHorizontal, int blocksVertical, LongBuffer frameHashes, int blockSize, boolean mirrored, int rotation);

    // Transforms the image according to the geometry and fills the specified encodeBuffer with the new image.
    private static native void nativeEncodeBlocksBitmap(int imageFormat, byte[] encodeBuffer, Bitmap bitmap, int targetWidth, int targetHeight, int blocksHorizontal, int blocksVertical, LongBuffer frameHashes, int blockSize, boolean mirrored, int rotation);

    // Initializes the crc checksum calculator
    private static native void nativeInitCrc();
}
