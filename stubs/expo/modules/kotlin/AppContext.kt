/*
 * Stand-in for the Expo modules host, which can't be had here: the app context that the host
 * hands to each module. The host (here a test or the example) gives the Android context, or null
 * when it is lost, and receives the events that the module sends.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> },
)
