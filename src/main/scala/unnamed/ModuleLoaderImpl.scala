package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.api.{HeftyModule, ModuleContext, ModuleLoader, RouteProvider}
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.slf4j.{Logger, LoggerFactory}

import java.nio.file.{Files, Path, Paths}
import java.util.ServiceLoader
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success, Try}

/**
 * Finds the [[HeftyModule]]s (and plain [[RouteProvider]]s) listed under META-INF/services on the
 * classpath, initializes each module with its [[ModuleContext]] (its data dir is
 * `modules/<id>` in the data dir). The caller shuts them down with [[shutdownAll]] from its
 * shutdown hook. A module that fails to load or initialize is logged and left out.
 */
object ModuleLoaderImpl extends LazyLogging:

  private val ModuleIdPattern = "^[A-Za-z0-9][A-Za-z0-9._-]*$".r

  private final case class LoadedModuleContext(
    sessionManager: ActorRef[SessionManager.Command],
    dataDir: Path,
    moduleDataDir: Path,
    config: AppConfig,
    actorSystem: ActorSystem[?],
    executionContext: ExecutionContext,
    logger: Logger,
  ) extends ModuleContext

  private def discover[T](service: Class[T]): List[T] =
    ServiceLoader.load(service, getClass.getClassLoader).stream().iterator().asScala.toList.flatMap { provider =>
      Try(provider.get()) match
        case Success(instance) => Some(instance)
        case Failure(e) =>
          logger.error(s"Failed to instantiate ${service.getSimpleName} ${provider.`type`().getName}: ${e.getMessage}", e)
          None
    }

  def load(serviceContext: AppServices.AppContext, system: ActorSystem[?], context: ExecutionContext): ModuleLoader.LoadResult =
    val dataDir = Paths.get(serviceContext.config.dataDir)
    val modules = discover(classOf[HeftyModule]).foldLeft(List.empty[HeftyModule]) { (loaded, module) =>
      val id = module.id
      if !ModuleIdPattern.matches(id) then
        logger.error(s"Module ${module.getClass.getName} has an invalid id '$id'; not loaded")
        loaded
      else if loaded.exists(_.id == id) then
        logger.error(s"Module ${module.getClass.getName} has the id '$id' of a module already loaded; not loaded")
        loaded
      else
        val initialized = Try {
          val moduleDataDir = Files.createDirectories(dataDir.resolve("modules").resolve(id))
          module.initialize(LoadedModuleContext(serviceContext.sessionManager, dataDir, moduleDataDir,
            serviceContext.config, system, context, LoggerFactory.getLogger(s"hefty.module.$id")))
        }
        initialized match
          case Success(_) =>
            logger.info(s"Module loaded: $id (${module.getClass.getName})")
            loaded :+ module
          case Failure(e) =>
            logger.error(s"Module $id failed to initialize: ${e.getMessage}", e)
            Try(module.shutdown())
            loaded
    }

    // A module's own routes are mounted from the module; these are the providers that are no module.
    val standaloneProviders = discover(classOf[RouteProvider]).filterNot(_.isInstanceOf[HeftyModule])
    standaloneProviders.foreach(p => logger.info(s"Route provider loaded: ${p.getClass.getName}"))

    ModuleLoader.LoadResult(modules, standaloneProviders)

  /** Shuts the modules down in the reverse order of loading; one failure does not stop the rest. */
  def shutdownAll(modules: List[HeftyModule]): Unit =
    modules.reverse.foreach { module =>
      Try(module.shutdown()) match
        case Success(_) => logger.info(s"Module shut down: ${module.id}")
        case Failure(e) => logger.warn(s"Module ${module.id} shutdown error: ${e.getMessage}")
    }
