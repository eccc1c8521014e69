/*
 * Stand-in for PushTask's native encoder library "anoahstpub", linked to Debian's FFmpeg.
 * Written from the Java callers (com.veldatix.live.streampublisher.PushTask): it keeps the latest picture,
 * encodes it as H.264 (libx264) at a constant frame rate, encodes s16 mono PCM as AAC and muxes both
 * into an "mp4" or "flv" output. One mutex per instance guards the picture and the muxer, because
 * pictures, PCM and pause/resume arrive on different threads. Logs go to stderr only.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>

#define LOGE(...) (fprintf(stderr, "anoahstpub: " __VA_ARGS__), fputc('\n', stderr))

typedef struct {
    pthread_mutex_t lock;
    AVFormatContext *oc;
    AVCodecContext *vc, *ac;
    AVStream *vs, *as;
    struct SwsContext *sws;
    SwrContext *swr;
    AVAudioFifo *fifo;
    AVFrame *vframe, *aframe;
    int src_w, src_h;
    enum AVPixelFormat src_fmt;
    uint8_t *pic;                /* copy of the latest picture */
    int pic_size, has_pic;
    uint8_t *pcm;                /* s16 input and converted samples */
    int pcm_cap;
    uint8_t *conv;
    int conv_cap;
    int64_t vpts, apts;          /* frames sent (1/fps), samples sent (1/rate) */
    int opened, ended, paused;
} Inst;

/* PushTask.PIX_FMT_*: ARGB=1 (bytes B,G,R,A), ABGR=2 (bytes R,G,B,A), NV21=3, NV12=4, YUV420P=5 */
static enum AVPixelFormat src_pix_fmt(int f) {
    switch (f) {
        case 1: return AV_PIX_FMT_BGRA;
        case 2: return AV_PIX_FMT_RGBA;
        case 3: return AV_PIX_FMT_NV21;
        case 4: return AV_PIX_FMT_NV12;
        case 5: return AV_PIX_FMT_YUV420P;
        default: return AV_PIX_FMT_NONE;
    }
}

/* Sends frame (NULL = flush) to the encoder and writes every packet it gives back. */
static int encode(Inst *p, AVCodecContext *c, AVStream *st, AVFrame *frame) {
    int ret = avcodec_send_frame(c, frame);
    if (ret < 0) return ret;
    AVPacket *pkt = av_packet_alloc();
    if (!pkt) return AVERROR(ENOMEM);
    while ((ret = avcodec_receive_packet(c, pkt)) >= 0) {
        if (c == p->vc && pkt->duration <= 0) pkt->duration = 1;
        av_packet_rescale_ts(pkt, c->time_base, st->time_base);
        pkt->stream_index = st->index;
        ret = av_interleaved_write_frame(p->oc, pkt);
        if (ret < 0) break;
    }
    av_packet_free(&pkt);
    return (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF) ? 0 : ret;
}

static void free_inst(Inst *p) {
    if (!p) return;
    avcodec_free_context(&p->vc);
    avcodec_free_context(&p->ac);
    sws_freeContext(p->sws);
    swr_free(&p->swr);
    if (p->fifo) av_audio_fifo_free(p->fifo);
    av_frame_free(&p->vframe);
    av_frame_free(&p->aframe);
    if (p->oc) {
        if (p->oc->pb && !(p->oc->oformat->flags & AVFMT_NOFILE)) avio_closep(&p->oc->pb);
        avformat_free_context(p->oc);
    }
    free(p->pic);
    free(p->pcm);
    free(p->conv);
    pthread_mutex_destroy(&p->lock);
    free(p);
}

static AVCodecContext *open_codec(Inst *p, const char *name, AVStream **st, AVDictionary **opts,
                                  void (*setup)(AVCodecContext *, void *), void *arg) {
    const AVCodec *codec = avcodec_find_encoder_by_name(name);
    if (!codec && !strcmp(name, "libx264")) codec = avcodec_find_encoder(AV_CODEC_ID_H264);
    if (!codec) { LOGE("no encoder %s", name); return NULL; }
    AVCodecContext *c = avcodec_alloc_context3(codec);
    *st = avformat_new_stream(p->oc, NULL);
    if (!c || !*st) { avcodec_free_context(&c); return NULL; }
    setup(c, arg);
    if (p->oc->oformat->flags & AVFMT_GLOBALHEADER) c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    int ret = avcodec_open2(c, codec, opts);
    if (ret >= 0) ret = avcodec_parameters_from_context((*st)->codecpar, c);
    if (ret < 0) { LOGE("cannot open %s: %s", name, av_err2str(ret)); avcodec_free_context(&c); return NULL; }
    (*st)->time_base = c->time_base;
    return c;
}

