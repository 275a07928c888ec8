/*
 * Boots the program in order: the actor system from the loaded config, then the application
 * context and modules, then one HTTP route tree bound on the configured host and port. A failure
 * to start the context or to bind logs the cause, terminates the actor system and exits the
 * process.
 */
package unnamed

import com.typesafe.config.ConfigFactory
import com.typesafe.scalalogging.LazyLogging
import hefty.core.api.ModuleLoader
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext}
import scala.util.control.NonFatal

/**
 * Starts the program: the actor system, the services, the modules, and the HTTP server.
 */
object Launcher extends LazyLogging:

  def run(): Unit =
    given system: ActorSystem[Nothing] = ActorSystem(Behaviors.empty, "hefty", ConfigFactory.load())
    given ec: ExecutionContext = system.executionContext

    // The throw is never reached after System.exit; it gives the method type Nothing so it can
    // stand in for a value inside the catch clauses.
    def failed(message: String, e: Throwable): Nothing =
      logger.error("Start failed: {}", message)
      System.err.println(s"Start failed: $message")
      system.terminate()
      System.exit(1)
      throw e

    val ctx =
      try ApplicationBootstrap.start()
      catch case NonFatal(e) => failed(e.getMessage, e)

    given AppServices.AppContext = ctx
    val loaded = ModuleLoader.load(ctx, system, ec)
    // The hook is registered before binding, so modules are shut down at JVM exit even when the
    // bind fails.
    scala.sys.addShutdownHook(ModuleLoader.shutdownAll(loaded.modules))

    // Built-in routes come first, and concat tries routes in order, so a module route on the same
    // path runs only when those reject.
    val route: Route = concat(
      (List(
        ChatRoutes.route(ctx, ctx.notifier.get),
        ConversationRoutes.route(ctx),
        AuthRoutes.route(ctx),
        PersonaRoutes.routes(),
        InstrumentRoutes.instrumentsRoutes(ctx),
        OpenApiRoutes.route
      ) ++ loaded.modules.map(_.routes) ++ loaded.routeProviders.map(_.routes))*
    )

    val host = ctx.config.http.host
    val port = ctx.config.http.port
    val binding =
      try Await.result(Http().newServerAt(host, port).bind(route), 30.seconds)
      catch case NonFatal(e) => failed(s"cannot listen on $host:$port: ${e.getMessage}", e)
    ApplicationBootstrap.registerServerBinding(binding)
    logger.info("Listening on http://{}:{}", binding.localAddress.getHostString, binding.localAddress.getPort)
