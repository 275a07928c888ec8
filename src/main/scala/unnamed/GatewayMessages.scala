package unnamed

import io.circe.Json
import org.apache.pekko.actor.typed.ActorRef

/**
 * The Discord gateway actor's protocol, and the dispatch events it hands to its subscribers.
 */
object GatewayMessages {

  sealed trait GatewayEvent

  /** Opens a connection to the gateway URL; with a session it resumes instead of identifying. */
  final case class ConnectRequest(gatewayUrl: String, session: Option[ResumeData] = None) extends GatewayEvent

  final case class SubscribeRequest(subscriber: ActorRef[OutboundEvents]) extends GatewayEvent

  final case class DispatchRequest(eventType: String, data: Json) extends GatewayEvent

  case object StopRequest extends GatewayEvent

  // Internal events of the connection
  case object ConnectedEvent extends GatewayEvent
  final case class TextReceivedEvent(text: String) extends GatewayEvent
  final case class FailedEvent(cause: Throwable) extends GatewayEvent
  final case class ClosedEvent(code: Int, reason: String) extends GatewayEvent
  final case class ApplicationInfo(applicationId: Option[String]) extends GatewayEvent
  case object HeartbeatTick extends GatewayEvent
  case object ReconnectTick extends GatewayEvent

  /** A dispatch event: its type `t`, sequence `s` and data `d`. */
  final case class OutboundEvents(t: String, s: Int, d: Json)
}

/** What a RESUME needs: the session id, the last sequence seen and the URL to resume on. */
final case class ResumeData(sessionId: String, sequence: Int, resumeUrl: String)

/** The gateway actor's state, carried through connects and reconnects. */
final case class SessionState(
  heartbeatIntervalMs: Option[Long] = None,
  heartbeatAcked: Boolean = true,
  sessionId: Option[String] = None,
  sequence: Option[Int] = None,
  resumeUrl: Option[String] = None,
  applicationId: Option[String] = None,
  subscribers: Vector[ActorRef[GatewayMessages.OutboundEvents]] = Vector.empty,
  // Reconnects tried since the last heartbeat ACK; the reconnect delay grows with it.
  reconnectAttempts: Int = 0
)
