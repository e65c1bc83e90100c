/*
 * Stand-in for the native speech engine that VoiceEngine loads (library "fendano"; the
 * "onnxruntime" and "sherpa-onnx-c-api" libraries it also loads are built empty beside it).
 * It recognizes nothing. vadProcess reports speech while a 512-sample window is loud (RMS);
 * transcribe answers as the engine does, with a JSON object {"text","reason","confidence"}
 * whose text is whatever the file "heard.txt" in the models' folder (the app's files folder)
 * holds: reason "ok" and confidence 1, or reason "unclear" with no such file.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char dir[4096]; } Engine;

JNIEXPORT jlong JNICALL Java_il_fendano_app_VoiceEngine_load(JNIEnv *env, jclass cls, jstring dir) {
    Engine *engine = calloc(1, sizeof(Engine));
    if (engine == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(engine->dir, sizeof(engine->dir), "%s", path);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    return (jlong) (intptr_t) engine;
}

JNIEXPORT void JNICALL Java_il_fendano_app_VoiceEngine_setPrompt(JNIEnv *env, jclass cls, jlong handle, jstring prompt) {}

JNIEXPORT jlong JNICALL Java_il_fendano_app_VoiceEngine_vadLoad(JNIEnv *env, jclass cls, jstring path) {
    return 1;
}

/* Speech probability of one window: 0.95 when its RMS reaches -30 dBFS, else 0.02. */
JNIEXPORT jfloat JNICALL Java_il_fendano_app_VoiceEngine_vadProcess(JNIEnv *env, jclass cls, jlong handle, jshortArray window) {
    jsize count = (*env)->GetArrayLength(env, window);
    jshort *samples = (*env)->GetShortArrayElements(env, window, NULL);
    double sum = 0;
    for (jsize i = 0; i < count; i++) sum += (samples[i] / 32768.0) * (samples[i] / 32768.0);
    (*env)->ReleaseShortArrayElements(env, window, samples, JNI_ABORT);
    double rms = count > 0 ? sqrt(sum / count) : 0;
    return rms >= 0.0316 ? 0.95f : 0.02f;
}

JNIEXPORT void JNICALL Java_il_fendano_app_VoiceEngine_vadReset(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT void JNICALL Java_il_fendano_app_VoiceEngine_vadFree(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT void JNICALL Java_il_fendano_app_VoiceEngine_cancelDecode(JNIEnv *env, jclass cls, jlong handle) {}

JNIEXPORT void JNICALL Java_il_fendano_app_VoiceEngine_free(JNIEnv *env, jclass cls, jlong handle) {
    free((Engine *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_il_fendano_app_VoiceEngine_prepareDecode(JNIEnv *env, jclass cls, jlong handle) {
    return 1;
}

JNIEXPORT jstring JNICALL Java_il_fendano_app_VoiceEngine_transcribe(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray samples, jlong prepared, jboolean confirmationExpected) {
    Engine *engine = (Engine *) (intptr_t) handle;
    char path[4200];
    snprintf(path, sizeof(path), "%s/heard.txt", engine->dir);
    FILE *file = fopen(path, "rb");
    if (file == NULL) return (*env)->NewStringUTF(env, "{\"text\":\"\",\"reason\":\"unclear\",\"confidence\":0}");
    char text[2048];
    size_t length = fread(text, 1, sizeof(text) - 1, file);
    fclose(file);
    text[length] = 0;
    while (length > 0 && (text[length - 1] == '\n' || text[length - 1] == '\r')) text[--length] = 0;
    /* JSON string escaping: quotes and backslashes escaped, other control characters dropped. */
    char json[4200];
    size_t out = snprintf(json, sizeof(json), "{\"text\":\"");
    for (size_t i = 0; i < length && out < sizeof(json) - 64; i++) {
        unsigned char c = (unsigned char) text[i];
        if (c == '"' || c == '\\') json[out++] = '\\';
        if (c >= 0x20) json[out++] = (char) c;
    }
    snprintf(json + out, sizeof(json) - out, "\",\"reason\":\"ok\",\"confidence\":1}");
    return (*env)->NewStringUTF(env, json);
}
