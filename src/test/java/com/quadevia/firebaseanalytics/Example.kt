/*
 * Runs a sample session through Host: web mode on a page that defines addProject, deleteProject
 * and logEvent, then each call in turn with its Outcome, ending with what the Firebase stub kept.
 */
package com.quadevia.firebaseanalytics

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Loads the module as a React Native app would, calls it as JavaScript would and prints what it did. */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    // Passing web = false leaves out host.script, the last script the WebView evaluated, for calls
    // whose line should show only the outcome.
    fun show(call: String, outcome: Outcome, web: Boolean = true) = println("$call: $outcome" + if (web) "\n  page ran: ${host.script}" else "")

    show("initializeWebMode", host.startWebMode("<script>function addProject() {} function deleteProject() {} function logEvent() {}</script>"), false)
    show("setUserId", host.call { setUserId("user-7", it) }, false)
    show("addInstance", host.call { addInstance(JavaOnlyMap(mapOf("name" to "main", "measurement_id" to "G-TEST")), it) })
    show("logEvent", host.call { logEvent("screen_view", JavaOnlyMap(mapOf("screen_name" to "Home", "custom_screen_class" to "HomeScreen")), it) })
    show("getInstance", host.call { getInstance(it) }, false)
    show("removeInstance", host.call { removeInstance("main", it) })
    // params is nullable because the stub records the Bundle that logEvent was given.
    println("Firebase: user id ${host.firebase.userId}, events " + host.firebase.events.map { (name, params) -> "$name ${params?.keySet()?.associateWith { params[it] }}" })
  }
}
