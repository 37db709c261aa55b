/* Stand-in for the native library "OpusEncoder" that propttsdk media/codec/opus/opusEncoder.java
 * loads: hands on to Debian's libopus. configure: 1 bitrate, 4 sample rate, 5 channels; encode
 * takes one frame of 16-bit PCM and returns the packet's byte count (or a negative opus error). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus.h>

typedef struct { OpusEncoder *enc; int rate, channels, bitrate; } Enc;

#define F(ret, name) JNIEXPORT ret JNICALL Java_com_lorletra_propttsdk_media_codec_opus_opusEncoder_##name

F(jlong, initialize)(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Enc));
}

F(jint, configure)(JNIEnv *env, jobject self, jint option, jint value, jlong handle)
{
    Enc *e = (Enc *)(intptr_t)handle;
    int err = OPUS_OK;
    if (option == 1) e->bitrate = value;
    else if (option == 4) e->rate = value;
    else if (option == 5) e->channels = value;
    if ((option == 4 || option == 5) && e->rate > 0 && e->channels > 0) {
        if (e->enc) opus_encoder_destroy(e->enc);
        e->enc = opus_encoder_create(e->rate, e->channels, OPUS_APPLICATION_VOIP, &err);
        if (e->enc) opus_encoder_ctl(e->enc, OPUS_SET_VBR(0)); /* the SDK cuts a packet's 3 frames into equal parts */
    }
    if (e->enc && e->bitrate > 0) err = opus_encoder_ctl(e->enc, OPUS_SET_BITRATE(e->bitrate));
    return err;
}

F(jint, encode)(JNIEnv *env, jobject self, jbyteArray data, jint dataLen, jbyteArray encoded, jint encodedLen, jlong handle)
{
    Enc *e = (Enc *)(intptr_t)handle;
    if (!e->enc) return OPUS_INVALID_STATE;
    jbyte *in = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, encoded, NULL);
    int n = opus_encode(e->enc, (const opus_int16 *)in, dataLen / 2 / e->channels, (unsigned char *)out, encodedLen);
    (*env)->ReleasePrimitiveArrayCritical(env, encoded, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, data, in, JNI_ABORT);
    return n;
}

F(jint, uninitialize)(JNIEnv *env, jobject self, jlong handle)
{
    Enc *e = (Enc *)(intptr_t)handle;
    if (e->enc) opus_encoder_destroy(e->enc);
    free(e);
    return 0;
}
