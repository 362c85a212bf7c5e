/*
 * Stand-in for the NativeSenderManager library, the maker's sender engine behind
 * com.pelvara.chromesender.SenderManager, which can't be had. It implements every native method
 * SenderManager declares and speaks a plain text protocol of its own with the receiver stand-in
 * (stubs/java/receiver/ReceiverStandIn.java) over the WebSocket that Java opens for it (WsClient).
 *
 * Protocol: one WebSocket text message is one line "verb arg1|arg2|...". In an argument '%', '|',
 * CR and LF are written as %25, %7C, %0D and %0A.
 *
 * Sender -> receiver (one per native call):
 *   hello name|id          on open          login code            nativeSetLoginCode
 *   sync_config            nativeSyncConfig update_info type|value nativeUpdateSenderInfo
 *   stream_start type      nativeStartStream stream_stop          nativeStopStream
 *   control action|index|value              nativeControlStream (index -1: none)
 *   files n|path1|...      nativeSendFilePaths install_file path  nativeSendInstallFilePath
 *   video_url url          nativeSetVideoStreamingUrl
 *   remote_view_start / remote_view_stop / remote_view_surface / remote_control_start /
 *   remote_control_stop, touch type|x|y|id, mouse type|x|y|button, keyboard type|key,
 *   remote_command cmd, remote_text text, bye (nativeDisconnect),
 *   capture_started ok / capture_stopped    from the capturer observer handed to Java
 * Receiver -> sender (each becomes the SenderManager callback of the same meaning):
 *   password_require length, auth_result r, connect_result accept|name_or_reason, config json,
 *   server_state Lock|UnLock, stream_open_ok client|fileshare|n|type1|..., stream_open_fail
 *   client|code, stream_closed client, stream_start_result session|ok, stream_stop_result
 *   session|ok, stream_state session|state|reason|value, remote_view_start_result
 *   id|url|ok|width|height, remote_view_stop_result id|ok, files_progress percent, files_done,
 *   remote_control_command cmd, remote_control_setup (13 values), moderation_control
 *   action|permission, moderation_role role
 *
 * Threads: each native method works on the JNIEnv of the thread that calls it and calls Java
 * back on that same thread; WebSocket events arrive on the client's read thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_RECEIVER_PORT 9020

enum { WS_IDLE, WS_CONNECTING, WS_OPEN, WS_CLOSED };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_manager;          /* global ref to the SenderManager */
static jclass g_observer_class;    /* org.webrtc.NativeCapturerObserver */
static jobject g_observer;         /* the one observer handed out */
static int g_state = WS_IDLE;
static int g_close_asked;          /* set by nativeDisconnect for the close it starts */
static char *g_user_name;
static char *g_sender_id;
static int g_remote_width, g_remote_height;

/* ---- small growable text buffer ---- */
typedef struct { char *s; size_t len, cap; } buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 64;
        while (b->len + n + 1 > cap) cap *= 2;
        char *p = realloc(b->s, cap);
        if (!p) return;
        b->s = p;
        b->cap = cap;
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
}

