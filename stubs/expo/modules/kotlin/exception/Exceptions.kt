/*
 * Stand-in for the Expo modules host, which can't be had here: the exception a module throws when
 * its React context is gone.
 */
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
