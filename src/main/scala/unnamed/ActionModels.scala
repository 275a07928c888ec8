package unnamed

import hefty.core.BuildInfo
import io.circe.{Codec, Decoder, Json}
import io.circe.derivation.{Configuration, ConfiguredCodec}
import org.apache.pekko.actor.typed.ActorRef

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

// The actions of a plan, as the model plans them, as they run, and as a reasoning loop records
// them.

/** One instrument call the model planned, with its parameters by name. */
final case class PlannedAction(
  instrument: String,
  parameters: Map[String, Json] = Map.empty,
  rationale: Option[String] = None,
  riskLevel: Option[String] = None
)

object PlannedAction:
  given Decoder[PlannedAction] = Decoder.instance: c =>
    for
      instrument <- c.get[String]("instrument")
      parameters <- c.getOrElse[Map[String, Json]]("parameters")(Map.empty)
      rationale  <- c.getOrElse[Option[String]]("rationale")(None)
      riskLevel  <- c.getOrElse[Option[String]]("riskLevel")(None)
    yield PlannedAction(instrument, parameters, rationale, riskLevel)

/** The `nextPlan` of a model answer: the actions to run next, the answer expected, and how sure the model is. */
final case class NextPlan(actions: List[PlannedAction], responseDraft: String, confidence: Double)

object NextPlan:
  def create(actions: List[PlannedAction], responseDraft: String, confidence: Double): NextPlan =
    NextPlan(actions, responseDraft, confidence)

  given Decoder[NextPlan] = Decoder.instance: c =>
    for
      actions       <- c.get[List[PlannedAction]]("actions")
      responseDraft <- c.getOrElse[String]("responseDraft")("")
      confidence    <- c.getOrElse[Double]("confidence")(0.0)
    yield NextPlan(actions, responseDraft, confidence)

/**
 * Where the output of an executed action is kept: its global index (the N of `action_N_result`),
 * the file of the result store holding it, its size, the start of its standard output and error,
 * and a line about a media file it produced, if any.
 */
final case class ActionDigest(
  resultIndex: Int,
  instrument: String,
  filePath: String,
  sizeBytes: Long,
  stdoutPreview: String,
  stderrPreview: String,
  attachmentSummary: String = ""
)

/** One executed (or refused) action of a plan: how it went, where its output is, what it cost. */
final case class ActionStep(
  planned: PlannedAction,
  success: Boolean,
  digest: Option[ActionDigest],
  error: Option[String],
  durationMs: Long,
  loopNumber: Option[Int],
  actionUsage: Option[UsageStats]
)

object ActionSteps:
  def build(
    planned: PlannedAction,
    success: Boolean,
    digest: Option[ActionDigest],
    error: Option[String],
    durationMs: Long,
    loopNumber: Option[Int],
    usageSummary: Option[UsageStats]
  ): ActionStep =
    ActionStep(planned, success, digest, error, durationMs, loopNumber, usageSummary)

/** An executed action as a reasoning loop records it. */
final case class ExecutionSummary(
  instrument: String,
  status: String,
  success: Boolean,
  filePath: Option[String],
  stdoutPreview: Option[String],
  stderrPreview: Option[String],
  sizeBytes: Option[Long],
  error: Option[String],
  rationale: Option[String],
  loopNumber: Option[Int],
  parameters: Option[Json],
  durationMs: Option[Long],
  attachmentSummary: Option[String]
)

object ExecutionSummary:
  def create(
    instrument: String,
    status: String,
    success: Boolean,
    filePath: Option[String],
    stdoutPreview: Option[String],
    stderrPreview: Option[String],
    sizeBytes: Option[Long],
    error: Option[String],
    rationale: Option[String],
    loopNumber: Option[Int],
    parameters: Option[Json],
    durationMs: Option[Long],
    attachmentSummary: Option[String]
  ): ExecutionSummary =
    ExecutionSummary(instrument, status, success, filePath, stdoutPreview, stderrPreview, sizeBytes, error,
      rationale, loopNumber, parameters, durationMs, attachmentSummary)

  given Codec[ExecutionSummary] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** A planned action as the plan notification and the loop record show it. */
final case class ReasoningAction(
  instrument: String,
  rationale: Option[String],
  riskLevel: Option[String],
  loopNumber: Option[Int]
)

object ReasoningAction:
  def create(instrument: String, rationale: Option[String], riskLevel: Option[String], loopNumber: Option[Int]): ReasoningAction =
    ReasoningAction(instrument, rationale, riskLevel, loopNumber)

  given Codec[ReasoningAction] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/**
 * One reasoning loop of an activity: what the model answered (the final response, or the draft of
 * a plan), the actions it planned and how they ran, the usage of the loop and the model's
 * thinking. Stored with the activity.
 */
final case class ReasoningLoop(
  loopNumber: Int,
  response: String,
  actionRequests: List[ReasoningAction] = List.empty,
  executedActions: List[ExecutionSummary] = List.empty,
  usage: Option[UsageStats] = None,
  thinking: Option[String] = None
)

object ReasoningLoop:
  def create(
    loopNumber: Int,
    response: String,
    actionRequests: List[ReasoningAction],
    actionResults: List[ExecutionSummary],
    usage: Option[UsageStats],
    thinking: Option[String]
  ): ReasoningLoop =
    ReasoningLoop(loopNumber, response, actionRequests, actionResults, usage, thinking)

  given Codec[ReasoningLoop] = ConfiguredCodec.derived(using Configuration.default.withDefaults)

/** What the actions of one plan run with. */
final case class ExecutionEnv(
  sessionId: String,
  notifyRef: ActorRef[ChatNotification],
  executionConfig: ActivitySupervisor.ExecutionConfig,
  signalManager: SignalManager,
  resultStore: Option[ActionResultStore],
  autonomous: Boolean,
  loopNumber: Int,
  publicKey: Option[String],
  dataDir: Option[Path],
  localApiBaseUrl: Option[String],
  accountInfoPath: Option[String],
  conversationDirPath: Option[String],
  accountInfoRef: AtomicReference[Option[AccountInfo]],
  agentLanguage: Option[String],
  userAgent: Option[String] = Some(s"${BuildInfo.name}/${BuildInfo.version}")
)

/**
 * How a plan ran: the actions executed (rate-limited failures included), the failure that ended it
 * early and the actions it skipped, the global index of the next action, and the usage of all.
 */
final case class ExecutionResult(
  actionResults: List[ActionStep],
  failedAction: Option[ActionStep],
  skippedActions: List[PlannedAction],
  nextActionIndex: Int,
  usageSummary: UsageStats = UsageStats.empty
)
