/*
 * Checks that canDrawOverlays reports the overlay setting that Robolectric's ShadowSettings holds,
 * and that a module whose AppContext has no Android context throws ReactContextLost.
 */
package uk.co.jalmevik.overlaypermission

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayPermissionModuleTest {
  /**
   * withContext = false builds AppContext(null), the state of a host whose context has gone.
   */
  private fun module(withContext: Boolean) = OverlayPermissionModule()
    .apply { appContext = AppContext(if (withContext) RuntimeEnvironment.getApplication() else null) }
    .definition()

  @Test
  fun canDrawOverlaysAnswersWhatSettingsSays() {
    val js = module(withContext = true)
    // The first call expects false, the setting before it is changed here.
    assertEquals(false, js.call("canDrawOverlays"))
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, js.call("canDrawOverlays"))
  }

  @Test(expected = Exceptions.ReactContextLost::class)
  fun canDrawOverlaysWithoutContextThrows() {
    module(withContext = false).call("canDrawOverlays")
  }
}
