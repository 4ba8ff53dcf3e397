/*
 * Stand-in for the Expo modules host, which can't be had here: what a module's definition() builds,
 * and what the host calls through.
 */
package expo.modules.kotlin.modules

@Suppress("FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = HashMap<String, (List<Any?>) -> Any?>()
  private var onDestroy: () -> Unit = {}

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {}

  fun <R> Function(name: String, body: () -> R) = add(name) { body() }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  internal fun add(name: String, body: (List<Any?>) -> Any?) {
    functions[name] = body
  }

  /** Calls a function as JavaScript would; its exception reaches the caller. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())

  fun destroy() = onDestroy()
}
