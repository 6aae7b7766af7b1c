/*
 * Plays the React Native host in tests: it builds a context, with a Robolectric activity unless
 * told not to, loads the module through its package by name, and calls methods with an Outcome as
 * the promise before draining the main looper. The module's private WebView is read by reflection,
 * and its last evaluated script is read through the Robolectric shadow.
 */
package com.quadevia.firebaseanalytics

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A promise as JavaScript gets it. */
class Outcome : Promise {
  private var text: String? = null
  /**
   * Maps print through toHashMap, so an empty map reads resolved {}.
   */
  override fun resolve(value: Any?) { text = "resolved ${(value as? ReadableMap)?.toHashMap() ?: value}" }
  override fun reject(throwable: Throwable?) { text = "rejected: ${throwable?.message}" }
  override fun toString() = text ?: "pending"
}

/** Plays React Native's part: the context, its activity and the module found through the package by name. */
class Host(withActivity: Boolean = true) {
  val context = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
    if (withActivity) currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
  }
  /**
   * The stub keeps one instance per application context, so every getInstance on this app gives
   * this object.
   */
  val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
  val module = FirebaseAnalyticsPackage().createNativeModules(context).first { it.getName() == "FirebaseAnalytics" } as FirebaseAnalyticsModule

  /** Calls the module as JavaScript would and runs what it queued on the main looper. */
  fun call(method: FirebaseAnalyticsModule.(Promise) -> Unit) = Outcome().also {
    module.method(it)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Reflection reaches the private webView field; the cast fails while that field is still null,
   * before initializeWebMode.
   */
  val webView get() = FirebaseAnalyticsModule::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(module) as WebView
  val script: String get() = shadowOf(webView).lastEvaluatedJavascript

  /** Starts web mode and finishes loading the page, as the WebView engine would. */
  fun startWebMode(html: String) = call { initializeWebMode(html, it) }.also { webView.webViewClient.onPageFinished(webView, "http://localhost/") }
}
