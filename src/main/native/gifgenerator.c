/* Animated GIF writer for co.garlador.garlador.GifGenerator, using giflib.
 * The Java class keeps no handle, so one GIF in progress lives here. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <gif_lib.h>

static GifFileType *gif = NULL;
static int failed = 0;

JNIEXPORT void JNICALL
Java_co_garlador_garlador_GifGenerator_native_1initializeGif(JNIEnv *env, jobject thiz,
                                                             jint width, jint height,
                                                             jstring path)
{
    /* drop a GIF that was never persisted */
    if (gif != NULL)
        EGifCloseFile(gif, NULL);
    gif = NULL;
    failed = 0;

    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL) {
        failed = 1;
        return;
    }
    int err;
    gif = EGifOpenFileName(name, false, &err);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (gif == NULL) {
        failed = 1;
        return;
    }

    EGifSetGifVersion(gif, true);
    if (EGifPutScreenDesc(gif, width, height, 8, 0, NULL) == GIF_ERROR) {
        failed = 1;
        return;
    }

    /* NETSCAPE2.0 extension: loop count 0 = loop forever */
    unsigned char loop[3] = { 1, 0, 0 };
    if (EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_ERROR
        || EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_ERROR
        || EGifPutExtensionBlock(gif, 3, loop) == GIF_ERROR
        || EGifPutExtensionTrailer(gif) == GIF_ERROR)
        failed = 1;
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_GifGenerator_native_1addGifFrame(JNIEnv *env, jobject thiz,
                                                           jbyteArray frame, jint width,
                                                           jint height, jint delay)
{
    if (gif == NULL || failed)
        return;
    int count = width * height;
    if ((*env)->GetArrayLength(env, frame) < count * 4) {
        failed = 1;
        return;
    }

    /* split the R,G,B,A pixels into planes for the quantizer */
    GifByteType *r = malloc(count), *g = malloc(count), *b = malloc(count);
    GifByteType *out = malloc(count);
    jbyte *px = (*env)->GetByteArrayElements(env, frame, NULL);
    for (int i = 0; i < count; i++) {
        r[i] = (GifByteType)px[i * 4];
        g[i] = (GifByteType)px[i * 4 + 1];
        b[i] = (GifByteType)px[i * 4 + 2];
    }
    (*env)->ReleaseByteArrayElements(env, frame, px, JNI_ABORT);

    GifColorType colors[256];
    int mapSize = 256;
    memset(colors, 0, sizeof(colors));
    ColorMapObject *map = NULL;
    if (GifQuantizeBuffer(width, height, &mapSize, r, g, b, out, colors) == GIF_ERROR
        || (map = GifMakeMapObject(256, colors)) == NULL) {
        failed = 1;
        goto done;
    }

    /* delay is in ms, the GIF wants hundredths of a second */
    GraphicsControlBlock gcb;
    gcb.DisposalMode = DISPOSAL_UNSPECIFIED;
    gcb.UserInputFlag = false;
    gcb.DelayTime = (delay + 5) / 10;
    gcb.TransparentColor = NO_TRANSPARENT_COLOR;
    GifByteType ext[4];
    size_t extLen = EGifGCBToExtension(&gcb, ext);

    if (EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, extLen, ext) == GIF_ERROR
        || EGifPutImageDesc(gif, 0, 0, width, height, false, map) == GIF_ERROR) {
        failed = 1;
        goto done;
    }
    for (int y = 0; y < height; y++) {
        if (EGifPutLine(gif, out + y * width, width) == GIF_ERROR) {
            failed = 1;
            break;
        }
    }

done:
    GifFreeMapObject(map);
    free(r);
    free(g);
    free(b);
    free(out);
}

JNIEXPORT jboolean JNICALL
Java_co_garlador_garlador_GifGenerator_native_1persistGif(JNIEnv *env, jobject thiz)
{
    if (gif == NULL)
        return JNI_FALSE;
    /* writes the trailer, closes the file and frees gif */
    int closed = EGifCloseFile(gif, NULL);
    gif = NULL;
    return (closed == GIF_OK && !failed) ? JNI_TRUE : JNI_FALSE;
}
