package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.derivation.{Configuration, ConfiguredCodec}

import java.util.concurrent.{ExecutorService, Executors, TimeUnit}
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.{ExecutionContext, Future}

/** Whether a feature is on for a user: custom roles narrow plain Users only. */
object FeatureGate:
  def isEnabled(roles: Set[Role], customRole: Option[CustomRoleConfig], feature: String): Boolean =
    roles.contains(Role.Owner) || roles.contains(Role.Admin) || !customRole.exists(_.disabledFeatures.contains(feature))

/** How the activity went, as learning is told: success, the start of the response, the time it took. */
final case class LearningInputs(success: Boolean, responseExcerpt: String, durationMs: Long)

object LearningInputs:
  def build(success: Boolean, responseExcerpt: String, durationMs: Long): LearningInputs =
    LearningInputs(success, responseExcerpt, durationMs)

/** What the model extracted from an activity, as the learning prompt asks for it. */
final case class LearningExtraction(
  skills: List[SkillKnowledge] = List.empty,
  antipatterns: List[AntipatternKnowledge] = List.empty,
  entities: List[EntityKnowledge] = List.empty
)

object LearningExtraction:
  given codec: ConfiguredCodec[LearningExtraction] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** The items learning saved for one activity, and the usage of the model call that extracted them. */
final case class LearningResult(items: List[KnowledgeItem], llmUsage: Option[UsageStats]):
  def skillsSaved: Int = items.count(_.knowledgeType == KnowledgeType.Skill)
  def antipatternsSaved: Int = items.count(_.knowledgeType == KnowledgeType.Antipattern)
  def entitiesSaved: Int = items.count(_.knowledgeType == KnowledgeType.Entity)

object LearningResult:
  val empty: LearningResult = LearningResult(List.empty, None)

object KnowledgeItemFactory:
  def create(name: String, description: String, knowledgeType: KnowledgeType): LearnedItem =
    LearnedItem(name, description, knowledgeType.key)

object LearningNotificationFactory:
  def create(
    activityId: String, conversationId: String, skillsSaved: Int, antipatternsSaved: Int, entitiesSaved: Int,
    updatedItems: List[LearnedItem], learnings: List[LearnedItem], usageStats: Option[UsageStats]
  ): LearningNotification =
    LearningNotification(activityId, conversationId, skillsSaved, antipatternsSaved, entitiesSaved, updatedItems,
      learnings, usageStats)

/** The prompt that asks the model for the knowledge in a completed activity. */
object LearningPrompts:
  private val MaxActionChars = 1500

  val answerShape: String =
    """{"skills":[{"name":"","description":"","guidance":"","triggerConditions":[""],"requiredInstruments":[""]}],""" +
    """"antipatterns":[{"name":"","description":"","severity":"low|medium|high","mitigation":"","indicators":[""],"consequence":""}],""" +
    """"entities":[{"name":"","entityType":"","description":"","statements":[""]}]}"""

  def extraction(activity: Activity, loops: List[ReasoningLoop], inputs: LearningInputs, context: ReasoningContext): String =
    val request = (activity.input.rawText.toList ++ activity.input.instruction.toList).mkString("\n")
    val steps = context.loopRecaps.map(r => s"Loop ${r.loopNumber}: ${r.summary.trim}").filter(_.length > 8)
    // One line per executed action: instrument, parameters, outcome and the start of its output.
    val actions = loops.flatMap(_.executedActions).map { action =>
      val parameters = action.parameters.map(p => " " + p.noSpaces).getOrElse("")
      val outcome =
        if action.success then s"succeeded: ${action.stdoutPreview.getOrElse("")}"
        else s"failed: ${action.error.orElse(action.stderrPreview).getOrElse("")}"
      val why = action.rationale.map(r => s" (why: $r)").getOrElse("")
      val line = s"- ${action.instrument}$parameters -> ${outcome.trim}$why"
      if line.length > MaxActionChars then line.take(MaxActionChars) + " ..." else line
    }
    val actionCount = loops.flatMap(_.executedActions).size
    s"""You extract reusable knowledge from a completed activity of an AI assistant.
       |
       |### Request
       |$request
       |
       |### Steps
       |${if steps.isEmpty then "(none)" else steps.mkString("\n")}
       |
       |### Actions
       |${if actions.isEmpty then "(none)" else actions.mkString("\n")}
       |
       |### Outcome
       |${if inputs.success then "succeeded" else "failed"} in ${inputs.durationMs} ms with $actionCount action(s)
       |
       |### Response
       |${inputs.responseExcerpt}
       |
       |A skill is a reusable way to reach a goal like this one; an antipattern is a mistake to avoid; an entity is
       |a named thing (person, place, organization, service, file, ...) the activity dealt with. Leave a list
       |empty when there is nothing worth keeping.
       |Answer with only a JSON object of exactly this shape:
       |$answerShape""".stripMargin

