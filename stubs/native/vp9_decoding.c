/* Stands in for the representative's VP9 decoder in the stand-in support server (stubs/appliance):
   the client's VP9 frames are decoded with Debian's libvpx and converted with Debian's libyuv. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <libyuv.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vp8dx.h>

JNIEXPORT jlong JNICALL Java_com_lantarex_android_stub_Appliance_vp9Open(JNIEnv *env, jclass cls) {
    vpx_codec_ctx_t *c = calloc(1, sizeof *c);
    vpx_codec_dec_init(c, vpx_codec_vp9_dx(), NULL, 0);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_lantarex_android_stub_Appliance_vp9Close(JNIEnv *env, jclass cls, jlong handle) {
    vpx_codec_destroy((vpx_codec_ctx_t *) (intptr_t) handle);
    free((void *) (intptr_t) handle);
}

/* Decodes one frame into pixels (0xAARRGGBB, width x height, row-major); false when none came out. */
JNIEXPORT jboolean JNICALL Java_com_lantarex_android_stub_Appliance_vp9Decode(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jintArray pixels, jint width, jint height) {
    vpx_codec_ctx_t *c = (vpx_codec_ctx_t *) (intptr_t) handle;
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    vpx_codec_err_t err = vpx_codec_decode(c, (uint8_t *) d, (*env)->GetArrayLength(env, data), NULL, 0);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    vpx_codec_iter_t it = NULL;
    vpx_image_t *i = err ? NULL : vpx_codec_get_frame(c, &it);
    if (!i || (int) i->d_w != width || (int) i->d_h != height)
        return JNI_FALSE;
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    I420ToARGB(i->planes[0], i->stride[0], i->planes[1], i->stride[1], i->planes[2], i->stride[2], (uint8_t *) p, width * 4, width, height);
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    return JNI_TRUE;
}
