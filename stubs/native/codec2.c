/* Stand-in for the native libraries "Codec2Encoder" and "Codec2Decoder" that propttsdk
 * media/codec/codec2/codec2Encoder.java and codec2Decoder.java load (built with -DENCODER for the
 * first): hands on to Debian's libcodec2 (8 kHz mono 16-bit PCM). configure 1 picks the mode with
 * the nearest bitrate; until then the mode is 2400, the 6-byte frame of 160 samples the SDK sends
 * (PTTController steps the timestamp by 160 per 6-byte codec2 frame). configure 4 and 5 (sample
 * rate, channels) leave it as it is. encode and decode handle every whole frame in the input and
 * return the bytes written. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <codec2.h>

#ifdef ENCODER
#define F(ret, name) JNIEXPORT ret JNICALL Java_com_lorletra_propttsdk_media_codec_codec2_codec2Encoder_##name
#else
#define F(ret, name) JNIEXPORT ret JNICALL Java_com_lorletra_propttsdk_media_codec_codec2_codec2Decoder_##name
#endif

typedef struct { struct CODEC2 *c2; int mode; } C2;

static const int modes[][2] = { {3200, CODEC2_MODE_3200}, {2400, CODEC2_MODE_2400}, {1600, CODEC2_MODE_1600},
    {1400, CODEC2_MODE_1400}, {1300, CODEC2_MODE_1300}, {1200, CODEC2_MODE_1200}, {700, CODEC2_MODE_700C} };

F(jlong, initialize)(JNIEnv *env, jobject self)
{
    C2 *c = calloc(1, sizeof(C2));
    c->mode = CODEC2_MODE_2400;
    return (jlong)(intptr_t)c;
}

F(jint, configure)(JNIEnv *env, jobject self, jint id, jint value, jlong handle)
{
    C2 *c = (C2 *)(intptr_t)handle;
    if (id != 1) return 0;
    int best = 0;
    for (int i = 1; i < 7; i++)
        if (abs(modes[i][0] - value) < abs(modes[best][0] - value)) best = i;
    c->mode = modes[best][1];
    if (c->c2) codec2_destroy(c->c2);
    c->c2 = NULL;
    return 0;
}

static struct CODEC2 *state(C2 *c)
{
    if (!c->c2) c->c2 = codec2_create(c->mode);
    return c->c2;
}

#ifdef ENCODER
F(jint, encode)(JNIEnv *env, jobject self, jbyteArray in, jint inSize, jbyteArray out, jint outSize, jlong handle)
{
    struct CODEC2 *c2 = state((C2 *)(intptr_t)handle);
    int spf = codec2_samples_per_frame(c2), bpf = codec2_bytes_per_frame(c2), n = 0;
    short *pcm = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    unsigned char *bits = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (; (n + 1) * spf * 2 <= inSize && (n + 1) * bpf <= outSize; n++)
        codec2_encode(c2, bits + n * bpf, pcm + n * spf);
    (*env)->ReleasePrimitiveArrayCritical(env, out, bits, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, in, pcm, JNI_ABORT);
    return n * bpf;
}
#else
F(jint, decode)(JNIEnv *env, jobject self, jbyteArray in, jint inSize, jbyteArray out, jint outSize, jlong handle)
{
    struct CODEC2 *c2 = state((C2 *)(intptr_t)handle);
    int spf = codec2_samples_per_frame(c2), bpf = codec2_bytes_per_frame(c2), n = 0;
    unsigned char *bits = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
    short *pcm = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (; (n + 1) * bpf <= inSize && (n + 1) * spf * 2 <= outSize; n++)
        codec2_decode(c2, pcm + n * spf, bits + n * bpf);
    (*env)->ReleasePrimitiveArrayCritical(env, out, pcm, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, in, bits, JNI_ABORT);
    return n * spf * 2;
}
#endif

F(jint, uninitialize)(JNIEnv *env, jobject self, jlong handle)
{
    C2 *c = (C2 *)(intptr_t)handle;
    if (c->c2) codec2_destroy(c->c2);
    free(c);
    return 0;
}
