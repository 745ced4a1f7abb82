// Stands in for React Native: creates a native view for JS, sets its props and runs its commands.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
  public abstract String getName();

  public abstract T createViewInstance(ThemedReactContext reactContext);

  public void receiveCommand(T root, String commandId, ReadableArray args) {
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public Map<String, Integer> getCommandsMap() {
    return null;
  }

  /** Host side: calls the setter whose @ReactProp name each prop has. */
  public void updateProperties(T viewToUpdate, Map<String, Object> props) throws Exception {
    // Takes a plain Map; React Native passes a ReactStylesDiffMap.
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && props.containsKey(prop.name())) {
        method.invoke(this, viewToUpdate, props.get(prop.name()));
      }
    }
  }
}
