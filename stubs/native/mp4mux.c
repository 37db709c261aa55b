/* Stand-in for the native libraries "MP4UploadMuxer" and "MP4Muxer" that the app's
 * com/lorletra/proptt/upload/jni/MP4UploadMuxer.java and MP4Muxer.java load: hands on to Debian's
 * libavformat to write an MP4 with an H.264/HEVC video track (when width and height are > 0) and
 * an AAC audio track, as the callers (media/VideoRecordManager, AudioRecordManager) feed them:
 * video as Annex-B access units with 90 kHz timestamps, the parameter sets (SPS/PPS, VPS) first;
 * audio as raw AAC frames with timestamps in samples, its 2-byte AudioSpecificConfig first. The
 * parameter sets and the AudioSpecificConfig become the tracks' codec configuration; frames are
 * held back until every track has one, then the header is written. Frame writes return 0 or a
 * negative libavformat error; open returns 0 on failure.
 * MP4UploadMuxer.open is read as its callers pass it: (path, tracks, 1 for HEVC else H.264, width,
 * height, clockwise rotation in degrees for display, as the MediaMuxer path's setOrientationHint);
 * MP4Muxer.open as its parameter names say: (path, audio codec,
 * video codec (1 HEVC, as above), width, height, sample rate), the audio codec and sample rate
 * being taken from the AudioSpecificConfig instead. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavutil/display.h>

typedef struct { AVFormatContext *fc; AVStream *video, *audio; int hevc, started, npending; AVPacket **pending; } Mux;

static jlong mux_open(JNIEnv *env, jstring path, int hevc, int width, int height, int rotation)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Mux *m = calloc(1, sizeof(Mux));
    m->hevc = hevc;
    int ret = avformat_alloc_output_context2(&m->fc, NULL, "mp4", p);
    if (ret >= 0 && width > 0 && height > 0) {
        m->video = avformat_new_stream(m->fc, NULL);
        m->video->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
        m->video->codecpar->codec_id = hevc ? AV_CODEC_ID_HEVC : AV_CODEC_ID_H264;
        m->video->codecpar->width = width;
        m->video->codecpar->height = height;
        m->video->time_base = (AVRational){1, 90000};
        if (rotation) av_display_rotation_set((int32_t *)av_stream_new_side_data(m->video, AV_PKT_DATA_DISPLAYMATRIX, 9 * 4), rotation);
    }
    if (ret >= 0) {
        m->audio = avformat_new_stream(m->fc, NULL);
        m->audio->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
        m->audio->codecpar->codec_id = AV_CODEC_ID_AAC;
        ret = avio_open(&m->fc->pb, p, AVIO_FLAG_WRITE);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (ret < 0) {
        avformat_free_context(m->fc);
        free(m);
        return 0;
    }
    return (jlong)(intptr_t)m;
}

static void set_extradata(AVCodecParameters *par, const uint8_t *data, int size)
{
    par->extradata = av_mallocz(size + AV_INPUT_BUFFER_PADDING_SIZE);
    memcpy(par->extradata, data, size);
    par->extradata_size = size;
}

/* Queues a frame (none when size is 0), writes the header once every track has its codec
 * configuration, then writes what is queued. */
static int put(Mux *m, AVStream *st, const uint8_t *data, int size, int key, int64_t ts)
{
    if (m->started < 0) return -1;
    if (size > 0) {
        AVPacket *pkt = av_packet_alloc();
        av_new_packet(pkt, size);
        memcpy(pkt->data, data, size);
        pkt->stream_index = st->index;
        pkt->pts = pkt->dts = ts;
        if (key) pkt->flags |= AV_PKT_FLAG_KEY;
        m->pending = realloc(m->pending, (m->npending + 1) * sizeof(AVPacket *));
        m->pending[m->npending++] = pkt;
    }
    if (!m->started) {
        if ((m->video && !m->video->codecpar->extradata) || !m->audio->codecpar->extradata) return 0;
        m->started = avformat_write_header(m->fc, NULL) < 0 ? -1 : 1;
        if (m->started < 0) return -1;
    }
    int ret = 0;
    for (int i = 0; i < m->npending; i++) {
        AVPacket *pkt = m->pending[i];
        AVStream *s = m->fc->streams[pkt->stream_index];
        av_packet_rescale_ts(pkt, s == m->video ? (AVRational){1, 90000} : (AVRational){1, s->codecpar->sample_rate}, s->time_base);
        int r = av_interleaved_write_frame(m->fc, pkt);
        if (r < 0) ret = r;
        av_packet_free(&pkt);
    }
    m->npending = 0;
    return ret;
}

