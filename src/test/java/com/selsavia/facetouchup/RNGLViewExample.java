/*
 * Drives one editing session by hand and prints what comes out. It builds the view through the
 * package and sets the photo and an empty watermark. It picks the grow warp and a brush size, then
 * draws one stroke, sends a MOVE_STEP of -1 and saves. JS events print through the emitter lambda,
 * and the engine's state text prints at the end. The order of calls matters: the renderer gets
 * onSurfaceCreated and onSurfaceChanged before any frame, and loads and saves take effect only on
 * the next onDrawFrame, so a frame follows each of them.
 */
package com.selsavia.facetouchup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start: plays the host (React Native and the JS app), the GL thread and a finger around the
 * app's view. Run with: mvn -q test -Dtest=RNGLViewExample -Dimage=/path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RNGLViewExample {
  /**
   * The view's id is the tag that its events carry, so every printed event names view 1.
   */
  private static final int REACT_TAG = 1;

  @Test
  public void run() throws Exception {
    // Null when no -Dimage was given; the run then stops before anything is built.
    String image = System.getProperty("image");
    if (image == null) {
      throw new IllegalArgumentException("Give a photo: -Dimage=/path/to/photo.jpg");
    }
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext reactContext = new ReactApplicationContext(activity.getApplicationContext());
    // Sets the Activity that getCurrentActivity returns to the view code.
    reactContext.onHostResume(activity);
    // Each event the view sends to JS is printed with its name, tag and payload.
    reactContext.setEventEmitter((tag, name, event) -> System.out.println("JS received " + name + " from view " + tag + ": " + event));

    RNGLViewManager manager = (RNGLViewManager) new RNGLViewPackage().createViewManagers(reactContext).get(0);
    RNGLView view = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
    view.setId(REACT_TAG);
    // No GL thread runs here: the test calls the renderer's callbacks itself and passes null for
    // the GL objects.
    GLRendererPlug glThread = (GLRendererPlug) view.mGLView.mMyRenderer;
    glThread.onSurfaceCreated(null, null);
    // 320 by 320 matches the square GL view's layout size.
    glThread.onSurfaceChanged(null, 320, 320);

    JavaOnlyMap props = new JavaOnlyMap();
    props.put("imagePath", new File(image).getAbsolutePath());
    // An empty path makes the manager use the watermark from the app's assets.
    props.put("watermark", "");
    manager.updateProperties(view, props);
    manager.receiveCommand(view, Integer.toString(RNGLViewManager.EFFECT_WARP_GROW), JavaOnlyArray.of());
    manager.receiveCommand(view, Integer.toString(RNGLViewManager.BRUSH_SIZE_CHANGE), JavaOnlyArray.of(0.5));
    // This frame runs the queued image load.
    glThread.onDrawFrame(null);

    long down = SystemClock.uptimeMillis();
    // A down, a move and an up 50 ms apart make one stroke from 100,100 to 140,120.
    view.mGLView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
    view.mGLView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 140, 120, 0));
    view.mGLView.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 140, 120, 0));
    glThread.onDrawFrame(null);
    // The stack-count event is posted to the main looper after ACTION_UP, so the looper must be
    // idled before the event reaches JS.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    manager.receiveCommand(view, Integer.toString(RNGLViewManager.MOVE_STEP), JavaOnlyArray.of(-1));
    glThread.onDrawFrame(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    // The save happens on the following frame, and that frame sets the lastImageFile that the copy
    // below reads.
    manager.receiveCommand(view, Integer.toString(RNGLViewManager.MORE_COMMANDS), JavaOnlyArray.of(RNGLViewManager.SAVE_IMAGE));
    glThread.onDrawFrame(null);
    // The app's cache folder goes with the run: keep a copy of the saved JPEG to look at.
    File copy = new File("target/saved.jpg");
    Files.copy(manager.lastImageFile.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.out.println("Saved JPEG copied to " + copy.getAbsolutePath());

    // GetState returns the engine's state as name=value lines.
    System.out.println("Engine state:\n" + new String(FTUPlug.GetState()));
  }
}
