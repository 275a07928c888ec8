/*
 * A HeftyModule on the test classpath that stores the ModuleContext it is initialized with in a
 * volatile field on its companion. Tests use that context to reach the actor system and session
 * manager. It also serves one GET route that asks the session manager for the agent name and
 * answers with it, or with an empty body when the name is None.
 */
package unnamed

import hefty.core.api.{HeftyModule, ModuleContext}
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import scala.concurrent.duration.*

/** A module on the test classpath: the program loads it, and tests reach its context. */
class TestModule extends HeftyModule:
  def id: String = "test-module"

  /**
   * Written when the program initializes the module and read from test threads.
   */
  def initialize(ctx: ModuleContext): Unit = TestModule.context = ctx

  def routes: Route =
    path("api" / "v1" / "test-module" / "agent-name") {
      get {
        val ctx = TestModule.context
        given org.apache.pekko.actor.typed.ActorSystem[?] = ctx.actorSystem
        given Timeout = Timeout(5.seconds)
        // Asks with a 5 s timeout; only a successful answer is completed.
        onSuccess(ctx.sessionManager.ask[SessionManager.GetAgentNameResult](SessionManager.GetAgentName(_))) {
          case SessionManager.GetAgentNameSuccess(name) => complete(name.getOrElse(""))
        }
      }
    }

object TestModule:
  /**
   * Volatile so a context set by the program's thread is visible to the test threads that read it.
   */
  @volatile var context: ModuleContext = null
