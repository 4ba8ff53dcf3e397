/*
 * Drives both modules under Robolectric as a JavaScript host would, printing each result and each
 * event. Events come back through the AppContext callback into a queue, so the run can wait for
 * datagrams that arrive on other threads.
 */
package uk.co.jalmevik

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.jalmevik.overlaypermission.OverlayPermissionModule
import uk.co.jalmevik.syncsocket.SyncSocketModule
import java.net.DatagramSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Does the host's part for both modules and calls them as JavaScript would, printing what comes back. */
@RunWith(RobolectricTestRunner::class)
class ModulesExample {
  private val events = LinkedBlockingQueue<Map<String, Any?>>()

  /**
   * appContext is set before definition() is built and called, because the module reads it
   * whenever a function runs or an event is sent.
   */
  private fun load(module: Module) = module.apply {
    appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body ->
      println("event $name $body")
      events.add(body)
    }
  }.definition().also { println("loaded ${it.name}") }

  /**
   * A missing message only prints a note and yields Unit, so the run goes on instead of failing.
   */
  private fun awaitMessage() = events.poll(2, TimeUnit.SECONDS) ?: println("no message within 2 s")

  @Test
  fun run() {
    val overlay = load(OverlayPermissionModule())
    println("canDrawOverlays() = ${overlay.call("canDrawOverlays")}")

    val sync = load(SyncSocketModule())
    // Binding port 0 gets a free port from the system; the socket is closed at once so the module
    // can bind that number.
    val (serverPort, clientPort) = List(2) { DatagramSocket(0).use { it.localPort } }
    val server = sync.call("open", serverPort)
    val client = sync.call("open", clientPort)
    println("open($serverPort) = $server, open($clientPort) = $client")

    sync.call("serveTime", server, true, 250.0)
    println("serveTime($server, true, 250.0)")
    sync.call("ping", client, "127.0.0.1", serverPort, "t1")
    // The ping reaches the server, then its pong reaches the client.
    awaitMessage()
    awaitMessage()

    sync.call("sendTo", client, "127.0.0.1", serverPort, "hello")
    awaitMessage()
    println("now() = ${sync.call("now")}")

    sync.call("closeSocket", client)
    println("closeSocket($client)")
    sync.destroy()
    overlay.destroy()
    println("OnDestroy done")
  }
}