typedef struct { int w, h, bitrate, qmin, qmax, fps, gop, rate, abitrate; } Params;

static void setup_video(AVCodecContext *c, void *arg) {
    Params *v = arg;
    c->width = v->w;
    c->height = v->h;
    c->pix_fmt = AV_PIX_FMT_YUV420P;
    c->bit_rate = v->bitrate;
    c->qmin = v->qmin;
    c->qmax = v->qmax;
    c->time_base = (AVRational){1, v->fps};
    c->framerate = (AVRational){v->fps, 1};
    c->gop_size = v->gop;
    c->max_b_frames = 0;
}

static void setup_audio(AVCodecContext *c, void *arg) {
    Params *v = arg;
    c->sample_fmt = c->codec->sample_fmts ? c->codec->sample_fmts[0] : AV_SAMPLE_FMT_FLTP;
    c->sample_rate = v->rate;
    av_channel_layout_default(&c->ch_layout, 1);
    c->bit_rate = v->abitrate;
    c->time_base = (AVRational){1, v->rate};
}

static jlong new_instance(JNIEnv *env, int srcW, int srcH, int srcFmt, int dstW, int dstH, int angle,
                          int dstFmt, jstring jfmt, jstring jurl, Params *v, int audio) {
    Inst *p = calloc(1, sizeof(Inst));
    if (!p) return 0;
    pthread_mutex_init(&p->lock, NULL);
    const char *fmt = (*env)->GetStringUTFChars(env, jfmt, NULL);
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    int ok = 0;
    if (angle != 0 || dstFmt != 5) LOGE("rotate %d / dst format %d not supported, using 0 / YUV420P", angle, dstFmt);
    p->src_w = srcW;
    p->src_h = srcH;
    p->src_fmt = src_pix_fmt(srcFmt);
    v->w = dstW;
    v->h = dstH;
    if (p->src_fmt == AV_PIX_FMT_NONE || srcW <= 0 || srcH <= 0 || v->fps <= 0) {
        LOGE("bad picture arguments");
    } else if (avformat_alloc_output_context2(&p->oc, NULL, fmt, url) < 0 || !p->oc) {
        LOGE("no output format %s for %s", fmt, url);
    } else {
        AVDictionary *opts = NULL;
        av_dict_set(&opts, "preset", "ultrafast", 0);
        p->vc = open_codec(p, "libx264", &p->vs, &opts, setup_video, v);
        av_dict_free(&opts);
        if (p->vc && audio) p->ac = open_codec(p, "aac", &p->as, NULL, setup_audio, v);
        p->pic_size = av_image_get_buffer_size(p->src_fmt, srcW, srcH, 1);
        p->pic = malloc(p->pic_size);
        p->vframe = av_frame_alloc();
        p->sws = sws_getContext(srcW, srcH, p->src_fmt, dstW, dstH, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
        ok = p->vc && (!audio || p->ac) && p->pic && p->vframe && p->sws;
        if (ok) {
            p->vframe->format = AV_PIX_FMT_YUV420P;
            p->vframe->width = dstW;
            p->vframe->height = dstH;
            ok = av_frame_get_buffer(p->vframe, 0) >= 0;
        }
        if (ok && audio) {
            AVCodecContext *c = p->ac;
            int fs = c->frame_size > 0 ? c->frame_size : 1024;
            AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
            ok = swr_alloc_set_opts2(&p->swr, &c->ch_layout, c->sample_fmt, c->sample_rate,
                                     &mono, AV_SAMPLE_FMT_S16, c->sample_rate, 0, NULL) >= 0
                 && swr_init(p->swr) >= 0
                 && (p->fifo = av_audio_fifo_alloc(c->sample_fmt, 1, fs)) != NULL
                 && (p->aframe = av_frame_alloc()) != NULL;
            if (ok) {
                p->aframe->format = c->sample_fmt;
                p->aframe->nb_samples = fs;
                p->aframe->sample_rate = c->sample_rate;
                av_channel_layout_copy(&p->aframe->ch_layout, &c->ch_layout);
                ok = av_frame_get_buffer(p->aframe, 0) >= 0;
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, jfmt, fmt);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    if (!ok) { free_inst(p); return 0; }
    return (jlong)(intptr_t)p;
}

JNIEXPORT jlong JNICALL
Java_com_veldatix_live_streampublisher_PushTask_naNewInstance__IIIIIIILjava_lang_String_2Ljava_lang_String_2IIIII(
        JNIEnv *env, jobject thiz, jint srcW, jint srcH, jint srcFmt, jint dstW, jint dstH, jint angle, jint dstFmt,
        jstring fmt, jstring url, jint bitrate, jint qmin, jint qmax, jint fps, jint gop) {
    Params v = {0, 0, bitrate, qmin, qmax, fps, gop, 0, 0};
    return new_instance(env, srcW, srcH, srcFmt, dstW, dstH, angle, dstFmt, fmt, url, &v, 0);
}

JNIEXPORT jlong JNICALL
Java_com_veldatix_live_streampublisher_PushTask_naNewInstance__IIIIIIILjava_lang_String_2Ljava_lang_String_2IIIIIII(
        JNIEnv *env, jobject thiz, jint srcW, jint srcH, jint srcFmt, jint dstW, jint dstH, jint angle, jint dstFmt,
        jstring fmt, jstring url, jint bitrate, jint qmin, jint qmax, jint fps, jint gop, jint rate, jint abitrate) {
    Params v = {0, 0, bitrate, qmin, qmax, fps, gop, rate, abitrate};
    return new_instance(env, srcW, srcH, srcFmt, dstW, dstH, angle, dstFmt, fmt, url, &v, 1);
}

#define INST(h) ((Inst *)(intptr_t)(h))

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naOpen(JNIEnv *env, jobject thiz, jlong h) {
    Inst *p = INST(h);
    if (!p) return -1;
    pthread_mutex_lock(&p->lock);
    int ret = 0;
    if (!(p->oc->oformat->flags & AVFMT_NOFILE)) ret = avio_open(&p->oc->pb, p->oc->url, AVIO_FLAG_WRITE);
    if (ret >= 0) ret = avformat_write_header(p->oc, NULL);
    if (ret < 0) LOGE("cannot open %s: %s", p->oc->url, av_err2str(ret));
    else p->opened = 1;
    pthread_mutex_unlock(&p->lock);
    return ret < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naAddPicture(JNIEnv *env, jobject thiz, jlong h,
                                                                                    jbyteArray buf, jint len) {
    Inst *p = INST(h);
    if (!p || !buf || len < p->pic_size) return -1;
    pthread_mutex_lock(&p->lock);
    (*env)->GetByteArrayRegion(env, buf, 0, p->pic_size, (jbyte *)p->pic);
    p->has_pic = 1;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naSendPicture(JNIEnv *env, jobject thiz, jlong h) {
    Inst *p = INST(h);
    if (!p) return -1000;
    int ret = 0;
    pthread_mutex_lock(&p->lock);
    if (!p->has_pic) ret = -1000;
    else if (!p->opened || p->ended) ret = -1;
    else if (!p->paused) {
        uint8_t *src[4];
        int stride[4];
        av_image_fill_arrays(src, stride, p->pic, p->src_fmt, p->src_w, p->src_h, 1);
        ret = av_frame_make_writable(p->vframe);
        if (ret >= 0) {
            sws_scale(p->sws, (const uint8_t *const *)src, stride, 0, p->src_h, p->vframe->data, p->vframe->linesize);
            p->vframe->pts = p->vpts++;
            ret = encode(p, p->vc, p->vs, p->vframe);
        }
        if (ret < 0) { LOGE("video: %s", av_err2str(ret)); ret = -1; }
    }
    pthread_mutex_unlock(&p->lock);
    return ret;
}

/* Writes full encoder frames from the FIFO; with last set, also the rest (if the encoder takes a short frame). */
static int drain_fifo(Inst *p, int last) {
    int fs = p->aframe->nb_samples, ret = 0;
    while (ret >= 0 && av_audio_fifo_size(p->fifo) > 0) {
        int n = av_audio_fifo_size(p->fifo);
        if (n < fs && !(last && (p->ac->codec->capabilities & AV_CODEC_CAP_SMALL_LAST_FRAME))) break;
        if (n > fs) n = fs;
        if ((ret = av_frame_make_writable(p->aframe)) < 0) break;
        p->aframe->nb_samples = n;
        av_audio_fifo_read(p->fifo, (void **)p->aframe->data, n);
        p->aframe->pts = p->apts;
        p->apts += n;
        ret = encode(p, p->ac, p->as, p->aframe);
        p->aframe->nb_samples = fs;
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naSendPcm(JNIEnv *env, jobject thiz, jlong h,
                                                                                 jbyteArray buf, jint len, jint silence) {
    Inst *p = INST(h);
    if (!p || !p->ac) return -1;
    if (len <= 0) return 0;
    int ret = 0, n = len / 2;
    pthread_mutex_lock(&p->lock);
    if (!p->opened || p->ended) ret = -1;
    else if (!p->paused && n > 0) {
        int bps = av_get_bytes_per_sample(p->ac->sample_fmt);
        if (p->pcm_cap < n * 2) { free(p->pcm); p->pcm = malloc(n * 2); p->pcm_cap = p->pcm ? n * 2 : 0; }
        if (p->conv_cap < n * bps) { free(p->conv); p->conv = malloc(n * bps); p->conv_cap = p->conv ? n * bps : 0; }
        if (!p->pcm || !p->conv) ret = AVERROR(ENOMEM);
        else {
            if (silence == 1 || !buf) memset(p->pcm, 0, n * 2);
            else (*env)->GetByteArrayRegion(env, buf, 0, n * 2, (jbyte *)p->pcm);
            const uint8_t *in[1] = {p->pcm};
            uint8_t *out[1] = {p->conv};
            ret = swr_convert(p->swr, out, n, in, n);
            if (ret > 0) ret = av_audio_fifo_write(p->fifo, (void **)out, ret);
            if (ret >= 0) ret = drain_fifo(p, 0);
        }
        if (ret < 0) { LOGE("audio: %s", av_err2str(ret)); ret = -1; }
    }
    pthread_mutex_unlock(&p->lock);
    return ret < 0 ? -1 : 0;
}

static jint set_paused(jlong h, int paused) {
    Inst *p = INST(h);
    if (!p) return -1;
    pthread_mutex_lock(&p->lock);
    p->paused = paused;
    pthread_mutex_unlock(&p->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naPause(JNIEnv *env, jobject thiz, jlong h) {
    return set_paused(h, 1);
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naResume(JNIEnv *env, jobject thiz, jlong h) {
    return set_paused(h, 0);
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naSendEnd(JNIEnv *env, jobject thiz, jlong h) {
    Inst *p = INST(h);
    if (!p) return -1;
    int ret = -1;
    pthread_mutex_lock(&p->lock);
    if (p->opened && !p->ended) {
        ret = encode(p, p->vc, p->vs, NULL);
        if (p->ac) {
            int r = drain_fifo(p, 1);
            if (r >= 0) r = encode(p, p->ac, p->as, NULL);
            if (ret >= 0) ret = r;
        }
        int r = av_write_trailer(p->oc);
        if (ret >= 0) ret = r;
        if (!(p->oc->oformat->flags & AVFMT_NOFILE)) avio_closep(&p->oc->pb);
        p->ended = 1;
        if (ret < 0) LOGE("end: %s", av_err2str(ret));
    }
    pthread_mutex_unlock(&p->lock);
    return ret < 0 ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_veldatix_live_streampublisher_PushTask_naFreeInstance(JNIEnv *env, jobject thiz, jlong h) {
    free_inst(INST(h));
    return 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    av_log_set_level(AV_LOG_WARNING);
    return JNI_VERSION_1_6;
}
