/*
 * Plain holder for what attachment sets; both fields stay null until then, and the tests answer a
 * missing flutterAssets with 500 internal_error.
 */
package com.valdetec.flutter_inappwebview_android;

import android.content.Context;

public class InAppWebViewFlutterPlugin {
  /** The app's Context, set when Flutter's engine attaches the plugin. */
  public Context applicationContext;
  /** Flutter's asset lookup, set when Flutter's engine attaches the plugin. */
  public Object flutterAssets;
}
