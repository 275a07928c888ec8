/*
 * Keeps one bot's gateway WebSocket session as a typed actor whose behavior changes with the
 * connection phase. A ConnectRequest in the disconnected behavior opens a socket whose incoming
 * frames come back to the actor as TextReceivedEvent, while outgoing payloads go through a bounded
 * queue. The connecting phase waits for HELLO, sends RESUME or IDENTIFY and moves to the connected
 * phase. The connected phase runs the heartbeat timer, tracks session id, sequence and resume URL,
 * and fans chosen dispatch events out to subscribers. Each close, failure, missed heartbeat ACK or
 * server reconnect request seen while a socket is open completes the queue and goes to
 * scheduleReconnect, whose timer leads back to a ConnectRequest. Subscribers travel in
 * SessionState through every phase.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import org.apache.pekko.actor.typed.{ActorSystem, Behavior}
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.headers.RawHeader
import org.apache.pekko.http.scaladsl.model.ws.{Message, TextMessage, WebSocketRequest}
import org.apache.pekko.stream.OverflowStrategy
import org.apache.pekko.stream.scaladsl.{Keep, Sink, Source, SourceQueueWithComplete}
import unnamed.GatewayMessages._

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.util.{Failure, Random, Success}

object DiscordGateway extends LazyLogging {

  import GatewayConstants._

  //
  // Constants
  //
  private val GatewayIntents: Int = 15872

  /**
   * Backoff starts here and doubles with each attempt, so attempt 0 waits 1000ms and attempt 3
   * waits 8000ms, each plus jitter.
   */
  private val InitialReconnectDelayMs = 1000L
  /**
   * Upper bound on backoff plus jitter, applied after the jitter is added.
   */
  private val MaxReconnectDelayMs = 60000L
  /**
   * Jitter is drawn from 0 up to and including this value, because scheduleReconnect adds one to
   * nextLong's exclusive bound.
   */
  private val RandomJitterMaxMs = 1000L
  /**
   * Outbound queue capacity; with OverflowStrategy.fail, an offer beyond this many buffered frames
   * fails the stream instead of waiting.
   */
  private val OutboundBufferSize = 16

  // Dispatch events we broadcast to subscribers
  private val InterestedEventTypes: Set[String] = Set(
    readyEventType,
    messageCreateEventType,
    guildCreateEventType
  )

  /**
   * Starts in the disconnected behavior with a fresh SessionState, where nothing connects until a
   * ConnectRequest arrives, so the first one has to come from outside the actor.
   */
  def createBehavior(
    token: String,
    client: GatewayBotClient
  )(implicit system: ActorSystem[_], ec: ExecutionContext): Behavior[GatewayEvent] =
    Behaviors.setup { ctx =>
      logger.debug("DiscordGateway actor created")
      disconnectedBehavior(token, client, SessionState())
    }

  // ---- Disconnected behavior ----

  private def disconnectedBehavior(
    token: String,
    client: GatewayBotClient,
    state: SessionState
  )(implicit system: ActorSystem[_], ec: ExecutionContext): Behavior[GatewayEvent] =
    Behaviors.receive { (ctx, msg) =>
      msg match {
        // Builds the socket stream, then switches to a connecting behavior nested in this case,
        // which closes over the queue and the session so the HELLO handler can use them.
        case ConnectRequest(gatewayUrl, session) =>
          logger.debug("Connecting to Discord gateway at {}", gatewayUrl)

          // preMaterialize hands out the queue before the stream runs, so payloads can be offered
          // on this same stream once HELLO arrives.
          val (queue, source) =
            Source.queue[Message](OutboundBufferSize, OverflowStrategy.fail)
              .preMaterialize()

          // Frames are not parsed on the stream thread; each text frame becomes a
          // TextReceivedEvent, so all parsing and state changes happen inside the actor.
          val sink = Sink.foreach[Message] {
            case TextMessage.Strict(text) =>
              ctx.self ! TextReceivedEvent(text)
            // Streamed frames are joined into one string before being sent on; if the join fails,
            // the frame is logged and dropped.
            case TextMessage.Streamed(textStream) =>
              textStream.runFold("")(_ + _).onComplete {
                case Success(text) =>
                  ctx.self ! TextReceivedEvent(text)
                case Failure(e) =>
                  logger.warn("Failed to collect streamed text message: {}", e.getMessage)
              }
            case other =>
              logger.debug("Received non-text WebSocket message: {}", other.getClass.getSimpleName)
          }

          // A URL that already has a query string is used as-is; a bare URL gets the gateway
          // version and the JSON encoding appended.
          val url = if (gatewayUrl.contains("?")) gatewayUrl
          else s"$gatewayUrl?v=$gatewayVersion&encoding=json"

          // The bot token goes in the Authorization header as "Bot <token>" on the upgrade
          // request.
          val request = WebSocketRequest(
            uri = Uri(url),
            extraHeaders = Seq(RawHeader("Authorization", s"Bot $token"))
          )

          // Keep.right takes the upgrade-response future from the client flow. Keep.both then
          // keeps that future and the sink's completion, which tells of the socket's end.
          val (upgradeResponse, socketDone) = source
            .viaMat(Http(system.classicSystem).webSocketClientFlow(request))(Keep.right)
            .toMat(sink)(Keep.both)
            .run()

          // The client flow does not hand on the peer's close code, so a plain end counts as a normal close.
          socketDone.onComplete {
            case Success(_) => ctx.self ! ClosedEvent(1000, "stream completed")
            case Failure(e) => ctx.self ! FailedEvent(e)
          }

          // An upgrade whose status is not a success is turned into a FailedEvent, so the
          // connecting phase treats it like a network error and schedules a reconnect.
          upgradeResponse.onComplete {
            case Success(upgrade) =>
              if (upgrade.response.status.isSuccess) {
                logger.debug("WebSocket upgrade successful: {}", upgrade.response.status)
                ctx.self ! ConnectedEvent
              } else {
                val code = upgrade.response.status
                logger.warn("WebSocket upgrade failed with status: {}", code)
                ctx.self ! FailedEvent(new RuntimeException(s"WebSocket upgrade failed: HTTP $code"))
              }
            case Failure(e) =>
              logger.debug("WebSocket connection failed: {}", e.getMessage)
              ctx.self ! FailedEvent(e)
          }

          // Subscribers that register before HELLO join the state handed on from here.
          var connectingState = state
          // Connecting phase, which lasts until HELLO arrives or the socket fails; ConnectedEvent
          // only logs, because authentication waits for HELLO.
          Behaviors.receive { (connectingCtx, connectingMsg) =>
            connectingMsg match {
              case ConnectedEvent =>
                logger.debug("WebSocket connection established, awaiting HELLO")
                Behaviors.same

              case TextReceivedEvent(text) =>
                GatewayPayloads.parse(text) match {
                  case Some(json) =>
                    GatewayPayloads.opcode(json) match {
                      case Some(Hello) =>
                        GatewayPayloads.heartbeatInterval(json) match {
                          case Some(interval) =>
                            logger.debug("Received HELLO: heartbeat_interval={}ms", interval)
                            // heartbeatAcked starts true so that the first HeartbeatTick sends a
                            // beat instead of treating the link as dead.
                            val helloState = connectingState.copy(
                              heartbeatIntervalMs = Some(interval),
                              heartbeatAcked = true
                            )
                            // A session passed with the ConnectRequest means RESUME; without one,
                            // a fresh IDENTIFY is sent and the bot identity is looked up.
                            session match {
                              case Some(resume) =>
                                queue.offer(TextMessage(GatewayPayloads.resume(token, resume.sessionId, resume.sequence)))
                                logger.debug(
                                  "RESUME payload sent for session hash={}, seq={}",
                                  Integer.toHexString(resume.sessionId.hashCode),
                                  resume.sequence
                                )
                                // The RESUME path skips the identity lookup, so applicationId
                                // keeps whatever value the state already held.
                                connectedBehavior(token, client, connectingCtx, helloState, queue, sendInitialHeartbeat = true)
                              case None =>
                                queue.offer(TextMessage(GatewayPayloads.identify(token, GatewayIntents)))
                                logger.debug("IDENTIFY payload sent with intents={}", GatewayIntents)
                                // The lookup answers asynchronously with ApplicationInfo, which
                                // lands in the connected behavior returned below; only the id is
                                // kept, and it becomes None on an empty result or a failure.
                                client.getUsersMe().onComplete {
                                  case Success(Some((username, id))) =>
                                    logger.debug("Bot identity resolved: {} (id={})", username, id)
                                    connectingCtx.self ! ApplicationInfo(Some(id))
                                  case Success(None) =>
                                    logger.warn("getUsersMe returned no result for bot identity")
                                    connectingCtx.self ! ApplicationInfo(None)
                                  case Failure(e) =>
                                    logger.warn("getUsersMe failed: {}", e.getMessage)
                                    connectingCtx.self ! ApplicationInfo(None)
                                }
                                connectedBehavior(token, client, connectingCtx, helloState, queue, sendInitialHeartbeat = true)
                            }

                          // Without an interval no heartbeat can be scheduled, so the actor stays
                          // in connecting and waits for a usable HELLO.
                          case None =>
                            logger.warn("HELLO payload missing heartbeat_interval")
                            Behaviors.same
                        }

                      case Some(opcode) =>
                        logger.warn("Unexpected opcode {} before IDENTIFY", opcode)
                        Behaviors.same

                      case None =>
                        logger.warn("Received gateway message without opcode before IDENTIFY")
                        Behaviors.same
                    }
                  // Text that does not parse as a payload is ignored, and the actor keeps waiting.
                  case None => Behaviors.same
                }

              // The attempt count is not raised here; it grows only when the reconnect timer
              // fires.
              case FailedEvent(cause) =>
                logger.debug("WebSocket connection failed: {}", cause.getMessage)
                // Completing the queue ends the outbound side of this socket before the backoff
                // starts.
                queue.complete()
                scheduleReconnect(token, client, connectingState, attempt = connectingState.reconnectAttempts)

              case ClosedEvent(code, reason) =>
                logger.warn("WebSocket closed during connecting (code={}, reason={})", code, reason)
                queue.complete()
                scheduleReconnect(token, client, connectingState, attempt = connectingState.reconnectAttempts)

              // Subscribers are appended without deduplication, so a subscriber registered twice
              // gets every event twice.
              case SubscribeRequest(subscriber) =>
                connectingState = connectingState.copy(subscribers = connectingState.subscribers :+ subscriber)
                Behaviors.same

              case StopRequest =>
                logger.debug("DiscordGateway stopping during connecting")
                queue.complete()
                Behaviors.stopped

              case _ =>
                Behaviors.same
            }
          }

        case StopRequest =>
          logger.debug("DiscordGateway stopped while disconnected")
          Behaviors.stopped

        // A gateway URL lookup for a reconnect failed: the next try comes after the backoff.
        case FailedEvent(cause) =>
          logger.debug("Reconnect failed: {}", cause.getMessage)
          scheduleReconnect(token, client, state, attempt = state.reconnectAttempts)

        case SubscribeRequest(subscriber) =>
          // Queue subscribers while disconnected; they are notified after the next transition to connected.
          val updatedState = state.copy(subscribers = state.subscribers :+ subscriber)
          logger.debug("Subscriber registered in disconnected state (will receive events after connect)")
          disconnectedBehavior(token, client, updatedState)

        // Other events are dropped here, such as a late ClosedEvent from a socket that has already
        // been given up.
        case _ =>
          Behaviors.same
      }
    }

  // ---- Connected (authenticated) behavior ----

  private def connectedBehavior(
    token: String,
    client: GatewayBotClient,
    ctx: ActorContext[GatewayEvent],
    state: SessionState,
    queue: SourceQueueWithComplete[Message],
    sendInitialHeartbeat: Boolean
  )(implicit system: ActorSystem[_], ec: ExecutionContext): Behavior[GatewayEvent] =
    // Every state change returns a new connectedBehavior with sendInitialHeartbeat false, so the
    // jittered first beat is scheduled only on the transition from connecting.
    Behaviors.withTimers { timers =>

      // Schedule initial heartbeat with jitter if this is a fresh authentication
      if (sendInitialHeartbeat) {
        state.heartbeatIntervalMs.foreach { intervalMs =>
          if (intervalMs > 0) {
            // The first beat lands at a random point within one interval; for example, a 41250ms
            // interval gives a delay from 0 to 41249ms, and the guard above keeps nextInt from
            // getting a non-positive bound.
            val jitter = Random.nextInt(intervalMs.toInt)
            logger.debug("Scheduling initial heartbeat with jitter {}ms", jitter)
            timers.startSingleTimer(GatewayTimers.HeartbeatTimerKey, HeartbeatTick, jitter.millis)
          }
        }
      }

      Behaviors.receive { (_, msg) =>
        msg match {
          case HeartbeatTick =>
            // heartbeatAcked is cleared each time a beat goes out and set again by a HeartbeatAck,
            // so a tick that finds it false means the previous beat got no answer.
            if (!state.heartbeatAcked) {
              logger.warn("Zombie connection detected: no heartbeat ACK received, reconnecting")
              timers.cancel(GatewayTimers.HeartbeatTimerKey)
              queue.complete()
              scheduleReconnect(token, client, state, attempt = state.reconnectAttempts)
            } else {
              // Send heartbeat and reschedule
              sendHeartbeat(queue, state)
              state.heartbeatIntervalMs.foreach { intervalMs =>
                timers.startSingleTimer(GatewayTimers.HeartbeatTimerKey, HeartbeatTick, intervalMs.millis)
              }
              // After sending, heartbeatAcked is set to false; the timer started above brings the
              // next tick one interval later.
              connectedBehavior(token, client, ctx, state.copy(heartbeatAcked = false), queue, sendInitialHeartbeat = false)
            }

          case TextReceivedEvent(text) =>
            GatewayPayloads.parse(text) match {
              case Some(json) =>
                GatewayPayloads.opcode(json) match {

                  case Some(Dispatch) =>
                    GatewayPayloads.eventType(json) match {
                      // READY is matched before the InterestedEventTypes guard, so it is the only
                      // case that stores the session id and resume URL that scheduleReconnect
                      // needs for RESUME.
                      case Some(GatewayConstants.readyEventType) =>
                        val readyInfo = GatewayTimers.ReadyInfo(
                          sessionId = GatewayPayloads.sessionId(json),
                          username = GatewayPayloads.username(json),
                          resumeUrl = GatewayPayloads.resumeUrl(json)
                        )
                        // A dispatch without a sequence keeps the last one; for example, a stored
                        // sequence of 41 and a payload with no sequence leaves 41.
                        val seq = GatewayPayloads.sequence(json)
                        val updatedState = state.copy(
                          sessionId = readyInfo.sessionId,
                          sequence = seq.orElse(state.sequence),
                          resumeUrl = readyInfo.resumeUrl
                        )

                        logger.debug(
                          "Discord gateway ready: user={}, session_id={}",
                          readyInfo.username.getOrElse("unknown"),
                          updatedState.sessionId.getOrElse("?")
                        )
                        // Subscribers get sequence 0 when none has been seen yet, and an empty
                        // JSON object when the payload has no data.
                        broadcastDispatch(updatedState, readyEventType, updatedState.sequence.getOrElse(0), GatewayPayloads.data(json).getOrElse(Json.obj()))
                        connectedBehavior(token, client, ctx, updatedState, queue, sendInitialHeartbeat = false)

                      case Some(eventType) if InterestedEventTypes.contains(eventType) =>
                        val seq = GatewayPayloads.sequence(json)
                        val updatedState = state.copy(sequence = seq.orElse(state.sequence))
                        broadcastDispatch(updatedState, eventType, updatedState.sequence.getOrElse(0), GatewayPayloads.data(json).getOrElse(Json.obj()))
                        connectedBehavior(token, client, ctx, updatedState, queue, sendInitialHeartbeat = false)

                      // Dispatch types nobody listens for still advance the sequence, so later
                      // heartbeats and RESUME carry the latest number.
                      case Some(eventType) =>
                        val seq = GatewayPayloads.sequence(json)
                        val updatedState = state.copy(sequence = seq.orElse(state.sequence))
                        logger.debug("Ignoring non-interesting dispatch event: {}", eventType)
                        connectedBehavior(token, client, ctx, updatedState, queue, sendInitialHeartbeat = false)

                      case None =>
                        logger.warn("DISPATCH received without event type")
                        Behaviors.same
                    }

                  // Both branches restart the backoff at attempt 0; a non-resumable session drops
                  // the id, sequence and URL, so the next ReconnectTick fetches a new URL and
                  // sends IDENTIFY.
                  case Some(InvalidSession) =>
                    val resumable = GatewayPayloads.resumable(json)
                    logger.warn("INVALID_SESSION received (resumable={})", resumable)
                    timers.cancel(GatewayTimers.HeartbeatTimerKey)
                    queue.complete()
                    if (resumable) {
                      scheduleReconnect(token, client, state, attempt = 0)
                    } else {
                      scheduleReconnect(token, client, state.copy(sessionId = None, sequence = None, resumeUrl = None), attempt = 0)
                    }

                  case Some(HeartbeatAck) =>
                    logger.debug("Heartbeat ACK received")
                    // An ACK shows the link works, so the backoff count also goes back to 0 here.
                    connectedBehavior(token, client, ctx, state.copy(heartbeatAcked = true, reconnectAttempts = 0), queue, sendInitialHeartbeat = false)

                  case Some(Heartbeat) =>
                    // Server requests immediate heartbeat
                    sendHeartbeat(queue, state)
                    // startSingleTimer with the same key replaces the pending tick, so the next
                    // regular beat comes a full interval after this one; heartbeatAcked is left as
                    // it was.
                    state.heartbeatIntervalMs.foreach { intervalMs =>
                      timers.startSingleTimer(GatewayTimers.HeartbeatTimerKey, HeartbeatTick, intervalMs.millis)
                    }
                    Behaviors.same

                  case Some(Reconnect) =>
                    logger.debug("Server requested reconnect (opcode 7)")
                    timers.cancel(GatewayTimers.HeartbeatTimerKey)
                    queue.complete()
                    // Attempt 0 together with the kept session data makes the next ReconnectTick
                    // try RESUME after a delay of 1000 to 2000ms.
                    scheduleReconnect(token, client, state, attempt = 0)

                  case Some(opcode) =>
                    logger.debug("Received unhandled opcode: {}", opcode)
                    Behaviors.same

                  case None =>
                    logger.warn("Received gateway message without opcode")
                    Behaviors.same
                }
              case None => Behaviors.same
            }

          case ApplicationInfo(appId) =>
            logger.debug("Bot application ID: {}", appId.getOrElse("unknown"))
            connectedBehavior(token, client, ctx, state.copy(applicationId = appId), queue, sendInitialHeartbeat = false)

          // A close or failure keeps the current attempt count, so repeated drops with no ACK in
          // between wait longer each time.
          case ClosedEvent(code, reason) =>
            logger.warn("WebSocket closed (code={}, reason={})", code, reason)
            timers.cancel(GatewayTimers.HeartbeatTimerKey)
            queue.complete()
            scheduleReconnect(token, client, state, attempt = state.reconnectAttempts)

          case FailedEvent(cause) =>
            logger.debug("WebSocket connection failed: {}", cause.getMessage)
            timers.cancel(GatewayTimers.HeartbeatTimerKey)
            queue.complete()
            scheduleReconnect(token, client, state, attempt = state.reconnectAttempts)

          case StopRequest =>
            logger.debug("DiscordGateway stopping (authenticated)")
            timers.cancel(GatewayTimers.HeartbeatTimerKey)
            queue.complete()
            Behaviors.stopped

          case SubscribeRequest(subscriber) =>
            val updatedState = state.copy(subscribers = state.subscribers :+ subscriber)
            logger.debug("Dispatch subscriber registered (total: {})", updatedState.subscribers.size)
            connectedBehavior(token, client, ctx, updatedState, queue, sendInitialHeartbeat = false)

          case DispatchRequest(_, _) =>
            // Outbound dispatch requests are accepted but not answered
            Behaviors.same

          case _ =>
            Behaviors.same
        }
      }
    }

  // ---- Reconnecting behavior ----

  private def scheduleReconnect(
    token: String,
    client: GatewayBotClient,
    state: SessionState,
    attempt: Int
  )(implicit system: ActorSystem[_], ec: ExecutionContext): Behavior[GatewayEvent] = {

    // Example: attempt 2 gives 4000ms, and adding jitter gives 4000 to 5000ms; attempt 6 gives
    // 64000ms, which the cap cuts to 60000ms.
    val backoffMs = (InitialReconnectDelayMs * math.pow(2, attempt)).toLong
    val jitterMs = Random.nextLong(RandomJitterMaxMs + 1)
    val delayMs = math.min(backoffMs + jitterMs, MaxReconnectDelayMs)
    val delay = delayMs.millis

    logger.debug("Reconnecting in {} (attempt: {})", delay, attempt)

    Behaviors.withTimers { timers =>
      // ReconnectTick serves as both the timer key and the message, and StopRequest below cancels
      // it by that key.
      timers.startSingleTimer(ReconnectTick, ReconnectTick, delay)
      // Subscribers that register while the timer runs join the state handed on from here.
      var waitingState = state

      Behaviors.receive { (ctx, msg) =>
        msg match {
          // The backticks match the ReconnectTick value itself instead of binding a new name.
          case `ReconnectTick` =>
            // The delay stops growing at attempt 6, where the cap is reached.
            val nextState = waitingState.copy(reconnectAttempts = math.min(attempt + 1, 6))
            // Determine whether to resume or fresh identify
            val canResume = nextState.sessionId.isDefined && nextState.sequence.isDefined && nextState.resumeUrl.isDefined
            // RESUME needs all three fields; READY sets them, and a non-resumable INVALID_SESSION
            // clears them.
            if (canResume) {
              val resume = ResumeData(nextState.sessionId.get, nextState.sequence.get, nextState.resumeUrl.get)
              logger.debug("Attempting RESUME for session_id={}, seq={}", resume.sessionId, resume.sequence)
              // The ConnectRequest is handled by the disconnectedBehavior returned just below,
              // which opens a socket to the resume URL and sends RESUME after HELLO.
              ctx.self ! ConnectRequest(nextState.resumeUrl.get, Some(resume))
              disconnectedBehavior(token, client, nextState)
            } else {
              logger.debug("No valid session data, fetching fresh gateway URL for IDENTIFY")
              // If the response has no url field, nothing is sent to self. The actor then waits in
              // disconnected until another ConnectRequest arrives. A failed lookup is tried again.
              client.getGatewayBot().onComplete {
                case Success(json) =>
                  // Only the url field of the gateway lookup response is read.
                  json.hcursor.downField("url").as[String].toOption match {
                    case Some(url) =>
                      ctx.self ! ConnectRequest(url)
                    case None =>
                      logger.error("Failed to extract gateway URL from getGatewayBot response")
                  }
                case Failure(e) =>
                  logger.error("getGatewayBot() failed during reconnect: {}", e.getMessage)
                  ctx.self ! FailedEvent(e)
              }
              // The behavior changes right away, and the lookup's ConnectRequest or FailedEvent
              // arrives later in the disconnected behavior.
              disconnectedBehavior(token, client, nextState)
            }

          case SubscribeRequest(subscriber) =>
            waitingState = waitingState.copy(subscribers = waitingState.subscribers :+ subscriber)
            Behaviors.same

          case StopRequest =>
            logger.info("DiscordGateway stopping during reconnecting")
            timers.cancel(ReconnectTick)
            Behaviors.stopped

          // Events tied to the old socket, such as a late ClosedEvent, are dropped while the timer
          // runs.
          case _ =>
            Behaviors.same
        }
      }
    }
  }

  // ---- Helper Methods ----

  private def sendHeartbeat(queue: SourceQueueWithComplete[Message], state: SessionState): Unit = {
    // The result of offer is not awaited; the payload carries the last seen sequence, which is
    // None until a dispatch with a sequence has arrived.
    queue.offer(TextMessage(GatewayPayloads.heartbeat(state.sequence)))
    logger.debug("Heartbeat sent with seq={}", state.sequence)
  }

  /**
   * Each subscriber in the list gets the same OutboundEvents with the event type, sequence and
   * data; if no subscriber is registered, the event goes nowhere.
   */
  private def broadcastDispatch(state: SessionState, t: String, s: Int, d: Json): Unit = {
    val event = OutboundEvents(t, s, d)
    state.subscribers.foreach(_ ! event)
  }
}
