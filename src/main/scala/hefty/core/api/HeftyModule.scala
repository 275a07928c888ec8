package hefty.core.api

import org.apache.pekko.http.scaladsl.server.Route

/**
 * A module that can be loaded into the application.
 */
trait HeftyModule {
  /** Module identifier. */
  def id: String

  /**
   * Receives shared services (actor system, config, etc).
   * Module stores what it needs.
   */
  def initialize(ctx: ModuleContext): Unit

  /** Called on shutdown. */
  def shutdown(): Unit = ()

  /**
   * HTTP routes of the module.
   */
  def routes: Route
}
