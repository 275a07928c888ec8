package unnamed

import hefty.core.common.HeftyError

/**
 * Turns an exception thrown by a store into the error the callers log and answer with. The
 * exception travels along as the cause; its text stays in the message for the log only.
 */
object StoreErrors:
  def map(e: Throwable): HeftyError =
    HeftyError.Internal(s"Store operation failed: ${Option(e.getMessage).getOrElse(e.getClass.getSimpleName)}", Some(e))
