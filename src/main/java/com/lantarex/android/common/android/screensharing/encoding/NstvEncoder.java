/*
 * Encodes captured screen frames for a screen sharing session, either as one deflate-compressed
 * full frame or as a grid of 64-pixel blocks of which only changed ones are sent. configure sizes
 * the block grid, the pixel array and two direct hash buffers from frameSize, and encode then
 * picks the full or block path. In the block path, native code fills blockBytes and one hash per
 * block. Each block whose hash differs from the previous frame's is sent as a cache reference or
 * as deflated pixels, and the hash buffers are then swapped. A static initializer loads the native
 * library and calls nativeInitCrc before any encode.
 */
package com.lantarex.android.common.android.screensharing.encoding;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;

import app.shared.core.platform.capture.frame.CapturedFrame;
import app.shared.core.protocol.session.ScreenSharingSession;
import app.shared.core.util.ByteArrays;
import app.shared.core.util.DisplayInfo;
import app.shared.core.util.Logger;
import app.shared.core.util.geometry.IntPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.util.zip.Deflater;

public class NstvEncoder extends Encoder {

    /**
     * Edge length, in pixels, of the square blocks the frame is split into.
     */
    protected final static int BLOCK_SIZE = 64;

    /**
     * Number of blocks across (x) and down (y), rounded up so partial edge blocks count; zero
     * until configure runs.
     */
    private final IntPoint blockGrid = new IntPoint(0, 0);

    /**
     * Block pixel data of the whole frame, written by the native encoder.
     */
    private byte[] blockBytes = ByteArrays.EMPTY;
    /**
     * Sequence number used only by encodeFullFrame; it is pre-incremented, so the first full frame
     * goes out as 1.
     */
    private long frameIndex = 0;
    /**
     * The last hashes and current hashes pointers are swapped after each block-wise encode.
     * Having these as class members prevents having to recreate the objects wrapped around native memory buffers.
     */
    private LongBuffer lastHashes;
    private LongBuffer currentHashes;

    public NstvEncoder(ScreenSharingSession session) {
        super(session);
    }

    @Override
    protected void configure(DisplayInfo displayInfo) {

        // Ceiling division: a 100-pixel-wide frame gives (100 + 63) / 64 = 2 columns, the second
        // only 36 pixels wide.
        blockGrid.x = (frameSize.x + BLOCK_SIZE - 1) / BLOCK_SIZE;
        blockGrid.y = (frameSize.y + BLOCK_SIZE - 1) / BLOCK_SIZE;

        final int blockBytesCount = frameSize.x * frameSize.y * codec.getBytesPerPixel();
        this.blockBytes = new byte[blockBytesCount];

        allocateHashes();

        // currentHashes is allocated here and not in allocateHashes, so a hash reset replaces only
        // lastHashes. Each block gets one long in native byte order, in a direct buffer that
        // native code writes into.
        currentHashes = ByteBuffer.allocateDirect(blockGrid.x * blockGrid.y * 8 /* long */)
                .order(ByteOrder.nativeOrder())
                .asLongBuffer();
    }

    /**
     * A freshly allocated direct buffer is zero-filled, so afterwards every block whose new hash
     * is nonzero compares as changed and is resent.
     */
    private void allocateHashes() {
        lastHashes = ByteBuffer.allocateDirect(blockGrid.x * blockGrid.y * 8 /* long */)
                .order(ByteOrder.nativeOrder())
                .asLongBuffer();
    }

    @Override
    protected void reset(DisplayInfo displayInfo) {
        // Rebuilds the pixel array and zeroes the previous hashes before telling the session the
        // display was reset; blockGrid and currentHashes keep their values.
        final int blockBytesCount = frameSize.x * frameSize.y * codec.getBytesPerPixel();
        this.blockBytes = new byte[blockBytesCount];
        allocateHashes();
        session.resetDisplay(displayInfo);
    }

