package com.luxsmart;

import android.app.Activity;

/**
 * The app's activity, which the widget opens. Its screens are the app's React Native ones.
 */
public class MainActivity extends Activity {
}
