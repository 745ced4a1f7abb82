// Stands in for React Native: the app's context, with the host's current Activity and the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ReactApplicationContext extends ContextWrapper {
  private Activity currentActivity;
  private RCTEventEmitter eventEmitter;

  public ReactApplicationContext(Context context) {
    super(context);
  }

  /** Host side: the Activity that now shows the app. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  /** Host side: the JS side that receives the events of native views. */
  public void setEventEmitter(RCTEventEmitter emitter) {
    eventEmitter = emitter;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * Any interface yields the emitter; React Native resolves each.
   */
  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(eventEmitter);
  }
}
