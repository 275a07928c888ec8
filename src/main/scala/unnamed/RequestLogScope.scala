package unnamed

import org.slf4j.MDC

/**
 * Puts the id of the activity being worked on into the logging context (MDC key `activityId`) for
 * the duration of a block, so every log line written inside it names the activity. The previous
 * value is restored afterwards, so scopes can nest.
 */
object RequestLogScope:

  val ActivityIdKey = "activityId"

  def withActivity[T](activityId: String)(body: => T): T =
    val previous = Option(MDC.get(ActivityIdKey))
    MDC.put(ActivityIdKey, activityId)
    try body
    finally
      previous match
        case Some(value) => MDC.put(ActivityIdKey, value)
        case None        => MDC.remove(ActivityIdKey)
