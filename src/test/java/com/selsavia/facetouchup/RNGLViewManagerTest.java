/*
 * Checks the view manager and the engine together under Robolectric with native graphics. Props
 * and commands go in through the manager, the GL callbacks are called by hand, and results are
 * read back in three ways: from the engine's name=value state text, from the queued command list
 * FTUPlug.cmds, and from the events that the emitter lambda records as "tag name payload" strings.
 * Before each test, setUp builds a new manager and a view with id 7 and clears the static engine
 * and its queue. Helpers make frames, idle the looper, send touches and multi-finger moves, and
 * write test photos whose colours are known.
 */
package com.selsavia.facetouchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RNGLViewManagerTest {
  /**
   * Each event JS would receive, in the order it arrives.
   */
  private final List<String> events = new ArrayList<>();
  private Activity activity;
  private RNGLViewPackage reactPackage = new RNGLViewPackage();
  private ReactApplicationContext reactContext;
  private RNGLViewManager manager;
  private RNGLView view;
  private GLRendererPlug renderer;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    reactContext = new ReactApplicationContext(activity.getApplicationContext());
    reactContext.onHostResume(activity);
    reactContext.setEventEmitter((tag, name, event) -> events.add(tag + " " + name + " " + event));
    manager = (RNGLViewManager) reactPackage.createViewManagers(reactContext).get(0);
    view = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
    // The id becomes the tag of every event, so expected events start with 7.
    view.setId(7);
    renderer = (GLRendererPlug) view.mGLView.mMyRenderer;
    // FTUPlug is static, so ResetAll and clearing cmds keep one test's engine state and queue out
    // of the next.
    FTUPlug.ResetAll();
    FTUPlug.cmds.clear();
  }

  @Test
  public void packageRegistersTheViewManagerWithItsCommandsAndEvents() {
    assertTrue(reactPackage.createNativeModules(reactContext).isEmpty());
    List<ViewManager> managers = reactPackage.createViewManagers(reactContext);
    assertEquals(1, managers.size());
    assertEquals("RNGLView", managers.get(0).getName());
    Map<String, Integer> commands = manager.getCommandsMap();
    // Seven command names; the one named "command" has id 7, which the generic commands below use.
    assertEquals(7, commands.size());
    assertEquals(Integer.valueOf(7), commands.get("command"));
    Map eventTypes = manager.getExportedCustomDirectEventTypeConstants();
    // Each top-prefixed native event name maps to the on-prefixed prop name used on the JS side.
    assertEquals(Map.of("registrationName", "onActionTaken"), eventTypes.get("topActionTaken"));
    assertEquals(Map.of("registrationName", "onSaveImage"), eventTypes.get("topSaveImage"));
  }

  @Test
  public void createdViewHoldsTheSquareGLViewAndTheEngineHasScreenAndAssets() {
    assertSame(view.mGLView, view.findViewById(R.id.opengl_view));
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.mGLView.getLayoutParams();
    assertEquals(320, lp.width);
    assertEquals(320, lp.height);
    assertEquals(105, lp.topMargin);
    assertEquals("320x470", engine("screen"));
    assertEquals("1", engine("assets"));
  }

  @Test
  public void glLifecycleRunsQueuedCommandsInOrderBeforeEachFrame() throws Exception {
    // Tool 4 is set before the surface exists, and onSurfaceCreated brings the tool back to 1.
    FTUPlug.ChangeTool(4);
    renderer.onSurfaceCreated(null, null);
    assertEquals("1", engine("gl"));
    assertEquals("1", engine("tool"));
    renderer.onSurfaceChanged(null, 300, 400);
    assertEquals("300x400", engine("screen"));

    manager.updateProperties(view, Map.of("imagePath", photo(32, 16, ExifInterface.ORIENTATION_NORMAL)));
    // An array lets the lambda write the byte count; -1 shows that the callback never ran.
    int[] pixelBytes = {-1};
    // The pixel request is answered only on the next frame, with 3 bytes per pixel.
    FTUPlug.GetImagePixelsAsync(data -> pixelBytes[0] = data.length);
    int frames = Integer.parseInt(engine("frames"));
    frame();
    assertEquals(32 * 16 * 3, pixelBytes[0]);
    assertEquals(frames + 1, Integer.parseInt(engine("frames")));
    // After the frame the queue is empty, so its queued work has run before the draw.
    assertTrue(FTUPlug.cmds.isEmpty());

    // Destroying the surface drops the GL context and the loaded image, which then reads 0x0x0.
    view.mGLView.surfaceDestroyed(view.mGLView.getHolder());
    assertEquals("0", engine("gl"));
    assertEquals("0x0x0", engine("image"));
  }

  @Test
  public void imagePathIsTurnedByItsExifOrientationAndLoadedUpsideDown() throws Exception {
    manager.updateProperties(view, Map.of("imagePath", photo(32, 16, ExifInterface.ORIENTATION_ROTATE_90)));
    // Setting the prop only queues the load; the file is read on the next frame.
    assertEquals(List.of(FTUPlug.cmd_load_image), FTUPlug.cmds);
    frame();
    // The 32x16 photo tagged with a 90 degree turn arrives 16 wide and 32 high, with 4 channels.
    assertEquals("16x32x4", engine("image"));
    // GetImagePixels gives 3 bytes per pixel even though the engine reports 4 channels.
    byte[] rows = FTUPlug.GetImagePixels();
    // Turned a quarter clockwise, the photo's bottom-left is black and its top-left white; the
    // engine gets the rows bottom first.
    assertEquals("black", colour(rows, 0));
    // Pixel 31*16 is the first pixel of row 31, which is the image's top row because rows come
    // bottom first.
    assertEquals("white", colour(rows, 31 * 16));
  }

  @Test
  public void sampleIsLoadedFromTheAppsAssets() throws Exception {
    // A sample path is looked up in the app's assets, not on disk; this PNG is 48x24.
    manager.updateProperties(view, Map.of("sample", "images/watermark.png"));
    frame();
    assertEquals("48x24x4", engine("image"));
    // The manager keeps the loaded width as well as the engine does.
    assertEquals(48, manager.imageWidth);
  }

  @Test
  public void missingPhotoOrSampleLeavesTheLoadedImage() throws Exception {
    manager.updateProperties(view, Map.of("sample", "images/watermark.png"));
    frame();
    // Neither a missing file nor a missing asset replaces or clears the image loaded before.
    manager.updateProperties(view, Map.of("imagePath", new File(activity.getCacheDir(), "missing.jpg").getPath()));
    manager.updateProperties(view, Map.of("sample", "images/missing.png"));
    frame();
    assertEquals("48x24x4", engine("image"));
    assertEquals(48, manager.imageWidth);
  }

  @Test
  public void watermarkIsTheGivenFileOrTheAppsAsset() throws Exception {
    manager.updateProperties(view, Map.of("watermark", ""));
    frame();
    // The numbers after @ are as the engine reports them, and they differ between the two
    // watermarks.
    assertEquals("48x24x4@0.03,0.03,0.5", engine("watermark"));
    manager.updateProperties(view, Map.of("watermark", photo(32, 16, ExifInterface.ORIENTATION_NORMAL)));
    frame();
    assertEquals("32x16x4@0.01,0.01,0.5", engine("watermark"));
  }

  @Test
  public void toolCommandsChangeTheEnginesTool() {
    // Command ids 2 and 3 give engine tools 3 and 2, so a command id is not the tool number.
    String[][] toolByCommand = {{"1", "1"}, {"2", "3"}, {"3", "2"}, {"4", "4"}};
    for (String[] pair : toolByCommand) {
      command(pair[0]);
      assertEquals(pair[1], engine("tool"));
    }
    // Generic command 7 with argument 12 selects tool 5.
    command("7", 12);
    assertEquals("5", engine("tool"));
  }

  @Test
  public void brushSizeIsMappedOntoTheCursorRangeAndFallsBackToPointThree() {
    // With 0.5 the cursor is 30, and with no argument it is 22, the value for 0.3.
    command("6", 0.5);
    assertEquals("30", engine("cursor"));
    command("6");
    assertEquals("22", engine("cursor"));
    // 1.0 followed by a null argument also gives 22, so null falls back the same way as a missing
    // argument.
    command("6", 1.0);
    command("6", (Object) null);
    assertEquals("22", engine("cursor"));
  }

  @Test
  public void touchStrokeReachesTheEngineAndThenReportsTheStacks() {
    touch(MotionEvent.ACTION_DOWN, 10, 20);
    touch(MotionEvent.ACTION_MOVE, 30, 40);
    // A move reaches the engine as the touch point before the finger lifts.
    assertEquals("30,40", engine("touch"));
    // With six fingers the engine gets the first finger's point, 10,20.
    fingers(6);
    assertEquals("10,20", engine("touch"));
    touch(MotionEvent.ACTION_UP, 30, 40);
    // The undo stack grows on ACTION_UP, but the event is posted and reaches JS only after idling.
    assertEquals("1", engine("undo"));
    assertTrue(events.isEmpty());
    idle();
    assertEquals(List.of("7 topActionTaken {redoStack=0, undoStack=1}"), events);
  }

  @Test
  public void undoAndRedoRunOnTheNextFrameAndReportTheStacks() {
    // Each stroke adds one undo entry and reports it once idled.
    stroke();
    stroke();
    // -1 steps back one entry and 1 steps forward again, each on the next frame; the last two
    // events show the entry moving between the stacks.
    command("5", -1);
    frame();
    idle();
    command("5", 1);
    frame();
    idle();
    assertEquals(List.of("7 topActionTaken {redoStack=0, undoStack=1}",
        "7 topActionTaken {redoStack=0, undoStack=2}",
        "7 topActionTaken {redoStack=1, undoStack=1}",
        "7 topActionTaken {redoStack=0, undoStack=2}"), events);
  }

  @Test
  public void resetAllEmptiesTheStacksAndReportsThem() {
    stroke();
    // Command 7 with 8 resets the engine and leaves both stacks empty.
    command("7", 8);
    idle();
    assertEquals("7 topActionTaken {redoStack=0, undoStack=0}", events.get(events.size() - 1));
  }

  @Test
  public void playAnimationStartsTheEnginesAnimation() {
    // Stopped first, so playing=1 shows that command 9 started the animation.
    FTUPlug.StopAnimation();
    command("7", 9);
    assertEquals("1", engine("playing"));
  }

  @Test
  public void savedStateIsRestored() {
    stroke();
    command("4");
    command("6", 0.5);
    // Argument 10 saves the state, and 11 later brings back the undo count, tool and cursor,
    // dropping the second stroke, tool 1 and the larger brush.
    command("7", 10);
    stroke();
    command("1");
    command("6", 1.0);
    command("7", 11);
    assertEquals("1", engine("undo"));
    assertEquals("4", engine("tool"));
    assertEquals("30", engine("cursor"));
  }

  @Test
  public void saveImageWritesAnUprightJpegAndReportsItsPath() throws Exception {
    manager.updateProperties(view, Map.of("imagePath", photo(32, 32, ExifInterface.ORIENTATION_NORMAL)));
    frame();
    // Argument 13 saves, but nothing is sent until the next frame writes the file.
    command("7", 13);
    assertTrue(events.isEmpty());
    frame();
    assertEquals(1, events.size());
    String path = events.get(0).replace("7 topSaveImage {imageFilePath=file://", "").replace("}", "");
    assertEquals(reactContext.getCacheDir(), new File(path).getParentFile());
    Bitmap saved = BitmapFactory.decodeFile(path);
    assertEquals(32, saved.getWidth());
    assertEquals(32, saved.getHeight());
    // The saved JPEG is upright, unlike the engine's bottom-first rows: green on top, white then
    // black along the bottom.
    assertEquals("green", colour(saved, 0, 0));
    assertEquals("green", colour(saved, 31, 0));
    assertEquals("white", colour(saved, 0, 31));
    assertEquals("black", colour(saved, 31, 31));
  }

  @Test
  public void zoomAnimationTimeAndQueuedStopReachTheEngine() {
    // The engine stores the zoom as a different value from the one passed in and reports 2.5 for
    // 0.5.
    FTUPlug.SetZoom(0.5f);
    assertEquals("2.5", engine("zoom"));
    FTUPlug.PlayAnimation(0f, 2f);
    FTUPlug.SetAnimationTime(1.5f);
    // The stop is queued directly, so playing is still 1 until the frame runs it.
    FTUPlug.cmds.add(FTUPlug.cmd_stop_animation);
    assertEquals("1", engine("playing"));
    frame();
    assertEquals("1.5", engine("time"));
    assertEquals("0", engine("playing"));
  }

  private void command(String id, Object... args) {
    manager.receiveCommand(view, id, JavaOnlyArray.of(args));
  }

  private void frame() {
    renderer.onDrawFrame(null);
  }

  private void idle() {
    // Runs main-looper tasks due within 100 ms, where the view posts its stack events.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private void touch(int action, int x, int y) {
    long now = SystemClock.uptimeMillis();
    // A single pointer at x,y, with its down time the same as its event time.
    view.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** Moves the given number of fingers at once, the first at 10,20. */
  private void fingers(int count) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = 10 + 10 * i;
      coords[i].y = 20;
    }
    long now = SystemClock.uptimeMillis();
    // An ACTION_MOVE with all pointers, precision 1, and meta state, buttons, device, edge flags,
    // source and flags all 0.
    view.mGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  private void stroke() {
    touch(MotionEvent.ACTION_DOWN, 5, 5);
    touch(MotionEvent.ACTION_UP, 5, 5);
    // Idles so the stroke's stack event is delivered before the next step.
    idle();
  }

  private static String engine(String name) {
    // Matching on name plus "=" keeps a name from matching a longer name with the same start; the
    // first match wins, and an absent name gives null.
    for (String line : new String(FTUPlug.GetState()).split("\n")) {
      if (line.startsWith(name + "=")) {
        return line.substring(name.length() + 1);
      }
    }
    return null;
  }

  /** A JPEG whose top half is green and whose bottom half is white on the left, black on the right. */
  private String photo(int width, int height, int orientation) throws IOException {
    int[] colours = new int[width * height];
    for (int i = 0; i < colours.length; i++) {
      // Pixels are in row-major order, so the first half of the indices is the top half; below
      // that, the column i % width picks white left of centre and black from the centre on.
      colours[i] = i < colours.length / 2 ? Color.GREEN : i % width < width / 2 ? Color.WHITE : Color.BLACK;
    }
    // There is one file per orientation value, so a second call with the same orientation rewrites
    // it.
    File file = new File(activity.getCacheDir(), "photo" + orientation + ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // JPEG is written at quality 100 so the colours stay within the thresholds used in colour.
      Bitmap.createBitmap(colours, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
    }
    // The tag is added after the pixels are written, so the pixels stay unturned and only the tag
    // says how to turn them.
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
    exif.saveAttributes();
    return file.getPath();
  }

  private static String colour(Bitmap bitmap, int x, int y) {
    return colour(bitmap.getPixel(x, y));
  }

  private static String colour(byte[] rgb, int pixel) {
    // Three bytes per pixel, each masked with 255 because Java bytes are signed.
    return colour(Color.rgb(rgb[3 * pixel] & 255, rgb[3 * pixel + 1] & 255, rgb[3 * pixel + 2] & 255));
  }

  /** Names the colours of the test photo; red and blue may be swapped on the way, which none of them shows. */
  private static String colour(int colour) {
    int r = Color.red(colour), g = Color.green(colour), b = Color.blue(colour);
    // The thresholds leave room for JPEG drift: all channels above 200 is white, and all below 60
    // is black.
    if (Math.min(r, Math.min(g, b)) > 200) {
      return "white";
    } else if (Math.max(r, Math.max(g, b)) < 60) {
      return "black";
    } else if (g > 200 && Math.max(r, b) < 60) {
      return "green";
    }
    // Any other colour comes back as hex ARGB, so a failed assertion shows the actual value.
    return Integer.toHexString(colour);
  }
}
