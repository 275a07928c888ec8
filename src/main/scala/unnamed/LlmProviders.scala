package unnamed

import com.typesafe.config.Config
import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.Decoder
import org.apache.pekko.NotUsed
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.stream.scaladsl.Source

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal
import scala.util.{Failure, Try}

/**
 * The LLM providers of the settings (`hefty.cognition`): whether a data directory's settings name any,
 * and the provider chain built from them.
 */
object LlmProviders extends LazyLogging:

  private val configuredDirs = new ConcurrentHashMap[Path, java.lang.Boolean]()

  /** Records whether the settings of the application in `dataDir` name an LLM provider. */
  def register(dataDir: Path, configured: Boolean): Unit =
    configuredDirs.put(dataDir.toAbsolutePath.normalize, configured)

  /**
   * Whether an LLM provider is configured for the data directory `dir`, or for the data directory
   * that holds it. Without one, the default provider that the settings fall back to is not used.
   */
  def isConfigured(dir: Path): Boolean =
    Iterator.iterate(dir.toAbsolutePath.normalize)(_.getParent)
      .takeWhile(_ != null)
      .flatMap(p => Option(configuredDirs.get(p)))
      .nextOption()
      .exists(_.booleanValue)

  /**
   * Whether the merged settings name a provider: a non-empty `llm-providers` list, a key of the
   * single-provider layout, or the `configured-at` mark of a completed onboarding.
   */
  def namedIn(config: Config): Boolean =
    val cognition = ConfigReaders.optConfig(config, "hefty.cognition")
    cognition.exists { c =>
      Try(c.getConfigList("llm-providers").asScala.nonEmpty).getOrElse(false) ||
        List("provider", "base-url", "text-model").exists(k => ConfigReaders.optString(c, k).exists(_.nonEmpty)) ||
        ConfigReaders.optString(c, "configured-at").exists(_.nonEmpty)
    }

  /** The settings of one provider's cognition: its connection, model, sampling and limits. */
  def providerConfig(provider: AppConfig.LlmProviderSettings, config: AppConfig): LlmCognitionProvider.Config =
    LlmCognitionProvider.Config(
      baseUrl = provider.baseUrl,
      textModel = provider.textModel,
      reasoningTimeoutMs = config.conversation.reasoningTimeoutMs,
      backend = provider.backend,
      reasoningConfig = LlmCognitionProvider.Config.defaultReasoningConfig,
      keepAliveMinutes = provider.keepAliveMinutes,
      apiKey = provider.textApiKey,
      temperature = provider.temperature,
      topP = provider.topP,
      streamMaxTokens = provider.streamMaxTokens,
      contextTokenLimit = provider.contextTokenLimit,
      circuitBreakerMaxFailures = config.cognition.maxFailures,
      circuitBreakerResetTimeoutMs = config.cognition.resetTimeoutMillis,
      think = provider.think,
      reasoningEffort = provider.reasoningEffort,
      maxConcurrentStreams = config.cognition.maxConcurrentStreams,
      streamQueueTimeoutMs = config.cognition.queueTimeoutMillis,
      streamAgingIntervalMs = LlmDefaults.streamAgingIntervalMs,
      streamAgingStep = LlmDefaults.streamAgingStep
    )

  /** One provider's cognition; a provider with a concurrency cap gets a priority queue of that size. */
  def providerFor(provider: AppConfig.LlmProviderSettings, config: AppConfig)(using system: ActorSystem[?]): LlmCognitionProvider =
    new LlmCognitionProvider(providerConfig(provider, config), provider.maxConcurrentRequests.map(new PriorityQueue(_)))

  /** The provider chain of `config`, in the order of its settings. */
  def chainFor(config: AppConfig)(using system: ActorSystem[?]): ProviderChain =
    new ProviderChain(config)

/**
 * The configured providers tried in order: when one fails before answering, the next one answers;
 * when all fail, the call fails with [[ProvidersExhaustedException]] (a chain of one provider fails
 * with that provider's own error). A reasoning call whose persona prefers a provider and model tries
 * that one first.
 */
