// Stand-in for Discord: the bot gateway WebSocket (HELLO, IDENTIFY and RESUME, READY, HEARTBEAT_ACK,
// MESSAGE_CREATE dispatch) and the REST calls the program makes (gateway URL, bot user, posting a
// channel message), plus control calls that post a user's message into a channel, list a channel's
// messages and drop the open gateway sockets so a reconnect and resume can be seen.
//
// Paths, under the prefix the stand-in server mounts this route on (`/discord`); the API paths also
// take Discord's version segment (`/api/v10/...`):
//   GET  /api/gateway/bot                      gateway URL (needs `Authorization: Bot <token>`)
//   GET  /api/users/@me                        the bot user (needs the token)
//   POST /api/channels/{id}/messages           the bot posts {"content"} (needs the token)
//   GET  /gateway                              the gateway WebSocket
//   POST /control/channels/{id}/messages       a user posts {"content", "author_id"?, "username"?}
//   GET  /control/channels/{id}/messages       the channel's messages, oldest first
//   POST /control/drop                         closes every open gateway socket
package stubs

import io.circe.Json
import io.circe.parser.parse
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.model.ws.{BinaryMessage, Message, TextMessage}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.stream.OverflowStrategy
import org.apache.pekko.stream.scaladsl.{Flow, Sink, Source, SourceQueueWithComplete}

import java.time.Instant
import java.util.UUID
import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.concurrent.duration.*
import scala.concurrent.{ExecutionContext, Future}

