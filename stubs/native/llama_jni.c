/*
 * Stand-in for the llama.cpp inference library (libllama_jni), which can't be had here.
 * It implements the JNI functions that LlamaInference declares without any model:
 *  - a model "loads" when its file exists (the mmproj variant needs both files);
 *  - generation answers from the messages it gets: the last user message back, word by word,
 *    cut at max_tokens, as the JSON LlamaInference parses;
 *  - streaming hands the same words to onToken one at a time, stops early on nativeCancel,
 *    and ends with onComplete.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct {
    volatile int cancelled;
    int ctx;
    int threads;
    int vision;
} Model;

typedef struct {
    char *data;
    size_t len, cap;
} Buf;

static void buf_put(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_puts(Buf *b, const char *s) { buf_put(b, s, strlen(s)); }

/* Appends a JSON string body, escaping quotes, backslashes and control characters. */
static void buf_put_escaped(Buf *b, const char *s, size_t n) {
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        if (c == '"' || c == '\\') {
            char e[2] = {'\\', (char)c};
            buf_put(b, e, 2);
        } else if (c < 0x20) {
            char e[8];
            snprintf(e, sizeof e, "\\u%04x", c);
            buf_puts(b, e);
        } else {
            buf_put(b, (const char *)&s[i], 1);
        }
    }
}

/* Encodes one UTF-16 unit as (modified) UTF-8, as the JVM hands strings to native code. */
static void buf_put_unit(Buf *b, unsigned u) {
    char o[3];
    if (u != 0 && u < 0x80) { o[0] = (char)u; buf_put(b, o, 1); }
    else if (u < 0x800) { o[0] = (char)(0xC0 | (u >> 6)); o[1] = (char)(0x80 | (u & 0x3F)); buf_put(b, o, 2); }
    else { o[0] = (char)(0xE0 | (u >> 12)); o[1] = (char)(0x80 | ((u >> 6) & 0x3F)); o[2] = (char)(0x80 | (u & 0x3F)); buf_put(b, o, 3); }
}

/* Reads the JSON string at *p (just after its opening quote) into out; leaves *p after the closing quote. */
static int read_string(const char **p, Buf *out) {
    const char *s = *p;
    while (*s && *s != '"') {
        if (*s == '\\') {
            s++;
            switch (*s) {
            case 'n': buf_puts(out, "\n"); break;
            case 't': buf_puts(out, "\t"); break;
            case 'r': buf_puts(out, "\r"); break;
            case 'b': buf_puts(out, "\b"); break;
            case 'f': buf_puts(out, "\f"); break;
            case 'u': {
                unsigned u = 0;
                for (int i = 1; i <= 4; i++) {
                    char h = s[i];
                    if (!h) return -1;
                    u = u * 16 + (unsigned)(h <= '9' ? h - '0' : (h | 0x20) - 'a' + 10);
                }
                buf_put_unit(out, u);
                s += 4;
                break;
            }
            case 0: return -1;
            default: buf_put(out, s, 1);
            }
            s++;
        } else {
            buf_put(out, s++, 1);
        }
    }
    if (*s != '"') return -1;
    *p = s + 1;
    return 0;
}

/*
 * Walks the messages array: for each message object, its "role" and the text of its "content"
 * (a string, or the "text" parts of an array). Keeps the last user message and counts the words
 * of all messages as prompt tokens.
 */
