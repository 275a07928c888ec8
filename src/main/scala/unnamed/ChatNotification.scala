package unnamed

import io.circe.{Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredEncoder}
import io.circe.syntax.*

/**
 * Everything an activity tells its caller while it runs, from the first status change to the
 * completion and what was learned from it. ChatNotifier streams these to the caller as
 * server-sent events, one event per notification, named by [[ChatNotification.eventType]].
 */
sealed trait ChatNotification:
  def activityId: String
  def conversationId: String

/** The activity moved to another status; the first change carries the user's text. */
final case class ActivityStatusChanged(
  activityId: String,
  conversationId: String,
  status: ActivityStatus,
  progress: Int = 0,
  input: Option[String] = None
) extends ChatNotification

/** Enrichment and context are ready and the model starts reasoning. */
final case class ReasoningStarted(
  activityId: String,
  conversationId: String,
  enrichment: Option[Enrichment],
  contextData: Option[String],
  context: Option[List[ChatMessage]]
) extends ChatNotification

/** A cue from the user reached the running activity. */
final case class CueInjected(activityId: String, conversationId: String, cue: String) extends ChatNotification

/** Pending cues were taken into the reasoning context of a loop. */
final case class CuesInjected(
  activityId: String,
  conversationId: String,
  cues: List[String],
  phase: String,
  loopNumber: Int
) extends ChatNotification

object CuesInjected:
  def create(activityId: String, conversationId: String, cues: List[String], phase: String, loopNumber: Int): CuesInjected =
    CuesInjected(activityId, conversationId, cues, phase, loopNumber)

/** A piece of streamed model output; stage "loop-N" for the answer, "thinking-N" for thinking. */
final case class ProgressUpdate(
  activityId: String,
  conversationId: String,
  delta: String,
  progress: Float,
  stage: String
) extends ChatNotification

object ProgressUpdate:
  def create(activityId: String, conversationId: String, delta: String, progress: Float, stage: String): ProgressUpdate =
    ProgressUpdate(activityId, conversationId, delta, progress, stage)

/** The model planned instrument calls; phase is "initial" for the first loop, else "continuation". */
final case class PlanNotification(
  activityId: String,
  conversationId: String,
  actions: List[ReasoningAction],
  confidence: Double,
  responseDraft: Option[String],
  phase: String
) extends ChatNotification

object PlanNotification:
  def create(
    activityId: String,
    conversationId: String,
    actions: List[ReasoningAction],
    confidence: Double,
    responseDraft: Option[String],
    phase: String
  ): PlanNotification =
    PlanNotification(activityId, conversationId, actions, confidence, responseDraft, phase)

/** The status of one planned instrument call: started, completed, failed and the like. */
final case class StatusMessage(
  activityId: String,
  conversationId: String,
  actionIndex: Int,
  globalActionIndex: Int,
  instrument: String,
  status: String,
  detail: Option[String],
  error: Option[String],
  durationMs: Long,
  rationale: Option[String],
  loopNumber: Option[Int],
  inputParams: Option[Json]
) extends ChatNotification

/** The activity finished with an answer; usage of the activity and the conversation's totals. */
final case class ActivityCompleted(
  activityId: String,
  conversationId: String,
  status: ActivityStatus,
  response: String,
  loopCount: Int,
  actionsExecuted: Int,
  usageStats: Option[UsageStats],
  conversationUsageStats: Option[UsageStats],
  reasoningLoops: List[ReasoningLoop]
) extends ChatNotification

object ActivityCompleted:
  def create(
    activityId: String,
    conversationId: String,
    status: ActivityStatus,
    response: String,
    loopCount: Int,
    actionsExecuted: Int,
    usageStats: Option[UsageStats],
    conversationUsageStats: Option[UsageStats],
    reasoningLoops: List[ReasoningLoop] = List.empty
  ): ActivityCompleted =
    ActivityCompleted(activityId, conversationId, status, response, loopCount, actionsExecuted, usageStats,
      conversationUsageStats, reasoningLoops)

