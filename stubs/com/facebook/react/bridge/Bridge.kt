/*
 * Stand-in for React Native's bridge classes (react-android cannot run on the JVM): only the
 * members this project calls. Maps and arrays hold real values; device events are kept on the
 * context, where the JavaScript side (a test, the start command) reads them.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, throwable: Throwable)
  fun reject(code: String, message: String?, throwable: Throwable)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal var active = false
  internal val nativeModules = LinkedHashMap<String, NativeModule>()
  /** Every device event emitted to JavaScript, in order: name and payload. */
  val deviceEvents = mutableListOf<Pair<String, Any?>>()

  fun hasActiveReactInstance(): Boolean = active

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  fun getNativeModules(): Collection<NativeModule> = nativeModules.values

  fun emitDeviceEvent(eventName: String, params: Any?) {
    deviceEvents += eventName to params
  }
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null

  open fun onCatalystInstanceDestroy() {}

  override fun invalidate() = onCatalystInstanceDestroy()
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

class WritableArray {
  private val values = ArrayList<Any?>()

  fun pushMap(map: WritableMap?) { values += map?.toHashMap() }

  fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()

  @JvmStatic
  fun createArray() = WritableArray()
}
