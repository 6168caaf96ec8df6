/*
 * Stand-in for the whisper.cpp speech library (libwhisper_jni), which can't be had here.
 * It implements the JNI functions that WhisperInference declares without any model:
 * a model "loads" when its file exists; transcribing reports progress through
 * WhisperInference.onNativeProgress and answers JSON computed from what it read
 * (for a WAV file its duration, rate and channels; for other audio its size), or
 * {"error": ...} when the file can't be read.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    volatile int cancelled;
    int threads;
} Model;

static void progress(JNIEnv *env, jclass cls, int percent) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "onNativeProgress", "(I)V");
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, percent);
}

static uint32_t le32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24); }
static uint16_t le16(const unsigned char *p) { return (uint16_t)(p[0] | (p[1] << 8)); }

JNIEXPORT void JNICALL Java_com_nortavia_app_WhisperInference_nativeInit(JNIEnv *env, jclass cls) {}

JNIEXPORT jstring JNICALL Java_com_nortavia_app_WhisperInference_nativeBackendInfo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "{\"backend\":\"stand-in (no speech engine)\",\"build\":\"standin\"}");
}

JNIEXPORT jlong JNICALL Java_com_nortavia_app_WhisperInference_nativeLoadModel(JNIEnv *env, jclass cls, jstring path, jint threads) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = access(p, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!ok) return 0;
    Model *m = calloc(1, sizeof(Model));
    m->threads = threads;
    return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_com_nortavia_app_WhisperInference_nativeUnload(JNIEnv *env, jclass cls, jlong handle) {
    free((Model *)(intptr_t)handle);
}

JNIEXPORT void JNICALL Java_com_nortavia_app_WhisperInference_nativeCancel(JNIEnv *env, jclass cls, jlong handle) {
    if (handle) ((Model *)(intptr_t)handle)->cancelled = 1;
}

JNIEXPORT jstring JNICALL Java_com_nortavia_app_WhisperInference_nativeTranscribe(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray samples, jstring language) {
    char out[256];
    if (!handle) return (*env)->NewStringUTF(env, "{\"error\":\"Model not loaded\"}");
    jsize n = (*env)->GetArrayLength(env, samples);
    progress(env, cls, 100);
    snprintf(out, sizeof out, "{\"text\":\"[%.2f s of audio at 16000 Hz]\",\"duration_ms\":%lld,\"samples\":%d}",
             n / 16000.0, (long long)n * 1000 / 16000, (int)n);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_nortavia_app_WhisperInference_nativeTranscribeFile(JNIEnv *env, jclass cls, jlong handle,
        jstring path, jstring language) {
    char out[512];
    if (!handle) return (*env)->NewStringUTF(env, "{\"error\":\"Model not loaded\"}");
    Model *m = (Model *)(intptr_t)handle;
    m->cancelled = 0;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *requested = (*env)->GetStringUTFChars(env, language, NULL);
    char lang[16] = "";
    for (size_t i = 0, n = 0; requested[i] && n + 1 < sizeof lang; i++) {
        char c = requested[i];
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-') lang[n++] = c, lang[n] = 0;
    }
    FILE *f = fopen(p, "rb");
    if (!f) {
        snprintf(out, sizeof out, "{\"error\":\"Cannot read audio file\"}");
    } else {
        progress(env, cls, 0);
        fseek(f, 0, SEEK_END);
        long size = ftell(f);
        fseek(f, 0, SEEK_SET);
        unsigned char *data = malloc(size > 0 ? (size_t)size : 1);
        size_t got = fread(data, 1, (size_t)(size > 0 ? size : 0), f);
        fclose(f);
        progress(env, cls, 50);
        uint16_t channels = 0, bits = 0;
        uint32_t rate = 0, data_bytes = 0;
        if (got >= 12 && memcmp(data, "RIFF", 4) == 0 && memcmp(data + 8, "WAVE", 4) == 0) {
            size_t pos = 12;
            while (pos + 8 <= got) {
                uint32_t chunk = le32(data + pos + 4);
                if (memcmp(data + pos, "fmt ", 4) == 0 && pos + 24 <= got) {
                    channels = le16(data + pos + 10);
                    rate = le32(data + pos + 12);
                    bits = le16(data + pos + 22);
                } else if (memcmp(data + pos, "data", 4) == 0) {
                    data_bytes = chunk;
                    if (data_bytes > got - pos - 8) data_bytes = (uint32_t)(got - pos - 8);
                }
                pos += 8 + chunk + (chunk & 1);
            }
        }
        free(data);
        if (m->cancelled) {
            snprintf(out, sizeof out, "{\"error\":\"Transcription cancelled\"}");
        } else if (rate && channels && bits) {
            long long ms = (long long)data_bytes * 1000 / ((long long)rate * channels * (bits / 8));
            snprintf(out, sizeof out,
                     "{\"text\":\"[%lld.%03lld s of speech, %u Hz, %u channel(s)]\",\"language\":\"%s\",\"duration_ms\":%lld,\"sample_rate\":%u,\"channels\":%u}",
                     ms / 1000, ms % 1000, rate, channels, lang, ms, rate, channels);
        } else {
            snprintf(out, sizeof out, "{\"text\":\"[%ld bytes of audio]\",\"language\":\"%s\",\"bytes\":%ld}", (long)got, lang, (long)got);
        }
        progress(env, cls, 100);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->ReleaseStringUTFChars(env, language, requested);
    return (*env)->NewStringUTF(env, out);
}
