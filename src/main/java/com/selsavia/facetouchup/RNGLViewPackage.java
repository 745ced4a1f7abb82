/*
 * Each createViewManagers call builds a new RNGLViewManager from the given application context and
 * returns it as the only entry of a one-element list. Callers such as the tests take entry 0 and
 * cast it.
 */
package com.selsavia.facetouchup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the app's view manager with React Native. There are no native modules.
 */
public class RNGLViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Collections.emptyList is immutable, so callers cannot add modules to the result.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new RNGLViewManager(reactContext));
    }
}
