/*
 * GLSurfaceView subclass that connects the native editor to the screen. It requests an OpenGL ES 2
 * context, passes the display size and the app's asset manager to native code, and installs a
 * GLRendererPlug. Touch events go straight to the native touch calls on the UI thread. A final
 * finger lift also refreshes the undo and redo counts through RNGLViewManager.view, and destroying
 * the surface tears down the native scene.
 */
package com.selsavia.facetouchup;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class GLSurfacePlug extends GLSurfaceView {

    public GLSurfacePlug(Context context) {
        super(context);
        init(context);
        Log.d("[surface]", "Surface created.");
    }

    public GLSurfacePlug(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("[surface]", "Surface created with attributres.");
        init(context);
    }
    FTUPlug scene;

    public Renderer mMyRenderer;

    private void init(Context context) {
        Log.d("[surface]", "Surface initialized.");
        // Must run before setRenderer, because GLSurfaceView rejects setEGLContextClientVersion
        // once a renderer is set.
        prepareGLSCene(context);
        // GLSurfaceView allows setRenderer only once per view, hence the guard.
        if (mMyRenderer == null) {
            mMyRenderer = new GLRendererPlug();
            setRenderer(mMyRenderer);
        }
    }

    public void prepareGLSCene(Context con) {
        setEGLContextClientVersion(2);

        DisplayMetrics dm = new DisplayMetrics();
        int height;
        int width;

        // The context must be an Activity or the cast throws. getRealMetrics includes system bars,
        // while getSize on older versions reports the area without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((Activity)con).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            height = dm.heightPixels;
            width =  dm.widthPixels;
        } else {
            Display display = ((Activity)con).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        // This early size lets native code start before the surface exists; onSurfaceChanged later
        // replaces it with the real surface size.
        FTUPlug.SetScreenSize(width, height);

        AssetManager assetManager = con.getApplicationContext().getResources().getAssets();
        FTUPlug.Load(assetManager);
    }

    /**
     * Holds x,y pairs for five pointers, and grows when more touch the screen at once.
     */
    int[] touches = new int[10];

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        if (e != null) {
            // The action index identifies the pointer that went down or up; it is 0 for
            // ACTION_DOWN.
            int idx = e.getActionIndex();
            int id = e.getPointerId(idx);
            Log.d("FTU", "Pointers count [" + Integer.toString(e.getPointerCount()) + "]");

            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("FTU", "ACTION DOWN");
                    FTUPlug.TouchDown((int) e.getX(idx), (int) e.getY(idx), e.getPointerCount());
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d("FTU", "ACTION POINTER DOWN");
                    FTUPlug.TouchDown((int) e.getX(idx), (int) e.getY(idx), e.getPointerCount());
                    break;
                // Only the last finger's lift reaches TouchUp; ACTION_POINTER_UP and other actions
                // fall through the switch.
                case MotionEvent.ACTION_UP:
                    FTUPlug.TouchUp((int) e.getX(idx), (int) e.getY(idx), id, e.getPointerCount());
                    RNGLViewManager.view.updateUndoRedoStack();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    Log.d("FTU", "ACTION_MOVE");
                    int count = e.getPointerCount();
                    // The array grows but never shrinks: 6 pointers need 12 ints, more than 10, so
                    // a 12-int array is made, and native code reads only the first 2 * count
                    // values.
                    if (2 * count > touches.length) {
                        touches = new int[2 * count];
                    }
                    for (int i = 0; i < count; i++) {
                        // Move coordinates are rounded while down and up coordinates are
                        // truncated, so x = 10.6 reaches native code as 11 here but as 10 in
                        // TouchDown.
                        touches[2 * i] = Math.round(e.getX(i));
                        touches[2 * i + 1] = Math.round(e.getY(i));
                    }
                    FTUPlug.TouchMove(touches, count);
                    break;
                }
            }

        }
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("[surface]", "Surface destroyed.");
        super.surfaceDestroyed(holder);

        // Runs on the UI thread after the superclass handles the destroyed surface; the next
        // onSurfaceCreated calls Initialize again.
        FTUPlug.Deinitialize();
    }


    public void start(Context context) {

    }


}