static int last_user_message(const char *json, Buf *last, int *prompt_words) {
    Buf role = {0}, content = {0}, key = {0}, str = {0};
    int depth = 0, in_content = 0, found = 0, expecting_value = 0;
    const char *p = json;
    *prompt_words = 0;
    buf_puts(&role, ""); buf_puts(&content, ""); buf_puts(&key, ""); buf_puts(last, "");
    while (*p) {
        char c = *p;
        if (c == '"') {
            p++;
            str.len = 0; buf_puts(&str, "");
            if (read_string(&p, &str) != 0) { found = -1; break; }
            while (*p == ' ') p++;
            if (*p == ':') { key.len = 0; buf_puts(&key, str.data); expecting_value = 1; p++; continue; }
            if (expecting_value && depth == 2 && strcmp(key.data, "role") == 0) {
                role.len = 0; buf_puts(&role, str.data);
            } else if (expecting_value && ((depth == 2 && strcmp(key.data, "content") == 0) ||
                                           (in_content && strcmp(key.data, "text") == 0))) {
                if (content.len) buf_puts(&content, " ");
                buf_puts(&content, str.data);
            }
            expecting_value = 0;
            continue;
        }
        if (c == '{' || c == '[') {
            if (depth == 2 && expecting_value && strcmp(key.data, "content") == 0) in_content = depth + 1;
            depth++;
            if (depth == 2) { role.len = 0; content.len = 0; buf_puts(&role, ""); buf_puts(&content, ""); }
            expecting_value = 0;
        } else if (c == '}' || c == ']') {
            if (in_content && depth == in_content) in_content = 0;
            if (depth == 2) {
                int in_word = 0;
                for (size_t i = 0; i < content.len; i++) {
                    int space = content.data[i] == ' ' || content.data[i] == '\n' || content.data[i] == '\t' || content.data[i] == '\r';
                    if (!space && !in_word) (*prompt_words)++;
                    in_word = !space;
                }
                if (strcmp(role.data, "user") == 0) { last->len = 0; buf_puts(last, content.data); found = 1; }
            }
            depth--;
        } else if (c == ',') {
            expecting_value = 0;
        }
        p++;
    }
    free(role.data); free(content.data); free(key.data); free(str.data);
    return found;
}

/* Splits text into words: starts[i] and lens[i]. Returns the count. */
static int split_words(const char *text, const char ***starts, int **lens) {
    int n = 0, cap = 16;
    *starts = malloc(sizeof(char *) * cap);
    *lens = malloc(sizeof(int) * cap);
    const char *p = text;
    while (*p) {
        while (*p == ' ' || *p == '\n' || *p == '\t' || *p == '\r') p++;
        if (!*p) break;
        const char *s = p;
        while (*p && *p != ' ' && *p != '\n' && *p != '\t' && *p != '\r') p++;
        if (n == cap) {
            cap *= 2;
            *starts = realloc(*starts, sizeof(char *) * cap);
            *lens = realloc(*lens, sizeof(int) * cap);
        }
        (*starts)[n] = s;
        (*lens)[n] = (int)(p - s);
        n++;
    }
    return n;
}

