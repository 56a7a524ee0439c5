/* Stands in for the maker's nstv_encoding JNI library behind NstvEncoder, which can't be had.
   Each call mirrors and rotates (clockwise) the source with Debian's libyuv, scales it to the
   target size, converts it to the screen format's pixels and packs it into encodeBuffer, whole or
   as row-major tiles each packed at its own size, with a non-zero CRC-64 per tile in frameHashes.
   The bytes per pixel are encodeBuffer's length over the target size: 2 gives RGB565, any other N
   the first N bytes of each R,G,B,A pixel. */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libyuv.h>
#include "bitmap_pixels.h"

static uint64_t crc_table[256];

JNIEXPORT void JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_NstvEncoder_nativeInitCrc(JNIEnv *env, jclass cls) {
    for (int i = 0; i < 256; i++) {
        uint64_t c = i;
        for (int k = 0; k < 8; k++)
            c = (c & 1) ? (c >> 1) ^ 0xC96C5795D7870F42ULL : c >> 1;
        crc_table[i] = c;
    }
}

static uint64_t crc64(uint64_t crc, const uint8_t *p, size_t n) {
    while (n--)
        crc = crc_table[(crc ^ *p++) & 0xff] ^ (crc >> 8);
    return crc;
}

/* Writes the libyuv-ARGB source (w x h, stride bytes per row) into out as tw x th pixels of bpp
   bytes. A mirror is a vertical flip (negative height) with the rotation turned to 180 - rotation,
   which equals rotating and then flipping left to right. */
static void transform(uint8_t *out, int bpp, const uint8_t *argb, int stride, int w, int h, int tw, int th, jboolean mirror, int rotation) {
    int turn = rotation == 90 || rotation == 270, rw = turn ? h : w, rh = turn ? w : h;
    uint8_t *r = malloc((size_t) rw * rh * 4), *s = malloc((size_t) tw * th * 4);
    ARGBRotate(argb, stride, r, rw * 4, w, mirror ? -h : h, mirror ? (540 - rotation) % 360 : rotation);
    ARGBScale(r, rw * 4, rw, rh, s, tw * 4, tw, th, kFilterBilinear);
    if (bpp == 2) {
        ARGBToRGB565(s, tw * 4, out, tw * 2, tw, th);
    } else {
        ARGBToABGR(s, tw * 4, s, tw * 4, tw, th);
        for (size_t i = 0; i < (size_t) tw * th; i++)
            memcpy(out + i * bpp, s + i * 4, bpp);
    }
    free(r);
    free(s);
}

/* The source as libyuv ARGB: an R,G,B,A byte buffer is libyuv's ABGR. */
static uint8_t *rgba_to_argb(JNIEnv *env, jobject src, int stride, int w, int h) {
    uint8_t *argb = malloc((size_t) w * h * 4);
    ABGRToARGB((*env)->GetDirectBufferAddress(env, src), stride, argb, w * 4, w, h);
    return argb;
}

/* Transforms into a full frame, then copies it tile by tile into dst and hashes each tile (its
   size first, so equal bytes at another tile size hash apart). */
static void encode_blocks(JNIEnv *env, jbyteArray dst, const uint8_t *argb, int stride, int w, int h, int tw, int th, int bw, int bh, jobject hashes, int bs, jboolean mirror, int rotation) {
    int bpp = (*env)->GetArrayLength(env, dst) / (tw * th);
    uint8_t *frame = malloc((size_t) tw * th * bpp);
    transform(frame, bpp, argb, stride, w, h, tw, th, mirror, rotation);
    int64_t *out = (*env)->GetDirectBufferAddress(env, hashes);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL), *p = d;
    for (int by = 0; by < bh; by++) {
        for (int bx = 0; bx < bw; bx++) {
            int cw = (bx == bw - 1) ? tw - bx * bs : bs, ch = (by == bh - 1) ? th - by * bs : bs;
            uint8_t *tile = p;
            for (int y = 0; y < ch; y++, p += cw * bpp)
                memcpy(p, frame + (((size_t) by * bs + y) * tw + (size_t) bx * bs) * bpp, (size_t) cw * bpp);
            int32_t size[2] = { cw, ch };
            uint64_t crc = ~crc64(crc64(~0ULL, (uint8_t *) size, sizeof size), tile, p - tile);
            out[by * bw + bx] = crc ? (int64_t) crc : 1;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    free(frame);
}

JNIEXPORT void JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_NstvEncoder_nativeEncodeBlockRgba(JNIEnv *env, jclass cls, jint imageFormat, jbyteArray encodeBuffer, jobject sourceBuffer, jint sourceStride, jint sourceWidth, jint sourceHeight, jint targetWidth, jint targetHeight, jboolean mirrored, jint rotation) {
    uint8_t *argb = rgba_to_argb(env, sourceBuffer, sourceStride, sourceWidth, sourceHeight);
    int bpp = (*env)->GetArrayLength(env, encodeBuffer) / (targetWidth * targetHeight);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, encodeBuffer, NULL);
    transform(d, bpp, argb, sourceWidth * 4, sourceWidth, sourceHeight, targetWidth, targetHeight, mirrored, rotation);
    (*env)->ReleasePrimitiveArrayCritical(env, encodeBuffer, d, 0);
    free(argb);
}

JNIEXPORT void JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_NstvEncoder_nativeEncodeBlocksRgba(JNIEnv *env, jclass cls, jint imageFormat, jbyteArray encodeBuffer, jobject sourceBuffer, jint sourceStride, jint sourceWidth, jint sourceHeight, jint targetWidth, jint targetHeight, jint blocksHorizontal, jint blocksVertical, jobject frameHashes, jint blockSize, jboolean mirrored, jint rotation) {
    uint8_t *argb = rgba_to_argb(env, sourceBuffer, sourceStride, sourceWidth, sourceHeight);
    encode_blocks(env, encodeBuffer, argb, sourceWidth * 4, sourceWidth, sourceHeight, targetWidth, targetHeight, blocksHorizontal, blocksVertical, frameHashes, blockSize, mirrored, rotation);
    free(argb);
}

JNIEXPORT void JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_NstvEncoder_nativeEncodeBlocksBitmap(JNIEnv *env, jclass cls, jint imageFormat, jbyteArray encodeBuffer, jobject bitmap, jint targetWidth, jint targetHeight, jint blocksHorizontal, jint blocksVertical, jobject frameHashes, jint blockSize, jboolean mirrored, jint rotation) {
    int w, h;
    jintArray pixels = bitmap_pixels(env, bitmap, &w, &h);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    encode_blocks(env, encodeBuffer, (uint8_t *) argb, w * 4, w, h, targetWidth, targetHeight, blocksHorizontal, blocksVertical, frameHashes, blockSize, mirrored, rotation);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
}
