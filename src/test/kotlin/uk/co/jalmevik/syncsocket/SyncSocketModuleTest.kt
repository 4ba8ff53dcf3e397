/*
 * Tests the UDP module by trading datagrams on loopback with a plain peer socket. Each test calls
 * functions through the module definition, sends or receives at the peer, and reads message events
 * from a queue that the AppContext callback fills. The lock count from Robolectric's WifiManager
 * shadow shows whether sockets still hold Wi-Fi locks. tearDown destroys the module and closes the
 * peer after every test.
 */
package uk.co.jalmevik.syncsocket

import android.content.Context
import android.net.wifi.WifiManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SyncSocketModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val events = LinkedBlockingQueue<Map<String, Any?>>()
  private val js = SyncSocketModule()
    .apply { appContext = AppContext(app) { _, body -> events.add(body) } }
    .definition()
  /**
   * The peer binds a free loopback port and waits at most 2 s in receive, so a lost datagram fails
   * the test with SocketTimeoutException instead of hanging it.
   */
  private val peer = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 2000 }

  @After
  fun tearDown() {
    js.destroy()
    peer.close()
  }

  private fun activeLocks() =
    shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount

  /**
   * Binds port 0 for a system-chosen port, then closes it so the module can bind that number.
   */
  private fun freePort() = DatagramSocket(0).use { it.localPort }

  private fun sendFromPeer(data: String, port: Int) {
    val bytes = data.toByteArray()
    peer.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), port))
  }

  private fun receiveAtPeer(): String {
    val packet = DatagramPacket(ByteArray(2048), 2048)
    peer.receive(packet)
    return String(packet.data, 0, packet.length)
  }

  private fun assertPeerReceivesNothing() {
    // The timeout stays at 300 ms afterwards; each test here calls this as its last step.
    peer.soTimeout = 300
    assertThrows(SocketTimeoutException::class.java) { receiveAtPeer() }
  }

  private fun nextEvent() = events.poll(2, TimeUnit.SECONDS) ?: throw AssertionError("no event")

  @Test
  fun openForwardsEachDatagramAsMessageEvent() {
    val port = freePort()
    val id = js.call("open", port)
    val before = System.currentTimeMillis()
    sendFromPeer("hello", port)

    val event = nextEvent()
    assertEquals(id, event["socketId"])
    assertEquals("127.0.0.1", event["host"])
    assertEquals(peer.localPort, event["port"])
    assertEquals("hello", event["data"])
    // at is a Double of wall-clock milliseconds, checked to lie between the times read just before
    // the send and just after the event.
    val at = event["at"] as Double
    assertTrue(at >= before && at <= System.currentTimeMillis())
  }

  @Test
  fun failedOpenThrowsAndHoldsNothing() {
    val lost = SyncSocketModule().apply { appContext = AppContext(null) }.definition()
    assertThrows(Exceptions.ReactContextLost::class.java) { lost.call("open", freePort()) }

    // The peer holds the port without SO_REUSEADDR, so bind fails.
    assertThrows(Exception::class.java) { js.call("open", peer.localPort) }
    assertEquals(0, activeLocks())
    // Neither failed open left a lock, and the first successful open still gets id 1.
    assertEquals(1, js.call("open", freePort()))
  }

  @Test
  fun sendToDeliversExactlyTheData() {
    val id = js.call("open", freePort())
    js.call("sendTo", id, "127.0.0.1", peer.localPort, "BDS1 hi ü")
    assertEquals("BDS1 hi ü", receiveAtPeer())

    val e = assertThrows(IllegalStateException::class.java) {
      js.call("sendTo", 99, "127.0.0.1", peer.localPort, "x")
    }
    assertEquals("Unknown socket", e.message)
  }

  @Test
  fun pingSendsTimestampedPingAndIgnoresUnknownIds() {
    val id = js.call("open", freePort())
    val before = System.currentTimeMillis()
    js.call("ping", id, "127.0.0.1", peer.localPort, "tok")
    val fields = receiveAtPeer().split(' ')

    assertEquals(listOf("BDS1", "PING", "tok"), fields.take(3))
    // The time field has exactly three decimals, as in 1234.500, and must lie between the clock
    // readings taken around the call.
    assertTrue(Regex("\\d+\\.\\d{3}").matches(fields[3]))
    assertTrue(fields[3].toDouble() in before.toDouble()..System.currentTimeMillis().toDouble())

    // A peer serving with this module echoes the token in its pong.
    val serverPort = freePort()
    js.call("serveTime", js.call("open", serverPort), true, 0.0)
    js.call("ping", id, "127.0.0.1", serverPort, "tok")
    // Both sockets raise an event, the server for the ping and the client for the pong, in no
    // fixed order, so the client's event is picked by socketId.
    val pong = List(2) { nextEvent() }.single { it["socketId"] == id }
    assertTrue((pong["data"] as String).startsWith("BDS1 PONG tok "))

    // An unknown id makes ping send nothing and throw nothing, unlike sendTo.
    js.call("ping", 99, "127.0.0.1", peer.localPort, "tok")
    assertPeerReceivesNothing()
  }

  @Test
  fun serveTimeAnswersPingsWithOffsetTimesUntilTurnedOff() {
    val port = freePort()
    val id = js.call("open", port)
    js.call("serveTime", id, true, 250.0)
    val before = System.currentTimeMillis()
    sendFromPeer("BDS1 PING a b", port)

    val fields = receiveAtPeer().split(' ')
    val after = System.currentTimeMillis()
    assertEquals(listOf("BDS1", "PONG", "a"), fields.take(3))
    val received = fields[3].toDouble()
    val sent = fields[4].toDouble()
    // The server adds its offset to both times: with before = 1000 and after = 1005, received must
    // be in 1250..1255 and sent between received and 1255.
    assertTrue(received in before + 250.0..after + 250.0)
    assertTrue(sent in received..after + 250.0)
    // A ping that is answered still reaches JavaScript as an event.
    assertEquals("BDS1 PING a b", nextEvent()["data"])

    js.call("serveTime", id, false, 0.0)
    sendFromPeer("BDS1 PING c d", port)
    // The pong would go out before the event.
    assertEquals("BDS1 PING c d", nextEvent()["data"])
    assertPeerReceivesNothing()
  }

  @Test
  fun closeSocketForgetsTheIdAndReleasesTheLock() {
    val id = js.call("open", freePort())
    assertEquals(1, activeLocks())
    js.call("closeSocket", id)

    assertThrows(IllegalStateException::class.java) { js.call("sendTo", id, "127.0.0.1", peer.localPort, "x") }
    assertEquals(0, activeLocks())
    // A closed socket's id is not given out again.
    assertNotEquals(id, js.call("open", freePort()))
  }

  @Test
  fun onDestroyClosesEverySocket() {
    val ports = listOf(freePort(), freePort())
    val ids = ports.map { js.call("open", it) }
    js.destroy()

    ids.forEach { id ->
      assertThrows(IllegalStateException::class.java) { js.call("sendTo", id, "127.0.0.1", peer.localPort, "x") }
    }
    // Rebinding each port without address reuse succeeds only if destroy closed the module's
    // socket there.
    ports.forEach { DatagramSocket(it).close() }
    assertEquals(0, activeLocks())
  }

  @Test
  fun nowIsTheWallClockInMilliseconds() {
    val before = System.currentTimeMillis()
    val now = js.call("now") as Double
    assertTrue(now >= before && now <= System.currentTimeMillis())
  }
}
