package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.atomic.AtomicReference
import scala.util.{Failure, Success}

/**
 * The knowledge side of the application: the embedding service behind a swappable one, the
 * knowledge store with its indexer and retriever, and the learning coordinator.
 */
trait KnowledgeModule extends LazyLogging:
  this: BootstrapContext =>

  /** The knowledge settings in force; `applyKnowledgeConfig` replaces them. */
  lazy val knowledgeSettingsRef: AtomicReference[AppConfig.Knowledge] = new AtomicReference(cfg.knowledge)

  lazy val swappableEmbeddingService: SwappableEmbeddingService =
    new SwappableEmbeddingService(EmbeddingServices.fromConfig(cfg)(using system))

  lazy val knowledgeStore: KnowledgeStore = new KnowledgeStore(pool)

  lazy val knowledgeComponents: KnowledgeComponents =
    KnowledgeComponents(
      knowledgeStore,
      new KnowledgeIndexer(knowledgeStore, swappableEmbeddingService, knowledgeSettingsRef),
      new KnowledgeRetriever(knowledgeStore, swappableEmbeddingService, knowledgeSettingsRef)
    )

  lazy val knowledgeRetriever: KnowledgeRetriever = knowledgeComponents.retriever

  /**
   * Opens the store and registers the learning coordinator. The model and the conversation store
   * are reached only when learning runs. With auto-validate-models on, one probe text is embedded
   * and its size checked against the configured dimension.
   */
  def startKnowledge(): Unit =
    knowledgeComponents
    LearningRegistry.register(
      new LearningCoordinator(knowledgeComponents, () => cognitionProvider, () => conversationStore, knowledgeSettingsRef))
    if cfg.knowledge.autoValidateModels then
      cfg.cognition.embeddingProviders.headOption.foreach { provider =>
        swappableEmbeddingService.embed("embedding model check", None).onComplete {
          case Success(v) if v.size == provider.dimension =>
            logger.info("Embedding model {} answers with dimension {}", provider.model, v.size)
          case Success(v) =>
            logger.warn("Embedding model {} answered with dimension {}, configured {}", provider.model, v.size, provider.dimension)
          case Failure(e) =>
            logger.warn("Embedding model {} check failed: {}", provider.model, e.getMessage)
        }(using executionContext)
      }
    logger.info("Knowledge started: embeddings {}, learning {}",
      if swappableEmbeddingService.isEnabled then "on" else "off",
      if cfg.knowledge.learningEnabled then "on" else "off")

  def checkKnowledge: KnowledgeStatus =
    KnowledgeStatus(knowledgeStore.countByType().getOrElse(Map.empty), swappableEmbeddingService.isEnabled,
      knowledgeSettingsRef.get().learningEnabled)

  /** Puts new knowledge settings and embedding providers in force. */
  def applyKnowledgeConfig(newConfig: AppConfig): Unit =
    knowledgeSettingsRef.set(newConfig.knowledge)
    swappableEmbeddingService.swap(EmbeddingServices.fromConfig(newConfig)(using system))
    logger.info("Knowledge settings applied: {} embedding provider(s), learning {}",
      newConfig.cognition.embeddingProviders.size, if newConfig.knowledge.learningEnabled then "on" else "off")

/** Language detection and entity recognition (hefty.nlp). */
trait NlpModule:
  this: BootstrapContext =>

  lazy val nlpService: NlpService = NlpService.load(cfg.nlp, dataDir)

/** The languages of the program (hefty.i18n). */
trait I18nModule:
  this: BootstrapContext =>

  lazy val i18nService: I18nService = new I18nService(cfg.i18n)
