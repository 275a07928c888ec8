/*
 * Serves the conversation and activity endpoints by asking ConversationManager and turning each
 * typed result into an HTTP response. Every route first passes the session check, and the caller's
 * public key goes into each message, so the manager decides whether the record belongs to the
 * caller. Activity routes first read the activity as this user. After that, stop and cue are sent
 * without waiting for an answer and are acknowledged with 202. File downloads locate the
 * conversation directory by its current title and id, and a requested path must stay inside that
 * directory.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.{Decoder, Json}
import io.circe.parser.decode
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.{StatusCode, StatusCodes, Uri}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.nio.file.{Files, Path, Paths}
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.*

/**
 * HTTP routes for the signed-in user's conversations and activities.
 *
 * GET/POST /api/v1/conversations, GET/PATCH/DELETE /api/v1/conversations/{id},
 * POST /api/v1/conversations/{id}/archive and /resume, GET /api/v1/conversations/{id}/activities,
 * GET /api/v1/activities/{id}, POST /api/v1/activities/{id}/stop and /cue,
 * GET /api/v1/activities/{id}/files/{path}
 */
object ConversationRoutes extends LazyLogging:
  import ConversationMessages.*
  import HttpResponses.*

  /**
   * This default applies only when the activities query omits limit. The defaults for listing
   * conversations are applied by the manager.
   */
  private val DefaultActivityLimit = 20
  private val DefaultActivityOffset = 0

  private final case class RenameRequest(title: String)
  private final case class CueRequest(cue: String)

  /**
   * Only the named field is read and other fields are ignored; a missing or non-string field fails
   * decoding.
   */
  private given Decoder[RenameRequest] = Decoder.instance(_.downField("title").as[String].map(RenameRequest(_)))
  private given Decoder[CueRequest] = Decoder.instance(_.downField("cue").as[String].map(CueRequest(_)))

  def route(ctx: AppServices.AppContext)(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // All asks made under this route share this 30-second timeout.
    given timeout: Timeout = Timeout(30.seconds)

    pathPrefix("api" / "v1") {
      concat(
        pathPrefix("conversations") {
          AuthDirectives.session(ctx.sessionManager) { auth =>
            // Conversation routes need the session id for creation, while activity routes use only
            // the public key.
            conversationRoutes(ctx, auth.session.id, auth.identity.publicKey)
          }
        },
        pathPrefix("activities" / Segment) { activityId =>
          AuthDirectives.session(ctx.sessionManager) { auth =>
            activityRoutes(ctx, auth.identity.publicKey, activityId)
          }
        }
      )
    }

  private def conversationRoutes(ctx: AppServices.AppContext, sessionId: String, publicKey: String)(using
    system: ActorSystem[?],
    ec: ExecutionContext,
    timeout: Timeout
  ): Route =
    val manager = ctx.conversationManager
    concat(
      pathEndOrSingleSlash {
        concat(
          get {
            // A limit or offset that is not an integer makes this directive reject the request
            // before any ask is sent.
            parameters("status".optional, "limit".as[Int].optional, "offset".as[Int].optional) { (status, limit, offset) =>
              completeAsk(logger, manager.ask[ListConversationsResult](replyTo =>
                ListConversations(publicKey, ListConversationsRequest(status, limit, offset), replyTo)), "list conversations") {
                case ListConversationsSuccess(list)       => completeJson(list)
                case ListConversationsStoreFailure(error) => complete(errorResponse(error, StatusCodes.InternalServerError))
              }
            }
          },
          post {
            // The body is optional; without one (or without a title) the conversation gets the default title.
            entity(as[String]) { body =>
              // Only malformed JSON becomes an error. A body that is empty or whitespace, a JSON
              // body without a title, or one with a non-string title (decode errors are dropped by
              // toOption.flatten) all yield None. For example, {"title": 5} gets the default
              // title, and the text "not json" gets a 400 error.
              val title =
                if body.trim.isEmpty then Right(None)
                else decode[Json](body).map(_.hcursor.downField("title").as[Option[String]].toOption.flatten)
              title match
                case Left(e) => complete(error(s"Invalid request body: ${e.getMessage}"))
                case Right(title) =>
                  completeAsk(logger, manager.ask[CreateConversationResult](replyTo =>
                    CreateConversation(sessionId, publicKey, CreateConversationRequest(title.filter(_.trim.nonEmpty)), replyTo)),
                    "create conversation") {
                    // A new conversation is answered with 201 Created rather than 200.
                    case CreateConversationSuccess(created)    => completeJson(created, StatusCodes.Created)
                    case CreateConversationStoreFailure(error) => complete(errorResponse(error, StatusCodes.InternalServerError))
                  }
            }
          }
        )
      },
      pathPrefix(Segment) { conversationId =>
        concat(
          pathEndOrSingleSlash {
            concat(
              get {
                completeAsk(logger, manager.ask[GetConversationResult](replyTo =>
                  GetConversation(publicKey, GetConversationRequest(conversationId), replyTo)), "get conversation") {
                  case GetConversationSuccess(detail) => completeJson(detail)
                  case GetConversationFailure(message) => complete(response(message, failureStatus(message)))
                }
              },
              patch {
                jsonEntity[RenameRequest] { request =>
                  // The title is trimmed here, so "  Plans  " is stored as "Plans" and a title of
                  // only spaces is refused with an error.
                  if request.title.trim.isEmpty then complete(error("title must not be empty"))
                  else
                    completeAsk(logger, manager.ask[RenameConversationResult](replyTo =>
                      RenameConversation(publicKey, conversationId, request.title.trim, replyTo)), "rename conversation") {
                      case RenameConversationSuccess(detail)  => completeJson(detail)
                      case RenameConversationFailure(message) => complete(response(message, failureStatus(message)))
                    }
                }
              },
              delete {
                completeAsk(logger, manager.ask[DeleteConversationResult](replyTo =>
                  DeleteConversation(publicKey, conversationId, replyTo)), "delete conversation") {
                  case DeleteConversationSuccess =>
                    // The reply is built from the path id and the fixed flag, not read back from
                    // the store.
                    completeJson(Json.obj("id" -> Json.fromString(conversationId), "deleted" -> Json.True))
                  case DeleteConversationFailure(message) => complete(response(message, failureStatus(message)))
                }
              }
            )
          },
          path("archive") {
            post {
              completeAsk(logger, manager.ask[ArchiveConversationResult](replyTo =>
                ArchiveConversation(publicKey, ArchiveConversationRequest(conversationId), replyTo)), "archive conversation") {
                // The status is echoed from the constant, and the encoder writes it in lowercase
                // as "archived".
                case ArchiveConversationSuccess => completeJson(statusJson(conversationId, ConversationStatus.Archived))
                case ArchiveConversationFailure(message) => complete(response(message, failureStatus(message)))
              }
            }
          },
          path("resume") {
            post {
              completeAsk(logger, manager.ask[ResumeConversationResult](replyTo =>
                ResumeConversation(publicKey, conversationId, replyTo)), "resume conversation") {
                case ResumeConversationSuccess => completeJson(statusJson(conversationId, ConversationStatus.Idle))
                case ResumeConversationFailure(message) => complete(response(message, failureStatus(message)))
              }
            }
          },
          path("activities") {
            get {
              parameters("limit".as[Int].optional, "offset".as[Int].optional) { (limit, offset) =>
                // Omitted query parameters fall back to a limit of 20 and an offset of 0.
                completeAsk(logger, manager.ask[ListActivitiesResult](replyTo =>
                  ListActivities(publicKey, conversationId, limit.getOrElse(DefaultActivityLimit),
                    offset.getOrElse(DefaultActivityOffset), replyTo)), "list activities") {
                  case ListActivitiesSuccess(activities, usageStats) =>
                    // Activities go through Activity's own encoder, which leaves out attachment
                    // base64 data and parses a stored context into JSON when it can.
                    completeJson(Json.obj(
                      "activities" -> io.circe.Encoder[List[Activity]].apply(activities),
                      "usageStats" -> io.circe.Encoder[Option[UsageStats]].apply(usageStats)
                    ))
                  case ListActivitiesFailure(message) => complete(response(message, failureStatus(message)))
                }
              }
            }
          }
        )
      }
    )

  private def activityRoutes(ctx: AppServices.AppContext, publicKey: String, activityId: String)(using
    system: ActorSystem[?],
    ec: ExecutionContext,
    timeout: Timeout
  ): Route =
    val manager = ctx.conversationManager

    // Every activity route first reads the activity as this user, so another user's activity is
    // refused before anything else happens.
    def ownActivity(action: String)(inner: Activity => Route): Route =
      // A failed read maps through failureStatus, so a foreign activity answers 403 when the
      // manager says "Access denied" and 404 when it is not found.
      completeAsk(logger, manager.ask[GetActivityResult](replyTo => GetActivity(publicKey, activityId, replyTo)), action) {
        case GetActivitySuccess(activity) => inner(activity)
        case GetActivityFailure(message)  => complete(response(message, failureStatus(message)))
      }

    concat(
      pathEndOrSingleSlash {
        get {
          ownActivity("get activity")(activity => completeJson(activity))
        }
      },
      path("stop") {
        post {
          ownActivity("stop activity") { activity =>
            // Only Pending, Processing and Streaming count as running; a completed or failed
            // activity gets 409 Conflict.
            if !isRunning(activity.status) then complete(response("Activity is not running", StatusCodes.Conflict))
            else
              // This is a tell, not an ask, so the 202 "stopping" answer is sent before the stop
              // takes effect. The conversationId comes from the stored activity, not from the
              // client.
              manager ! StopActivity(activityId, activity.conversationId, notificationAdapter(ctx, publicKey), publicKey)
              completeJson(Json.obj("activityId" -> Json.fromString(activityId), "status" -> Json.fromString("stopping")),
                StatusCodes.Accepted)
          }
        }
      },
      path("cue") {
        post {
          // The body and blank check come before the ownership read, so an empty cue is refused
          // with 400 even for another user's activity. A non-empty cue is sent as typed, without
          // trimming.
          jsonEntity[CueRequest] { request =>
            if request.cue.trim.isEmpty then complete(error("cue must not be empty"))
            else
              ownActivity("send cue") { activity =>
                if !isRunning(activity.status) then complete(response("Activity is not running", StatusCodes.Conflict))
                else
                  manager ! InjectCue(activityId, activity.conversationId, request.cue, notificationAdapter(ctx, publicKey), publicKey)
                  completeJson(Json.obj("activityId" -> Json.fromString(activityId), "status" -> Json.fromString("cue_sent")),
                    StatusCodes.Accepted)
              }
          }
        }
      },
      pathPrefix("files") {
        get {
          // The unmatched path is whatever follows "files", which may be several segments deep.
          extractUnmatchedPath { unmatched =>
            ownActivity("get activity file") { activity =>
              // A second ask is needed because the directory name is built from the conversation's
              // title as well as its id.
              completeAsk(logger, manager.ask[GetConversationResult](replyTo =>
                GetConversation(publicKey, GetConversationRequest(activity.conversationId), replyTo)), "get activity file") {
                case GetConversationSuccess(conversation) =>
                  val dir = ConversationFiles.directoryPath(Paths.get(ctx.config.dataDir), conversation.title, conversation.id)
                  activityFile(dir, segmentsOf(unmatched)) match
                    case Right(file) => getFromFile(file.toFile)
                    case Left((status, message)) => complete(response(message, status))
                case GetConversationFailure(message) => complete(response(message, failureStatus(message)))
              }
            }
          }
        }
      }
    )

  /**
   * The file at these path segments under the activity directory. A path that leads outside the
   * directory (through "..", an absolute segment or a link) is refused.
   */
  private def activityFile(dir: Path, segments: List[String]): Either[(StatusCode, String), Path] =
    // Checks run in a set order. The lexical check catches ".." first: for segments ["..", "x"],
    // base/../x normalizes outside base and gets 403. The existence check comes next, because
    // toRealPath needs an existing file. The real-path comparison last catches a symbolic link
    // inside the directory that points elsewhere.
    val base = dir.toAbsolutePath.normalize
    val relative = segments.filter(_.nonEmpty)
    // Empty segments from doubled slashes are dropped, and a request naming no file answers 404
    // rather than serving the directory.
    if relative.isEmpty then Left(StatusCodes.NotFound -> "File not found")
    else
      val target = relative.foldLeft(base)(_.resolve(_)).normalize
      if !target.startsWith(base) then Left(StatusCodes.Forbidden -> "Path is outside the activity directory")
      else if !Files.isRegularFile(target) then Left(StatusCodes.NotFound -> "File not found")
      else if !target.toRealPath().startsWith(base.toRealPath()) then
        Left(StatusCodes.Forbidden -> "Path is outside the activity directory")
      else Right(target)

  /**
   * Slash nodes are skipped and segment nodes are collected, so "/a/b.txt" yields List("a",
   * "b.txt").
   */
  private def segmentsOf(path: Uri.Path): List[String] = path match
    case Uri.Path.Slash(tail)         => segmentsOf(tail)
    case Uri.Path.Segment(head, tail) => head :: segmentsOf(tail)
    case _                            => Nil

  private def isRunning(status: ActivityStatus): Boolean =
    status == ActivityStatus.Pending || status == ActivityStatus.Processing || status == ActivityStatus.Streaming

  private def statusJson(conversationId: String, status: ConversationStatus): Json =
    Json.obj("id" -> Json.fromString(conversationId), "status" -> io.circe.Encoder[ConversationStatus].apply(status))

  /** The handlers answer failures with a message: a missing record, a denied one, or a store error. */
  private def failureStatus(message: String): StatusCode =
    // The match is on exact text for 403 and on a case-insensitive substring for 404. For example,
    // "Conversation not found" gives 404 and "Database locked" gives 500.
    if message == "Access denied" then StatusCodes.Forbidden
    else if message.toLowerCase.contains("not found") then StatusCodes.NotFound
    else StatusCodes.InternalServerError

  /** Passes the notifications of a stop or cue on to the user's events stream. */
  private def notificationAdapter(ctx: AppServices.AppContext, publicKey: String)(using
    system: ActorSystem[?]
  ): ActorRef[ChatNotification] =
    ctx.notifier match
      // Without a notifier the stop or cue is still sent, but its notifications are dropped.
      case None => system.ignoreRef
      case Some(notifier) => notifier.adapter(publicKey, "conversation-notification-adapter")
