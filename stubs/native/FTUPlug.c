/*
 * Stands in for the app's native engine, libFaceTouchUp.so (C++/OpenGL ES), which is not in the
 * repository. It draws and prints nothing: it keeps what FTUPlug hands it, gives it back, and
 * shows it all as text through GetState.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_selsavia_facetouchup_FTUPlug_##name

static int assets, gl, tool, undo_count, redo_count, playing, frames;
static int screen_w, screen_h, image_w, image_h, image_channels, wm_w, wm_h, wm_channels, touch_x, touch_y;
static float cursor, zoom = 1, anim_time, wm_top, wm_left, wm_width;
static jbyte *image;

JNI(void, Load)(JNIEnv *env, jclass cls, jobject asset_manager) { assets = asset_manager != NULL; }

JNI(void, SetScreenSize)(JNIEnv *env, jclass cls, jint w, jint h) { screen_w = w; screen_h = h; }

JNI(void, Initialize)(JNIEnv *env, jclass cls) { gl = 1; }

JNI(void, Deinitialize)(JNIEnv *env, jclass cls) {
    gl = 0;
    free(image);
    image = NULL;
    image_w = image_h = image_channels = 0;
}

JNI(void, RenderFrame)(JNIEnv *env, jclass cls) { frames++; }

JNI(void, SetBitmapNative)(JNIEnv *env, jclass cls, jbyteArray bytes, jint w, jint h, jint channels) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    free(image);
    image = malloc(n);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, image);
    image_w = w;
    image_h = h;
    image_channels = channels;
}

JNI(jbyteArray, GetImagePixels)(JNIEnv *env, jclass cls) {
    jsize n = image ? image_w * image_h : 0;
    jbyteArray out = (*env)->NewByteArray(env, n * 3);
    jbyte *rgb = malloc(n * 3 + 1);
    for (jsize i = 0; i < n; i++)
        memcpy(rgb + i * 3, image + i * image_channels, 3);
    (*env)->SetByteArrayRegion(env, out, 0, n * 3, rgb);
    free(rgb);
    return out;
}

JNI(void, SetWatermarkNative)(JNIEnv *env, jclass cls, jbyteArray bytes, jint w, jint h, jint channels,
                              jfloat top, jfloat left, jfloat width) {
    wm_w = w;
    wm_h = h;
    wm_channels = channels;
    wm_top = top;
    wm_left = left;
    wm_width = width;
}

JNI(void, ChangeTool)(JNIEnv *env, jclass cls, jint tool_id) { tool = tool_id; }

JNI(void, TouchDown)(JNIEnv *env, jclass cls, jint x, jint y, jint pointers) { touch_x = x; touch_y = y; }

JNI(void, TouchMove)(JNIEnv *env, jclass cls, jintArray points, jint pointers) {
    jint first[2];
    (*env)->GetIntArrayRegion(env, points, 0, 2, first);
    touch_x = first[0];
    touch_y = first[1];
}

/* The last pointer up ends the stroke: it can be undone, and what was undone can't be redone. */
JNI(void, TouchUp)(JNIEnv *env, jclass cls, jint x, jint y, jint index, jint pointers) {
    touch_x = x;
    touch_y = y;
    if (pointers == 1) {
        undo_count++;
        redo_count = 0;
    }
}

/* n < 0 undoes up to -n strokes, n > 0 redoes up to n. */
JNI(void, MoveStep)(JNIEnv *env, jclass cls, jint n) {
    int from_undo = n < 0 ? (-n < undo_count ? -n : undo_count) : 0;
    int from_redo = n > 0 ? (n < redo_count ? n : redo_count) : 0;
    undo_count += from_redo - from_undo;
    redo_count += from_undo - from_redo;
}

JNI(jint, UndoStack)(JNIEnv *env, jclass cls) { return undo_count; }

JNI(jint, RedoStack)(JNIEnv *env, jclass cls) { return redo_count; }

JNI(jint, ResetAll)(JNIEnv *env, jclass cls) { return undo_count = redo_count = 0; }

JNI(jfloat, GetMinCursorSize)(JNIEnv *env, jclass cls) { return 10; }

JNI(jfloat, GetMaxCursorSize)(JNIEnv *env, jclass cls) { return 50; }

JNI(void, SetCursorSizeNative)(JNIEnv *env, jclass cls, jfloat size) { cursor = size; }

JNI(jfloat, GetMaxZoom)(JNIEnv *env, jclass cls) { return 4; }

JNI(void, SetZoomNative)(JNIEnv *env, jclass cls, jfloat z) { zoom = z; }

JNI(void, PlayAnimation)(JNIEnv *env, jclass cls, jfloat delta, jfloat step) { playing = 1; }

JNI(void, StopAnimation)(JNIEnv *env, jclass cls) { playing = 0; }

JNI(void, SetAnimationTimeNative)(JNIEnv *env, jclass cls, jfloat time) { anim_time = time; }

JNI(jbyteArray, GetState)(JNIEnv *env, jclass cls) {
    char text[1024];
    int n = snprintf(text, sizeof text,
                     "tool=%d\nundo=%d\nredo=%d\ncursor=%g\nzoom=%g\nplaying=%d\ntime=%g\n"
                     "screen=%dx%d\nimage=%dx%dx%d\nwatermark=%dx%dx%d@%g,%g,%g\ntouch=%d,%d\n"
                     "assets=%d\ngl=%d\nframes=%d\n",
                     tool, undo_count, redo_count, cursor, zoom, playing, anim_time, screen_w, screen_h,
                     image_w, image_h, image_channels, wm_w, wm_h, wm_channels, wm_top, wm_left, wm_width, touch_x,
                     touch_y, assets, gl, frames);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) text);
    return out;
}

/* Restores tool, undo, redo, cursor and zoom from text that GetState gave. */
JNI(void, SetState)(JNIEnv *env, jclass cls, jbyteArray data) {
    char text[1024] = {0};
    jsize n = (*env)->GetArrayLength(env, data);
    (*env)->GetByteArrayRegion(env, data, 0, n < 1023 ? n : 1023, (jbyte *) text);
    sscanf(text, "tool=%d undo=%d redo=%d cursor=%f zoom=%f", &tool, &undo_count, &redo_count, &cursor, &zoom);
}
