/*
 * Exposes to JavaScript an Expo module whose function reports whether the app holds the
 * draw-over-other-apps permission.
 */
package uk.co.jalmevik.overlaypermission

import android.provider.Settings
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OverlayPermissionModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("OverlayPermission")

    Function("canDrawOverlays") {
      // Settings.canDrawOverlays needs a Context, so a lost React context raises an error instead
      // of returning false.
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      Settings.canDrawOverlays(context)
    }
  }
}