/* Offset of the start code of the first coded-slice NAL unit, or size when there is none. */
static int first_slice(const uint8_t *b, int size, int hevc)
{
    for (int i = 0; i + 3 < size; i++) {
        if (b[i] || b[i + 1] || b[i + 2] != 1) continue;
        int type = hevc ? (b[i + 3] >> 1) & 63 : b[i + 3] & 31;
        if (hevc ? type < 32 : type >= 1 && type <= 5) return i > 0 && !b[i - 1] ? i - 1 : i;
    }
    return size;
}

static jint video(JNIEnv *env, jlong handle, jboolean key, jbyteArray data, jint size, jint ts)
{
    Mux *m = (Mux *)(intptr_t)handle;
    if (!m->video) return -1;
    uint8_t *b = malloc(size);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)b);
    int start = first_slice(b, size, m->hevc);
    if (!m->video->codecpar->extradata && start > 0) set_extradata(m->video->codecpar, b, start);
    else start = 0;
    int ret = put(m, m->video, b + start, size - start, key, ts);
    free(b);
    return ret;
}

static jint audio(JNIEnv *env, jlong handle, jboolean key, jbyteArray data, jint size, jint ts)
{
    static const int rates[16] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    Mux *m = (Mux *)(intptr_t)handle;
    AVCodecParameters *par = m->audio->codecpar;
    uint8_t *b = malloc(size);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)b);
    if (!par->extradata && size == 2) {
        /* AudioSpecificConfig: 5 bits object type, 4 bits sampling frequency index, 4 bits
         * channels, 1 bit frame length (960 samples, else 1024) */
        par->sample_rate = rates[(b[0] & 7) << 1 | b[1] >> 7];
        av_channel_layout_default(&par->ch_layout, (b[1] >> 3) & 15);
        par->frame_size = b[1] & 4 ? 960 : 1024;
        m->audio->time_base = (AVRational){1, par->sample_rate};
        set_extradata(par, b, 2);
        size = 0;
    }
    int ret = put(m, m->audio, b, size, key, ts);
    free(b);
    return ret;
}

static jint mux_close(jlong handle)
{
    Mux *m = (Mux *)(intptr_t)handle;
    int ret = m->started > 0 ? av_write_trailer(m->fc) : -1;
    for (int i = 0; i < m->npending; i++) av_packet_free(&m->pending[i]);
    free(m->pending);
    avio_closep(&m->fc->pb);
    avformat_free_context(m->fc);
    free(m);
    return ret;
}

#define F(cls, ret, name) JNIEXPORT ret JNICALL Java_com_lorletra_proptt_upload_jni_##cls##_##name
#define WRITES(cls) \
F(cls, jint, writeVideoFrame)(JNIEnv *env, jobject self, jboolean key, jbyteArray data, jint size, jint ts, jlong handle) \
{ return video(env, handle, key, data, size, ts); } \
F(cls, jint, writeAudioFrame)(JNIEnv *env, jobject self, jboolean key, jbyteArray data, jint size, jint ts, jlong handle) \
{ return audio(env, handle, key, data, size, ts); } \
F(cls, jint, close)(JNIEnv *env, jobject self, jlong handle) { return mux_close(handle); }

WRITES(MP4UploadMuxer)
WRITES(MP4Muxer)

F(MP4UploadMuxer, jlong, open)(JNIEnv *env, jobject self, jstring path, jint tracks, jint hevc, jint width, jint height, jint rotation)
{
    return mux_open(env, path, hevc == 1, width, height, rotation);
}

F(MP4Muxer, jlong, open)(JNIEnv *env, jobject self, jstring path, jint audioCodecId, jint videoCodecId, jint width, jint height, jint sampleRate)
{
    return mux_open(env, path, videoCodecId == 1, width, height, 0);
}