final case class ErrorDetail(code: String, message: String)

/** The codes of the failures an activity reports beside PROCESSING_ERROR. */
object ErrorCodes:
  val rateLimit: String = "RATE_LIMIT"
  val timeout: String = "TIMEOUT"
  val circuitBreaker: String = "CIRCUIT_BREAKER"
  val providersExhausted: String = "PROVIDERS_EXHAUSTED"

final case class ActivityFailedEvent(
  activityId: String,
  conversationId: String,
  status: ActivityStatus,
  partialResponse: Option[String],
  error: ErrorDetail
) extends ChatNotification

final case class ActivityStoppedEvent(activityId: String, conversationId: String, reason: String) extends ChatNotification

/** One piece of knowledge saved by learning. */
final case class LearnedItem(name: String, description: String, knowledgeType: String)

/** What learning saved after the activity completed, with the usage learning spent. */
final case class LearningNotification(
  activityId: String,
  conversationId: String,
  skillsSaved: Int,
  antipatternsSaved: Int,
  entitiesSaved: Int,
  updatedItems: List[LearnedItem],
  learnings: List[LearnedItem],
  usageStats: Option[UsageStats]
) extends ChatNotification

object ChatNotification:

  /** The server-sent event name of a notification, also written as its "type" field. */
  def eventType(notification: ChatNotification): String = notification match
    case _: ActivityStatusChanged => "activity_status"
    case _: ReasoningStarted      => "reasoning_started"
    case _: CueInjected           => "cue_injected"
    case _: CuesInjected          => "cues_injected"
    case _: ProgressUpdate        => "progress"
    case _: PlanNotification      => "plan"
    case _: StatusMessage         => "action_status"
    case _: ActivityCompleted     => "activity_completed"
    case _: ActivityFailedEvent   => "activity_failed"
    case _: ActivityStoppedEvent  => "activity_stopped"
    case _: LearningNotification  => "learning"

  private val configuration: Configuration = Configuration.default

  private given Encoder[ErrorDetail] = ConfiguredEncoder.derived(using configuration)
  private given Encoder[LearnedItem] = ConfiguredEncoder.derived(using configuration)

  private val statusChanged = ConfiguredEncoder.derived[ActivityStatusChanged](using configuration)
  private val reasoningStarted = ConfiguredEncoder.derived[ReasoningStarted](using configuration)
  private val cueInjected = ConfiguredEncoder.derived[CueInjected](using configuration)
  private val cuesInjected = ConfiguredEncoder.derived[CuesInjected](using configuration)
  private val progressUpdate = ConfiguredEncoder.derived[ProgressUpdate](using configuration)
  private val plan = ConfiguredEncoder.derived[PlanNotification](using configuration)
  private val statusMessage = ConfiguredEncoder.derived[StatusMessage](using configuration)
  private val completed = ConfiguredEncoder.derived[ActivityCompleted](using configuration)
  private val failed = ConfiguredEncoder.derived[ActivityFailedEvent](using configuration)
  private val stopped = ConfiguredEncoder.derived[ActivityStoppedEvent](using configuration)
  private val learning = ConfiguredEncoder.derived[LearningNotification](using configuration)

  given Encoder[ChatNotification] = Encoder.instance { notification =>
    val body: Json = notification match
      case n: ActivityStatusChanged => statusChanged(n)
      case n: ReasoningStarted      => reasoningStarted(n)
      case n: CueInjected           => cueInjected(n)
      case n: CuesInjected          => cuesInjected(n)
      case n: ProgressUpdate        => progressUpdate(n)
      case n: PlanNotification      => plan(n)
      case n: StatusMessage         => statusMessage(n)
      case n: ActivityCompleted     => completed(n)
      case n: ActivityFailedEvent   => failed(n)
      case n: ActivityStoppedEvent  => stopped(n)
      case n: LearningNotification  => learning(n)
    Json.obj("type" -> eventType(notification).asJson).deepMerge(body)
  }
