/*
 * GLSurfaceView renderer that drives the native scene on the GL thread. onSurfaceCreated
 * initializes the scene and selects tool 1, and onSurfaceChanged passes the surface size. Each
 * onDrawFrame first runs every command queued in FTUPlug.cmds, oldest first, and only then
 * renders. Bitmaps are flipped vertically into new copies before their raw pixel bytes are handed
 * to native code.
 */
package com.selsavia.facetouchup;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRendererPlug implements GLSurfaceView.Renderer {

    public static Bitmap createFlippedBitmap(Bitmap source, boolean xFlip, boolean yFlip) {
        Matrix matrix = new Matrix();
        // Scaling by -1 around the bitmap's centre mirrors it in place rather than moving it
        // off-canvas; the source bitmap is left unchanged.
        matrix.postScale(xFlip ? -1 : 1, yFlip ? -1 : 1,source.getWidth()/2f,source.getHeight()/2f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Rows are flipped vertically before copying. The buffer is a heap buffer, so array() gives
     * its bytes on any VM.
     */
    byte[] GetImageData(Bitmap bmp)
    {
        Bitmap flipped_bitmap = createFlippedBitmap(bmp, false, true);
        // rowBytes * height is exactly what copyPixelsToBuffer writes, row padding included; a
        // 100x50 ARGB_8888 bitmap needs 400 * 50 = 20000 bytes.
        final ByteBuffer pixels = ByteBuffer.allocate(flipped_bitmap.getRowBytes() * flipped_bitmap.getHeight());
        flipped_bitmap.copyPixelsToBuffer(pixels);
        flipped_bitmap.recycle();
        return pixels.array();
    }

    void LoadBitmap(Bitmap bmp)
    {
        Bitmap flipped_bitmap = createFlippedBitmap(bmp, false, true);

        int w = flipped_bitmap.getWidth();
        int h = flipped_bitmap.getHeight();
        final ByteBuffer pixels = ByteBuffer.allocate(flipped_bitmap.getRowBytes()*flipped_bitmap.getHeight());
        flipped_bitmap.copyPixelsToBuffer(pixels);
        byte[] data = pixels.array();

        // Bytes per pixel from the stride, e.g. 400 / 100 = 4 for ARGB_8888; integer division
        // drops any row padding.
        int bpp = bmp.getRowBytes() / w;
        Log.d("test","Data length is ["+Integer.toString(data.length)+"]");

        FTUPlug.SetBitmapNative(data, w, h, bpp);
        // Only the flipped copy is released here; HandleCommand recycles the caller's bitmap.
        flipped_bitmap.recycle();
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        FTUPlug.Initialize();
        FTUPlug.ChangeTool(1);
    }


    public void onDrawFrame(GL10 gl) {

        // Executing commands
        while(FTUPlug.cmds.size() > 0)
        {
            // The command is read before it is removed, and the size is checked again on every
            // pass, so commands appended by UI threads during this loop still run in this frame.
            HandleCommand(FTUPlug.cmds.get(0));
            FTUPlug.cmds.remove(0);
        }
        // Render next frame
        FTUPlug.RenderFrame();
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        FTUPlug.SetScreenSize(width,height);
    }


    public void HandleCommand(int cmd)
    {
        switch(cmd)
        {
            case FTUPlug.cmd_stop_animation:
                // Finish pending GL work before changing the animation state
                GLES20.glFlush();
                GLES20.glFinish();

                FTUPlug.StopAnimation();
                break;
            case FTUPlug.cmd_move_step:
                GLES20.glFlush();
                GLES20.glFinish();
                FTUPlug.MoveStep(FTUPlug.step_delta);
                break;
            case FTUPlug.cmd_set_animation_time:
                GLES20.glFlush();
                GLES20.glFinish();
                FTUPlug.SetAnimationTimeNative(FTUPlug.animation_time);
                break;
            case FTUPlug.cmd_load_image:
                if(FTUPlug.bmp_to_load != null) {
                    LoadBitmap(FTUPlug.bmp_to_load);
                    // Clearing the slot after recycling makes any duplicate cmd_load_image still
                    // in the queue skip instead of touching a recycled bitmap.
                    FTUPlug.bmp_to_load.recycle();
                    FTUPlug.bmp_to_load = null;
                }
                break;
            case FTUPlug.cmd_load_watermark:
                if(FTUPlug.bmp_watermark != null) {
                    Bitmap bmp = FTUPlug.bmp_watermark;
                    byte[] data = GetImageData(bmp);
                    // Bytes per pixel, taken from the stride as in LoadBitmap: an opaque
                    // ARGB_8888 bitmap still has four.
                    int bpp = bmp.getRowBytes() / bmp.getWidth();

                    FTUPlug.SetWatermarkNative(data,bmp.getWidth(),bmp.getHeight(),bpp,FTUPlug.wm_top,FTUPlug.wm_left,FTUPlug.wm_width);
                }
                break;
            case FTUPlug.cmd_get_pixels:
                byte[] data = FTUPlug.GetImagePixels();
                // The handler is called on the GL thread, so it must move to the UI thread itself
                // before touching views.
                FTUPlug.pixelImageHandlerObj.HandleImageData(data);
                break;
        }
    }
}
