/* Plain stand-in for the device/Unity renderer side of screen capture, used
 * so that the project's code can run. It does no real GPU read-back: frames
 * are drawn here in memory. */
#include <jni.h>

#define WIDTH 96
#define HEIGHT 64

static int captureThreadReady = 0;
static jmethodID renderThreadInit = NULL;
static int frameCounter = 0;

JNIEXPORT void JNICALL
Java_co_garlador_garlador_ScreenCapture_native_1initializeScreenCapture(JNIEnv *env, jobject thiz,
                                                                        jint width,
                                                                        jint height)
{
    /* nothing to set up in the stand-in */
}

JNIEXPORT jintArray JNICALL
Java_co_garlador_garlador_UnityScreenCapture_native_1getSize(JNIEnv *env, jobject thiz)
{
    jint size[2] = { WIDTH, HEIGHT };
    jintArray result = (*env)->NewIntArray(env, 2);
    if (result != NULL)
        (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_UnityScreenCapture_native_1initBackgroundCaptureThread(JNIEnv *env,
                                                                                 jobject thiz)
{
    /* no EGL work here, just remember it was done */
    captureThreadReady = 1;
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_UnityScreenCapture_native_1setRenderThreadInitMethod(JNIEnv *env,
                                                                               jobject thiz)
{
    /* a real engine calls this from its render thread; the stand-in only keeps it */
    jclass cls = (*env)->GetObjectClass(env, thiz);
    renderThreadInit = (*env)->GetMethodID(env, cls, "initializeRenderThread", "()V");
}

JNIEXPORT jbyteArray JNICALL
Java_co_garlador_garlador_UnityScreenCapture_native_1readFrame(JNIEnv *env, jobject thiz,
                                                               jbyteArray data)
{
    if (data == NULL || (*env)->GetArrayLength(env, data) < WIDTH * HEIGHT * 4)
        return (*env)->NewByteArray(env, 0);

    /* background colour follows the frame counter, a white bar moves 3 px a frame */
    unsigned char bgR = (unsigned char)(frameCounter * 8);
    unsigned char bgG = 64;
    unsigned char bgB = (unsigned char)(255 - bgR);
    int barX = (frameCounter * 3) % WIDTH;

    jbyte *px = (*env)->GetByteArrayElements(env, data, NULL);
    for (int y = 0; y < HEIGHT; y++) {
        for (int x = 0; x < WIDTH; x++) {
            jbyte *p = px + (y * WIDTH + x) * 4;
            int bar = x >= barX && x < barX + 8;
            p[0] = (jbyte)(bar ? 255 : bgR);
            p[1] = (jbyte)(bar ? 255 : bgG);
            p[2] = (jbyte)(bar ? 255 : bgB);
            p[3] = (jbyte)255;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, px, 0);

    frameCounter++;
    return data;
}
