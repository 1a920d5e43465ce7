// Stand-in for React Native's NativeModule (React Native can't run here): what JavaScript calls
// under getName().
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
