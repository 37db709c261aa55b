/* Stand-in for the native libraries "Denoiser" and "JustVoice" that propttsdk media/dsp/Denoiser.java
 * and JustVoice.java load (built with -DCLS=Denoiser or -DCLS=JustVoice): hands on to the noise
 * suppressor of Debian's libspeexdsp. configure takes the sample rate (the callers' setLevel passes
 * it); denoise filters min(insize, outsize) bytes of 16-bit mono PCM from in to out, the frame
 * being that length, and returns the byte count. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex_preprocess.h>

#define J(cls, name) Java_com_lorletra_propttsdk_media_dsp_##cls##_##name
#define J2(cls, name) J(cls, name)
#define F(ret, name) JNIEXPORT ret JNICALL J2(CLS, name)

typedef struct { SpeexPreprocessState *st; int rate, frame; } Dsp;

F(jlong, initialize)(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Dsp));
}

F(jint, configure)(JNIEnv *env, jobject self, jint rate, jlong handle)
{
    Dsp *d = (Dsp *)(intptr_t)handle;
    d->rate = rate;
    d->frame = 0;
    return 0;
}

F(jint, denoise)(JNIEnv *env, jobject self, jbyteArray in, jint insize, jbyteArray out, jint outsize, jlong handle)
{
    Dsp *d = (Dsp *)(intptr_t)handle;
    int n = (insize < outsize ? insize : outsize) / 2;
    if (n != d->frame) {
        if (d->st) speex_preprocess_state_destroy(d->st);
        d->st = speex_preprocess_state_init(n, d->rate);
        d->frame = n;
    }
    short *pcm = malloc(n * 2);
    (*env)->GetByteArrayRegion(env, in, 0, n * 2, (jbyte *)pcm);
    speex_preprocess_run(d->st, pcm);
    (*env)->SetByteArrayRegion(env, out, 0, n * 2, (jbyte *)pcm);
    free(pcm);
    return n * 2;
}

F(jint, uninitialize)(JNIEnv *env, jobject self, jlong handle)
{
    Dsp *d = (Dsp *)(intptr_t)handle;
    if (d->st) speex_preprocess_state_destroy(d->st);
    free(d);
    return 0;
}
