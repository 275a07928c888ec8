/*
 * Answers a GET endpoint with the agent's name as JSON, asking the session manager actor on each
 * request with the context that initialize stored, and answering 503 until initialize has run.
 */
package unnamed.examples

import hefty.core.api.{HeftyModule, ModuleContext}
import hefty.core.session.SessionManager
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*

/**
 * Example module: `GET /api/v1/modules/agent-name` answers the agent's name as SessionManager
 * knows it: `{"name": "..."}`, with null when none is set.
 */
class AgentNameModule extends HeftyModule:
  /**
   * Volatile so that a context set by initialize on one thread is seen by requests handled on
   * other threads.
   */
  @volatile private var context: Option[ModuleContext] = None

  def id: String = "agent-name-example"

  def initialize(ctx: ModuleContext): Unit =
    context = Some(ctx)
    ctx.logger.info("Agent name example module ready (data dir {})", ctx.moduleDataDir)

  def routes: Route =
    path("api" / "v1" / "modules" / "agent-name") {
      get {
        context match
          case None => complete(StatusCodes.ServiceUnavailable, "Module not initialized")
          case Some(ctx) =>
            given ActorSystem[?] = ctx.actorSystem
            // If the ask gets no reply within 10 seconds, it fails, and onSuccess passes that
            // failure to the route's exception handling.
            given Timeout = Timeout(10.seconds)
            onSuccess(ctx.sessionManager.ask[SessionManager.GetAgentNameResult](SessionManager.GetAgentName(_))) {
              case SessionManager.GetAgentNameSuccess(name) =>
                // Some("x") gives {"name":"x"}; None gives {"name":null}.
                val body = Json.obj("name" -> name.fold(Json.Null)(Json.fromString))
                complete(HttpEntity(ContentTypes.`application/json`, body.noSpaces))
            }
      }
    }
