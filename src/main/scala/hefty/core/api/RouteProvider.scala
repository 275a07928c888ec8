package hefty.core.api

import org.apache.pekko.http.scaladsl.server.Route

/**
 * Provides HTTP routes.
 */
trait RouteProvider {
  /**
   * Unlike HeftyModule, a provider only supplies routes, with no initialize or shutdown hooks.
   */
  def routes: Route
}
