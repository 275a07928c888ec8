/*
 * Serves the chat API under one Pekko HTTP route: a POST that sends a chat message, and a
 * server-sent event stream of the caller's notifications. It also publishes the OpenAPI metadata
 * for the POST. The POST resolves the caller as an anonymous token holder or a signed-in user. For
 * a signed-in user it asks the session manager for a custom role config, then hands everything to
 * chatHandler. chatHandler decodes the body, checks persona access and asks the conversation
 * manager to process the chat, mapping the reply to a status. Each actor ask here uses the
 * 60-second timeout given in route.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.util.UUID
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.*
import scala.concurrent.ExecutionContext
import scala.util.Success

import unnamed.AppServices.AppContext
import unnamed.OpenApi.PathItem

/**
 * HTTP routes for the chat API.
 *
 * POST /api/v1/chat - Send a message to a conversation
 */
object ChatRoutes extends LazyLogging {

  // OpenAPI path metadata using shared infrastructure
  val openApiPaths: Map[String, PathItem] = {
    // The documented body has a required string message, an optional string conversationId and an
    // optional array of attachment objects.
    val chatRequestBody = ApiDocs.jsonRequestBody(
      ApiDocs.objectSchema(
        "message" -> ApiDocs.property(ApiDocs.stringSchema()),
        "conversationId" -> ApiDocs.optional(ApiDocs.property(ApiDocs.stringSchema())),
        "attachments" -> ApiDocs.optional(ApiDocs.arrayProperty(ApiDocs.objectSchema(), ApiDocs.arrayOptions))
      )
    )
    // The extra 503 entry matches the ServiceUnavailable status that chatHandler returns for a
    // HeftyError.Unavailable failure.
    Map(
      "/api/v1/chat" -> ApiDocs.postPathItem(
        ApiDocs.operation(
          summary = "Send chat message",
          description = "Send a message to a conversation. Creates an activity and returns immediately. Updates are streamed via SSE.",
          tags = List(ApiDocs.tagChat),
          parameters = List(ApiDocs.conversationParam),
          requestBody = Some(chatRequestBody),
          responses = ApiDocs.commonResponses ++ ApiDocs.authResponses + ("503" -> ApiDocs.response("Cognition not configured")),
          security = ApiDocs.sec,
          operationId = ApiDocs.operationId
        )
      )
    )
  }

  import ChatDirectives.*
  import ChatRequestDecoders.given
  import ChatResponseEncoders.given
  import HttpResponses.*

  /**
   * Routes for the chat API.
   */
  def route(
    appContext: AppContext,
    notifier: ChatNotifier,
  )(using
    system: ActorSystem[?],
    ec: ExecutionContext
  ): Route =
    // Default timeout for actor operations
    given timeout: Timeout = Timeout(60, TimeUnit.SECONDS)

    path("api" / "v1" / "chat") {
      post {
        // Left is an anonymous token holder and Right a signed-in request; the branches differ in
        // session id, roles, custom config and priority before both reach chatHandler.
        session(appContext.sessionManager, "") {
          case Left(tokenHolder) =>
            // Anonymous session
            val requestId = UUID.randomUUID().toString
            val publicKey = tokenHolder.token.publicKey
            // Anonymous callers get no roles, no custom role config and priority 1.
            val roles = Set.empty[Role]
            chatHandler(requestId, publicKey, roles, None, 1, appContext, notifier)
          case Right(request) =>
            // Authenticated session - fetch user roles
            onSuccess {
              import SessionManager.{GetUserRoles, GetUserRolesResult}

              val publicKey = request.identity.publicKey

              // Any reply other than GetUserRolesSuccess maps to None. A failed or timed-out ask
              // is recovered to None, so the chat still goes ahead without a custom config instead
              // of failing the request.
              appContext.sessionManager
                .ask[GetUserRolesResult](replyTo => GetUserRoles(publicKey, replyTo))
                .map {
                  case SessionManager.GetUserRolesSuccess(_, customConfig, _) => customConfig
                  case _ => None
                }
                .recover { case e =>
                  // Only the first 8 characters of the key go to the debug log, and the warning
                  // carries no key at all.
                  logger.debug(s"Failed to resolve custom role config for user [publicKeyPrefix=${publicKey.take(8)}, error=${e.getMessage}]")
                  logger.warn("Failed to resolve custom role config for user")
                  None
                }
            } { customRoleConfig =>
              if (customRoleConfig.isDefined)
                logger.debug(s"Custom role config resolved for user ${request.identity.publicKey.take(8)} with ${customRoleConfig.map(_.allowedInstruments.size).getOrElse(0)} allowed instruments")
              chatHandler(request.session.id, request.identity.publicKey, request.identity.roles, customRoleConfig, request.identity.priority, appContext, notifier)
            }
        }
      }
    } ~ eventsRoute(appContext, notifier)

