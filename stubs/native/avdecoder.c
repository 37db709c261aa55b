/* Stand-in for the native libraries "H264-decoder" and "H265-decoder" that propttsdk
 * media/codec/H264/H264Decoder.java and H265/H265Decoder.java load (built with -DCLS=H264 or
 * -DCLS=H265): hands on to Debian's libavcodec. decode sends one Annex-B access unit and writes
 * the picture it yields as packed I420 (width * height * 3 / 2 bytes), returning that count.
 * getInfo 8 and 9 give the picture's width and height; 12 the outcome of the last decode: 0 no
 * picture, 1001 the picture size changed (or the picture does not fit the buffer: the picture is
 * not written, the caller resizes its buffer), 1002 a decoding error or a pixel format other than
 * 4:2:0 planar, 1 a picture was written. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

#define J3(pkg, cls, name) Java_com_lorletra_propttsdk_media_codec_##pkg##_##cls##Decoder_##name
#define J2(cls, name) J3(cls, cls, name)
#define F(ret, name) JNIEXPORT ret JNICALL J2(CLS, name)
#define CODEC_H264 AV_CODEC_ID_H264
#define CODEC_H265 AV_CODEC_ID_HEVC
#define CODEC2(cls) CODEC_##cls
#define CODEC(cls) CODEC2(cls)

typedef struct { AVCodecContext *ctx; AVPacket *pkt; AVFrame *frame; int width, height, status; } Dec;

F(jlong, initialize)(JNIEnv *env, jobject self)
{
    const AVCodec *codec = avcodec_find_decoder(CODEC(CLS));
    Dec *d = calloc(1, sizeof(Dec));
    d->ctx = avcodec_alloc_context3(codec);
    d->ctx->thread_count = 1;
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(d->ctx, codec, NULL) < 0) {
        avcodec_free_context(&d->ctx);
        free(d);
        return 0;
    }
    d->pkt = av_packet_alloc();
    d->frame = av_frame_alloc();
    return (jlong)(intptr_t)d;
}

F(jint, decode)(JNIEnv *env, jobject self, jbyteArray in, jint inLen, jbyteArray out, jint outLen, jlong handle)
{
    Dec *d = (Dec *)(intptr_t)handle;
    AVFrame *f = d->frame;
    av_new_packet(d->pkt, inLen);
    (*env)->GetByteArrayRegion(env, in, 0, inLen, (jbyte *)d->pkt->data);
    int ret = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (ret >= 0) ret = avcodec_receive_frame(d->ctx, f);
    if (ret == AVERROR(EAGAIN)) return d->status = 0;
    if (ret < 0 || (f->format != AV_PIX_FMT_YUV420P && f->format != AV_PIX_FMT_YUVJ420P)) {
        d->status = 1002;
        ret = 0;
    } else if (f->width != d->width || f->height != d->height || f->width * f->height * 3 / 2 > outLen) {
        d->width = f->width;
        d->height = f->height;
        d->status = 1001;
        ret = 0;
    } else {
        jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL), *p = dst;
        for (int plane = 0; plane < 3; plane++) {
            int w = plane ? f->width / 2 : f->width, h = plane ? f->height / 2 : f->height;
            for (int y = 0; y < h; y++, p += w) memcpy(p, f->data[plane] + y * f->linesize[plane], w);
        }
        (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
        d->status = 1;
        ret = (int)(p - dst);
    }
    av_frame_unref(f);
    return ret;
}

F(jint, getInfo)(JNIEnv *env, jobject self, jint idx, jlong handle)
{
    Dec *d = (Dec *)(intptr_t)handle;
    return idx == 8 ? d->width : idx == 9 ? d->height : idx == 12 ? d->status : -1;
}

F(jint, uninitialize)(JNIEnv *env, jobject self, jlong handle)
{
    Dec *d = (Dec *)(intptr_t)handle;
    avcodec_free_context(&d->ctx);
    av_packet_free(&d->pkt);
    av_frame_free(&d->frame);
    free(d);
    return 0;
}
