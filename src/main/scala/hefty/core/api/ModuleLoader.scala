/*
 * Forwards the loading and shutdown of modules to unnamed.ModuleLoaderImpl; load yields a
 * LoadResult whose modules list can later be passed to shutdownAll.
 */
package hefty.core.api

import org.apache.pekko.actor.typed.ActorSystem
import unnamed.AppServices.AppContext as ServiceContext

import scala.concurrent.ExecutionContext

/**
 * Loads [[HeftyModule]] implementations and collects their route providers.
 */
object ModuleLoader {
  /**
   * All three arguments pass through unchanged to the implementation.
   */
  def load(serviceContext: ServiceContext, system: ActorSystem[_], context: ExecutionContext): LoadResult = {
    unnamed.ModuleLoaderImpl.load(serviceContext, system, context)
  }

  /** Shutdown all loaded modules. */
  def shutdownAll(modules: List[HeftyModule]): Unit = {
    unnamed.ModuleLoaderImpl.shutdownAll(modules)
  }

  case class LoadResult(
    modules: List[HeftyModule],
    routeProviders: List[RouteProvider]
  )
}