    /**
     * Encodes the whole cropped frame in one native call and sends it as a single block at (0, 0).
     * frame.imageData must be a ByteBuffer here, because the cast throws ClassCastException for
     * any other type.
     */
    private void encodeFullFrame(DisplayInfo displayInfo, CapturedFrame frame) {
        final PixelFormat info = new PixelFormat();
        // Only bytesPerPixel is read: RGBA_8888 has 4, so a buffer 720 pixels wide gives a row
        // stride of 2880 bytes.
        PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, info);

        nativeEncodeBlockRgba(
                codec.getBits(),
                blockBytes,
                (ByteBuffer) frame.imageData,
                frame.bufferSize.x * info.bytesPerPixel,
                frame.cropOffset.x,
                frame.cropOffset.y,
                frame.cropSize.x,
                frame.cropSize.y,
                frame.force,
                frame.xorMaskOptSize);

        final Deflater compresser = new Deflater(Deflater.BEST_SPEED);
        compresser.setInput(blockBytes);
        compresser.finish();
        // Sized to the raw frame plus deflate's overhead on incompressible data; only the first
        // compressedAmount bytes are sent.
        final byte[] output = new byte[blockBytes.length + blockBytes.length / 1000 + 64];
        final int compressedAmount = compresser.deflate(output);
        compresser.end();
        // Reported at full frameSize rather than cropSize, with frameIndex as the last argument.
        session.sendBlock(
                displayInfo, 0, 0,
                frameSize.x, frameSize.y,
                codec,
                output,
                compressedAmount,
                ++frameIndex);
    }

    /**
     * The input type chooses the native entry that writes the block pixels and the per-block
     * hashes. Unsupported inputs return before any send or hash swap, which leaves lastHashes
     * untouched.
     */
    private void encodeChangedBlocks(DisplayInfo displayInfo, ScreenSharingSession.BlockCache items, CapturedFrame frame) {
        // Uncompressed pixels of the frame, with shape frame.bufferSize.x x frame.bufferSize.y
        final Object imageData = frame.imageData;
        if (imageData instanceof Bitmap) {
            nativeEncodeBlocksBitmap(
                    codec.getBits(),
                    blockBytes,
                    (Bitmap) imageData,
                    frame.cropSize.x,
                    frame.cropSize.y,
                    blockGrid.x,
                    blockGrid.y,
                    currentHashes,
                    BLOCK_SIZE,
                    frame.force,
                    frame.xorMaskOptSize);
        } else if (imageData instanceof ByteBuffer) {
            final PixelFormat info = new PixelFormat();
            PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, info);

            nativeEncodeBlocksRgba(
                    codec.getBits(),
                    blockBytes,
                    (ByteBuffer) imageData,
                    frame.bufferSize.x * info.bytesPerPixel,
                    frame.cropOffset.x,
                    frame.cropOffset.y,
                    frame.cropSize.x,
                    frame.cropSize.y,
                    blockGrid.x,
                    blockGrid.y,
                    currentHashes, BLOCK_SIZE,
                    frame.force,
                    frame.xorMaskOptSize);
        } else if (imageData instanceof Image) {
            Image image = (Image) imageData;
            if (image.getFormat() != PixelFormat.RGBA_8888) {
                Logger.i(this, "Unsupported Image format: " + image.getFormat()
                        + ", PixelFormat.RGBA_8888 (" + PixelFormat.RGBA_8888 + ") required.");
                return;
            }
            // RGBA_8888 images have one plane, and its row stride may exceed width times 4, so the
            // stride is taken from the plane instead of from bufferSize.
            Image.Plane compositePlane = image.getPlanes()[0];
            nativeEncodeBlocksRgba(
                    codec.getBits(),
                    blockBytes,
                    compositePlane.getBuffer(),
                    compositePlane.getRowStride(),
                    frame.cropOffset.x,
                    frame.cropOffset.y,
                    frame.cropSize.x,
                    frame.cropSize.y,
                    blockGrid.x,
                    blockGrid.y,
                    currentHashes, BLOCK_SIZE,
                    frame.force,
                    frame.xorMaskOptSize);
        } else {
            Logger.i(this, "Unsupported imageData type: " + frame.imageData.getClass().getSimpleName());
            return;
        }

        // Last row of blocks has different height than others, and last column different width, track them
        final int verticalTail = frame.cropSize.y - (blockGrid.y - 1) * BLOCK_SIZE;
        final int horizontalTail = frame.cropSize.x - (blockGrid.x - 1) * BLOCK_SIZE;
        final Deflater compresser = new Deflater(Deflater.BEST_SPEED);
        // Large enough for one full raw block, with room for deflate's overhead on incompressible
        // data.
        final byte[] comprBuffer = new byte[BLOCK_SIZE * BLOCK_SIZE * codec.getBytesPerPixel() + 64];

        // Byte position of the current block in blockBytes. Blocks are read one after another in
        // the loop's row-major order, each spanning width * height * bytes per pixel.
        int offset = 0;
        // Counters start at 1 so the last column and row match blockGrid exactly; the sent
        // position is (x - 1) * BLOCK_SIZE.
        for (int y = 1, blockNum = 0; y <= blockGrid.y; ++y) {
            for (int x = 1; x <= blockGrid.x; ++x, ++blockNum) {
                final int width = x == blockGrid.x ? horizontalTail : BLOCK_SIZE;
                final int height = y == blockGrid.y ? verticalTail : BLOCK_SIZE;
                final int size = width * height * codec.getBytesPerPixel();
                long block = currentHashes.get(blockNum);
                if (block != lastHashes.get(blockNum)) {
                    if (items.contains(block)) {
                        // Cached block: only its hash is sent
                        session.sendCachedBlock((x - 1) * BLOCK_SIZE, (y - 1) * BLOCK_SIZE, Long.toString(block), displayInfo);
                    } else {
                        // finish followed by reset makes each block its own complete deflate
                        // stream while reusing one Deflater.
                        compresser.setInput(blockBytes, offset, size);
                        compresser.finish();
                        final int comprSize = compresser.deflate(comprBuffer);
                        compresser.reset();
                        session.sendBlock(displayInfo, (x - 1) * BLOCK_SIZE, (y - 1) * BLOCK_SIZE, width, height, codec, comprBuffer, comprSize, block);
                    }
                }
                // Advanced for unchanged blocks too, so offset stays aligned with blockNum.
                offset += size;
            }
        }
        compresser.end();
        // The buffers are swapped rather than copied: this frame's hashes become the reference,
        // and the next native call writes into the old buffer.
        final LongBuffer temp = lastHashes;
        lastHashes = currentHashes;
        currentHashes = temp;
    }

    @Override
    public void encode(DisplayInfo displayInfo, CapturedFrame frame, boolean incremental, boolean resetHashes) {
        // With resetHashes set, both the previous hashes and this display's block cache are
        // dropped, so the next incremental encode sends changed blocks as pixel data and not as
        // cache references.
        ScreenSharingSession.BlockCache blockCache = session.getBlockCache(displayInfo);
        if (resetHashes) {
            allocateHashes();
            blockCache.clear();
        }
        if (incremental) {
            encodeChangedBlocks(displayInfo, blockCache, frame);
        } else {
            encodeFullFrame(displayInfo, frame);
        }
    }

    @Override
    public Encoder.Type getType() {
        return Encoder.Type.NSTV;
    }

    @Override
    protected void release() {

    }

    private static native void nativeInitCrc();

    private static native void nativeEncodeBlocksRgba(int bits, byte[] dest, ByteBuffer src, int bytesPerRow, int x, int y, int width, int height, int xDim, int yDim, LongBuffer blockHashes, int blockSize, boolean force, int xorMaskOptSize);

    private static native void nativeEncodeBlocksBitmap(int bits, byte[] dest, Bitmap sourceBitmap, int width, int height, int xDim, int yDim, LongBuffer blockHashes, int blockSize, boolean force, int xorMaskOptSize);

    private static native void nativeEncodeBlockRgba(int bits, byte[] dest, ByteBuffer src, int bytesPerRow, int x, int y, int width, int height, boolean force, int xorMaskOptSize);

    static {
        System.loadLibrary("nstv_encoding");
        nativeInitCrc();
    }
}
