/*
 * Declares the shared services a module receives in initialize: the session manager actor, two
 * data directories, the configuration, the actor system, an execution context and a logger.
 */
package hefty.core.api

import hefty.core.session.SessionManager
import java.nio.file.Path
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.slf4j.Logger
import unnamed.AppConfig

/**
 * Context in which the module is loaded
 */
trait ModuleContext {
  def sessionManager: ActorRef[SessionManager.Command]
  def dataDir: Path
  def moduleDataDir: Path
  def config: AppConfig
  def actorSystem: ActorSystem[_]
  def executionContext: scala.concurrent.ExecutionContext
  def logger: Logger
}
