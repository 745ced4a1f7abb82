/*
 * Java bridge to the native "FaceTouchUp" library: most static methods call native code directly
 * from whichever thread invokes them, such as the touch calls made by GLSurfacePlug on the UI
 * thread. Image loading, watermarking, pixel reads and animation time are deferred instead. The
 * setter stores its argument in a static slot and appends a command code to cmds.
 * GLRendererPlug.onDrawFrame then drains cmds in order and runs each code through HandleCommand
 * before rendering. Because slots are read only when the command runs, a later setter call before
 * the next frame overwrites the value an earlier queued command will use.
 */
package com.selsavia.facetouchup;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FTUPlug
{
    static {
        // Runs once when the class is first used, so every native method is bound before any call;
        // if the library is missing, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("FaceTouchUp");
    }

    /**
     * Filled from UI threads and drained in GLRendererPlug.onDrawFrame, so the list is
     * synchronized. Repeated commands share one argument field, so only the latest value is used.
     */
    public static List<Integer> cmds = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Codes must stay distinct because GLRendererPlug.HandleCommand switches on them; a code with
     * no case there is removed from the queue without doing anything.
     */
    public static final int cmd_stop_animation = 1;
    public static final int cmd_move_step = 2;
    public static final int cmd_set_animation_time = 3;
    public static final int cmd_load_image = 4;
    public static final int cmd_load_watermark = 5;
    public static final int cmd_get_pixels = 6;

    /**
     * Argument slots for queued commands, set before the command is queued. Each is read when its
     * command runs, not when it was queued.
     */
    public static float animation_time  = 0f;
    public static int step_delta        = 0;
    public static Bitmap bmp_to_load    = null;
    public static Bitmap bmp_watermark  = null;
    public static float wm_top          = 0;
    public static float wm_left         = 0;
    public static float wm_width        = 0;
    /**
     * Only the most recent handler is kept, so if two GetImagePixelsAsync calls land before a
     * frame, both queued reads deliver to the second handler.
     */
    public static PixelImageHandler pixelImageHandlerObj = null;

    public native static void Load(AssetManager assetManager);

    public static void SetBitmap(Bitmap bmp)
    {
        // The renderer recycles this bitmap after uploading it, so the caller must not reuse it.
        // Example: SetBitmap(a), then SetBitmap(b) before a frame queues [4,4]; the first command
        // loads and recycles b and clears the slot, the second finds null and skips, and a is
        // never loaded.
        bmp_to_load = bmp;
        cmds.add(cmd_load_image);
    }

    public native static void SetBitmapNative(byte[] bytes, int width, int height, int channels);
    public native static byte[] GetImagePixels();

    public static void GetImagePixelsAsync(PixelImageHandler handlerObj)
    {
        pixelImageHandlerObj = handlerObj;
        cmds.add(cmd_get_pixels);
    }

    public static void SetWatermark(Bitmap bmp, float top, float left, float width)
    {
        // Position and width are stored before the command is queued, so the renderer reads them
        // together with the bitmap.
        wm_top = top;
        wm_left = left;
        wm_width = width;
        bmp_watermark = bmp;
        cmds.add(cmd_load_watermark);
    }

    public native static void SetWatermarkNative(byte[] bytes, int width, int height, int channels, float top, float left, float wmWidth);

    public native static void SetScreenSize(int width, int height);

    public native static void Initialize();

    /**
     * TouchDown, TouchUp and TouchMove are called directly from the UI thread; TouchMove takes a
     * flat x0,y0,x1,y1,... array holding nMaxPointersCount pairs.
     */
    public native static void TouchDown(int x, int y, int nMaxPointersCount);

    public native static void TouchUp(int x, int y, int nTouchIndex, int nMaxPointersCount);

    public native static void TouchMove(int[] pAllPoints, int nMaxPointersCount);

    public native static void RenderFrame();

    public native static void Deinitialize();

    public native static void PlayAnimation(float delta, float step);

    public native static void MoveStep(int n_one_step);

    public native static float GetMinCursorSize();

    public native static float GetMaxCursorSize();

    public native static void SetCursorSizeNative(float koef);

    public static void SetCursorSize(float koef)
    {
        // Maps koef linearly onto the native range without clamping: with min 10 and max 30, koef
        // 0.5 gives 10 + 0.5 * 20 = 20.
        SetCursorSizeNative(GetMinCursorSize() + koef * (GetMaxCursorSize() - GetMinCursorSize()));
    }

    public native static void StopAnimation();

    public native static byte[] GetState();

    public native static void SetState(byte[] bData);

    public native static int UndoStack();
    public native static int RedoStack();
    public native static int ResetAll();

    public native static float GetMaxZoom();
    public native static void SetZoomNative(float koef);
    public static void SetZoom(float koef)
    {
        // Maps koef onto 1..GetMaxZoom(): with a maximum of 4, koef 0.5 gives 1 + 0.5 * 3 = 2.5,
        // and koef 0 gives no zoom.
        SetZoomNative(1 + koef * (GetMaxZoom()-1.0f));
    }

    public static void SetAnimationTime(float time)
    {
        animation_time = time;
        cmds.add(cmd_set_animation_time);
    }

    public native static void SetAnimationTimeNative(float time);

    public native static void ChangeTool(int toolId);
}
