/*
 * Stand-in for the game's native engine (libgame). The real engine is not part of this source
 * and is not rebuilt: this plain stand-in implements the nine BFSEngine natives, reports each
 * call it gets through android.util.Log (tag "libgame"), calls BridgeDelegate.onGameReady()
 * from nativeCreate and again from nativeResume (a running engine is ready again for a new
 * activity), and answers a Back key-up with BridgeDelegate.shouldExit(). It draws and
 * plays nothing.
 */
#include <jni.h>
#include <stdio.h>

#define BRIDGE "com/eltanix/android/ninjumpdeluxe/BridgeDelegate"

static void report(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "libgame"), (*env)->NewStringUTF(env, text));
}

static void bridge(JNIEnv *env, const char *method)
{
    jclass delegate = (*env)->FindClass(env, BRIDGE);
    (*env)->CallStaticVoidMethod(env, delegate, (*env)->GetStaticMethodID(env, delegate, method, "()V"));
}

/* Copies a Java string for the report; null gives "". */
static void utf(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *chars;
    out[0] = 0;
    if (s == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Reports a call that takes three strings. */
static void report_strings(JNIEnv *env, const char *call, jstring s0, jstring s1, jstring s2)
{
    char a[256], b[256], c[256], text[800];
    utf(env, s0, a, sizeof a);
    utf(env, s1, b, sizeof b);
    utf(env, s2, c, sizeof c);
    snprintf(text, sizeof text, "%s(%s, %s, %s)", call, a, b, c);
    report(env, text);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeCreate(JNIEnv *env, jclass cls, jint x, jint y)
{
    char text[64];
    snprintf(text, sizeof text, "nativeCreate(%d, %d)", (int) x, (int) y);
    report(env, text);
    bridge(env, "onGameReady");
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeResume(JNIEnv *env, jclass cls)
{
    report(env, "nativeResume()");
    bridge(env, "onGameReady");
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeSuspend(JNIEnv *env, jclass cls)
{
    report(env, "nativeSuspend()");
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeSurfaceChanged(JNIEnv *env, jclass cls, jint width, jint height)
{
    char text[64];
    snprintf(text, sizeof text, "nativeSurfaceChanged(%d, %d)", (int) width, (int) height);
    report(env, text);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeUpdate(JNIEnv *env, jclass cls)
{
    report(env, "nativeUpdate()");
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnTouchEvent(JNIEnv *env, jclass cls, jint type, jint id, jfloat x, jfloat y, jlong dt)
{
    char text[128];
    snprintf(text, sizeof text, "nativeOnTouchEvent(%d, %d, %.1f, %.1f, %lld)", (int) type, (int) id, (double) x, (double) y, (long long) dt);
    report(env, text);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnKeyEvent(JNIEnv *env, jclass cls, jint type, jint keyCode, jlong dt)
{
    char text[128];
    snprintf(text, sizeof text, "nativeOnKeyEvent(%d, %d, %lld)", (int) type, (int) keyCode, (long long) dt);
    report(env, text);
    /* Back released: the game asks to leave */
    if (type == 1 && keyCode == 0)
        bridge(env, "shouldExit");
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnPlatformEvent(JNIEnv *env, jclass cls, jstring name, jstring param0, jstring param1)
{
    report_strings(env, "nativeOnPlatformEvent", name, param0, param1);
}

JNIEXPORT void JNICALL Java_com_eltanix_android_engine_app_BFSEngine_nativeOnAsyncCallback(JNIEnv *env, jclass cls, jstring param0, jstring param1, jstring param2)
{
    report_strings(env, "nativeOnAsyncCallback", param0, param1, param2);
}