/**
 * Learns from completed activities on its own threads: asks the model for the skills,
 * antipatterns and entities an activity shows, skips those too similar to stored ones and saves
 * the rest.
 */
final class LearningCoordinator(
  components: KnowledgeComponents,
  provider: () => CognitionProvider,
  conversationStore: () => ConversationStore,
  settingsRef: AtomicReference[AppConfig.Knowledge]
) extends LazyLogging:

  private val executor: ExecutorService = Executors.newFixedThreadPool(2, (task: Runnable) => {
    val thread = new Thread(task, "knowledge-learning")
    thread.setDaemon(true)
    thread
  })
  private given ec: ExecutionContext = ExecutionContext.fromExecutorService(executor)

  def store: KnowledgeStore = components.store

  def learningEnabled: Boolean = settingsRef.get().learningEnabled

  /**
   * Learns from a completed activity. Nothing is asked or saved while learning is off or when the
   * activity ran fewer than `learning.min-actions` actions.
   */
  def submit(activity: Activity, inputs: LearningInputs, context: ReasoningContext): Future[LearningResult] =
    val settings = settingsRef.get()
    if !settings.learningEnabled then Future.successful(LearningResult.empty)
    else
      Future(storedLoops(activity)).flatMap { loops =>
        val actionCount = loops.flatMap(_.executedActions).size
        if actionCount < settings.learningMinActions then
          logger.debug("Activity {} ran {} action(s), fewer than {} - not learning from it",
            activity.id, actionCount, settings.learningMinActions)
          Future.successful(LearningResult.empty)
        else
          val prompt = LearningPrompts.extraction(activity, loops, inputs, context)
          KnowledgeTimeouts.within(provider().extractJson[LearningExtraction](prompt, activity.id),
            settings.extractionTimeoutMs, "Knowledge extraction")
            .flatMap { (extraction, usage) =>
              val candidates: List[KnowledgeBody] = extraction.skills ++ extraction.antipatterns ++ extraction.entities
              saveNew(candidates.filter(_.name.trim.nonEmpty), activity.id, settings)
                .map(items => LearningResult(items.reverse, usage.map(asKnowledgeUsage)))
            }
      }

  // The loops as the completion stored them; the activity passed in may predate them.
  private def storedLoops(activity: Activity): List[ReasoningLoop] =
    conversationStore().findActivity(activity.id).toOption.flatten.map(_.reasoningLoops)
      .filter(_.nonEmpty).getOrElse(activity.reasoningLoops)

  // One after another, so a candidate is also compared with those saved before it.
  private def saveNew(candidates: List[KnowledgeBody], activityId: String, settings: AppConfig.Knowledge): Future[List[KnowledgeItem]] =
    candidates.foldLeft(Future.successful(List.empty[KnowledgeItem])) { (savedF, body) =>
      savedF.flatMap { saved =>
        components.indexer.embed(body).map { embedding =>
          val similarity = components.retriever.closestSimilarity(body, embedding)
          if settings.deduplicationEnabled && similarity >= settings.learningSimilarityThreshold then
            logger.debug("Skipping {} '{}' - similarity {} to a stored one", body.knowledgeType.key, body.name, similarity)
            saved
          else
            components.indexer.index(body, Some(activityId), embedding).fold(
              e =>
                logger.warn("Saving {} '{}' failed: {}", body.knowledgeType.key, body.name, e.getMessage)
                saved,
              item => item.map(_ :: saved).getOrElse(saved)
            )
        }
      }
    }

  // The extraction call's tokens are counted as knowledge usage as well.
  private def asKnowledgeUsage(usage: UsageStats): UsageStats =
    val calls = math.max(1, usage.llmCallCount)
    usage.copy(llmCallCount = calls, knowledgePromptEvalCount = usage.promptEvalCount,
      knowledgeEvalCount = usage.evalCount, knowledgeLlmCallCount = calls)

  private[unnamed] def close(): Unit =
    executor.shutdown()
    if !executor.awaitTermination(5, TimeUnit.SECONDS) then executor.shutdownNow()

object LearningCoordinator:
  /** Stops the registered coordinator; later submissions find none. */
  def shutdown(): Unit = LearningRegistry.clear().foreach(_.close())

/** The learning coordinator in force, registered when knowledge starts. */
object LearningRegistry:
  private val ref = new AtomicReference[Option[LearningCoordinator]](None)

  def current: Option[LearningCoordinator] = ref.get()

  def register(coordinator: LearningCoordinator): Unit =
    ref.getAndSet(Some(coordinator)).filterNot(_ eq coordinator).foreach(_.close())

  def clear(): Option[LearningCoordinator] = ref.getAndSet(None)

/** Learning as the rest of the program sees it: the store it saves to, while learning is on. */
object LearningModule:
  def store: Option[KnowledgeStore] = LearningRegistry.current.filter(_.learningEnabled).map(_.store)