object DiscordStub:

  val BotUserId = "100000000000000001"
  val BotUsername = "stub-bot"
  val DefaultUserId = "200000000000000001"
  val DefaultUsername = "stub-user"

  // Opcodes
  private val Dispatch = 0
  private val Heartbeat = 1
  private val Identify = 2
  private val Resume = 6
  private val InvalidSession = 9
  private val Hello = 10
  private val HeartbeatAck = 11

  /** One open gateway socket; `sessionId` is set once it has identified or resumed. */
  private final class Connection(val queue: SourceQueueWithComplete[Message]):
    var sessionId: Option[String] = None

  /** A gateway session: its last sequence number, the events it was sent, and its socket if open. */
  private final class GatewaySession(val id: String):
    var sequence: Int = 0
    val events: mutable.ArrayBuffer[(Int, String)] = mutable.ArrayBuffer.empty
    var connection: Option[Connection] = None

  /** Everything the stand-in holds; every access is synchronized on it. */
  private final class State(gatewayUrl: String):
    private var lastId = 1300000000000000000L
    private val channels = mutable.Map.empty[String, Vector[Json]]
    private val sessions = mutable.Map.empty[String, GatewaySession]
    private val connections = mutable.LinkedHashSet.empty[Connection]

    def opened(connection: Connection): Unit = synchronized { connections += connection }

    def closed(connection: Connection): Unit = synchronized {
      connections -= connection
      connection.sessionId.flatMap(sessions.get).foreach { session =>
        if session.connection.contains(connection) then session.connection = None
      }
    }

    def dropAll(): Int = synchronized {
      val open = connections.toList
      open.foreach(_.queue.complete())
      open.size
    }

    def identify(connection: Connection): Unit = synchronized {
      val session = GatewaySession(UUID.randomUUID().toString.replace("-", ""))
      sessions(session.id) = session
      bind(session, connection)
      dispatch(session, "READY", Json.obj(
        "v" -> Json.fromInt(10),
        "user" -> botUser,
        "session_id" -> Json.fromString(session.id),
        "resume_gateway_url" -> Json.fromString(gatewayUrl),
        "guilds" -> Json.arr(),
        "application" -> Json.obj("id" -> Json.fromString(BotUserId))
      ))
    }

    /** Replays what the session missed after `sequence`, then RESUMED; an unknown session is refused. */
    def resume(connection: Connection, sessionId: String, sequence: Int): Unit = synchronized {
      sessions.get(sessionId) match
        case Some(session) =>
          session.connection.filterNot(_ == connection).foreach(_.queue.complete())
          bind(session, connection)
          session.events.filter(_._1 > sequence).foreach((_, payload) => connection.queue.offer(TextMessage(payload)))
          dispatch(session, "RESUMED", Json.obj())
        case None =>
          connection.queue.offer(TextMessage(payload(InvalidSession, Json.False)))
    }

    /** Stores a message in its channel and dispatches MESSAGE_CREATE to every session. */
    def postMessage(channelId: String, author: Json, content: String, guildId: Option[String]): Json = synchronized {
      lastId += 1
      val message = Json.obj(
        "id" -> Json.fromString(lastId.toString),
        "type" -> Json.fromInt(0),
        "channel_id" -> Json.fromString(channelId),
        "author" -> author,
        "content" -> Json.fromString(content),
        "timestamp" -> Json.fromString(Instant.now().toString)
      ).deepMerge(guildId.fold(Json.obj())(id => Json.obj("guild_id" -> Json.fromString(id))))
      channels(channelId) = channels.getOrElse(channelId, Vector.empty) :+ message
      sessions.values.foreach(dispatch(_, "MESSAGE_CREATE", message))
      message
    }

    def messages(channelId: String): Vector[Json] = synchronized { channels.getOrElse(channelId, Vector.empty) }

    private def bind(session: GatewaySession, connection: Connection): Unit =
      connection.sessionId = Some(session.id)
      session.connection = Some(connection)

    private def dispatch(session: GatewaySession, eventType: String, data: Json): Unit =
      session.sequence += 1
      val text = Json.obj(
        "op" -> Json.fromInt(Dispatch),
        "t" -> Json.fromString(eventType),
        "s" -> Json.fromInt(session.sequence),
        "d" -> data
      ).noSpaces
      session.events += ((session.sequence, text))
      session.connection.foreach(_.queue.offer(TextMessage(text)))

  private val states = TrieMap.empty[String, State]

  private def botUser: Json = Json.obj(
    "id" -> Json.fromString(BotUserId),
    "username" -> Json.fromString(BotUsername),
    "discriminator" -> Json.fromString("0"),
    "bot" -> Json.True
  )

  private def payload(op: Int, data: Json): String =
    Json.obj("op" -> Json.fromInt(op), "d" -> data).noSpaces

  private def json(status: StatusCode, body: Json): HttpResponse =
    HttpResponse(status, entity = HttpEntity(ContentTypes.`application/json`, body.noSpaces))

  /** REST calls of the bot need `Authorization: Bot <token>` with a token, as Discord does. */
  private def botAuthorized(inner: Route): Route =
    optionalHeaderValueByName("Authorization") {
      case Some(value) if value.startsWith("Bot ") && value.drop(4).trim.nonEmpty => inner
      case _ => complete(json(StatusCodes.Unauthorized, Json.obj("message" -> Json.fromString("401: Unauthorized"), "code" -> Json.fromInt(0))))
    }

  /**
   * The Discord stand-in.
   *
   * @param baseUrl             where this route is reached, such as `http://127.0.0.1:18080/discord`
   * @param heartbeatIntervalMs the heartbeat interval HELLO announces
   */
  def route(baseUrl: String, heartbeatIntervalMs: Long = 5000)(using system: ActorSystem[?]): Route =
    given ExecutionContext = system.executionContext
    val gatewayUrl = baseUrl.replaceFirst("^http", "ws").stripSuffix("/") + "/gateway"
    // A directive may build its inner route anew for each request, so the state is kept per URL.
    val state = states.getOrElseUpdate(gatewayUrl, State(gatewayUrl))

    def gatewayFlow(): Flow[Message, Message, Any] =
      val (queue, outbound) = Source.queue[Message](256, OverflowStrategy.dropHead).preMaterialize()
      val connection = Connection(queue)
      state.opened(connection)
      queue.offer(TextMessage(payload(Hello, Json.obj("heartbeat_interval" -> Json.fromLong(heartbeatIntervalMs)))))

      def received(text: String): Unit =
        parse(text).toOption.foreach { frame =>
          val cursor = frame.hcursor
          val data = cursor.downField("d")
          cursor.get[Int]("op").toOption match
            case Some(Heartbeat) =>
              queue.offer(TextMessage(payload(HeartbeatAck, Json.Null)))
            case Some(Identify) =>
              if data.get[String]("token").toOption.exists(_.trim.nonEmpty) then state.identify(connection)
              else queue.complete()
            case Some(Resume) =>
              (data.get[String]("session_id").toOption, data.get[Int]("seq").toOption) match
                case (Some(sessionId), Some(sequence)) => state.resume(connection, sessionId, sequence)
                case _ => queue.offer(TextMessage(payload(InvalidSession, Json.False)))
            case _ => ()
        }

      val inbound = Flow[Message]
        .mapAsync(1) {
          case text: TextMessage => text.toStrict(10.seconds).map(strict => Some(strict.text))
          case binary: BinaryMessage =>
            binary.dataStream.runWith(Sink.ignore)
            Future.successful(None)
        }
        .to(Sink.foreach(_.foreach(received)))

      Flow.fromSinkAndSourceCoupled(inbound, outbound)
        .watchTermination() { (_, done) =>
          done.onComplete(_ => state.closed(connection))
        }

    val api: Route =
      botAuthorized {
        concat(
          path("gateway" / "bot") {
            get {
              complete(json(StatusCodes.OK, Json.obj(
                "url" -> Json.fromString(gatewayUrl),
                "shards" -> Json.fromInt(1),
                "session_start_limit" -> Json.obj(
                  "total" -> Json.fromInt(1000),
                  "remaining" -> Json.fromInt(1000),
                  "reset_after" -> Json.fromInt(0),
                  "max_concurrency" -> Json.fromInt(1)
                )
              )))
            }
          },
          path("users" / "@me") {
            get(complete(json(StatusCodes.OK, botUser)))
          },
          path("channels" / Segment / "messages") { channelId =>
            post {
              entity(as[String]) { raw =>
                parse(raw).toOption.flatMap(_.hcursor.get[String]("content").toOption).filter(_.nonEmpty) match
                  case Some(content) =>
                    complete(json(StatusCodes.OK, state.postMessage(channelId, botUser, content, None)))
                  case None =>
                    complete(json(StatusCodes.BadRequest, Json.obj(
                      "message" -> Json.fromString("Cannot send an empty message"), "code" -> Json.fromInt(50006))))
              }
            }
          }
        )
      }

    concat(
      // With or without the API version segment, as in `/api/v10/users/@me`.
      pathPrefix("api") {
        concat(pathPrefix("v" ~ IntNumber)(_ => api), api)
      },
      path("gateway") {
        // Each upgrade gets its own socket state; the flow is built per request.
        extractWebSocketUpgrade { upgrade =>
          complete(upgrade.handleMessages(gatewayFlow()))
        }
      },
      pathPrefix("control") {
        concat(
          path("channels" / Segment / "messages") { channelId =>
            concat(
              post {
                entity(as[String]) { raw =>
                  val body = parse(raw).toOption.map(_.hcursor)
                  body.flatMap(_.get[String]("content").toOption).filter(_.nonEmpty) match
                    case Some(content) =>
                      val author = Json.obj(
                        "id" -> Json.fromString(body.flatMap(_.get[String]("author_id").toOption).getOrElse(DefaultUserId)),
                        "username" -> Json.fromString(body.flatMap(_.get[String]("username").toOption).getOrElse(DefaultUsername)),
                        "discriminator" -> Json.fromString("0")
                      )
                      val guildId = body.flatMap(_.get[String]("guild_id").toOption)
                      complete(json(StatusCodes.OK, state.postMessage(channelId, author, content, guildId)))
                    case None =>
                      complete(json(StatusCodes.BadRequest, Json.obj("message" -> Json.fromString("content is required"))))
                }
              },
              get {
                complete(json(StatusCodes.OK, Json.fromValues(state.messages(channelId))))
              }
            )
          },
          path("drop") {
            post {
              complete(json(StatusCodes.OK, Json.obj("dropped" -> Json.fromInt(state.dropAll()))))
            }
          }
        )
      }
    )
