/* Writes a byte buffer to a file for co.garlador.garlador.Buffer. */
#include <jni.h>
#include <stdio.h>

static void throw_runtime(JNIEnv *env, const char *what, const char *path)
{
    char msg[512];
    snprintf(msg, sizeof(msg), "Could not %s %s", what, path);
    jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_Buffer_native_1push(JNIEnv *env, jobject thiz,
                                              jbyteArray data, jstring pathString,
                                              jint dataLength)
{
    const char *path = (*env)->GetStringUTFChars(env, pathString, NULL);
    if (path == NULL)
        return;

    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        throw_runtime(env, "open", path);
        (*env)->ReleaseStringUTFChars(env, pathString, path);
        return;
    }

    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    size_t written = fwrite(bytes, 1, (size_t)dataLength, f);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);

    /* fclose flushes, so a failing close is a failed write too */
    if (fclose(f) != 0 || written != (size_t)dataLength)
        throw_runtime(env, "write", path);

    (*env)->ReleaseStringUTFChars(env, pathString, path);
}
