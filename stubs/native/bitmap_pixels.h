/* Shared by the native stand-ins in this folder: a Bitmap's pixels through Bitmap.getPixels, as
   0xAARRGGBB ints, which is libyuv's ARGB. The caller reads them with GetIntArrayElements. */
#include <jni.h>

static jintArray bitmap_pixels(JNIEnv *env, jobject bitmap, int *w, int *h) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    *w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    jintArray a = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V"), a, 0, *w, 0, 0, *w, *h);
    return a;
}
