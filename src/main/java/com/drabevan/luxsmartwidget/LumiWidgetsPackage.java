package com.drabevan.luxsmartwidget;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers LumiWidgetsManager with React Native, so that the app's JavaScript can call it.
 */
public class LumiWidgetsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new LumiWidgetsManager(reactContext));
    }
}