static int file_exists(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = access(p, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT void JNICALL Java_com_nortavia_app_LlamaInference_nativeInit(JNIEnv *env, jclass cls) {}

JNIEXPORT jstring JNICALL Java_com_nortavia_app_LlamaInference_nativeBackendInfo(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env,
        "{\"backend\":\"stand-in (no inference engine)\",\"build\":\"standin\",\"vision_compiled\":false,"
        "\"system_info\":\"native stand-in: echoes the last user message\"}");
}

static jlong load(JNIEnv *env, jstring path, jint ctx, jint threads, int vision) {
    if (!file_exists(env, path)) return 0;
    Model *m = calloc(1, sizeof(Model));
    m->ctx = ctx;
    m->threads = threads;
    m->vision = vision;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jlong JNICALL Java_com_nortavia_app_LlamaInference_nativeLoadModel(JNIEnv *env, jclass cls, jstring path, jint ctx, jint threads) {
    return load(env, path, ctx, threads, 0);
}

JNIEXPORT jlong JNICALL Java_com_nortavia_app_LlamaInference_nativeLoadModelWithMmproj(JNIEnv *env, jclass cls, jstring path, jint ctx, jint threads, jstring mmproj) {
    if (!file_exists(env, mmproj)) return 0;
    return load(env, path, ctx, threads, 1);
}

JNIEXPORT void JNICALL Java_com_nortavia_app_LlamaInference_nativeCancel(JNIEnv *env, jclass cls, jlong handle) {
    if (handle) ((Model *)(intptr_t)handle)->cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_nortavia_app_LlamaInference_nativeUnload(JNIEnv *env, jclass cls, jlong handle) {
    free((Model *)(intptr_t)handle);
}

/* Shared by both generate calls: the answer's words, or an error message. */
static const char *prepare(JNIEnv *env, jlong handle, jstring messages, Buf *text, int *prompt_words) {
    if (!handle) return "Model not loaded";
    const char *json = (*env)->GetStringUTFChars(env, messages, NULL);
    int found = last_user_message(json, text, prompt_words);
    (*env)->ReleaseStringUTFChars(env, messages, json);
    if (found < 0) return "Invalid messages JSON";
    if (found == 0) return "No user message to answer";
    ((Model *)(intptr_t)handle)->cancelled = 0;
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_nortavia_app_LlamaInference_nativeGenerate(JNIEnv *env, jclass cls, jlong handle,
        jstring messages, jfloat temperature, jint max_tokens, jint top_k, jfloat top_p, jfloat repeat_penalty) {
    Buf text = {0}, out = {0};
    int prompt_words = 0;
    const char *error = prepare(env, handle, messages, &text, &prompt_words);
    if (error) {
        buf_puts(&out, "{\"error\":\"");
        buf_put_escaped(&out, error, strlen(error));
        buf_puts(&out, "\"}");
    } else {
        const char **starts; int *lens;
        int n = split_words(text.data, &starts, &lens);
        int keep = (max_tokens > 0 && max_tokens < n) ? max_tokens : n;
        buf_puts(&out, "{\"text\":\"");
        for (int i = 0; i < keep; i++) {
            if (i) buf_puts(&out, " ");
            buf_put_escaped(&out, starts[i], (size_t)lens[i]);
        }
        char tail[160];
        snprintf(tail, sizeof tail, "\",\"tokens_generated\":%d,\"tokens_prompt\":%d,\"finish_reason\":\"%s\"}",
                 keep, prompt_words, keep < n ? "length" : "stop");
        buf_puts(&out, tail);
        free(starts); free(lens);
    }
    jstring result = (*env)->NewStringUTF(env, out.data);
    free(text.data); free(out.data);
    return result;
}

JNIEXPORT void JNICALL Java_com_nortavia_app_LlamaInference_nativeGenerateStreaming(JNIEnv *env, jclass cls, jlong handle,
        jstring messages, jfloat temperature, jint max_tokens, jint top_k, jfloat top_p, jfloat repeat_penalty, jobject listener) {
    jclass lc = (*env)->GetObjectClass(env, listener);
    jmethodID on_token = (*env)->GetMethodID(env, lc, "onToken", "(Ljava/lang/String;)V");
    jmethodID on_complete = (*env)->GetMethodID(env, lc, "onComplete", "(Ljava/lang/String;IILjava/lang/String;)V");
    jmethodID on_error = (*env)->GetMethodID(env, lc, "onError", "(Ljava/lang/String;)V");
    Buf text = {0};
    int prompt_words = 0;
    const char *error = prepare(env, handle, messages, &text, &prompt_words);
    if (error) {
        (*env)->CallVoidMethod(env, listener, on_error, (*env)->NewStringUTF(env, error));
        free(text.data);
        return;
    }
    Model *m = (Model *)(intptr_t)handle;
    const char **starts; int *lens;
    int n = split_words(text.data, &starts, &lens);
    int limit = (max_tokens > 0 && max_tokens < n) ? max_tokens : n;
    int sent = 0;
    const char *reason = limit < n ? "length" : "stop";
    for (; sent < limit; sent++) {
        if (m->cancelled) { reason = "cancelled"; break; }
        usleep(10000); /* the time a real model spends on a token */
        Buf piece = {0};
        if (sent) buf_puts(&piece, " ");
        buf_put(&piece, starts[sent], (size_t)lens[sent]);
        jstring js = (*env)->NewStringUTF(env, piece.data);
        (*env)->CallVoidMethod(env, listener, on_token, js);
        (*env)->DeleteLocalRef(env, js);
        free(piece.data);
        if ((*env)->ExceptionCheck(env)) break;
    }
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, listener, on_complete, NULL, sent, prompt_words, (*env)->NewStringUTF(env, reason));
    }
    free(starts); free(lens); free(text.data);
}
