/*
 * Stand-in for React Native's Android host (react-android cannot run on the JVM): only the members
 * this project calls. The host keeps the package list; loading an app starts one React instance,
 * whose context holds every package's native modules by name until the host is destroyed.
 */
package com.facebook.react

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** The autolinked packages: none are linked outside the JavaScript build. */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage> get() = ArrayList()
}

class ReactHost internal constructor(private val context: Context, val packages: List<ReactPackage>) {
  /** The app component the running instance shows, or null. */
  var mainComponent: String? = null
    private set
  var currentReactContext: ReactApplicationContext? = null
    private set

  /** Starts the instance once: a fresh context and every package's native modules. */
  fun start(appKey: String?) {
    mainComponent = appKey
    if (currentReactContext != null) return
    val ctx = ReactApplicationContext(context.applicationContext)
    packages.flatMap { it.createNativeModules(ctx) }.forEach { ctx.nativeModules[it.getName()] = it }
    ctx.active = true
    currentReactContext = ctx
  }

  fun destroy() {
    val ctx = currentReactContext ?: return
    ctx.active = false
    ctx.nativeModules.values.forEach { it.invalidate() }
    currentReactContext = null
    mainComponent = null
  }
}

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  private val mainComponentName: String?,
) {
  open fun onCreate(savedInstanceState: Bundle?) {
    (activity!!.application as ReactApplication).reactHost.start(mainComponentName)
  }
}

object ReactNativeApplicationEntryPoint {
  /** The native libraries have no JVM build, so there is nothing to load. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
