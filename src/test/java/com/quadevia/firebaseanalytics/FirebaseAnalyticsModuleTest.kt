/*
 * Robolectric tests that call FirebaseAnalyticsModule through Host as JavaScript would, then check
 * the promise outcome, what the FirebaseAnalytics stub recorded and the last script the WebView
 * evaluated, which is how instances and events reach the page.
 */
package com.quadevia.firebaseanalytics

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import org.json.JSONObject.quote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseAnalyticsModuleTest {
  private val host = Host().apply { startWebMode("<p/>") }

  /**
   * Passes only when the promise resolves with an empty map, which Outcome prints as resolved {}.
   */
  private fun resolves(method: FirebaseAnalyticsModule.(Promise) -> Unit) = assertEquals("resolved {}", "${host.call(method)}")

  /** Adds an instance named a and checks the config that the page got. */
  private fun assertAdded(config: Map<String, Any?>, json: String) {
    resolves { addInstance(JavaOnlyMap(mapOf("name" to "a") + config), it) }
    // quote makes the config a JavaScript string literal, so addProject receives JSON text, not an
    // object.
    assertEquals("addProject(\"a\", ${quote(json)})", host.script)
  }

  @Test
  fun loadsThroughThePackageByName() =
    assertEquals(listOf("FirebaseAnalytics"), FirebaseAnalyticsPackage().createNativeModules(host.context).map { it.getName() })

  @Test
  fun debugModeAndUserIdGoWithLaterInstances() {
    host.module.debugMode(true)
    resolves { setUserId("u", it) }
    assertEquals("u", host.firebase.userId)
    // debug_mode and user_id come after the given keys, taken from the earlier debugMode and
    // setUserId calls.
    assertAdded(emptyMap(), """{"name":"a","debug_mode":true,"user_id":"u"}""")
    resolves { setUserId("", it) }
    assertAdded(emptyMap(), """{"name":"a","debug_mode":true}""")
  }

  @Test
  fun logEventDropsKeysFromFirebaseOnlyAndMapsTheScreenClass() {
    val data = mapOf("page_location" to "p", "custom_screen_class" to "C", "n" to 1.0)
    // custom_screen_class C becomes screen_class C on the page only for screen_view without its
    // own screen_class; with screen_class S both keys stay.
    for ((name, extra, page) in listOf(
      Triple("buy", emptyMap(), """{"page_location":"p","custom_screen_class":"C","n":1}"""),
      Triple("screen_view", emptyMap(), """{"page_location":"p","n":1,"screen_class":"C"}"""),
      Triple("screen_view", mapOf("screen_class" to "S"), """{"page_location":"p","custom_screen_class":"C","n":1,"screen_class":"S"}""")
    )) {
      resolves { logEvent(name, JavaOnlyMap(data + extra), it) }
      val (event, bundle) = host.firebase.events.last()
      // Firebase gets neither page_location nor custom_screen_class, and n arrives as 1.0 while
      // the page shows 1; minus drops the extra screen_class S.
      assertEquals("$name {n=1.0}", "$event " + bundle!!.keySet().associateWith { bundle[it] }.minus(extra.keys))
      assertEquals("logEvent(\"$name\", ${quote(page)})", host.script)
    }
  }

  @Test
  fun settersReachFirebase() {
    resolves { setAnalyticsCollectionEnabled(false, it) }
    resolves { setSessionTimeoutDuration(60000, it) }
    assertEquals(false to 60000L, host.firebase.collectionEnabled to host.firebase.sessionTimeoutMillis)
  }

  @Test
  fun getInstanceGivesTheAppInstanceIdUntilReset() {
    // The stub makes the id up on first read and keeps it until resetAnalyticsData, so the read
    // after the reset differs.
    val id = "resolved " + host.firebase.appInstanceId.result
    assertEquals(id, "${host.call { getInstance(it) }}")
    resolves { resetAnalyticsData(it) }
    assertNotEquals(id, "${host.call { getInstance(it) }}")
  }

  @Test
  fun initializeWebModeResolvesWhenThePageHasLoaded() {
    val web = Host()
    val outcome = web.call { initializeWebMode("<p>page</p>", it) }
    val load = shadowOf(web.webView).lastLoadDataWithBaseURL
    assertEquals("http://localhost <p>page</p> pending", "${load.baseUrl} ${load.data} $outcome")
    web.webView.webViewClient.onPageFinished(web.webView, load.baseUrl)
    assertEquals("resolved {}", "$outcome")
    val first = web.webView
    web.call { initializeWebMode("", it) }
    assertEquals(true, shadowOf(first).wasDestroyCalled())
    // Without a current activity the call rejects at once.
    assertEquals("rejected: Can't initialize WebView, missing activity context", "${Host(false).call { initializeWebMode("", it) }}")
  }

  @Test
  fun addAndRemoveInstance() {
    // Nested maps and lists become JSON objects and arrays, with 2.0 written as 2.
    assertAdded(mapOf("o" to mapOf("ids" to listOf("G", 2.0))), """{"name":"a","o":{"ids":["G",2]},"debug_mode":false}""")
    resolves { removeInstance("a", it) }
    assertEquals("deleteProject(\"a\")", host.script)
  }
}
