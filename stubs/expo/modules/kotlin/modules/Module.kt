/*
 * Stand-in for the Expo modules host, which can't be had here: the base class of a native module.
 * The host sets appContext, builds the definition once and calls it by name.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)

  // Declared here rather than in ModuleDefinition so that a lambda with no parameters resolves to
  // the builder's own Function instead of being ambiguous with these.
  fun <P0, R> ModuleDefinition.Function(name: String, body: (P0) -> R) =
    add(name) { body(it[0] as P0) }

  fun <P0, P1, P2, R> ModuleDefinition.Function(name: String, body: (P0, P1, P2) -> R) =
    add(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  // Runs at once on the caller's thread.
  fun <P0, R> ModuleDefinition.AsyncFunction(name: String, body: (P0) -> R) =
    add(name) { body(it[0] as P0) }

  fun <P0, P1, P2, P3, R> ModuleDefinition.AsyncFunction(name: String, body: (P0, P1, P2, P3) -> R) =
    add(name) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
}
