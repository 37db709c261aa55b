/* Stand-in for the native library "TurboJpeg1510" that propttsdk media/tools/jpeg/TurboJpeg.java
 * loads: hands on to Debian's libturbojpeg. createInstance(0) makes a decompressor, any other
 * value a compressor. decode writes RGBA (the byte order of an ARGB_8888 Bitmap's pixels); encode
 * takes RGBA, RGB or gray pixels (told apart by srcBuffSize / (width * height)); toGrayScaleJpeg
 * drops the colour losslessly (a TJXOPT_GRAY transform). Each returns its output's byte count, or
 * -1 on an error or when the output does not fit. */
#include <jni.h>
#include <stdint.h>
#include <turbojpeg.h>

#define F(ret, name) JNIEXPORT ret JNICALL Java_com_lorletra_propttsdk_media_tools_jpeg_TurboJpeg_##name

F(jlong, createInstance)(JNIEnv *env, jobject self, jint color)
{
    return (jlong)(intptr_t)(color == 0 ? tjInitDecompress() : tjInitCompress());
}

F(jint, destroyInstance)(JNIEnv *env, jobject self, jlong handle)
{
    return tjDestroy((tjhandle)(intptr_t)handle);
}

F(jint, getHeaderInfo)(JNIEnv *env, jobject self, jbyteArray src, jint srcSize, jintArray outWidthHeight, jlong handle)
{
    int wh[2] = {0, 0}, subsamp, colorspace;
    jbyte *jpeg = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    int ret = tjDecompressHeader3((tjhandle)(intptr_t)handle, (unsigned char *)jpeg, srcSize, &wh[0], &wh[1], &subsamp, &colorspace);
    (*env)->ReleasePrimitiveArrayCritical(env, src, jpeg, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, outWidthHeight, 0, 2, (jint *)wh);
    return ret;
}

F(jint, decode)(JNIEnv *env, jobject self, jbyteArray srcBuff, jint srcBuffSize, jbyteArray outBuff, jint outBuffSize, jlong handle)
{
    tjhandle tj = (tjhandle)(intptr_t)handle;
    int w, h, subsamp, colorspace, ret = -1;
    jbyte *jpeg = (*env)->GetPrimitiveArrayCritical(env, srcBuff, NULL);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, outBuff, NULL);
    if (tjDecompressHeader3(tj, (unsigned char *)jpeg, srcBuffSize, &w, &h, &subsamp, &colorspace) == 0 && w * h * 4 <= outBuffSize
            && tjDecompress2(tj, (unsigned char *)jpeg, srcBuffSize, (unsigned char *)out, w, 0, h, TJPF_RGBA, 0) == 0)
        ret = w * h * 4;
    (*env)->ReleasePrimitiveArrayCritical(env, outBuff, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, srcBuff, jpeg, JNI_ABORT);
    return ret;
}

static jint copyOut(JNIEnv *env, jbyteArray out, jint outSize, unsigned char *jpeg, unsigned long size, int ret)
{
    if (ret == 0 && size <= (unsigned long)outSize) (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)jpeg);
    else ret = -1;
    tjFree(jpeg);
    return ret == 0 ? (jint)size : -1;
}

F(jint, encode)(JNIEnv *env, jobject self, jbyteArray srcBuff, jint srcBuffSize, jbyteArray outBuff, jint outBuffSize,
        jint width, jint height, jint quality, jint subsamp, jlong handle)
{
    int bpp = width * height > 0 ? srcBuffSize / (width * height) : 0;
    int format = bpp >= 4 ? TJPF_RGBA : bpp == 3 ? TJPF_RGB : TJPF_GRAY;
    unsigned char *jpeg = NULL;
    unsigned long size = 0;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, srcBuff, NULL);
    int ret = tjCompress2((tjhandle)(intptr_t)handle, (unsigned char *)src, width, 0, height, format, &jpeg, &size, subsamp, quality, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, srcBuff, src, JNI_ABORT);
    return copyOut(env, outBuff, outBuffSize, jpeg, size, ret);
}

F(jint, toGrayScaleJpeg)(JNIEnv *env, jobject self, jbyteArray src, jint srcSize, jbyteArray out, jint outBuffSize)
{
    tjhandle tj = tjInitTransform();
    tjtransform xform = { .op = TJXOP_NONE, .options = TJXOPT_GRAY };
    unsigned char *jpeg = NULL;
    unsigned long size = 0;
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    int ret = tjTransform(tj, (unsigned char *)in, srcSize, 1, &jpeg, &size, &xform, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, in, JNI_ABORT);
    tjDestroy(tj);
    return copyOut(env, out, outBuffSize, jpeg, size, ret);
}