  /**
   * GET /api/v1/events - the signed-in caller's notifications as server-sent events, each named
   * by its notification type and carrying it as JSON, from the moment the stream opens.
   */
  private def eventsRoute(appContext: AppContext, notifier: ChatNotifier)(using
    system: ActorSystem[?],
    ec: ExecutionContext,
    timeout: Timeout
  ): Route =
    import org.apache.pekko.http.scaladsl.marshalling.sse.EventStreamMarshalling.*
    import org.apache.pekko.http.scaladsl.model.sse.ServerSentEvent
    import io.circe.syntax.*
    // The caller must hold a signed-in session, since AuthDirectives.session gives no anonymous
    // branch.
    path("api" / "v1" / "events") {
      get {
        AuthDirectives.session(appContext.sessionManager) { request =>
          // keepAlive sends a heartbeat event whenever 15 seconds pass with no notification, so an
          // idle stream still carries traffic.
          complete(
            notifier.subscribe(request.identity.publicKey)
              .map(n => ServerSentEvent(n.asJson.noSpaces, ChatNotification.eventType(n)))
              .keepAlive(15.seconds, () => ServerSentEvent.heartbeat)
          )
        }
      }
    }

  /**
   * Main chat handler after session is resolved.
   */
  private def chatHandler(
    sessionId: String,
    publicKey: String,
    roles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig],
    priority: Int,
    appContext: AppContext,
    notifier: ChatNotifier
  )(using system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    // Create ActorRef that bridges ChatNotification to ChatNotifier, for the publicKey captured
    // when this route was built
    val notificationAdapter = notifier.adapter(publicKey, "chat-notification-adapter")

    // The body is decoded with the imported ChatRequest decoder before any persona check.
    jsonEntity[ChatRequest] { request =>
      // Left holds an already finished 403 route to return as is. Right holds the resolved
      // persona, or None when the request names no persona.
      val resolvedPersona: Either[Route, Option[Persona]] = request.personaId match {
        case None =>
          Right(None)
        case Some(personaId) =>
          appContext.personaStore.find(personaId) match {
            case Success(Some(persona)) =>
              // Owners and admins may use any persona; otherwise the user key or one of the
              // user's roles must be allowed, or the persona must have no restrictions at all
              val isPrivileged = roles.exists(role => role == Roles.Owner || role == Roles.Admin)
              // Role names are compared in lower case. For example, a role whose toString is
              // "Editor" matches an allowed role "EDITOR". A persona with both lists empty is open
              // to every caller.
              val hasAccess = isPrivileged || {
                val roleNames = roles.map(_.toString.toLowerCase)
                val allowedRoles = persona.allowedRoles.map(_.toLowerCase)
                persona.allowedUserKeys.contains(publicKey) ||
                  allowedRoles.exists(roleName => roleNames.contains(roleName)) ||
                  (persona.allowedUserKeys.isEmpty && persona.allowedRoles.isEmpty)
              }
              if (hasAccess) Right(Some(persona))
              else Left(complete(response("Persona access denied", StatusCodes.Forbidden)))
            // A missing persona and a store failure give the same 403, so the reply does not
            // reveal whether the id exists.
            case _ =>
              Left(complete(response("Persona not found or access denied", StatusCodes.Forbidden)))
          }
      }

      resolvedPersona match {
        case Left(rejection) =>
          rejection
        case Right(persona) =>
          // Without a persona, both the preamble and the provider preference are None, and
          // ProcessChat gets no persona overrides.
          val systemPromptPreamble = persona.map(_.systemPromptPreamble)
          val providerPreference = persona.flatMap(_.providerPreference)
          persona.foreach { resolved =>
            resolved.providerPreference.foreach { preference =>
              logger.debug(s"Resolved persona ${resolved.id} with provider preference - provider: ${preference.provider}, model: ${preference.textModel}")
            }
          }
          // completeAsk runs the ask and logs under the label "process chat". Only the ChatResult
          // reply goes through the match below.
          completeAsk(
            logger,
            appContext.conversationManager.ask[ConversationMessages.ChatResult](replyTo =>
              ConversationMessages.ProcessChat(sessionId, publicKey, request, notificationAdapter, replyTo, false, roles, customRoleConfig, systemPromptPreamble, providerPreference, priority)
            ),
            "process chat"
          ) {
            // A successful chat answers 201 Created with the chat response as JSON; later updates
            // arrive through the notification adapter and the events stream.
            case ConversationMessages.ChatSuccess(chatResponse) =>
              completeJson(chatResponse, StatusCodes.Created)
            case ConversationMessages.ChatFailure(error) =>
              // For example, a HeftyError.Unavailable failure gives 503, and any other error gives
              // 400.
              val status = error match {
                case _: HeftyError.Unavailable => StatusCodes.ServiceUnavailable
                case _ => StatusCodes.BadRequest
              }
              complete(errorResponse(error, status))
          }
      }
    }
}
