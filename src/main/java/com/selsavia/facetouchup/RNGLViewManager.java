/*
 * Connects a React Native view to the FTUPlug image editor: it creates the GL view, turns the
 * image, sample and watermark props into bitmaps for FTUPlug, and maps numeric commands from
 * JavaScript onto FTUPlug calls. Loading an image records its size in imageWidth and imageHeight,
 * and saving later uses that size to read the raw pixel buffer. The static view and state fields
 * are shared by every manager instance, so view-bound actions go to the most recently created
 * view. Saving runs through an asynchronous pixel callback that writes a JPEG to the cache
 * directory and reports its file URI through the view.
 */
package com.selsavia.facetouchup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class RNGLViewManager extends ViewGroupManager<FrameLayout> {
  public static final String reactModuleName = "RNGLView";
  public static final int EFFECT_WARP_LINEAR = 1;
  public static final int EFFECT_WARP_GROW = 2;
  public static final int EFFECT_WARP_SHRINK = 3;
  public static final int EFFECT_BLUR = 4;
  public static final int EFFECT_UN_RESHAPE = 12;
  public static final int MOVE_STEP = 5;
  public static final int BRUSH_SIZE_CHANGE = 6;
  /**
   * The "command" entry: its first argument picks one of the sub-commands below (8 to 13), which
   * are never top-level ids.
   */
  public static final int MORE_COMMANDS = 7;
  public static final int RESET_ALL = 8;
  public static final int PLAY_ANIMATION = 9;
  public static final int GET_STATE = 10;
  public static final int SET_STATE = 11;
  public static final int SAVE_IMAGE = 13;
  /**
   * Assigned by createViewInstance; resetAll, moveStep and saveImage all act on whatever view was
   * created last.
   */
  public static RNGLView view;
  /**
   * Snapshot taken by the GET_STATE sub-command and replayed by SET_STATE; it stays null until the
   * first GET_STATE.
   */
  public static byte[] state;
  ReactApplicationContext callerContext;
  /**
   * Size of the last loaded image, after EXIF rotation; saveImage reads the pixel buffer with
   * these dimensions, so they must match the bitmap given to FTUPlug.
   */
  public int imageWidth = 0;
  public int imageHeight = 0;
  /**
   * Previous saved JPEG, deleted before each new save so the cache keeps one output at a time.
   */
  File lastImageFile = null;

  public RNGLViewManager(ReactApplicationContext reactContext) {
    callerContext = reactContext;
  }

  @Override
  public String getName() {
    return reactModuleName;
  }

  @Override
  public RNGLView createViewInstance(ThemedReactContext reactContext) {
    view = new RNGLView(reactContext);
    return view;
  }

  /**
   * Returns a copy turned by the EXIF angle, so a 4000x3000 photo tagged ROTATE_90 comes back as
   * 3000x4000.
   */
  private Bitmap rotateImageIfNeeded(Bitmap bm, String imagePath) throws IOException {
    ExifInterface ei = new ExifInterface(imagePath);
    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
      ExifInterface.ORIENTATION_NORMAL);
    int rotationInDegrees = exifToDegrees(orientation);

    Matrix matrix = new Matrix();
    // ORIENTATION_UNDEFINED leaves the matrix as the identity. For NORMAL and the flip
    // orientations, exifToDegrees returns 0, so the rotation does nothing.
    if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
      matrix.preRotate(rotationInDegrees);
    }

    return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
  }

  public Bitmap getBitmapFromAsset(Context context, String strName) {
    Bitmap bitmap = RNGLView.getBitmapFromAsset(context, strName);
    // A failed open or decode leaves bitmap null and the size of the image loaded before.
    if (bitmap != null) {
      imageWidth = bitmap.getWidth();
      imageHeight = bitmap.getHeight();
    }
    return bitmap;
  }

  @ReactProp(name = "imagePath")
  public void loadImageFromFile(RNGLView view, String imagePath) throws IOException {
    if (!imagePath.isEmpty()) {
      Bitmap image = BitmapFactory.decodeFile(imagePath);
      if (image == null) {
        return;
      }
      // Rotating before the size is read keeps imageWidth and imageHeight in step with the bitmap
      // FTUPlug receives.
      image = rotateImageIfNeeded(image, imagePath);
      imageHeight = image.getHeight();
      imageWidth = image.getWidth();
      FTUPlug.SetBitmap(image);
    }
  }

  @ReactProp(name = "sample")
  public void loadSampleImage(RNGLView view, String sampleName) {
    if (!sampleName.isEmpty()) {
      Bitmap image = getBitmapFromAsset(callerContext.getApplicationContext(), sampleName);
      FTUPlug.SetBitmap(image);
    }
  }

  @ReactProp(name = "watermark")
  public void addWatermark(RNGLView view, String watermark) {
    if (!watermark.isEmpty()) {
      Bitmap watermarkImage = BitmapFactory.decodeFile(watermark);
      FTUPlug.SetWatermark(watermarkImage, 0.01f, 0.01f, 0.5f);
    } else {
      view.addWatermark();
    }
  }

  /**
   * The tool numbers sent to ChangeTool are not the command ids: grow sends 3 while
   * EFFECT_WARP_GROW is 2, and shrink sends 2.
   */
  public void setEffectTypeWarpGrow() {
    FTUPlug.ChangeTool(3);
  }

  public void setEffectTypeBlur() {
    FTUPlug.ChangeTool(4);
  }

  public void setEffectTypeWarpLinear() {
    FTUPlug.ChangeTool(1);
  }

  public void setEffectTypeWarpShrink() {
    FTUPlug.ChangeTool(2);
  }

  public void setEffectTypeUnReshape() {
    FTUPlug.ChangeTool(5);
  }

  /**
   * lastImageFile is set before the write, so even a file left by a failed write is deleted on the
   * next save.
   */
  public File savebitmap(Bitmap bmp) throws IOException {
    if (lastImageFile != null && lastImageFile.exists())
      lastImageFile.delete();

    // The name has second precision, so two saves within the same second reuse one file name.
    String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss'.jpg'").format(new Date());
    File file = new File(callerContext.getCacheDir(), timeStamp);
    lastImageFile = file;
    try (FileOutputStream out = new FileOutputStream(file)) {
      // JPEG at quality 70; a false return from compress becomes an IOException.
      if (!bmp.compress(Bitmap.CompressFormat.JPEG, 70, out))
        throw new IOException("Could not write " + file);
      out.flush();
    }

    return file;
  }

  // Converts packed RGB bytes into a bitmap, mirroring each row horizontally.
  public Bitmap bitmapFromRawBytes(byte[] rawBytes, int width, int height) {
    int[] bitmapData = new int[width * height];
    for (int p = 0; p < bitmapData.length; p++) {
      int column = p % width;
      // Reads the mirrored column in the same row: with width 4, p = 5 is column 1, so it reads
      // pixel 4 + 2 = 6, bytes 18 to 20. rawBytes must hold width * height * 3 bytes.
      int sourcePixel = p - column + (width - 1 - column);
      int pos = sourcePixel * 3;
      int r = (0x000000FF & rawBytes[pos]);
      int g = (0x000000FF & rawBytes[pos + 1]);
      int b = (0x000000FF & rawBytes[pos + 2]);
      bitmapData[p] = Color.rgb(r, g, b);
    }
    return Bitmap.createBitmap(bitmapData, width, height, Bitmap.Config.RGB_565);
  }

  public Bitmap rotateBitmap(Bitmap bm, float angle) {
    Matrix mat = new Matrix();
    mat.postRotate(angle);
    return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
  }

  /**
   * The undo/redo display is refreshed after the reset.
   */
  public void resetAll() {
    FTUPlug.ResetAll();
    view.updateUndoRedoStack();
  }

  public void playAnimation() {
    FTUPlug.PlayAnimation(0.0f, 2.0f);
  }

  public void saveState() {
    state = FTUPlug.GetState();
  }

  public void loadState() {
    if (state != null) {
      FTUPlug.SetState(state);
    }
  }

  public void saveImage() {
    // The mirror in bitmapFromRawBytes and the 180-degree turn together flip the rows top to
    // bottom. The size used is imageWidth and imageHeight as they stand when the callback runs.
    FTUPlug.GetImagePixelsAsync(new PixelImageHandler() {
      @Override
      public void HandleImageData(byte[] data) {
        Bitmap image = bitmapFromRawBytes(data, imageWidth, imageHeight);
        Bitmap rotatedImage = rotateBitmap(image, -180);
        try {
          File file = savebitmap(rotatedImage);
          view.onSaveImage("file://" + file.getAbsolutePath());
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override
  public Map getExportedCustomDirectEventTypeConstants() {
    return MapBuilder.builder()
      .put("topActionTaken", MapBuilder.of("registrationName", "onActionTaken"))
      .put("topSaveImage", MapBuilder.of("registrationName", "onSaveImage"))
      .build();
  }

  public void moveStep(int step) {
    // Queues cmd_move_step for the GL thread, using the step_delta set on the line before.
    FTUPlug.step_delta = step;
    FTUPlug.cmds.add(FTUPlug.cmd_move_step);
    view.updateUndoRedoStack();
  }

  public void brushSizeChange(double size) {
    FTUPlug.SetCursorSize((float) size);
  }

  @Override
  public Map<String, Integer> getCommandsMap() {
    return MapBuilder.of("setEffectTypeWarpLinear",
      EFFECT_WARP_LINEAR,
      "setEffectTypeWarpGrow",
      EFFECT_WARP_GROW,
      "setEffectTypeWarpShrink",
      EFFECT_WARP_SHRINK,
      "moveStep",
      MOVE_STEP,
      "brushSizeChange",
      BRUSH_SIZE_CHANGE,
      "command",
      MORE_COMMANDS,
      "setEffectTypeBlur",
      EFFECT_BLUR);
  }

  @Override
  public void receiveCommand(
    FrameLayout root,
    String commandId,
    ReadableArray args) {
    super.receiveCommand(root, commandId, args);
    // Command ids arrive as numeric strings; a non-numeric id makes parseInt throw
    // NumberFormatException.
    int id = Integer.parseInt(commandId);
    if (id == EFFECT_WARP_LINEAR) {
      setEffectTypeWarpLinear();
    } else if (id == EFFECT_WARP_GROW) {
      setEffectTypeWarpGrow();
    } else if (id == EFFECT_WARP_SHRINK) {
      setEffectTypeWarpShrink();
    } else if (id == EFFECT_BLUR) {
      setEffectTypeBlur();
    } else if (id == MOVE_STEP) {
      // The step count must be the first argument.
      moveStep(args.getInt(0));
    } else if (id == BRUSH_SIZE_CHANGE) {
      double size = 0.3;
      // A missing or unreadable value falls back to a size of 0.3.
      if (args != null && args.size() > 0 && !args.isNull(0)) {
        try {
          size = args.getDouble(0);
        } catch (Exception e) {
        }
      }
      brushSizeChange(size);
    } else if (id == MORE_COMMANDS) {
      // Sub-command values not matched below are ignored.
      int subCommandId = args.getInt(0);
      if (subCommandId == RESET_ALL) {
        resetAll();
      } else if (subCommandId == PLAY_ANIMATION) {
        playAnimation();
      } else if (subCommandId == GET_STATE) {
        saveState();
      } else if (subCommandId == SET_STATE) {
        loadState();
      } else if (subCommandId == EFFECT_UN_RESHAPE) {
        setEffectTypeUnReshape();
      } else if (subCommandId == SAVE_IMAGE) {
        saveImage();
      }
    }
  }

  /**
   * Flip and transpose orientations, like NORMAL and UNDEFINED, map to 0 degrees.
   */
  private static int exifToDegrees(int exifOrientation) {
    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
      return 90;
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
      return 180;
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
      return 270;
    }
    return 0;
  }
}