final class ProviderChain(config: AppConfig)(using system: ActorSystem[?]) extends CognitionProvider with LazyLogging:

  private final case class Link(label: String, settings: AppConfig.LlmProviderSettings, provider: CognitionProvider)

  private def labelOf(p: AppConfig.LlmProviderSettings): String = s"${p.provider} ${p.textModel} at ${p.baseUrl}"

  private val links: List[Link] =
    config.cognition.llmProviders.map(p => Link(labelOf(p), p, LlmProviders.providerFor(p, config)))

  /** Providers built for a persona's preferred model, by provider settings and model. */
  private val preferredVariants = new ConcurrentHashMap[(AppConfig.LlmProviderSettings, String), Link]()

  logger.info("LLM provider chain: {}", links.map(_.label).mkString(" -> "))

  /** The chain with the persona's preferred provider and model first, when the settings have that provider. */
  private def ordered(preference: Option[ProviderPreference]): List[Link] =
    preference.flatMap { pref =>
      val wanted = ProviderIds.canonicalId(pref.provider)
      links.find(_.settings.provider == wanted) match
        case None =>
          logger.debug("Preferred provider '{}' is not configured, using the provider chain", pref.provider)
          None
        case Some(link) if pref.textModel.trim.isEmpty || pref.textModel == link.settings.textModel =>
          Some(link :: links.filterNot(_ eq link))
        case Some(link) =>
          val variant = preferredVariants.computeIfAbsent((link.settings, pref.textModel), _ => {
            val settings = link.settings.copy(textModel = pref.textModel)
            Link(labelOf(settings), settings, LlmProviders.providerFor(settings, config))
          })
          Some(variant :: links)
    }.getOrElse(links)

  private def exhausted(failures: List[(String, Throwable)]): Throwable = failures match
    case List((_, only)) => only
    case _               => new ProvidersExhaustedException(failures)

  private def describe(e: Throwable): String = Option(e.getMessage).getOrElse(e.getClass.getSimpleName)

  override def updateTextModel(model: String): Unit = links.headOption.foreach(_.provider.updateTextModel(model))

  override def reasonStreaming(
    ctx: ReasoningContext,
    actions: List[ActionStep] = List.empty,
    roles: Set[Role] = Set.empty,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): (Source[StreamChunk, NotUsed], Future[ReflectionResult]) =
    val result = Promise[ReflectionResult]()

    // A provider is tried only when the previous one failed before sending anything: once chunks
    // have gone downstream, its failure is the stream's failure.
    def attempt(remaining: List[Link], failures: List[(String, Throwable)]): Source[StreamChunk, NotUsed] =
      remaining match
        case Nil =>
          val error = exhausted(failures)
          result.tryFailure(error)
          Source.failed(error)
        case link :: rest =>
          val emitted = new AtomicBoolean(false)
          Source
            .lazySource { () =>
              val (chunks, reflection) = link.provider.reasonStreaming(ctx, actions, roles, priority)
              chunks
                .map { chunk => emitted.set(true); chunk }
                .watchTermination() { (_, done) =>
                  done.onComplete {
                    case Failure(_) if !emitted.get => ()
                    case _                          => result.completeWith(reflection)
                  }(using ExecutionContext.parasitic)
                  NotUsed
                }
            }
            .mapMaterializedValue(_ => NotUsed)
            .recoverWithRetries(1, {
              case NonFatal(e) if !emitted.get =>
                RequestLogScope.withActivity(ctx.activity.id) {
                  if rest.nonEmpty then logger.warn("LLM provider {} failed ({}), trying {}", link.label, describe(e), rest.head.label)
                  else logger.warn("LLM provider {} failed ({}), no provider left", link.label, describe(e))
                }
                attempt(rest, failures :+ (link.label -> e))
            })

    (attempt(ordered(ctx.providerPreference), Nil), result.future)

  /** Asks each provider in turn until one answers. */
  private def firstAnswer[T](operation: String)(call: CognitionProvider => Future[T])(using ec: ExecutionContext): Future[T] =
    def loop(remaining: List[Link], failures: List[(String, Throwable)]): Future[T] = remaining match
      case Nil => Future.failed(exhausted(failures))
      case link :: rest =>
        val answer = try call(link.provider) catch case NonFatal(e) => Future.failed(e)
        answer.recoverWith { case NonFatal(e) =>
          if rest.nonEmpty then logger.warn("LLM provider {} failed {} ({}), trying {}", link.label, operation, describe(e), rest.head.label)
          loop(rest, failures :+ (link.label -> e))
        }
    loop(links, Nil)

  override def extractJson[T: Decoder](
    prompt: String,
    activityId: String,
    roles: Set[Role] = Set.empty,
    maxTokens: Option[Int] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(T, Option[UsageStats])] =
    firstAnswer("extractJson")(_.extractJson[T](prompt, activityId, roles, maxTokens, priority))

  override def complete(
    prompt: String,
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    firstAnswer("complete")(_.complete(prompt, maxTokens, systemPrompt, roles, sampling, priority))

  override def completeJson(
    prompt: String,
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    firstAnswer("completeJson")(_.completeJson(prompt, maxTokens, systemPrompt, roles, sampling, priority))

  override def completeJsonWithHistory(
    prompt: String,
    history: List[ChatMessage],
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    firstAnswer("completeJsonWithHistory")(_.completeJsonWithHistory(prompt, history, maxTokens, systemPrompt, roles, sampling, priority))

/** A cognition provider that hands every call to its current delegate, which `swap` replaces. */
final class SwappableCognitionProvider(initial: CognitionProvider) extends CognitionProvider:
  private val delegate = new AtomicReference[CognitionProvider](initial)

  def current: CognitionProvider = delegate.get()

  def swap(next: CognitionProvider): Unit = delegate.set(next)

  override def updateTextModel(model: String): Unit = current.updateTextModel(model)

  override def reasonStreaming(
    ctx: ReasoningContext,
    actions: List[ActionStep] = List.empty,
    roles: Set[Role] = Set.empty,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): (Source[StreamChunk, NotUsed], Future[ReflectionResult]) =
    current.reasonStreaming(ctx, actions, roles, priority)

  override def extractJson[T: Decoder](
    prompt: String,
    activityId: String,
    roles: Set[Role] = Set.empty,
    maxTokens: Option[Int] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(T, Option[UsageStats])] =
    current.extractJson[T](prompt, activityId, roles, maxTokens, priority)

  override def complete(
    prompt: String,
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    current.complete(prompt, maxTokens, systemPrompt, roles, sampling, priority)

  override def completeJson(
    prompt: String,
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    current.completeJson(prompt, maxTokens, systemPrompt, roles, sampling, priority)

  override def completeJsonWithHistory(
    prompt: String,
    history: List[ChatMessage],
    maxTokens: Int = 1000,
    systemPrompt: Option[String] = None,
    roles: Set[Role] = Set.empty,
    sampling: Option[Double] = None,
    priority: Option[Int] = None
  )(implicit ec: ExecutionContext): Future[(String, Option[UsageStats])] =
    current.completeJsonWithHistory(prompt, history, maxTokens, systemPrompt, roles, sampling, priority)

/** Registry of LLM provider availability, handed to the routes and modules through the app context. */
final class ProviderAvailabilityRegistry
