/*
 * Converts a React Native ReadableMap into a JSONObject by way of its toHashMap form.
 */
package com.quadevia.firebaseanalytics

import com.facebook.react.bridge.ReadableMap

import org.json.JSONObject

object Utils {
  // JSONObject turns the nested maps and lists into JSON objects and arrays.
  fun convertMapToJson(readableMap: ReadableMap): JSONObject = JSONObject(readableMap.toHashMap())
}
