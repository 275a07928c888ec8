/*
 * Checks that the data directory is writable, merges and validates configuration, then drives a
 * BootstrapContext through a fixed sequence of lazy accesses and start calls that bring up
 * storage, instruments, knowledge, models, language services and actors. The results are packaged
 * into an AppContext. Boolean flags and a list of actor names record how far startup got, so a
 * failure can undo the created resources in reverse order and then rethrow. On success, a JVM
 * shutdown hook stops the registered HTTP binding, then LearningCoordinator, the instrument
 * manager, the actor system and finally the database pool.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.stream.Materializer

import scala.concurrent.duration.*
import scala.concurrent.{Await, ExecutionContext}
import org.apache.pekko.http.scaladsl.Http
import hefty.core.instrument.security.RoleBasedInstrumentFilter
import java.nio.file.{Path, Files, Paths}

/**
 * Application composition root — wires all actors and services together.
 *
 * == Initialization order ==
 *
 * {{{
 * builder.initSecretStore()
 * builder.pool
 * builder.instrumentManager
 * builder.startKnowledge()
 * builder.downloadModels()     — only once onboarding is complete
 * builder.startModels()
 * builder.nlpService, builder.i18nService, builder.promptCatalog
 * builder.conversationManager
 * builder.bridgeManager
 * builder.platformSyncActor
 * }}}
 */
