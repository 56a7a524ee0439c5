/* Stands in for the maker's vp9_encoding JNI library behind Vp9Encoder, which can't be had.
   Frames are converted to I420, mirrored and rotated (clockwise) and scaled to the encoder's size
   with Debian's libyuv, then encoded in real time with Debian's libvpx (VP9, timestamps in ms).
   Each encode returns a direct ByteBuffer holding the compressed frame, or null when there is none. */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libyuv.h>
#include <vpx/vpx_encoder.h>
#include <vpx/vp8cx.h>
#include "bitmap_pixels.h"

typedef struct {
    vpx_codec_ctx_t codec;
    vpx_image_t *frame;
} encoder;

JNIEXPORT jlong JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_Vp9Encoder_nativeInit(JNIEnv *env, jclass cls, jint frameWidth, jint frameHeight) {
    vpx_codec_enc_cfg_t cfg;
    encoder *e = calloc(1, sizeof *e);
    vpx_codec_enc_config_default(vpx_codec_vp9_cx(), &cfg, 0);
    cfg.g_w = frameWidth;
    cfg.g_h = frameHeight;
    cfg.g_timebase.num = 1;
    cfg.g_timebase.den = 1000;
    cfg.g_lag_in_frames = 0;
    if (vpx_codec_enc_init(&e->codec, vpx_codec_vp9_cx(), &cfg, 0)) {
        free(e);
        return 0;
    }
    vpx_codec_control(&e->codec, VP8E_SET_CPUUSED, 8);
    e->frame = vpx_img_alloc(NULL, VPX_IMG_FMT_I420, frameWidth, frameHeight, 1);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_Vp9Encoder_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    encoder *e = (encoder *) (intptr_t) handle;
    vpx_codec_destroy(&e->codec);
    vpx_img_free(e->frame);
    free(e);
}

/* Rotates the I420 source (a mirror is a vertical flip, negative height, with the rotation turned to
   180 - rotation), scales it into the encoder's frame and encodes it. */
static jobject encode(JNIEnv *env, jlong handle, jlong pts, const uint8_t *y, int ys, const uint8_t *u, int us, const uint8_t *v, int vs, int w, int h, jboolean mirror, int rotation) {
    encoder *e = (encoder *) (intptr_t) handle;
    int turn = rotation == 90 || rotation == 270;
    vpx_image_t *r = vpx_img_alloc(NULL, VPX_IMG_FMT_I420, turn ? h : w, turn ? w : h, 1), *f = e->frame;
    I420Rotate(y, ys, u, us, v, vs, r->planes[0], r->stride[0], r->planes[1], r->stride[1], r->planes[2], r->stride[2],
               w, mirror ? -h : h, mirror ? (540 - rotation) % 360 : rotation);
    I420Scale(r->planes[0], r->stride[0], r->planes[1], r->stride[1], r->planes[2], r->stride[2], r->d_w, r->d_h,
              f->planes[0], f->stride[0], f->planes[1], f->stride[1], f->planes[2], f->stride[2], f->d_w, f->d_h, kFilterBilinear);
    vpx_img_free(r);
    if (vpx_codec_encode(&e->codec, f, pts, 1, 0, VPX_DL_REALTIME))
        return NULL;
    const vpx_codec_cx_pkt_t *pkt;
    vpx_codec_iter_t it = NULL;
    jobject out = NULL;
    while ((pkt = vpx_codec_get_cx_data(&e->codec, &it))) {
        if (pkt->kind == VPX_CODEC_CX_FRAME_PKT) {
            jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
            out = (*env)->CallStaticObjectMethod(env, bb, (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), (jint) pkt->data.frame.sz);
            memcpy((*env)->GetDirectBufferAddress(env, out), pkt->data.frame.buf, pkt->data.frame.sz);
        }
    }
    return out;
}

/* Converts a libyuv-ARGB or -ABGR (R,G,B,A bytes) source to I420 and encodes it. */
static jobject encode_rgb(JNIEnv *env, jlong handle, jlong pts, int (*to_i420)(const uint8_t *, int, uint8_t *, int, uint8_t *, int, uint8_t *, int, int, int), const uint8_t *src, int stride, int w, int h, jboolean mirror, int rotation) {
    vpx_image_t *i = vpx_img_alloc(NULL, VPX_IMG_FMT_I420, w, h, 1);
    to_i420(src, stride, i->planes[0], i->stride[0], i->planes[1], i->stride[1], i->planes[2], i->stride[2], w, h);
    jobject out = encode(env, handle, pts, i->planes[0], i->stride[0], i->planes[1], i->stride[1], i->planes[2], i->stride[2], w, h, mirror, rotation);
    vpx_img_free(i);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_Vp9Encoder_nativeEncodeBitmap(JNIEnv *env, jclass cls, jlong encoderHandle, jlong pts, jobject bitmap, jint targetWidth, jint targetHeight, jboolean mirrored, jint rotation) {
    int w, h;
    jintArray pixels = bitmap_pixels(env, bitmap, &w, &h);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    jobject out = encode_rgb(env, encoderHandle, pts, ARGBToI420, (uint8_t *) argb, w * 4, w, h, mirrored, rotation);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_Vp9Encoder_nativeEncodeRgba(JNIEnv *env, jclass cls, jlong handle, jlong pts, jobject rgba, jint bytesPerRow, jint sourceWidth, jint sourceHeight, jint targetWidth, jint targetHeight, jboolean mirrored, jint rotation) {
    return encode_rgb(env, handle, pts, ABGRToI420, (*env)->GetDirectBufferAddress(env, rgba), bytesPerRow, sourceWidth, sourceHeight, mirrored, rotation);
}

JNIEXPORT jobject JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_Vp9Encoder_nativeEncodeNv21(JNIEnv *env, jclass cls, jlong handle, jlong pts, jbyteArray nv21, jint sourceWidth, jint sourceHeight, jint targetWidth, jint targetHeight, jboolean mirror, jint rotation) {
    int w = sourceWidth, h = sourceHeight;
    vpx_image_t *i = vpx_img_alloc(NULL, VPX_IMG_FMT_I420, w, h, 1);
    jbyte *s = (*env)->GetByteArrayElements(env, nv21, NULL);
    NV21ToI420((uint8_t *) s, w, (uint8_t *) s + w * h, w, i->planes[0], i->stride[0], i->planes[1], i->stride[1], i->planes[2], i->stride[2], w, h);
    (*env)->ReleaseByteArrayElements(env, nv21, s, JNI_ABORT);
    jobject out = encode(env, handle, pts, i->planes[0], i->stride[0], i->planes[1], i->stride[1], i->planes[2], i->stride[2], w, h, mirror, rotation);
    vpx_img_free(i);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_lantarex_android_sccbackend_screen_encoder_Vp9Encoder_nativeEncodeYv12(JNIEnv *env, jclass cls, jlong encoderHandle, jlong pts, jobject planeY, jint rowStrideY, jobject planeU, jint rowStrideU, jobject planeV, jint rowStrideV, jint sourceWidth, jint sourceHeight, jint targetWidth, jint targetHeight, jboolean mirrored, jint rotation) {
    return encode(env, encoderHandle, pts, (*env)->GetDirectBufferAddress(env, planeY), rowStrideY, (*env)->GetDirectBufferAddress(env, planeU), rowStrideU,
                  (*env)->GetDirectBufferAddress(env, planeV), rowStrideV, sourceWidth, sourceHeight, mirrored, rotation);
}
