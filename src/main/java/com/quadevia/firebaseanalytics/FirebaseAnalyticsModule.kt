/*
 * Bridges React Native analytics calls to native Firebase Analytics and mirrors events and project
 * configs into a page loaded in a WebView. Most methods run the Firebase call inside Tasks.call,
 * turn any thrown exception into a promise rejection, and otherwise resolve with an empty map.
 * initializeWebMode must run first for the web copy to work: until its UI-thread block sets
 * webView, all mirrored calls are silently dropped. The stored debug flag and user id are added to
 * each config that addInstance sends to the page. The WebView is only touched inside runOnUiThread
 * blocks.
 */
package com.quadevia.firebaseanalytics

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics

import org.json.JSONException
import org.json.JSONObject

class FirebaseAnalyticsModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(
  context
) {
  override fun getName(): String = "FirebaseAnalytics"

  /**
   * Written by debugMode and copied as "debug_mode" into each later addInstance config. Configs
   * the page already received keep their old value.
   */
  private var _debugMode: Boolean = false
  /**
   * Kept so that later addInstance configs carry "user_id". Null or empty values are left out of
   * those configs.
   */
  private var _userId: String? = null
  /**
   * Replaced on each initializeWebMode call, and the previous instance is destroyed.
   */
  private var webView: WebView? = null

  @ReactMethod
  fun debugMode(enabled: Boolean)
  {
      // Stored before the UI block, so the flag is kept even when there is no activity and WebView
      // debugging is left unchanged.
      _debugMode = enabled;

      currentActivity?.runOnUiThread {
          WebView.setWebContentsDebuggingEnabled(enabled);
      }
  }

  @ReactMethod
  fun logEvent(name: String, data: ReadableMap, promise: Promise) {
    Tasks.call {
      try {
        val bundle:Bundle? = Arguments.toBundle(data)
        // These keys are removed from the native bundle only. The web copy is built from the
        // original map, so it still sees them.
        bundle?.remove("page_location")
        bundle?.remove("custom_screen_class")

        FirebaseAnalytics.getInstance(reactApplicationContext).logEvent(name, bundle)

        // Runs after the native log. The promise still resolves when webView is null, because this
        // call then does nothing.
        logEventToWebView(name, Utils.convertMapToJson(data));

        promise.resolve(Arguments.createMap())
      } catch (e: Exception) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun setAnalyticsCollectionEnabled(enabled: Boolean, promise: Promise) {
    Tasks.call {
      try {
        FirebaseAnalytics.getInstance(reactApplicationContext).setAnalyticsCollectionEnabled(enabled)
        promise.resolve(Arguments.createMap())
      } catch (e: Exception) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun setUserId(userId: String?, promise: Promise) {
    Tasks.call {
      try {
        _userId = userId;
        FirebaseAnalytics.getInstance(reactApplicationContext).setUserId(userId)
        promise.resolve(Arguments.createMap())
      } catch (e: Exception) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun setSessionTimeoutDuration(milliseconds: Long, promise: Promise) {
    Tasks.call {
      try {
        FirebaseAnalytics.getInstance(reactApplicationContext).setSessionTimeoutDuration(
          milliseconds
        )
        promise.resolve(Arguments.createMap())
      } catch (e: Exception) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun resetAnalyticsData(promise: Promise) {
    Tasks.call {
      try {
        FirebaseAnalytics.getInstance(reactApplicationContext).resetAnalyticsData()
        promise.resolve(Arguments.createMap())
      } catch (e: Exception) {
        promise.reject(e)
      }
    }
  }

  @ReactMethod
  fun getInstance(promise: Promise) {
    try {
        // The instance ID arrives asynchronously and the promise is settled in the listener. The
        // catch only covers errors thrown before the listener is attached.
        FirebaseAnalytics.getInstance(reactApplicationContext).appInstanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                promise.resolve(task.result);
            }
            else {
                promise.reject(task.exception);
            }
        }
    } catch (e: Exception) {
      promise.reject(e)
    }
  }

  @ReactMethod
  @Throws(JSONException::class)
  fun addInstance(config: ReadableMap, promise: Promise) {
      // A missing "name" reaches the page as the string "null", because "$name" turns null into
      // that text before quoting.
      addInstanceToWebView(config.getString("name"), Utils.convertMapToJson(config));

      // Resolves as soon as the script is queued, without waiting for the page to run it.
      promise.resolve(Arguments.createMap())
  }

  @ReactMethod
  fun removeInstance(name: String, promise: Promise) {
      removeInstanceFromWebView(name);

      promise.resolve(Arguments.createMap())
  }

  @ReactMethod
  fun initializeWebMode(html: String, promise: Promise)
  {
      try {
          // Checked up front because the WebView needs an activity context to be created.
          if(currentActivity == null) {
              promise.reject(Exception("Can't initialize WebView, missing activity context"));
              return;
          }

          currentActivity!!.runOnUiThread{
              val webView = WebView(currentActivity!!)

              webView.settings.javaScriptEnabled = true
              webView.settings.allowContentAccess = true
              webView.settings.allowFileAccess = true
              webView.settings.allowFileAccessFromFileURLs = true
              webView.settings.allowUniversalAccessFromFileURLs = true
              webView.settings.databaseEnabled = true
              webView.settings.domStorageEnabled = true;

              // Resolves once the tracking page has loaded
              webView.webViewClient = object : WebViewClient() {
                  override fun onPageFinished(view: WebView?, url: String?) {
                      super.onPageFinished(view, url)

                      // The promise resolves only when loading finishes, not when
                      // initializeWebMode returns.
                      promise.resolve(Arguments.createMap());
                  }
              }

              webView.webChromeClient = WebChromeClient()
              webView.loadDataWithBaseURL("http://localhost", html, "text/html", "UTF-8", null);
              // The old view is destroyed after the new one starts loading. From here on, calls go
              // to the new page even if it has not finished loading.
              this.webView?.destroy()
              this.webView = webView;
          }
      }
      catch(e: Exception)
      {
          e.printStackTrace()
          promise.reject(e);
      }
  }

  private fun addInstanceToWebView(name:String?, config: JSONObject)
  {
      // Mutates the caller's JSON, so the debug flag and user id take the values they have at the
      // time of this call.
      config.put("debug_mode", _debugMode)

      if(!_userId.isNullOrEmpty()) {
          config.put("user_id", _userId);
      }

      // webView stays null until initializeWebMode's UI-thread block has run, and calls made before
      // then are dropped without error.
      currentActivity?.runOnUiThread {
          // Both arguments are passed as JS string literals, so the page gets the config as text,
          // e.g. addProject("main", "{\"name\":\"main\",...}").
          this.webView?.evaluateJavascript("addProject(${JSONObject.quote("$name")}, ${JSONObject.quote(config.toString())})", null);
      }
  }

  private fun removeInstanceFromWebView(name:String?)
  {
      currentActivity?.runOnUiThread {
          this.webView?.evaluateJavascript("deleteProject(${JSONObject.quote("$name")})", null);
      }
  }

  private fun logEventToWebView(name:String?, data:JSONObject)
  {
      try {
          // Only screen_view events are rewritten, and an existing screen_class takes priority.
          // For example, {custom_screen_class: "Home"} becomes {screen_class: "Home"}.
          if (name == "screen_view") {
              if (data.has("screen_class")) {
                  // screen_class already set, leave the data as is
              }
              else if (data.has("custom_screen_class")) {
                  // Send the custom screen class as screen_class to the web page
                  data.put("screen_class", data.getString("custom_screen_class"))
                  data.remove("custom_screen_class")
              }
          }
      }
      catch(e: Exception)
      {
          // If the rewrite fails, the error is printed and the event is still sent with whatever
          // data it has at that point.
          e.printStackTrace();
      }

      currentActivity?.runOnUiThread {
          this.webView?.evaluateJavascript("logEvent(${JSONObject.quote("$name")}, ${JSONObject.quote(data.toString())})", null);
      }
  }
}