object ApplicationBootstrap extends LazyLogging:

  /**
   * Stays None until registerServerBinding is called. It is read on the shutdown hook's own
   * thread, and while it is None the HTTP step of the hook is skipped.
   */
  private val _serverBinding = new java.util.concurrent.atomic.AtomicReference[Option[Http.ServerBinding]](None)

  /** Hands the bound HTTP server to the shutdown hook. */
  def registerServerBinding(binding: Http.ServerBinding): Unit = _serverBinding.set(Some(binding))

  /**
   * Receives the text, embedding and classification model paths in that order, as BootstrapContext
   * passes them; the options argument of the default creation path is not given to it.
   */
  type ModelManagerFactory = (String, String, String) => ModelManager

  /**
   * Failures before the try block (unwritable directory, invalid configuration) throw without any
   * cleanup. Any exception inside the try triggers the reverse-order cleanup and is then rethrown
   * unchanged.
   */
  def start(
    modelManagerFactory: Option[ModelManagerFactory] = None
  )(using ActorSystem[Nothing], ExecutionContext): AppServices.AppContext =

    val sys  = summon[ActorSystem[Nothing]]
    val exec = summon[ExecutionContext]

    val typesafeConfig = sys.settings.config
    // The key must be present; Typesafe Config throws when it is missing, before anything is
    // created.
    val dataDir: Path = Paths.get(typesafeConfig.getString("hefty.data.dir"))
    Files.createDirectories(dataDir)
    // createDirectories alone does not prove the directory is writable. Writing and deleting a
    // probe file turns that case into one clear IOException here. A failed delete is reported the
    // same way.
    val writeTestFile = dataDir.resolve(".hefty-write-test")
    try
      Files.writeString(writeTestFile, "test")
      Files.delete(writeTestFile)
    catch
      case e: java.io.IOException =>
        throw new java.io.IOException(
          s"Data directory '$dataDir' is not writable: ${e.getMessage}", e)

    // The merged config, not the raw one, feeds settings, the role-based instrument filter and the
    // AppContext.
    val mergedConfig = ConfigMerger.merge(dataDir, typesafeConfig)

    val settings = ConfigLoader.load(mergedConfig)
    // Every error is logged, then all are joined into one message; two errors give "Invalid
    // configuration (2 error(s)):" followed by each error on its own indented line.
    val configErrors = settings.validate()
    if (configErrors.nonEmpty) then
      configErrors.foreach(e => logger.warn("Configuration error: {}", e))
      throw new IllegalArgumentException(
        s"Invalid configuration (${configErrors.size} error(s)):\n  ${configErrors.mkString("\n  ")}")

    logger.info(s"Configuration loaded: provider=${settings.cognition.resolve().provider}, " +
      s"backend=${settings.cognition.resolve().backend}, model=${settings.cognition.resolve().textModel}, " +
      s"configured=${settings.cognition.configuredAt.isDefined}")

    val notifier = new ChatNotifier()(using Materializer(sys))

    // ── One-time initialization ─────────────────────────────────────────
    val builder = new BootstrapContext(settings, dataDir, mergedConfig, notifier, sys, exec, modelManagerFactory)
    // The lambda ignores its path argument and reads builder.secretStore only when it is called,
    // so registering it before initSecretStore is fine.
    SecretStoreProvider.register((_: Path) => builder.secretStore)
    builder.initSecretStore()

    // Track partially created resources for orderly cleanup on failure
    var poolCreated: Boolean = false
    var instrumentManagerCreated: Boolean = false
    var knowledgeStarted: Boolean = false
    val createdActorNames = scala.collection.mutable.ListBuffer[String]()

    try
      // ── 1. Infrastructure ───────────────────────────────────────────────
      builder.pool
      // Each flag is set only after its access returns. If creating the pool throws, poolCreated
      // stays false, and cleanup never touches that lazy value again.
      poolCreated = true
      builder.instrumentManager
      instrumentManagerCreated = true

      // ── 2. Knowledge pre-init ─────────────────────────────
      builder.startKnowledge()
      knowledgeStarted = true

      // ── 3. Download models if configured ──────────────────
      // Only download if onboarding is complete.
      if settings.cognition.configuredAt.isDefined then
        // The same download is also passed to AppContext as a callback, for when onboarding
        // completes later.
        builder.downloadModels()
      else
        logger.info("Skipping model download — onboarding not yet completed")

      // ── 4. Model driver initialization ────────────────────
      builder.startModels()

      // ── 5. NLP service + i18n ─────────────────────────────
      // Lazy vals — first access triggers init
      builder.nlpService
      builder.i18nService
      builder.promptCatalog

      // ── 6. Actors ─────────────────────────────────────────
      builder.conversationManager
      // These names are recorded only after conversationManager is obtained and are used solely in
      // the failure warning; cleanup does not stop these actors itself.
      createdActorNames += "session-manager"
      createdActorNames += "conversation-manager"
      createdActorNames += "knowledge-manager"
      createdActorNames += "initiative-manager"
      builder.bridgeManager
      createdActorNames += "bridge-manager"
      builder.platformSyncActor
      createdActorNames += "platform-sync"

      // Held in a local so the shutdown hook closes the same pool instance.
      val pool = builder.pool

      // ── 7. Build AppContext (only after ALL actors are created) ─────────
      val appContext = AppServices.AppContextFactory.create(
        builder.sessionManager, builder.conversationManager,
        builder.conversationStore,
        builder.instrumentManager, builder.knowledgeStore,
        builder.knowledgeManager, Some(builder.knowledgeComponents.indexer),
        builder.initiativeManager,
        builder.bridgeManager, builder.platformSyncActor,
        builder.modelManager,
        builder.cognitionProvider, builder.swappableCognitionProvider, builder.swappableEmbeddingService,
        builder.maxReflectionLoopsRef, builder.contextTokenLimitRef,
        builder.platformConfigRef, builder.accountInfoRef,
        settings, mergedConfig,
        () => builder.checkKnowledge,
        () => builder.checkModels,
        () => builder.downloadModels(),
        (newConfig: AppConfig) => {
          // On reconfiguration, the general config is applied before the knowledge-specific part.
          builder.applyConfig(newConfig)
          builder.applyKnowledgeConfig(newConfig)
        },
        builder.providerAvailabilityRegistry,
        pool,
        Some(builder.dynamicHttpClient),
        Some((request: InstrumentRequest) => builder.dispatch(request)),
        builder.nlpService,
        builder.i18nService,
        builder.promptCatalog,
        Some(notifier),
        RoleBasedInstrumentFilter.fromConfig(mergedConfig),
        builder.personaStore,
      )

      // Register JVM shutdown hook for orderly cleanup
      scala.sys.addShutdownHook({
        logger.info("Shutdown initiated - cleaning up resources")

        // Stop the HTTP server first
        _serverBinding.get().foreach { binding =>
          try
            // The hard deadline is 10 seconds, and Await allows 12, so termination normally
            // finishes first. A timeout throws and is only logged.
            Await.ready(binding.terminate(hardDeadline = 10.seconds), 12.seconds)
            logger.debug("HTTP server binding terminated gracefully")
          catch
            case e: Exception =>
              logger.warn("HTTP server shutdown error: {}", e.getMessage)
        }

        try
          LearningCoordinator.shutdown()
        catch
          case e: Exception => logger.warn("LearningCoordinator shutdown error: {}", e.getMessage)

        try
          appContext.instrumentManager.shutdown()
        catch
          case e: Exception => logger.warn("InstrumentManager shutdown error: {}", e.getMessage)

        try
          // The pool is closed only after this wait of up to 60 seconds, so stopping actors can
          // still reach the database.
          sys.terminate()
          Await.ready(sys.whenTerminated, 60.seconds)
          logger.debug("ActorSystem terminated successfully")
        catch
          case e: Exception => logger.warn("ActorSystem termination error: {}", e.getMessage)

        try
          pool.close()
        catch
          case e: Exception => logger.warn("Database pool close error: {}", e.getMessage)

        logger.info("Shutdown complete")
      })

      appContext
    catch
      case e: Exception =>
        logger.error("Initialization failed, cleaning up resources in reverse order", e)

        val materialized = createdActorNames.toList
        // Pool and instrument manager are read back only when their flags are set, which avoids
        // re-running a lazy initializer that may be what failed.
        val poolOpt = if (poolCreated) Some(builder.pool) else None
        val instrumentManagerOpt = if (instrumentManagerCreated) Some(builder.instrumentManager) else None

        // 1. Report actors that only ActorSystem termination can clean up
        if (materialized.nonEmpty) {
          logger.warn(
            "The following actors were created before failure and require ActorSystem termination to clean up: {}",
            materialized.mkString(", "))
        }

        // 2. Shutdown LearningCoordinator
        if (knowledgeStarted) {
          try LearningCoordinator.shutdown()
          catch case e2: Exception => logger.warn("LearningCoordinator cleanup error: {}", e2.getMessage)
        }

        // 3. Shutdown InstrumentManager
        instrumentManagerOpt.foreach { manager =>
          try manager.shutdown()
          catch case e2: Exception => logger.warn("InstrumentManager cleanup error: {}", e2.getMessage)
        }

        // 4. Close database pool
        poolOpt.foreach { db =>
          // Close errors are swallowed so they cannot replace the original exception.
          try db.close()
          catch case _: Exception => ()
        }

        // The original startup exception reaches the caller after partial cleanup; the actors
        // listed above remain until the ActorSystem is terminated.
        throw e
