/*
 * Immutable record of one numbered loop's summary and optional thinking text.
 */
package unnamed

private[unnamed] final case class LoopRecap(
    loopNumber: Int,
    summary: String,
    thinking: Option[String]
)
