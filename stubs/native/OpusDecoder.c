/* Stand-in for the native library "OpusDecoder" that propttsdk media/codec/opus/opusDecoder.java
 * loads: hands on to Debian's libopus. configure: 4 sample rate, 5 channels; decode takes one
 * packet and returns the byte count of the 16-bit PCM it wrote (or a negative opus error). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus.h>

typedef struct { OpusDecoder *dec; int rate, channels; } Dec;

#define F(ret, name) JNIEXPORT ret JNICALL Java_com_lorletra_propttsdk_media_codec_opus_opusDecoder_##name

F(jlong, initialize)(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Dec));
}

F(jint, configure)(JNIEnv *env, jobject self, jint option, jint value, jlong handle)
{
    Dec *d = (Dec *)(intptr_t)handle;
    int err = OPUS_OK;
    if (option == 4) d->rate = value;
    else if (option == 5) d->channels = value;
    if ((option == 4 || option == 5) && d->rate > 0 && d->channels > 0) {
        if (d->dec) opus_decoder_destroy(d->dec);
        d->dec = opus_decoder_create(d->rate, d->channels, &err);
    }
    return err;
}

F(jint, decode)(JNIEnv *env, jobject self, jbyteArray encoded, jint encodedLen, jbyteArray decoded, jint decodedLen, jlong handle)
{
    Dec *d = (Dec *)(intptr_t)handle;
    if (!d->dec) return OPUS_INVALID_STATE;
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, encoded, NULL);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, decoded, NULL);
    int n = opus_decode(d->dec, (const unsigned char *)in, encodedLen, (opus_int16 *)out, decodedLen / 2 / d->channels, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, decoded, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, encoded, in, JNI_ABORT);
    return n < 0 ? n : n * 2 * d->channels;
}

F(jint, uninitialize)(JNIEnv *env, jobject self, jlong handle)
{
    Dec *d = (Dec *)(intptr_t)handle;
    if (d->dec) opus_decoder_destroy(d->dec);
    free(d);
    return 0;
}
