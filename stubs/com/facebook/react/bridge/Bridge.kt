// Stand-in for React Native's bridge, the host that loads this module (the real one needs React Native's
// native library): only the members this project calls, and a map that the host can hand in.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle

annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(throwable: Throwable?)
}

interface ReadableMap {
  fun getString(name: String): String?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap

/** A map built in Java: nested maps and lists are plain ones. */
class JavaOnlyMap(private val map: Map<String, Any?> = emptyMap()) : WritableMap {
  override fun getString(name: String) = map[name] as String?
  override fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(map)
}

object Arguments {
  fun createMap(): WritableMap = JavaOnlyMap()

  fun toBundle(readableMap: ReadableMap?) = readableMap?.let { toBundle(it.toHashMap()) }

  private fun toBundle(map: Map<*, *>): Bundle = Bundle().apply {
    // A null value is skipped in this stub, while React Native's Arguments.toBundle stores it as a
    // null string.
    for ((key, value) in map) when (value) {
      is String -> putString("$key", value)
      is Boolean -> putBoolean("$key", value)
      is Number -> putDouble("$key", value.toDouble())
      is Map<*, *> -> putBundle("$key", toBundle(value))
      is List<*> -> putSerializable("$key", ArrayList(value))
    }
  }
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  val currentActivity get() = reactApplicationContext.currentActivity
}
