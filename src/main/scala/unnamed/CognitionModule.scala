package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider

import java.util.concurrent.atomic.AtomicReference

/**
 * The model side of the application: the LLM provider chain behind a swappable provider, the limits
 * that settings changes update, the prompt catalog, and the local model stand-in.
 */
trait CognitionModule extends LazyLogging:
  this: BootstrapContext =>

  lazy val providerAvailabilityRegistry: ProviderAvailabilityRegistry = new ProviderAvailabilityRegistry

  /** The provider every caller holds; `applyConfig` swaps the chain behind it. */
  lazy val swappableCognitionProvider: SwappableCognitionProvider =
    LlmProviders.register(dataDir, LlmProviders.namedIn(mergedTypesafeConfig))
    new SwappableCognitionProvider(LlmProviders.chainFor(cfg)(using system))

  lazy val cognitionProvider: CognitionProvider = swappableCognitionProvider

  lazy val maxReflectionLoopsRef: AtomicReference[Int] = new AtomicReference[Int](cfg.cognition.maxReflectionLoops)

  lazy val contextTokenLimitRef: AtomicReference[Int] = new AtomicReference[Int](cfg.cognition.resolve().contextTokenLimit)

  /** The prompt texts of the configured languages; every prompt is rendered from it. */
  lazy val promptCatalog: PromptCatalog =
    val catalog = PromptCatalog.load(cfg.i18n)
    PromptTemplates.install(catalog)
    catalog

  /** Puts new cognition settings in force: a new provider chain and new limits. */
  def applyConfig(newConfig: AppConfig): Unit =
    swappableCognitionProvider.swap(LlmProviders.chainFor(newConfig)(using system))
    maxReflectionLoopsRef.set(newConfig.cognition.maxReflectionLoops)
    contextTokenLimitRef.set(newConfig.cognition.resolve().contextTokenLimit)
    if newConfig.cognition.configuredAt.isDefined then LlmProviders.register(dataDir, true)
    logger.info("Cognition settings applied: {} LLM provider(s), max reflection loops {}",
      newConfig.cognition.llmProviders.size, newConfig.cognition.maxReflectionLoops)

  private lazy val modelSettings: ModelManager.Settings = ModelManager.Settings.from(mergedTypesafeConfig, dataDir)

  def createModelManager(
    textModelPath: String,
    embeddingModelPath: String,
    classificationModelPath: String,
    options: Option[String],
  ): ModelManager =
    new ModelManager(textModelPath, embeddingModelPath, classificationModelPath, options)

  lazy val modelManager: ModelManager =
    // Called through `this`, so the factory of BootstrapContext's override is used when it has one.
    this.createModelManager(
      modelSettings.textModelPath,
      modelSettings.embeddingModelPath,
      modelSettings.classificationModelPath,
      modelSettings.options
    )

  def startModels(): ModelManager.Status = modelManager.start()

  /** Fetches the missing models whose download URL a setting names. */
  def downloadModels(): ModelManager.Status = modelManager.download(modelSettings.downloadUrls)

  def checkModels: ModelManager.Status = modelManager.status