static void buf_str(buf_t *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_arg(buf_t *b, const char *s) {
    for (; s && *s; s++) {
        switch (*s) {
            case '%': buf_str(b, "%25"); break;
            case '|': buf_str(b, "%7C"); break;
            case '\n': buf_str(b, "%0A"); break;
            case '\r': buf_str(b, "%0D"); break;
            default: buf_add(b, s, 1);
        }
    }
}

static void buf_int(buf_t *b, long v) {
    char n[24];
    snprintf(n, sizeof n, "%ld", v);
    buf_str(b, n);
}

static char *dup_str(const char *s) {
    char *d = malloc(strlen(s) + 1);
    if (d) strcpy(d, s);
    return d;
}

/* Copies a Java string to a malloc'd modified-UTF-8 C string ("" for null). */
static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return dup_str("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return dup_str("");
    char *d = dup_str(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static int get_state(void) {
    pthread_mutex_lock(&g_lock);
    int s = g_state;
    pthread_mutex_unlock(&g_lock);
    return s;
}

/* ---- calls into SenderManager ---- */
static int call_int(JNIEnv *env, const char *name, const char *sig, ...) {
    if (!g_manager) return -1;
    jclass cls = (*env)->GetObjectClass(env, g_manager);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!m) return -1; /* NoSuchMethodError stays pending for Java */
    va_list ap;
    va_start(ap, sig);
    jint r = (*env)->CallIntMethodV(env, g_manager, m, ap);
    va_end(ap);
    return (*env)->ExceptionCheck(env) ? -1 : r;
}

static int call_with_string(JNIEnv *env, const char *name, const char *c) {
    jstring s = (*env)->NewStringUTF(env, c);
    if (!s) return -1;
    int r = call_int(env, name, "(Ljava/lang/String;)I", s);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

/* Sends one finished line to the receiver; only while the socket is open. */
static int send_line(JNIEnv *env, buf_t *b) {
    int r = -1;
    if (b->s && get_state() == WS_OPEN) r = call_with_string(env, "onWsSend", b->s);
    free(b->s);
    return r;
}

/* Sends "verb a|b|c" built from a format: 's' string, 'i' int. */
static int send_msg(JNIEnv *env, const char *verb, const char *fmt, ...) {
    buf_t b = {0};
    buf_str(&b, verb);
    va_list ap;
    va_start(ap, fmt);
    for (int i = 0; fmt[i]; i++) {
        buf_str(&b, i ? "|" : " ");
        if (fmt[i] == 's') buf_arg(&b, va_arg(ap, const char *));
        else buf_int(&b, va_arg(ap, int));
    }
    va_end(ap);
    return send_line(env, &b);
}

static int send_jstring(JNIEnv *env, const char *verb, jstring value) {
    char *c = jstr(env, value);
    int r = send_msg(env, verb, "s", c);
    free(c);
    return r;
}

/* ---- incoming messages ---- */
static int hex(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

static void unescape(char *s) {
    char *o = s;
    for (; *s; s++) {
        if (*s == '%' && hex(s[1]) >= 0 && hex(s[2]) >= 0) {
            *o++ = (char) (hex(s[1]) * 16 + hex(s[2]));
            s += 2;
        } else {
            *o++ = *s;
        }
    }
    *o = 0;
}

/* Splits "verb a|b" in place; returns the argument count, args[] point into line. */
static int split(char *line, char **verb, char **args, int max) {
    int n = 0;
    char *sp = strchr(line, ' ');
    *verb = line;
    if (!sp) return 0;
    *sp = 0;
    char *p = sp + 1;
    while (n < max) {
        char *bar = strchr(p, '|');
        if (bar) *bar = 0;
        unescape(p);
        args[n++] = p;
        if (!bar) break;
        p = bar + 1;
    }
    return n;
}

#define ARG_INT(i) ((i) < argc ? atoi(args[i]) : 0)
#define ARG_BOOL(i) ((jboolean) (ARG_INT(i) != 0))
#define ARG_STR(i) ((i) < argc ? args[i] : "")

static int dispatch(JNIEnv *env, const char *verb, char **args, int argc) {
    if (!strcmp(verb, "password_require"))
        return call_int(env, "onPasswordRequire", "(I)I", ARG_INT(0));
    if (!strcmp(verb, "auth_result"))
        return call_int(env, "onAuthResult", "(I)I", ARG_INT(0));
    if (!strcmp(verb, "connect_result")) {
        jstring s = (*env)->NewStringUTF(env, ARG_STR(1));
        int r = call_int(env, "onConnectResult", "(ZLjava/lang/String;)I", ARG_BOOL(0), s);
        (*env)->DeleteLocalRef(env, s);
        return r;
    }
    if (!strcmp(verb, "config"))
        return call_with_string(env, "onConfigSyncResult", ARG_STR(0));
    if (!strcmp(verb, "server_state"))
        return call_with_string(env, "onServerStateSyncResult", ARG_STR(0));
    if (!strcmp(verb, "stream_open_ok")) {
        int n = ARG_INT(2);
        if (n < 0 || n > argc - 3) n = argc > 3 ? argc - 3 : 0;
        jclass str = (*env)->FindClass(env, "java/lang/String");
        jobjectArray types = (*env)->NewObjectArray(env, n, str, NULL);
        if (!types) return -1;
        for (int i = 0; i < n; i++) {
            jstring t = (*env)->NewStringUTF(env, args[3 + i]);
            (*env)->SetObjectArrayElement(env, types, i, t);
            (*env)->DeleteLocalRef(env, t);
        }
        int r = call_int(env, "onStreamingOpenSuccess", "(IZI[Ljava/lang/String;)I",
                         ARG_INT(0), ARG_BOOL(1), n, types);
        (*env)->DeleteLocalRef(env, types);
        (*env)->DeleteLocalRef(env, str);
        return r;
    }
    if (!strcmp(verb, "stream_open_fail")) {
        jstring s = (*env)->NewStringUTF(env, ARG_STR(1));
        int r = call_int(env, "onStreamingOpenFailure", "(ILjava/lang/String;)I", ARG_INT(0), s);
        (*env)->DeleteLocalRef(env, s);
        return r;
    }
    if (!strcmp(verb, "stream_closed"))
        return call_int(env, "onStreamingClosed", "(I)I", ARG_INT(0));
    if (!strcmp(verb, "stream_start_result"))
        return call_int(env, "onStreamingStartResult", "(IZ)I", ARG_INT(0), ARG_BOOL(1));
    if (!strcmp(verb, "stream_stop_result"))
        return call_int(env, "onStreamingStopResult", "(IZ)I", ARG_INT(0), ARG_BOOL(1));
    if (!strcmp(verb, "stream_state")) {
        jstring s = (*env)->NewStringUTF(env, ARG_STR(3));
        int r = call_int(env, "onStreamingStateNotify", "(IIILjava/lang/String;)I",
                         ARG_INT(0), ARG_INT(1), ARG_INT(2), s);
        (*env)->DeleteLocalRef(env, s);
        return r;
    }
    if (!strcmp(verb, "remote_view_start_result")) {
        pthread_mutex_lock(&g_lock);
        g_remote_width = ARG_INT(3);
        g_remote_height = ARG_INT(4);
        pthread_mutex_unlock(&g_lock);
        jstring s = (*env)->NewStringUTF(env, ARG_STR(1));
        int r = call_int(env, "onRemoteStreamingStartResult", "(ILjava/lang/String;Z)I",
                         ARG_INT(0), s, ARG_BOOL(2));
        (*env)->DeleteLocalRef(env, s);
        return r;
    }
    if (!strcmp(verb, "remote_view_stop_result"))
        return call_int(env, "onRemoteStreamingStopResult", "(IZ)I", ARG_INT(0), ARG_BOOL(1));
    if (!strcmp(verb, "files_progress"))
        return call_int(env, "onReceiveFilesProgress", "(I)I", ARG_INT(0));
    if (!strcmp(verb, "files_done"))
        return call_int(env, "onReceiveFilesDone", "()I");
    if (!strcmp(verb, "remote_control_command"))
        return call_int(env, "onReceiveRemoteControlCommand", "(I)I", ARG_INT(0));
    if (!strcmp(verb, "remote_control_setup"))
        return call_int(env, "onRemoteControlSetupResult", "(IIZZZZZZZZZII)I",
                        ARG_INT(0), ARG_INT(1), ARG_BOOL(2), ARG_BOOL(3), ARG_BOOL(4),
                        ARG_BOOL(5), ARG_BOOL(6), ARG_BOOL(7), ARG_BOOL(8), ARG_BOOL(9),
                        ARG_BOOL(10), ARG_INT(11), ARG_INT(12));
    if (!strcmp(verb, "moderation_control"))
        return call_int(env, "onModerationRequestControl", "(II)I", ARG_INT(0), ARG_INT(1));
    if (!strcmp(verb, "moderation_role"))
        return call_int(env, "onModerationRoleChangeResult", "(I)I", ARG_INT(0));
    fprintf(stderr, "NativeSenderManager: unknown message '%s'\n", verb);
    return -1;
}

/* ---- SenderManager natives ---- */
#define NATIVE(name) JNICALL Java_com_pelvara_chromesender_SenderManager_##name

/* Socket events of a SenderManager other than the current one (an earlier service's) are
 * dropped, so they cannot change the current connection. */
static int is_current(JNIEnv *env, jobject thiz) {
    return g_manager && (*env)->IsSameObject(env, thiz, g_manager);
}

JNIEXPORT jint NATIVE(nativeInit)(JNIEnv *env, jobject thiz) {
    jclass obs = (*env)->FindClass(env, "org/webrtc/NativeCapturerObserver");
    if (!obs) return -1;
    pthread_mutex_lock(&g_lock);
    if (g_manager) (*env)->DeleteGlobalRef(env, g_manager);
    g_manager = (*env)->NewGlobalRef(env, thiz);
    if (!g_observer_class) g_observer_class = (*env)->NewGlobalRef(env, obs);
    g_state = WS_IDLE;
    pthread_mutex_unlock(&g_lock);
    (*env)->DeleteLocalRef(env, obs);
    return 0;
}

JNIEXPORT jint NATIVE(nativeDeinit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (g_manager) (*env)->DeleteGlobalRef(env, g_manager);
    if (g_observer) (*env)->DeleteGlobalRef(env, g_observer);
    g_manager = NULL;
    g_observer = NULL;
    g_state = WS_IDLE;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* The receiver's port: system property receiver.port, else 9020. */
static int receiver_port(JNIEnv *env) {
    int port = DEFAULT_RECEIVER_PORT;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    if (!sys) return port;
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "receiver.port");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    if (v) {
        char *c = jstr(env, v);
        int p = atoi(c);
        if (p > 0 && p < 65536) port = p;
        free(c);
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, sys);
    return port;
}

/* Called as nativeConnect(room address, user name, sender id) by SenderService. */
JNIEXPORT jint NATIVE(nativeConnect)(JNIEnv *env, jobject thiz, jstring address, jstring userName,
                                     jstring senderId) {
    char *addr = jstr(env, address);
    char *name = jstr(env, userName);
    char *id = jstr(env, senderId);
    pthread_mutex_lock(&g_lock);
    free(g_user_name);
    free(g_sender_id);
    g_user_name = name;
    g_sender_id = id;
    g_state = WS_CONNECTING;
    g_close_asked = 0;
    g_remote_width = g_remote_height = 0;
    pthread_mutex_unlock(&g_lock);

    char url[512];
    snprintf(url, sizeof url, "ws://%s:%d/", addr, receiver_port(env));
    free(addr);
    return call_with_string(env, "onWsConnect", url);
}

JNIEXPORT jint NATIVE(nativeDisconnect)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    int state = g_state;
    if (state == WS_OPEN || state == WS_CONNECTING) g_close_asked = 1;
    pthread_mutex_unlock(&g_lock);
    if (state != WS_OPEN && state != WS_CONNECTING) return -1;
    send_msg(env, "bye", "");
    return call_int(env, "onWsClose", "()I");
}

JNIEXPORT jint NATIVE(nativeOnWsOpen)(JNIEnv *env, jobject thiz) {
    if (!is_current(env, thiz)) return -1;
    pthread_mutex_lock(&g_lock);
    g_state = WS_OPEN;
    char *name = dup_str(g_user_name ? g_user_name : "");
    char *id = dup_str(g_sender_id ? g_sender_id : "");
    pthread_mutex_unlock(&g_lock);
    int r = send_msg(env, "hello", "ss", name, id);
    free(name);
    free(id);
    return r;
}

/* A close nobody asked for, after the socket was open, is reported as a connection error.
 * A failure before open reaches Java as the client's error (onWsErrorFromJava) already. */
static jint ws_closed(JNIEnv *env) {
    pthread_mutex_lock(&g_lock);
    int report = g_state == WS_OPEN && !g_close_asked;
    if (g_state != WS_IDLE) g_state = WS_CLOSED;
    pthread_mutex_unlock(&g_lock);
    if (report) return call_int(env, "onWsError", "()I");
    return 0;
}

JNIEXPORT jint NATIVE(nativeOnWsClose)(JNIEnv *env, jobject thiz) {
    return is_current(env, thiz) ? ws_closed(env) : -1;
}

JNIEXPORT jint NATIVE(nativeOnWsError)(JNIEnv *env, jobject thiz) {
    return is_current(env, thiz) ? ws_closed(env) : -1;
}

JNIEXPORT jint NATIVE(nativeOnWsMessage)(JNIEnv *env, jobject thiz, jstring message) {
    if (!is_current(env, thiz)) return -1;
    char *line = jstr(env, message);
    char *verb, *args[64];
    int argc = split(line, &verb, args, 64);
    int r = dispatch(env, verb, args, argc);
    free(line);
    return r;
}

JNIEXPORT jint NATIVE(nativeSetLoginCode)(JNIEnv *env, jobject thiz, jstring code) {
    return send_jstring(env, "login", code);
}

JNIEXPORT jint NATIVE(nativeSyncConfig)(JNIEnv *env, jobject thiz) {
    return send_msg(env, "sync_config", "");
}

JNIEXPORT jint NATIVE(nativeUpdateSenderInfo)(JNIEnv *env, jobject thiz, jint type, jstring value) {
    char *v = jstr(env, value);
    int r = send_msg(env, "update_info", "is", type, v);
    free(v);
    return r;
}

/* SenderService passes the stream type first; the recorder is not used by this stand-in. */
JNIEXPORT jint NATIVE(nativeStartStream)(JNIEnv *env, jobject thiz, jint type, jobject recorder) {
    return send_msg(env, "stream_start", "i", type);
}

JNIEXPORT jint NATIVE(nativeStopStream)(JNIEnv *env, jobject thiz) {
    return send_msg(env, "stream_stop", "");
}

JNIEXPORT jint NATIVE(nativeStartRemoteView)(JNIEnv *env, jobject thiz) {
    return send_msg(env, "remote_view_start", "");
}

JNIEXPORT jint NATIVE(nativeStopRemoteView)(JNIEnv *env, jobject thiz) {
    return send_msg(env, "remote_view_stop", "");
}

JNIEXPORT jint NATIVE(nativeStartRemoteControl)(JNIEnv *env, jobject thiz) {
    return send_msg(env, "remote_control_start", "");
}

JNIEXPORT jint NATIVE(nativeStopRemoteControl)(JNIEnv *env, jobject thiz) {
    return send_msg(env, "remote_control_stop", "");
}

JNIEXPORT jint NATIVE(nativeSetVideoStreamingUrl)(JNIEnv *env, jobject thiz, jstring url) {
    return send_jstring(env, "video_url", url);
}

/* The receiver's screen size from its last remote-view start result, as {width, height}. */
JNIEXPORT jintArray NATIVE(nativeSetRemoteViewSurface)(JNIEnv *env, jobject thiz, jobject surface) {
    pthread_mutex_lock(&g_lock);
    jint size[2] = {g_remote_width, g_remote_height};
    pthread_mutex_unlock(&g_lock);
    send_msg(env, "remote_view_surface", "ii", size[0], size[1]);
    jintArray a = (*env)->NewIntArray(env, 2);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 2, size);
    return a;
}

/* SenderBinder passes (event, x, y, id) and (event, x, y, button). */
JNIEXPORT jint NATIVE(nativeSendControlSimulatorTouchEvent)(JNIEnv *env, jobject thiz, jint type,
                                                            jint x, jint y, jint id) {
    return send_msg(env, "touch", "iiii", type, x, y, id);
}

JNIEXPORT jint NATIVE(nativeSendControlSimulatorMouseEvent)(JNIEnv *env, jobject thiz, jint type,
                                                            jint x, jint y, jint button) {
    return send_msg(env, "mouse", "iiii", type, x, y, button);
}

JNIEXPORT jint NATIVE(nativeSenderControlSimulatorRemoteCommandEvent)(JNIEnv *env, jobject thiz,
                                                                      jint command) {
    return send_msg(env, "remote_command", "i", command);
}

JNIEXPORT jint NATIVE(nativeSenderControlSimulatorRemoteTextEvent)(JNIEnv *env, jobject thiz,
                                                                   jstring text) {
    return send_jstring(env, "remote_text", text);
}

JNIEXPORT jint NATIVE(nativeSendControlSimulatorKeyboardEvent)(JNIEnv *env, jobject thiz,
                                                               jint type, jint key) {
    return send_msg(env, "keyboard", "ii", type, key);
}

/* SenderBinder passes (action, file index, value). */
JNIEXPORT jint NATIVE(nativeControlStream)(JNIEnv *env, jobject thiz, jint action, jint index,
                                           jstring value) {
    char *v = jstr(env, value);
    int r = send_msg(env, "control", "iis", action, index, v);
    free(v);
    return r;
}

JNIEXPORT jint NATIVE(nativeSendFilePaths)(JNIEnv *env, jobject thiz, jobjectArray paths) {
    jsize n = paths ? (*env)->GetArrayLength(env, paths) : 0;
    buf_t b = {0};
    buf_str(&b, "files ");
    buf_int(&b, n);
    for (jsize i = 0; i < n; i++) {
        jstring p = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        char *c = jstr(env, p);
        buf_str(&b, "|");
        buf_arg(&b, c);
        free(c);
        (*env)->DeleteLocalRef(env, p);
    }
    return send_line(env, &b);
}

JNIEXPORT jint NATIVE(nativeSendInstallFilePath)(JNIEnv *env, jobject thiz, jstring path) {
    return send_jstring(env, "install_file", path);
}

/* The observer the screen capturer reports to; one instance, made on first request. */
JNIEXPORT jobject NATIVE(nativeGetJavaVideoCapturerObserver)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    if (!g_observer && g_observer_class) {
        jmethodID ctor = (*env)->GetMethodID(env, g_observer_class, "<init>", "()V");
        jobject o = ctor ? (*env)->NewObject(env, g_observer_class, ctor) : NULL;
        if (o) {
            g_observer = (*env)->NewGlobalRef(env, o);
            (*env)->DeleteLocalRef(env, o);
        }
    }
    jobject r = g_observer ? (*env)->NewLocalRef(env, g_observer) : NULL;
    pthread_mutex_unlock(&g_lock);
    return r;
}

/* ---- org.webrtc.NativeCapturerObserver natives: capture state goes to the receiver ---- */
JNIEXPORT void JNICALL Java_org_webrtc_NativeCapturerObserver_onCapturerStarted(JNIEnv *env,
                                                                                jobject thiz,
                                                                                jboolean ok) {
    send_msg(env, "capture_started", "i", ok ? 1 : 0);
}

JNIEXPORT void JNICALL Java_org_webrtc_NativeCapturerObserver_onCapturerStopped(JNIEnv *env,
                                                                                jobject thiz) {
    send_msg(env, "capture_stopped", "");
}
