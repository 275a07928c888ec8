package unnamed

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem

import java.nio.file.Path
import scala.concurrent.ExecutionContext

/**
 * Creates a fresh BootstrapContext per application start.
 *
 * @param cfg                   fully resolved application configuration
 * @param dataDir               data directory path this application binds to (from config.getString("hefty.data.dir"))
 * @param mergedTypesafeConfig  merged Typesafe config
 * @param modelManagerFactory   optional factory for ModelManager. When None, the inherited default
 *                              creation path is used.
 */
class BootstrapContext(
  val cfg: AppConfig,
  val dataDir: Path,
  val mergedTypesafeConfig: Config,
  val sseEventBus: ChatNotifier,
  sys: ActorSystem[Nothing],
  execCtx: ExecutionContext,
  modelManagerFactory: Option[ApplicationBootstrap.ModelManagerFactory],
) extends BridgeModule
  with CognitionModule
  with ConversationModule
  with I18nModule
  with ManagerActorsModule
  with InstrumentModule
  with KnowledgeModule
  with NlpModule
  with PlatformModule
  with PlatformSyncModule
  with SecretsModule
  with SessionModule
  with StorageModule
  with LazyLogging:

  /**
   * The mixed-in modules obtain the actor system and execution context through these overrides.
   */
  override def system: ActorSystem[Nothing] = sys

  override def executionContext: ExecutionContext = execCtx

  /**
   * Create a ModelManager instance. Uses the factory if provided, otherwise
   * falls back to the inherited default creation path.
   */
  override def createModelManager(
    textModelPath: String,
    embeddingModelPath: String,
    classificationModelPath: String,
    options: Option[String],
  ): ModelManager =
    // When a factory is given, the options argument is dropped because the factory takes only the
    // three paths. With no factory, the inherited creation path receives all four arguments.
    modelManagerFactory
      .map(factory => factory(textModelPath, embeddingModelPath, classificationModelPath))
      .getOrElse(super.createModelManager(textModelPath, embeddingModelPath, classificationModelPath, options))
