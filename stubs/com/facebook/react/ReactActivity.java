/*
 * Stand-in for React Native's ReactActivity (react-android cannot run on the JVM): only the members
 * this project calls. It hands onCreate to the delegate, which loads the React app; the JavaScript
 * side that could handle a hardware back press is absent, so every back press ends in
 * invokeDefaultOnBackPressed.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  protected String getMainComponentName() {
    return null;
  }

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    createReactActivityDelegate().onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
