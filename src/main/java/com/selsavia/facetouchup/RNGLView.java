/*
 * React Native view that hosts the GLSurfacePlug inflated from layout rnglview and sizes it as a
 * square as wide as the screen, pushed down from the top. Events go to JavaScript through
 * RCTEventEmitter under this view's id: topActionTaken carries the undo and redo stack values, and
 * topSaveImage carries a file path. Asset images and the watermark reach native code through
 * FTUPlug's queued setters.
 */
package com.selsavia.facetouchup;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.IOException;
import java.io.InputStream;

public class RNGLView extends FrameLayout {
    public static int id = 0;
    public GLSurfacePlug mGLView;
    private RCTEventEmitter mEventEmitter;

    public RNGLView(ThemedReactContext context)  {
        super(context);

        // Inflating with the current Activity means the GLSurfacePlug receives an Activity
        // context, which its display lookup casts to.
        inflate(context.getReactApplicationContext().getCurrentActivity(), R.layout.rnglview, this);

        mEventEmitter = context.getReactApplicationContext().getJSModule(RCTEventEmitter.class);

        mGLView = findViewById(R.id.opengl_view);
        mGLView.start(context.getReactApplicationContext().getCurrentActivity());

        DisplayMetrics dm = new DisplayMetrics();
        context.getReactApplicationContext().getCurrentActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // Integer division happens before scaling: on a 1080x1920 screen, (1920 - 1080) / 2 = 420,
        // and 420 * 1.4 rounds to 588.
        int space_from_top = Math.round((height - width) / 2 * 1.4f);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
        lp.setMargins(0, space_from_top, 0, 0);
        mGLView.setLayoutParams(lp);

    }

    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper.
     */
    final Handler handler = new Handler();

    public void updateUndoRedoStack() {
        // Native undo and redo values are read 100 ms after the touch-up, not at the moment it
        // happens.
        handler.postDelayed(new Runnable() {
            public void run() {
                WritableMap event = Arguments.createMap();
                event.putString("redoStack", Integer.toString(FTUPlug.RedoStack()));
                event.putString("undoStack", Integer.toString(FTUPlug.UndoStack()));
                mEventEmitter.receiveEvent(getId(), "topActionTaken", event);
            }
        }, 100);
    }

    public void onSaveImage(String filePath)        {
        WritableMap event = Arguments.createMap();
        event.putString("imageFilePath", filePath);

        mEventEmitter.receiveEvent(getId(), "topSaveImage", event);
    }

    public void  loadSampleImage(View v, String imageFilePath) {
        // A missing asset yields null; SetBitmap still queues the command, and the renderer skips
        // it.
        FTUPlug.SetBitmap(getBitmapFromAsset(getContext().getApplicationContext(), imageFilePath));
    }

    public  void  addWatermark() {
        // Passes 0.03 as top, 0.03 as left and 0.5 as width; the renderer reads them when the
        // queued command runs.
        FTUPlug.SetWatermark(getBitmapFromAsset(getContext().getApplicationContext(), "images/watermark.png"), 0.03f, 0.03f, 0.5f);
    }

    /**
     * Returns null when the asset can't be opened or decoded. The stream is closed after decoding.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            // An IOException from open or close is swallowed; if only close fails, the decoded
            // bitmap is still returned.
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }
}
