// Small working replacement for Firebase Analytics, which needs Play services and the app's Firebase
// resources: it keeps what the app sets and records the events logged while collection is on.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.WeakHashMap

class FirebaseAnalytics private constructor() {
  var collectionEnabled = true
    private set
  var userId: String? = null
    private set
  var sessionTimeoutMillis = 1800000L
    private set
  val events = mutableListOf<Pair<String, Bundle?>>()
  private var instanceId: String? = null

  val appInstanceId: Task<String>
    get() = Tasks.forResult(instanceId ?: UUID.randomUUID().toString().replace("-", "").also { instanceId = it })

  fun logEvent(name: String, params: Bundle?) {
    if (collectionEnabled) events.add(name to params)
  }

  fun setAnalyticsCollectionEnabled(enabled: Boolean) { collectionEnabled = enabled }
  fun setUserId(id: String?) { userId = id }
  fun setSessionTimeoutDuration(milliseconds: Long) { sessionTimeoutMillis = milliseconds }
  /**
   * Only the instance id is reset here; Firebase also clears the app's analytics data on the
   * device.
   */
  fun resetAnalyticsData() { instanceId = null }

  companion object {
    private val instances = WeakHashMap<Context, FirebaseAnalytics>()

    /** One for each app, as on a device. */
    @JvmStatic
    fun getInstance(context: Context) = synchronized(instances) { instances.getOrPut(context.applicationContext) { FirebaseAnalytics() } }
  }
}
