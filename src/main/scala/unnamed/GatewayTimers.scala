package unnamed

/**
 * Timer keys of the Discord gateway actor and what it reads from a READY dispatch.
 */
object GatewayTimers {

  case object HeartbeatTimerKey

  final case class ReadyInfo(
    sessionId: Option[String],
    username: Option[String],
    resumeUrl: Option[String]
  )
}
